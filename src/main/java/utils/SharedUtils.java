package utils;

import android.content.Context;

/**
 * The user name of the first launch: "Frist" until the welcome screen writes another.
 */
public class SharedUtils {

	private static final String FILE = "user_info";
	private static final String KEY_USER_NAME = "user_name";

	public static String getUserName(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_USER_NAME, "Frist");
	}

	public static void wirteUserName(Context context, String userName) {
		context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_USER_NAME, userName).commit();
	}
}
