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
 * Bottom popup picking a height: a whole-value wheel, a fraction wheel and a unit wheel
 * (PublicData.arrHeightUnit: 0 ft/in, 1 cm). In ft/in the wheels are PublicData.arrHeightFt_Int and
 * inches 0..11; in cm they are the given cm items and tenths 0..9. Moving the unit wheel shows the
 * same height in the other unit. A button click first stores the wheels in PublicData.heightVal_unit,
 * heightVal_int (index into the unit's array) and heightVal_dec, then goes to the caller's listener
 * (HeightWheelSave or WheelCancel), which dismisses the popup.
 * It holds its PopupWindow rather than extending it: the callers pass Activity.findViewById(...),
 * whose generic result would make PopupWindow's showAtLocation(View)/(IBinder) overloads ambiguous.
 */
public class NewHeightPop {

	private static final String[] INCHES = new String[12];
	private static final String[] TENTHS = new String[10];
	static {
		for (int i = 0; i < INCHES.length; i++) {
			INCHES[i] = i + "\"";
		}
		for (int i = 0; i < TENTHS.length; i++) {
			TENTHS[i] = "." + i;
		}
	}

	private final PopupWindow window;
	private final String[] cmItems;
	private final WheelView intWheel;
	private final WheelView decWheel;
	private final WheelView unitWheel;
	private int unit;

	public NewHeightPop(Activity context, String[] cmItems, int intIndex, OnWheelScrollListener intListener,
			int decIndex, OnWheelScrollListener decListener, int unit, int visibleItems,
			final View.OnClickListener clickListener) {
		window = new PopupWindow(context);
		this.cmItems = cmItems;
		View view = LayoutInflater.from(context).inflate(R.layout.goals_popup_height, null);
		intWheel = (WheelView) view.findViewById(R.id.wheel);
		decWheel = (WheelView) view.findViewById(R.id.wheel_dec);
		unitWheel = (WheelView) view.findViewById(R.id.wheel_unit);
		intWheel.setVisibleItems(visibleItems);
		decWheel.setVisibleItems(visibleItems);
		unitWheel.setVisibleItems(visibleItems);
		intWheel.addScrollingListener(intListener);
		decWheel.addScrollingListener(decListener);
		unitWheel.setItems(PublicData.arrHeightUnit);
		showUnit(unit, intIndex, decIndex);
		unitWheel.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
			}

			public void onScrollingFinished(WheelView wheel) {
				if (wheel.getCurrentItem() != NewHeightPop.this.unit) {
					convert();
				}
			}
		});
		View.OnClickListener buttons = new View.OnClickListener() {
			public void onClick(View v) {
				PublicData.heightVal_unit = NewHeightPop.this.unit;
				PublicData.heightVal_int = intWheel.getCurrentItem();
				PublicData.heightVal_dec = decWheel.getCurrentItem();
				clickListener.onClick(v);
			}
		};
		view.findViewById(R.id.HeightWheelSave).setOnClickListener(buttons);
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
		intWheel.setItems(unit == 0 ? PublicData.arrHeightFt_Int : cmItems);
		decWheel.setItems(unit == 0 ? INCHES : TENTHS);
		intWheel.setCurrentItem(intIndex);
		decWheel.setCurrentItem(decIndex);
	}

	/** Shows the wheels' height in the other unit, cut as the profile screen cuts; feet stay within the feet wheel. */
	private void convert() {
		if (unit == 1) {
			double cm = Double.parseDouble(cmItems[intWheel.getCurrentItem()]) + decWheel.getCurrentItem() / 10.0;
			int inches = (int) (cm * 0.3937008);
			showUnit(0, inches / 12 - 3, inches % 12);
		} else {
			int feet = Integer.parseInt(PublicData.arrHeightFt_Int[intWheel.getCurrentItem()].split("'")[0]);
			int mm = (int) ((feet * 12 + decWheel.getCurrentItem()) * 25.4);
			showUnit(1, mm / 10 - 90, mm % 10);
		}
	}
}
