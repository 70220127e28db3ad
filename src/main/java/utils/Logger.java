/*
 * Thin wrappers over android.util.Log; writeLog also appends a timestamped line to log.txt in the
 * app's files directory once PublicData.appContext2 is set.
 */
package utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志工具: logcat, and for writeLog also a line in the app's log file.
 */
public class Logger {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void writeLog(String tag, String msg) {
		Log.i(tag, msg);
		// Before the application context is set, only the logcat line is written.
		if (PublicData.appContext2 == null) {
			return;
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		// The true flag opens the file for appending, so lines build up across calls.
		try (FileWriter writer = new FileWriter(new File(PublicData.appContext2.getFilesDir(), "log.txt"), true)) {
			writer.write(time + " " + tag + " " + msg + "\n");
		} catch (IOException e) {
			Log.e(tag, "writeLog: " + e.getMessage());
		}
	}
}
