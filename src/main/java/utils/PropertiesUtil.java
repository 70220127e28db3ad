package utils;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

/**
 * Loads a raw resource (res/raw/server) as java.util.Properties. getPropsObj() is never null: when
 * loading fails it is empty and the callers' defaults apply.
 */
public class PropertiesUtil {

	private Properties mProps = new Properties();

	public void initResRawPropFile(Context context, int rawResId) {
		try {
			InputStream in = context.getResources().openRawResource(rawResId);
			mProps.load(in);
			in.close();
		} catch (Exception e) {
			Logger.e("PropertiesUtil", "can't load raw " + rawResId + ": " + e);
		}
	}

	public Properties getPropsObj() {
		return mProps;
	}
}
