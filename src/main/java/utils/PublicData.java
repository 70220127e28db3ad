package utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import cn.selnorex.pedometer.activity.TurnOnZefit;

/**
 * State shared by the screens and services.
 */
public class PublicData {

	/** The application context, set when the app starts. */
	public static Context appContext2;

	/** Band type picked before pairing: "TX_6", "TX_5" or "TX-7". */
	public static String mSelectDeviceType = "TX_6";
	/** Band type of the bound band; "" when none. */
	public static String mBindDeviceType = "";
	public static boolean BindingPedometer = false;
	/** Where TurnOnZefit returns to: 3 the settings, 2 the reminders. */
	public static int Is2ActivityIndex = 3;
	public static boolean isSynningSportData = false;
	public static boolean mIsNeedAdd8Hour = false;

	public static String SAVE_IMG_PATH = Environment.getExternalStorageDirectory() + "/Pedometer/";
	public static String currentLang = "en";

	// Profile pickers. Index 0 of arrgender is male; unit index 0 is imperial, 1 metric.
	public static String[] arrgender = { "Male", "Female" };
	public static String[] arrHeight_Int = range(90, 250, "");
	public static String[] arrHeightFt_Int = range(3, 7, "'");
	public static String[] arrWeight_Int = range(30, 200, "");
	public static String[] arrWeightlbs_Int = range(70, 440, "");
	public static String[] arrHeightUnit = { "ft in", "cm" };
	public static String[] arrWeightUnit = { "lbs", "kg" };

	// What the height and weight pickers chose.
	public static int heightVal_int;
	public static int heightVal_dec;
	public static int heightVal_unit = 1;
	public static int weightVal_int;
	public static int weightVal_dec;
	public static int weightVal_unit = 1;

	private static String[] range(int from, int to, String suffix) {
		String[] values = new String[to - from + 1];
		for (int i = 0; i < values.length; i++) {
			values[i] = (from + i) + suffix;
		}
		return values;
	}

	/** Whether a band is bound; if not and isShowBindStep, the pairing screens open. */
	public static boolean isBindingPedometer(Context context, boolean isShowBindStep) {
		boolean bound = !"".equals(ConfigHelper.getSharePref(context, "setting", "CURRENT_BIND_ID_ITEM", 1));
		if (!bound && isShowBindStep) {
			Intent intent = new Intent(context, TurnOnZefit.class);
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}
		return bound;
	}

	/** Whether a band is bound; if not, the pairing screens open and return to the given section (Is2ActivityIndex). */
	public static boolean isBindingPedometer(Context context, int returnIndex) {
		Is2ActivityIndex = returnIndex;
		return isBindingPedometer(context, true);
	}

	/** Takes the language the app shows. */
	public static void setCurrentLang(Activity activity) {
		getCurSystemLang(activity);
	}

	public static void getCurSystemLang(Context context) {
		currentLang = context.getResources().getConfiguration().locale.getLanguage();
	}

	/** The home has no draggable list in this app; nothing to prepare. */
	public static void InitDragListData(Context context) {
	}
}
