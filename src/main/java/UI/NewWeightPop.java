package UI;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.technaxx.activity.R;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

import utils.PublicData;

/**
 * Bottom popup picking a weight: a whole-value wheel, a tenths wheel and a unit wheel
 * (PublicData.arrWeightUnit: 0 lbs, 1 kg). In lbs the whole values are PublicData.arrWeightlbs_Int,
 * in kg the given kg items. Moving the unit wheel shows the same weight in the other unit. A button
 * click first stores the wheels in PublicData.weightVal_unit, weightVal_int (index into the unit's
 * array) and weightVal_dec, then goes to the caller's listener (WeightWheelSave or WheelCancel).
 * It holds its PopupWindow rather than extending it: the callers pass Activity.findViewById(...),
 * whose generic result would make PopupWindow's showAtLocation(View)/(IBinder) overloads ambiguous.
 */
public class NewWeightPop {

	private static final String[] TENTHS = new String[10];
	static {
		for (int i = 0; i < TENTHS.length; i++) {
			TENTHS[i] = "." + i;
		}
	}

	private final PopupWindow window;
	private final String[] kgItems;
	private final WheelView intWheel;
	private final WheelView decWheel;
	private final WheelView unitWheel;
	private int unit;

	public NewWeightPop(Activity context, String[] kgItems, int intIndex, OnWheelScrollListener intListener,
			int decIndex, OnWheelScrollListener decListener, int unit, int visibleItems,
			final View.OnClickListener clickListener) {
		window = new PopupWindow(context);
		this.kgItems = kgItems;
		View view = LayoutInflater.from(context).inflate(R.layout.goals_popup_weight, null);
		intWheel = (WheelView) view.findViewById(R.id.wheel);
		decWheel = (WheelView) view.findViewById(R.id.wheel_dec);
		unitWheel = (WheelView) view.findViewById(R.id.wheel_unit);
		intWheel.setVisibleItems(visibleItems);
		decWheel.setVisibleItems(visibleItems);
		unitWheel.setVisibleItems(visibleItems);
		intWheel.addScrollingListener(intListener);
		decWheel.addScrollingListener(decListener);
		decWheel.setItems(TENTHS);
		unitWheel.setItems(PublicData.arrWeightUnit);
		showUnit(unit, intIndex, decIndex);
		unitWheel.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
			}

			public void onScrollingFinished(WheelView wheel) {
				if (wheel.getCurrentItem() != NewWeightPop.this.unit) {
					convert();
				}
			}
		});
		View.OnClickListener buttons = new View.OnClickListener() {
			public void onClick(View v) {
				PublicData.weightVal_unit = NewWeightPop.this.unit;
				PublicData.weightVal_int = intWheel.getCurrentItem();
				PublicData.weightVal_dec = decWheel.getCurrentItem();
				clickListener.onClick(v);
			}
		};
		view.findViewById(R.id.WeightWheelSave).setOnClickListener(buttons);
		view.findViewById(R.id.WheelCancel).setOnClickListener(buttons);
		window.setContentView(view);
		window.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setFocusable(true);
		window.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		window.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		window.dismiss();
	}

	private void showUnit(int unit, int intIndex, int decIndex) {
		this.unit = unit;
		unitWheel.setCurrentItem(unit);
		intWheel.setItems(unit == 0 ? PublicData.arrWeightlbs_Int : kgItems);
		intWheel.setCurrentItem(intIndex);
		decWheel.setCurrentItem(decIndex);
	}

	/** Shows the wheels' weight in the other unit, cut to a tenth as the profile screen cuts. */
	private void convert() {
		if (unit == 1) {
			double kg = Double.parseDouble(kgItems[intWheel.getCurrentItem()]) + decWheel.getCurrentItem() / 10.0;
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
