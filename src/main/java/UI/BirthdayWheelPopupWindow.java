package UI;

/**
 * Only the type: BaseSettingActivity declares a field of it and picks the date with a DatePickerDialog.
 */
public class BirthdayWheelPopupWindow {
}
