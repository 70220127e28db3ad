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

/**
 * What NewHeightPop and NewWeightPop share: a bottom popup with a whole-value wheel, a fraction
 * wheel and a unit wheel (0 imperial, 1 metric). Moving the unit wheel shows the same value in the
 * other unit (convert). A button click first stores the wheels (store), then goes to the caller's
 * listener, which dismisses the popup.
 * It holds its PopupWindow rather than extending it: the callers pass Activity.findViewById(...),
 * whose generic result would make PopupWindow's showAtLocation(View)/(IBinder) overloads ambiguous.
 */
abstract class UnitWheelPop {

	static final String[] TENTHS = new String[10];
	static {
		for (int i = 0; i < TENTHS.length; i++) {
			TENTHS[i] = "." + i;
		}
	}

	private final PopupWindow window;
	private final String[][] intItems;
	private final String[][] decItems;
	final String[] metricItems;
	final WheelView intWheel;
	final WheelView decWheel;
	final WheelView unitWheel;
	int unit;

	/** intItems and decItems: the wheels' items in the imperial unit, then in the metric one. */
	UnitWheelPop(Activity context, int layout, int saveId, String[] units, String[][] intItems, String[][] decItems,
			int intIndex, OnWheelScrollListener intListener, int decIndex, OnWheelScrollListener decListener,
			int unit, int visibleItems, final View.OnClickListener clickListener) {
		window = new PopupWindow(context);
		this.intItems = intItems;
		this.decItems = decItems;
		metricItems = intItems[1];
		View view = LayoutInflater.from(context).inflate(layout, null);
		intWheel = (WheelView) view.findViewById(R.id.wheel);
		decWheel = (WheelView) view.findViewById(R.id.wheel_dec);
		unitWheel = (WheelView) view.findViewById(R.id.wheel_unit);
		intWheel.setVisibleItems(visibleItems);
		decWheel.setVisibleItems(visibleItems);
		unitWheel.setVisibleItems(visibleItems);
		intWheel.addScrollingListener(intListener);
		decWheel.addScrollingListener(decListener);
		unitWheel.setItems(units);
		showUnit(unit, intIndex, decIndex);
		unitWheel.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
			}

			public void onScrollingFinished(WheelView wheel) {
				if (wheel.getCurrentItem() != UnitWheelPop.this.unit) {
					convert();
				}
			}
		});
		View.OnClickListener buttons = new View.OnClickListener() {
			public void onClick(View v) {
				store();
				clickListener.onClick(v);
			}
		};
		view.findViewById(saveId).setOnClickListener(buttons);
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

	void showUnit(int unit, int intIndex, int decIndex) {
		this.unit = unit;
		unitWheel.setCurrentItem(unit);
		intWheel.setItems(intItems[unit]);
		decWheel.setItems(decItems[unit]);
		intWheel.setCurrentItem(intIndex);
		decWheel.setCurrentItem(decIndex);
	}

	/** Stores the wheels in PublicData before the click goes on. */
	abstract void store();

	/** Shows the wheels' value in the other unit. */
	abstract void convert();
}
