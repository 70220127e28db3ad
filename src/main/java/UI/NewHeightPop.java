package UI;

import android.app.Activity;
import android.view.View;

import cn.technaxx.activity.R;

import kankan.wheel.widget.OnWheelScrollListener;

import utils.PublicData;

/**
 * Bottom popup picking a height (PublicData.arrHeightUnit: 0 ft/in, 1 cm). In ft/in the wheels are
 * PublicData.arrHeightFt_Int and inches 0..11; in cm they are the given cm items and tenths 0..9.
 * A click (HeightWheelSave or WheelCancel) first stores PublicData.heightVal_unit, heightVal_int
 * (index into the unit's array) and heightVal_dec.
 */
public class NewHeightPop extends UnitWheelPop {

	private static final String[] INCHES = new String[12];
	static {
		for (int i = 0; i < INCHES.length; i++) {
			INCHES[i] = i + "\"";
		}
	}

	public NewHeightPop(Activity context, String[] cmItems, int intIndex, OnWheelScrollListener intListener,
			int decIndex, OnWheelScrollListener decListener, int unit, int visibleItems,
			View.OnClickListener clickListener) {
		super(context, R.layout.goals_popup_height, R.id.HeightWheelSave, PublicData.arrHeightUnit,
				new String[][] { PublicData.arrHeightFt_Int, cmItems }, new String[][] { INCHES, TENTHS },
				intIndex, intListener, decIndex, decListener, unit, visibleItems, clickListener);
	}

	@Override
	void store() {
		PublicData.heightVal_unit = unit;
		PublicData.heightVal_int = intWheel.getCurrentItem();
		PublicData.heightVal_dec = decWheel.getCurrentItem();
	}

	/** Cut as the profile screen cuts; feet stay within the feet wheel. */
	@Override
	void convert() {
		if (unit == 1) {
			double cm = Double.parseDouble(metricItems[intWheel.getCurrentItem()]) + decWheel.getCurrentItem() / 10.0;
			int inches = (int) (cm * 0.3937008);
			showUnit(0, inches / 12 - 3, inches % 12);
		} else {
			int feet = Integer.parseInt(PublicData.arrHeightFt_Int[intWheel.getCurrentItem()].split("'")[0]);
			int mm = (int) ((feet * 12 + decWheel.getCurrentItem()) * 25.4);
			showUnit(1, mm / 10 - 90, mm % 10);
		}
	}
}
