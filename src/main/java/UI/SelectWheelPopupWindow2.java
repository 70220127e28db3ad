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
 * Bottom popup with one wheel over items and the buttons WheelCancel and WheelSave. The buttons'
 * clicks go to the caller's listener, which reads the wheel and dismisses the popup itself.
 * It holds its PopupWindow rather than extending it: the callers pass Activity.findViewById(...),
 * whose generic result would make PopupWindow's showAtLocation(View)/(IBinder) overloads ambiguous.
 */
public class SelectWheelPopupWindow2 {

	private final PopupWindow window;
	private final WheelView wheel;

	public SelectWheelPopupWindow2(Activity context, String[] items, int visibleItems, int currentItem,
			OnWheelScrollListener scrollListener, PopupWindow.OnDismissListener dismissListener,
			View.OnClickListener clickListener) {
		window = new PopupWindow(context);
		View view = LayoutInflater.from(context).inflate(R.layout.goals_popup_select_wheel, null);
		wheel = (WheelView) view.findViewById(R.id.wheel);
		wheel.setItems(items);
		wheel.setVisibleItems(visibleItems);
		wheel.setCurrentItem(currentItem);
		wheel.addScrollingListener(scrollListener);
		view.findViewById(R.id.WheelCancel).setOnClickListener(clickListener);
		view.findViewById(R.id.WheelSave).setOnClickListener(clickListener);
		if (dismissListener != null) {
			window.setOnDismissListener(dismissListener);
		}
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

	public void setWheelCurrentItem(int index) {
		wheel.setCurrentItem(index);
	}
}
