package Contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

/**
 * Counts from the phone's own stores, for the alerts that MyPushMsgService sends to the band.
 */
public class ContactUtils {

	/** Unread SMS in the inbox plus unread MMS; 0 when a store can't be read. */
	public static int UpdateUnreadMmsSms(Context context) {
		return count(context, Uri.parse("content://sms/inbox"), "read = 0")
				+ count(context, Uri.parse("content://mms/inbox"), "read = 0");
	}

	/** Missed calls not yet seen in the call log; 0 when it can't be read. */
	public static int UpdateUnAnsweredCalls(Context context) {
		return count(context, CallLog.Calls.CONTENT_URI,
				CallLog.Calls.TYPE + " = " + CallLog.Calls.MISSED_TYPE + " and " + CallLog.Calls.NEW + " = 1");
	}

	private static int count(Context context, Uri uri, String where) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { "_id" }, where, null, null);
			return cursor == null ? 0 : cursor.getCount();
		} catch (Exception e) {
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
