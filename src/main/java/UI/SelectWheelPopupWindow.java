package UI;

/**
 * Only the type: TabGoalsActivity declares a field of it and never builds one.
 */
public class SelectWheelPopupWindow {
}
