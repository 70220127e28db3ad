/*
 * Static helpers: an email format check, a same-local-day test on epoch seconds, a merge of keyed
 * sleep lists, and opening the share screen from any activity.
 */
package utils;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.selnorex.pedometer.activity.ShareMsgActivity;
import model.SleepTime;

public class CommonUtil {

	public static boolean emailFormat(String email) {
		return email != null && email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}");
	}

	/** Whether two epoch-seconds times fall on the same local day. */
	public static boolean isSameDay(long secondsA, long secondsB) {
		Calendar a = Calendar.getInstance();
		a.setTimeInMillis(secondsA * 1000L);
		Calendar b = Calendar.getInstance();
		b.setTimeInMillis(secondsB * 1000L);
		// Both dates are taken in the default time zone, so 23:30 and 00:10 of the next local day
		// count as different days.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** Adds each list of the piece to the target's list of the same key. */
	public static void myAddPieceSleepData(Map<String, List<SleepTime>> target, HashMap<String, List<SleepTime>> piece) {
		for (Map.Entry<String, List<SleepTime>> entry : piece.entrySet()) {
			List<SleepTime> list = target.get(entry.getKey());
			// A missing key gets a fresh list, so only copies of the piece's elements go into the
			// target, never the piece's own lists.
			if (list == null) {
				list = new ArrayList<SleepTime>();
				target.put(entry.getKey(), list);
			}
			list.addAll(entry.getValue());
		}
	}

	public static void showShareView(Activity activity) {
		activity.startActivity(new Intent(activity, ShareMsgActivity.class));
	}
}
