package utils;

import android.util.Log;

/**
 * 应用程序异常: logs an uncaught exception, then hands it on to the system's handler.
 */
public class AppException {

	private static final String TAG = "AppException";

	public static Thread.UncaughtExceptionHandler getAppExceptionHandler() {
		final Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
		return new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
				Logger.writeLog(TAG, Log.getStackTraceString(ex));
				if (system != null) {
					system.uncaughtException(thread, ex);
				}
			}
		};
	}
}
