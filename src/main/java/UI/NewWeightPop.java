package UI;

import android.app.Activity;
import android.view.View;

import cn.technaxx.activity.R;

import kankan.wheel.widget.OnWheelScrollListener;

import utils.PublicData;

/**
 * Bottom popup picking a weight (PublicData.arrWeightUnit: 0 lbs, 1 kg): in lbs the whole values
 * are PublicData.arrWeightlbs_Int, in kg the given kg items; tenths in both. A click
 * (WeightWheelSave or WheelCancel) first stores PublicData.weightVal_unit, weightVal_int (index
 * into the unit's array) and weightVal_dec.
 */
public class NewWeightPop extends UnitWheelPop {

	public NewWeightPop(Activity context, String[] kgItems, int intIndex, OnWheelScrollListener intListener,
			int decIndex, OnWheelScrollListener decListener, int unit, int visibleItems,
			View.OnClickListener clickListener) {
		super(context, R.layout.goals_popup_weight, R.id.WeightWheelSave, PublicData.arrWeightUnit,
				new String[][] { PublicData.arrWeightlbs_Int, kgItems }, new String[][] { TENTHS, TENTHS },
				intIndex, intListener, decIndex, decListener, unit, visibleItems, clickListener);
	}

	@Override
	void store() {
		PublicData.weightVal_unit = unit;
		PublicData.weightVal_int = intWheel.getCurrentItem();
		PublicData.weightVal_dec = decWheel.getCurrentItem();
	}

	/** Cut to a tenth as the profile screen cuts. */
	@Override
	void convert() {
		if (unit == 1) {
			double kg = Double.parseDouble(metricItems[intWheel.getCurrentItem()]) + decWheel.getCurrentItem() / 10.0;
			int lbsTenths = (int) (kg * 2.2046226 * 10);
			showUnit(0, lbsTenths / 10 - 70, lbsTenths % 10);
		} else {
			double lbs = Double.parseDouble(PublicData.arrWeightlbs_Int[intWheel.getCurrentItem()])
					+ decWheel.getCurrentItem() / 10.0;
			int kgTenths = (int) (lbs * 0.4535924 * 10);
			showUnit(1, kgTenths / 10 - 30, kgTenths % 10);
		}
	}
}
