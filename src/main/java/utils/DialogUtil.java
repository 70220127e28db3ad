package utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's common dialogs.
 */
public class DialogUtil {

	/** A progress dialog with a title and message; the caller shows it. */
	public static ProgressDialog comProDialog(Context context, String title, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		return dialog;
	}

	/** A message with an OK button. */
	public static void commonDialog(Context context, String title, String message) {
		commonDialog(context, title, message, context.getString(android.R.string.ok));
	}

	/** A message with one button that closes it. */
	public static void commonDialog(Context context, String title, String message, String buttonText) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(buttonText, null).show();
	}
}
