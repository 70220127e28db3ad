package utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences access. The type code of the readers: 1 String (default ""), 2 Integer
 * (default -1), 3 Long (default 0), 4 Boolean (default false).
 */
public class ConfigHelper {

	public static Object getSharePref(Context context, String file, String key, int type) {
		SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		switch (type) {
		case 1:
			return sp.getString(key, "");
		case 2:
			return sp.getInt(key, -1);
		case 3:
			return sp.getLong(key, 0L);
		case 4:
			return sp.getBoolean(key, false);
		default:
			return null;
		}
	}

	/** The store shared by the whole app (the account written at login). */
	public static Object getCommonSharePref(Context context, String file, String key, int type) {
		return getSharePref(context.getApplicationContext(), file, key, type);
	}

	public static void setSharePref(Context context, String file, String key, Object value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Float || value instanceof Double) {
			editor.putFloat(key, ((Number) value).floatValue());
		} else {
			editor.putString(key, value == null ? "" : value.toString());
		}
		editor.commit();
	}

	/** The serial ("D/N") of the bound band, "" when none is bound. */
	public static String GetBind_DN(Context context) {
		return (String) getSharePref(context, "setting", "CURRENT_BIND_ID_ITEM", 1);
	}
}
