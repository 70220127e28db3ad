/*
 * Runs one cycle through CloudDataService: it sends the unsent sleep records, then reads today's
 * back. The worker thread reports back through mHandler. The handler turns the result code into
 * one of two broadcasts limited to this app, then stops the service.
 */
package service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.Calendar;

import utils.TimesrUtils;

/**
 * Started after a sync that brought new records: sends the new sleep records to the server, reads
 * today's back, and then broadcasts DOWNLOADSLEEP_DATA_OK, or DOWNLOADSLEEP_DATA_FAIL when the
 * server did not take them.
 */
public class DownloadSleepDataService extends Service {
	private static final String TAG = "DownloadSleepDataService";
	public static final String DOWNLOADSLEEP_DATA_OK = "cn.selnorex.pedometer.service.DOWNLOADSLEEP_DATA_OK";
	public static final String DOWNLOADSLEEP_DATA_FAIL = "cn.selnorex.pedometer.service.DOWNLOADSLEEP_DATA_FAIL";

	/**
	 * Created without a Looper argument, so it handles the worker's message on the thread that
	 * created the service. what is 0 only when any upload and the read both succeeded.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d(TAG, (String) msg.obj);
			Intent intent = new Intent(msg.what == 0 ? DOWNLOADSLEEP_DATA_OK : DOWNLOADSLEEP_DATA_FAIL);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
			stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// getTimesMorning gives seconds, and times 1000 gives the ms the server window uses, so
		// the window runs from today's midnight to the next.
		long morning = TimesrUtils.getTimesMorning(Calendar.getInstance()) * 1000L;
		CloudDataService cloudDataService = new CloudDataService(this, mHandler);
		// Must come before the request so that the records to send are loaded; without it the
		// upload is skipped.
		cloudDataService.setData();
		cloudDataService.getCloudSleepRecordData(morning, morning + 24 * 60 * 60 * 1000L);
		return START_NOT_STICKY;
	}

	public static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DOWNLOADSLEEP_DATA_OK);
		intentFilter.addAction(DOWNLOADSLEEP_DATA_FAIL);
		return intentFilter;
	}
}
