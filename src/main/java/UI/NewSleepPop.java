package UI;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.technaxx.activity.R;

/**
 * Bottom popup of the sleep day: start sleep mode (sleepWheelStart), add a sleep record by hand
 * (sleepWheelAdd) or cancel (sleepWheelCancel). Each button goes to the caller's listener, which
 * dismisses the popup.
 * It holds its PopupWindow rather than extending it: the caller passes Activity.findViewById(...),
 * whose generic result would make PopupWindow's showAtLocation(View)/(IBinder) overloads ambiguous.
 */
public class NewSleepPop {
	private final PopupWindow window;

	public NewSleepPop(Activity context, View.OnClickListener clickListener) {
		View view = LayoutInflater.from(context).inflate(R.layout.new_sleep_pop, null);
		view.findViewById(R.id.sleepWheelStart).setOnClickListener(clickListener);
		view.findViewById(R.id.sleepWheelAdd).setOnClickListener(clickListener);
		view.findViewById(R.id.sleepWheelCancel).setOnClickListener(clickListener);
		window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		window.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		window.dismiss();
	}
}
