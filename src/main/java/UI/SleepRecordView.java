package UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import cn.technaxx.activity.R;

import java.util.List;
import java.util.Map;

import model.SleepTime;
import service.DataService;

/**
 * One night drawn from bed to wake: each segment a bar at its place in the night, in its kind's
 * colour and height (deep highest, then light, falling asleep, awake).
 */
public class SleepRecordView extends View {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Map<String, List<SleepTime>> mData;
	private int mContentWidth;
	private int mContentHeight;

	public SleepRecordView(Context context) {
		super(context);
		mPaint.setStyle(Paint.Style.FILL);
	}

	public void setContentSize(int width, int height) {
		mContentWidth = width;
		mContentHeight = height;
	}

	public void setData(Map<String, List<SleepTime>> data) {
		mData = data;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mData == null || mData.get(DataService.KEY_DATETIME) == null) {
			return;
		}
		SleepTime night = mData.get(DataService.KEY_DATETIME).get(0);
		long length = Math.max(1, night.endTime - night.startTime);
		// The parent may be lower than the content: the bars are drawn within the part that shows.
		float height = Math.min(mContentHeight, ((View) getParent()).getHeight());
		for (Map.Entry<String, List<SleepTime>> entry : mData.entrySet()) {
			if (DataService.KEY_DATETIME.equals(entry.getKey())) {
				continue;
			}
			for (SleepTime time : entry.getValue()) {
				mPaint.setColor(getResources().getColor(getColor(time.sleepType)));
				float left = (time.startTime - night.startTime) * mContentWidth / (float) length;
				float right = (time.endTime - night.startTime) * mContentWidth / (float) length;
				float top = height - getBarHeight(time.sleepType) * height / mContentHeight;
				canvas.drawRect(left, top, right, height, mPaint);
			}
		}
	}

	public static int getColor(int sleepType) {
		switch (sleepType) {
		case DataService.SLEEP_TYPE_DEEP:
			return R.color.sleep_deep_color;
		case DataService.SLEEP_TYPE_LIGHT:
			return R.color.sleep_light_color;
		case DataService.SLEEP_TYPE_AWAKE:
			return R.color.sleep_awake_color;
		default:
			return R.color.sleep_enter_color;
		}
	}

	private float getBarHeight(int sleepType) {
		switch (sleepType) {
		case DataService.SLEEP_TYPE_DEEP:
			return mContentHeight;
		case DataService.SLEEP_TYPE_LIGHT:
			return mContentHeight * 3 / 4f;
		case DataService.SLEEP_TYPE_AWAKE:
			return mContentHeight / 4f;
		default:
			return mContentHeight / 2f;
		}
	}
}
