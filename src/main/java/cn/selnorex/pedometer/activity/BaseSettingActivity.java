/*
 * Edits the signed-in user's profile (name, gender, height, weight, birth date) and password,
 * loading saved values from the "setting" preferences into the views once, when the view is first
 * built. Wheel popups and a date picker change those values. Saving height or weight puts both
 * into the same unit system, and the hidden *_tmp text views keep the raw numbers that saving
 * later reads. Saving posts the profile to the server on a worker thread (mRunnable). When a
 * device id is stored and the height unit differs from the stored one, it first opens
 * SynBaseInfoActivity and uploads only after that activity returns RESULT_DATA_LOADED. Worker
 * threads report through mHandler, whose success case writes the edited profile back to
 * preferences, while sendOrder, mGattUpdateReceiver and parseBytesArray wait up to
 * REPLY_TIMEOUT_MS for a device reply; the static setUnit converts a stored height or weight when
 * its unit preference changes.
 */
package cn.selnorex.pedometer.activity;

import UI.BirthdayWheelPopupWindow;
import UI.NewHeightPop;
import UI.NewWeightPop;
import UI.SelectWheelPopupWindow2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.technaxx.activity.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

import org.json.JSONObject;

import service.BluetoothLeService;
import service.HttpResDataService;

import utils.ConfigHelper;
import utils.DialogUtil;
import utils.FileOpreateUtils;
import utils.HttpUtil;
import utils.Logger;
import utils.NumberUtils;
import utils.PropertiesUtil;
import utils.PublicData;

/**
 * A support-library Fragment. Dialogs, preference reads and system services here go through
 * getActivity(), so these methods expect the fragment to be attached. The exceptions are
 * mHandler's success case and the worker runnables, which use PublicData.appContext2 for
 * preferences.
 */
public class BaseSettingActivity extends Fragment {

	private static final String TAG = "BaseSettingActivity";

	private TextView tv_gender;
	private EditText edittext_name;
	private TextView height_textview;
	private TextView height_textview_tmp;
	private TextView weight_textview;
	private TextView weight_textview_tmp;
	private TextView textview_year;
	private TextView textview_month_day;
	private TextView title;
	private TextView tv_height;
	private TextView tv_weight;
	private TextView tv_save;
	private TextView top_title_time;
	private TextView top_title_battery;
	private TextView tv_email;
	private ImageButton btn_left;

	private RelativeLayout modify_password;
	private LinearLayout main;
	private LinearLayout layout_modify_password;
	private Button btn_save;
	private EditText oldpassword;
	private EditText newpassword;
	private EditText repeatedpassword;
	private Button btn_modify_pwd;

	private LinearLayout layout_gender;
	private LinearLayout layout_height;
	private LinearLayout layout_weight;
	private LinearLayout layout_birthdate;
	private SelectWheelPopupWindow2 genderwheel;
	private BirthdayWheelPopupWindow wheelWindowBirth;
	private NewHeightPop wheelWindowHeight;
	private NewWeightPop wheelWindowWeight;
	private TextView tv_date_show;
	final private int crop = 96;

	/**
	 * A wheel index, not a height. initView turns the stored height in cm into value minus 90 (175
	 * becomes 85), and getGattServiceAndSendData adds 90 back.
	 */
	private Integer current_height_item;
	/**
	 * A wheel index with base 30: a stored 70 becomes 40, and getGattServiceAndSendData adds 30
	 * back.
	 */
	private Integer current_weight_item;
	private String current_name;
	private String[] arrYear;
	private String[] arrMonth;
	private String[] arrDay;
	/**
	 * Birth-date indices into arrYear, arrMonth and arrDay: year minus 1900, month minus 1, day
	 * minus 1. So 1990-03-15 is held as 90, 2 and 14.
	 */
	private Integer current_year_item;
	private Integer current_month_item;
	private Integer current_day_item;
	/**
	 * The real year, month (1-12) and day that getDate seeds the picker with. They come from
	 * preferences until a date is picked, then from the last accepted pick.
	 */
	private Integer current_year;
	private Integer current_month;
	private Integer current_day;
	private Integer cur_weight_unit = 0;
	private Integer cur_weight_intem = 0;
	private Integer cur_weight_dec = 0;
	private String heightVal_s;
	private String weightVal_s;
	private Integer cur_height_unit;
	private Integer cur_height_dec;
	/**
	 * File names under PublicData.SAVE_IMG_PATH; a successful profile save copies the cropped
	 * image onto the saved one.
	 */
	public static String SAVED_FACE_IMG = "Zecircle002.jpg";
	public static String CROPED_FACE_IMG = "Zecircle001.jpg";
	// 打开相册的请求码
	private static final int IMAGE_REQUEST_CODE = 1302;
	// 调用照相机的请求码
	private static final int CAMERA_REQUEST_CODE = 1303;
	private static final int RESULT_REQUEST_CODE = 1304;
	private static final int CROP_REQUEST_CODE = 1305;
	private File imgfile = null;

	// 应用程序进度条
	private ProgressDialog mProgressDialog;
	private String mHeight = "";
	private String mWeight = "";
	private String mHeightUnit = "";
	private String mWeightUnit = "";
	/**
	 * The unit handed to the height and weight popups, with the same codes as
	 * PublicData.heightVal_unit and weightVal_unit (0 imperial, 1 metric). Each Save in those
	 * popups updates it.
	 */
	private Integer mTmpUnit = 0;

	private static final int REQUEST_ENABLE_BT = 111;
	private static final int REQUEST_DATA_LOADED = 222;
	private static final int RESULT_DATA_LOADED = 333;
	/**
	 * The delay before message 5551 closes the progress dialog opened for a device exchange; 30000
	 * ms is 30 seconds.
	 */
	private static final long REPLY_TIMEOUT_MS = 30000;

	private DatePickerDialog mDatePickDialog;
	private String mDeviceAddress;
	private BluetoothLeService mBluetoothLeService;
	private BluetoothGattService mGattPedometerService;
	private BluetoothGattCharacteristic mGattPedometerCharacteristic_1;
	private BluetoothGattCharacteristic mGattPedometerCharacteristic_2;

	private AlertDialog dialog = null;

	// 头像
	private RelativeLayout layout_img = null;
	private Uri photoUri;// 照相图片的Uri
	private View rootView;// 缓存Fragment view

	private	List<String> countryList;
	private String regImgUrl = "";
	private String userName = "";
	private String sex = "";
	private HttpUtil httpUtil = new HttpUtil();
	/**
	 * Set and cleared by the GATT connect and disconnect broadcasts.
	 */
	private boolean mConnected = false;
	/**
	 * Becomes true when any device data reaches parseBytesArray. Message 5551 shows the no-device
	 * toast only while it is false, and btn_ok_clicked clears it for each attempt.
	 */
	private boolean isConnected = false;
	/**
	 * True when the last date picked lay in the future; the picker callback then keeps the
	 * previous date.
	 */
	private boolean mBrithDayInvalid = false;
	/**
	 * Display texts captured at the end of initView; the success message later copies mCurHeight
	 * and mCurWeight into these.
	 */
	private String mBeforeWeight = "";
	private String mCurWeight = "";
	private String mBeforeHeight = "";
	private String mCurHeight = "";
	/**
	 * True while the password panel replaces the profile form. The back button uses it to choose
	 * between leaving the screen and returning to the form.
	 */
	private boolean isShowUpPassword = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across onCreateView calls, so initView and its preference
		// reads run only once per fragment instance. Later calls return the same view with
		// whatever edits it already holds.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.base_setting_view, container, false);
			// Replaces the HttpUtil built by the field initializer with one given the activity.
			httpUtil = new HttpUtil(getActivity());
			initView();
		}
		return rootView;
	}

	// 初始化视图
	private void initView() {
		title = (TextView) rootView.findViewById(com.lbb.common.R.id.title);
		title.setText(R.string.base_setting1);

		top_title_time = (TextView) rootView.findViewById(R.id.top_title_time);
		top_title_battery = (TextView) rootView.findViewById(R.id.top_title_battery);
		tv_gender = (TextView) rootView.findViewById(R.id.tvgender1);

		// 姓名输入框(名字)
		edittext_name = (EditText) rootView.findViewById(R.id.edittext_name);
		// 身高
		height_textview = (TextView) rootView.findViewById(R.id.height_textview);
		height_textview_tmp = (TextView) rootView.findViewById(R.id.height_textview_tmp);
		// 体重
		weight_textview = (TextView) rootView.findViewById(R.id.weight_textview);
		weight_textview_tmp = (TextView) rootView.findViewById(R.id.weight_textview_tmp);
		// 保存
		tv_save = (TextView) rootView.findViewById(R.id.tv_save);

		// A save label of five or more characters is shrunk to 15sp.
		if (tv_save.getText().toString().length() >= 5) {
			tv_save.setTextSize(15);
		}

		tv_email = (TextView) rootView.findViewById(R.id.tv_email);
		String mail = (String) ConfigHelper.getSharePref(getActivity(), "setting",
				"CURRENT_EMAIL_ITEM1", 1);
		tv_email.setText(mail);

		modify_password = (RelativeLayout) rootView.findViewById(R.id.modify_password);

		btn_left = (ImageButton) rootView.findViewById(R.id.btn_left);

		// Every clickable control shares ClickListener, which dispatches on the view id.
		tv_save.setOnClickListener(new ClickListener());
		modify_password.setOnClickListener(new ClickListener());
		btn_left.setOnClickListener(new ClickListener());

		// 年
		textview_year = (TextView) rootView.findViewById(R.id.textview_year);
		// 日、月
		textview_month_day = (TextView) rootView.findViewById(R.id.textview_month_day);

		tv_date_show = (TextView) rootView.findViewById(R.id.tv_date_show);

		main = (LinearLayout) rootView.findViewById(R.id.main);
		layout_modify_password = (LinearLayout) rootView.findViewById(R.id.layout_modify_password);
		btn_save = (Button) rootView.findViewById(R.id.btn_save);
		btn_modify_pwd = (Button) rootView.findViewById(R.id.btn_modify_pwd);

		btn_save.setOnClickListener(new ClickListener());
		btn_modify_pwd.setOnClickListener(new ClickListener());

		oldpassword = (EditText) rootView.findViewById(R.id.oldpassword);
		newpassword = (EditText) rootView.findViewById(R.id.newpassword);
		repeatedpassword = (EditText) rootView.findViewById(R.id.repeatedpassword);

		layout_gender = (LinearLayout) rootView.findViewById(R.id.layout_gender);
		layout_height = (LinearLayout) rootView.findViewById(R.id.layout_height);
		layout_weight = (LinearLayout) rootView.findViewById(R.id.layout_weight);
		layout_birthdate = (LinearLayout) rootView.findViewById(R.id.layout_birthdate);

		layout_gender.setOnClickListener(new ClickListener());
		layout_height.setOnClickListener(new ClickListener());
		layout_weight.setOnClickListener(new ClickListener());
		layout_birthdate.setOnClickListener(new ClickListener());

		// 年、月、日数组
		arrYear = new String[3000];
		// Lookup tables indexed by value minus base. arrYear runs from "1900" through "4899" (3000
		// entries), arrMonth from "1" to "12" and arrDay from "1" to "31"; the *_item fields index
		// into them.
		for (int i = 0; i < arrYear.length; i++) {
			arrYear[i] = "" + (1900 + i);
		}
		arrMonth = new String[12];
		for (int i = 0; i < arrMonth.length; i++) {
			arrMonth[i] = "" + (i + 1);
		}
		arrDay = new String[31];
		for (int i = 0; i < arrDay.length; i++) {
			arrDay[i] = "" + (i + 1);
		}
		// 获取数据
		current_name = (String) ConfigHelper.getSharePref(getActivity(), "setting",
				"CURRENT_NAME_ITEM", 1);
		// Each cast matches the type tag passed to getSharePref throughout this class: 1 with
		// String, 2 with Integer, 4 with Boolean.
		current_height_item = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
				"HEIGHT_ITEM", 2);
		current_weight_item = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
				"WEIGHT_ITEM", 2);

		String sheight = (String) ConfigHelper.getSharePref(getActivity(), "setting",
				"info_height", 1);
		String sweight = (String) ConfigHelper.getSharePref(getActivity(), "setting",
				"info_weight", 1);
		// mHeight and mWeight start as the stored strings; the success message overwrites them
		// with the tmp view texts.
		mHeight = sheight;
		mWeight = sweight;
		heightVal_s = Integer.toString(current_height_item);
		weightVal_s = Integer.toString(current_weight_item);

		current_year_item = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
				"YEAR_ITEM", 2);
		current_month_item = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
				"MONTH_ITEM", 2);
		current_day_item = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
				"DAY_ITEM", 2);
		Log.d(TAG, ">>>current_name:" + current_name);
		Log.d(TAG, ">>>current_height_item:" + current_height_item);
		Log.d(TAG, ">>>current_weight_item:" + current_weight_item);
		Log.d(TAG, ">>>current_year_item:" + current_year_item);
		Log.d(TAG, ">>>current_month_item:" + current_month_item);
		Log.d(TAG, ">>>current_day_item:" + current_day_item);

		// 单位
		String weight_unit = (String) ConfigHelper.getSharePref(getActivity(), "setting",
				"weight_unit_key", 1);
		if ("".equals(weight_unit)) {
			weight_unit = getString(R.string.kilograms);
		}

		tv_height = (TextView) rootView.findViewById(R.id.tv_height);
		tv_weight = (TextView) rootView.findViewById(R.id.tv_weight);
		tv_height.setText(getString(R.string.height));
		tv_weight.setText(getString(R.string.weight));

		edittext_name.setText(current_name); // 名字
		// 设置默认值
		// 身高
		if (current_height_item == -1) {
			// A stored height of -1 (nothing saved) or under 90 becomes index 80, that is 170.
			// Otherwise the index is height minus 90, so 175 gives 85.
			current_height_item = 80;
		} else {
			int tmp = current_height_item - 90;
			if (tmp < 0) {
				current_height_item = 80;
			} else {
				current_height_item = tmp;
			}
		}
		// 体重
		if (current_weight_item == -1) {
			// Weight uses the same scheme with base 30: -1 or under 30 gives index 36 (that is
			// 66), and 70 gives 40.
			current_weight_item = 36;
		} else {
			int tmp = current_weight_item - 30;
			if (tmp < 0) {
				current_weight_item = 36;
			} else {
				current_weight_item = tmp;
			}
		}
		// 生日
		if (current_year_item == -1) {
			current_year_item = 82; // 1982
		} else {
			// Years before 1900 also fall back to index 82; 1990 becomes 90.
			int tmp = current_year_item - 1900;
			if (tmp < 0) {
				current_year_item = 82;
			} else {
				current_year_item = tmp;
			}
		}
		// Month and day are stored 1-based and become zero-based indices; an unset value (-1)
		// selects the first entry.
		if (current_month_item == -1) {
			current_month_item = 0;
		} else {
			current_month_item -= 1;
		}
		if (current_day_item == -1) {
			current_day_item = 0;
		} else {
			current_day_item -= 1;
		}
		// The year label keeps a trailing dash so that mRunnable can join it with the month-day
		// label into one birthDay string.
		textview_year.setText(arrYear[current_year_item] + "-");
		textview_month_day.setText(arrMonth[current_month_item] + "-" + arrDay[current_day_item]);
		String h = (String) ConfigHelper.getSharePref(getActivity(), "setting",
				"heightunit", 1);
		String w = (String) ConfigHelper.getSharePref(getActivity(), "setting",
				"weightunit", 1);
		// heightunit "0" means imperial. The stored height is then total inches, truncated to a
		// whole number and split into feet and inches, so 70 shows 5'10 and the tmp view keeps 70.
		// Any other value, including an empty one, is treated as centimetres.
		if ("0".equals(h)) {// 单位： 英制
			int ah = (int) Float.parseFloat(sheight);
			int ft = ah / 12;// 英尺-ft
			int in = ah % 12; // 英寸-inch
			height_textview.setText(ft + "'" + in + " ft in");
			height_textview_tmp.setText("" + ah);// 英寸总数
			// 设置单位
			PublicData.heightVal_unit = 0;
			// mTmpUnit is set here and again by the weight branch below, so after initView it
			// holds the weight unit.
			mTmpUnit = 0;
		} else {// 单位：公制
			height_textview.setText(sheight + " " + getString(R.string.cm));
			height_textview_tmp.setText(sheight);
			// 设置单位
			PublicData.heightVal_unit = 1;
			mTmpUnit = 1;
		}

		// weightunit uses the same codes. The stored weight string is shown as it is, in pounds or
		// kilograms, and copied to the tmp view that later conversions start from.
		if ("0".equals(w)) {
			// 单位：英制
			double d = Double.parseDouble(sweight);
			double d6 = d * 2.2065;
			weight_textview.setText(sweight + " lbs");
			weight_textview_tmp.setText(sweight); // 作为后续转换的默认值(基本值)
			// 设置单位
			PublicData.weightVal_unit = 0;
			mTmpUnit = 0;
		} else {
			// 单位：公制
			weight_textview.setText(sweight + " " + getString(R.string.kg));
			weight_textview_tmp.setText(sweight);
			// 设置单位
			PublicData.weightVal_unit = 1;
			mTmpUnit = 1;
		}
		Log.d(TAG, "<<===init mTmpUnit:" + mTmpUnit);

		// The date order follows PublicData.currentLang: month/day/year for en, year/month/day for
		// zh, and day/month/year for every other language.
		String languageTag = PublicData.currentLang;
		if ("en".equals(languageTag)) {
			tv_date_show.setText((current_month_item + 1) + " / " + arrDay[current_day_item] + " / "
					+ arrYear[current_year_item]);
			android.util.Log.w(TAG, " 个人中心 -- 英文 " + current_month_item + " / " + arrDay[current_day_item] + " / "
					+ arrYear[current_year_item]);
		} else if ("zh".equals(languageTag)) {
			tv_date_show.setText((arrYear[current_year_item]) + " / " + arrMonth[current_month_item] + " / "
					+ arrDay[current_day_item]);
			android.util.Log.w(
					TAG,
					" 个人中心 --  中文 " + arrYear[current_year_item] + " / " + arrMonth[current_month_item] + " / "
							+ arrDay[current_day_item]);
		}
		else
		{
			tv_date_show.setText((arrDay[current_day_item]) + " / " + arrMonth[current_month_item] + " / "
					+ arrYear[current_year_item]);
		}

		// 获取本地存储的头像文件的key(KEY)
		regImgUrl = (String) ConfigHelper.getSharePref(getActivity(), "setting",
				"img_face_key", 1);
		// SEX_ITEM true maps to sex "0" and the first gender label, false to "1" and the second.
		// sex also serves as the index into PublicData.arrgender and as the wheel position.
		boolean isMale = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting",
				"SEX_ITEM", 4);
		if (isMale) {
			sex = "0";
			tv_gender.setText(PublicData.arrgender[0]);
		} else {
			sex = "1";
			tv_gender.setText(PublicData.arrgender[1]);
		}

		// Taken after both units have been applied, so these hold the texts exactly as first
		// displayed.
		mBeforeWeight = weight_textview.getText().toString();
		mBeforeHeight = height_textview.getText().toString();
	}

	/**
	 * Hides the soft keyboard through the name field's window token; ClickListener calls it before
	 * any popup or picker opens.
	 */
	public void hindSoftWindow() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edittext_name.getWindowToken(), 0);
	}

	// 出生年月
	boolean mIsFirst = true;

	/**
	 * Opens a DatePickerDialog seeded with the saved or last picked birthday and capped at today.
	 * A valid pick is written into both the index fields and the real-date fields.
	 */
	public void getDate() {
		String strDate = "";
		final Calendar c = Calendar.getInstance();

		// Preferences are read only until the first accepted pick clears mIsFirst; later openings
		// reuse current_year, current_month and current_day.
		if (mIsFirst) {
			current_year = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
					"YEAR_ITEM", 2);
			current_month = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
					"MONTH_ITEM", 2);
			current_day = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
					"DAY_ITEM", 2);
		}
		// No stored birthday: the picker opens on the date shown (1 January 1982).
		if (current_year < 0) {
			current_year = current_year_item + 1900;
		}
		if (current_month < 0) {
			current_month = current_month_item + 1;
		}
		if (current_day < 0) {
			current_day = current_day_item + 1;
		}

		int year = current_year;
		// DatePickerDialog months are zero-based, so a stored 3 (March) opens as 2.
		int month = current_month - 1;
		int day = current_day;
		Log.d(TAG, "year,month,day" + year + " , " + month + ", " + day);

		mDatePickDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				int realYear = year;
				int realMonthOfYear = monthOfYear;
				int realDayOfMonth = dayOfMonth;
				Calendar cal = Calendar.getInstance();
				// The calendar view's date is preferred over the callback arguments; if reading it
				// throws, the callback's values are kept.
				try {
					mDatePickDialog.getDatePicker().requestFocus();
					Log.d(TAG, "DatePickerDialog   " + mDatePickDialog.getDatePicker().getCalendarView().getDate());
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date(mDatePickDialog.getDatePicker().getCalendarView().getDate()));
					realYear = calendar.get(Calendar.YEAR);
					realMonthOfYear = calendar.get(Calendar.MONTH);
					realDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
				} catch (Exception e) {
					Log.d(TAG, "DatePickerDialog   " + e.toString());
				}
				Log.d(TAG, "DatePickerDialog     " + "realYear:" + realYear + "  realMonthOfYear:" + realMonthOfYear
						+ "  realDayOfMonth:" + realDayOfMonth);

				// The pick is applied only while the picker view is on screen.
				if (view.isShown()) {
					cal.set(realYear, realMonthOfYear, realDayOfMonth);
					// Dates after now are refused: the flag is set and no field changes, so the
					// previous birthday stays shown.
					if (cal.getTimeInMillis() > System.currentTimeMillis()) {
						mBrithDayInvalid = true;
						return;
					}
					mBrithDayInvalid = false;
					// Worked example: picking 15 March 1990 gives day index 14, month index 2 and
					// year index 90, and sets current_month to 3.
					current_day_item = realDayOfMonth - 1;
					current_month_item = realMonthOfYear;
					current_year_item = realYear - 1900;

					mIsFirst = false;
					current_year = realYear;
					current_month = realMonthOfYear + 1;
					current_day = realDayOfMonth;
					textview_year.setText(Integer.toString(realYear) + "-");
					textview_month_day.setText(arrMonth[current_month_item] + "-" + arrDay[current_day_item]);

					// Repeats the language-based date order used by initView.
					String languageTag = PublicData.currentLang;
					if ("en".equals(languageTag)) {
						tv_date_show.setText((realMonthOfYear + 1) + " / " + realDayOfMonth + " / " + realYear);
						android.util.Log.w(TAG, " 个人中心2 -- 英文 " + current_month_item + " / " + arrDay[current_day_item] + " / "
								+ arrYear[current_year_item]);
					} else if ("zh".equals(languageTag)) {
						tv_date_show.setText((realYear) + " / " + (realMonthOfYear + 1) + " / " + realDayOfMonth);
						android.util.Log.w(
								TAG,
								" 个人中心2 --  中文 " + arrYear[current_year_item] + " / " + arrMonth[current_month_item]
										+ " / " + arrDay[current_day_item]);
					}
					else
					{
						tv_date_show.setText(realDayOfMonth+ " / " + (realMonthOfYear + 1) + " / " + (realYear) );
					}
					
				}

			}
		}, year, month, day);

		Calendar mNowTime = Calendar.getInstance();
		DatePicker dp = mDatePickDialog.getDatePicker();
		// Today is the latest date the picker allows.
		dp.setMaxDate(mNowTime.getTime().getTime());

		mDatePickDialog.show();
		Log.d(TAG, "----选择返回:" + strDate);
	}

	/**
	 * The gender wheel position while the popup is open; it is copied into sex only on Save.
	 */
	int mCurrentItem = 0;

	private void edittext_hide_input() {
	}

	public void btn_return_clicked(View view) {
		getActivity().finish();
	}

	/**
	 * Requests a device exchange when a pedometer is bound. If Bluetooth is off it only shows a
	 * toast. Otherwise it shows a cancelable progress dialog and calls sendOrder, whose timeout or
	 * a device reply closes the dialog.
	 */
	@SuppressLint("NewApi")
	public void btn_ok_clicked(View view) {
		// Cleared so that the timeout toast reflects this attempt only.
		isConnected = false;
		current_name = edittext_name.getText().toString().trim();
		PublicData.BindingPedometer = PublicData.isBindingPedometer(getActivity(), 3);
		if (PublicData.BindingPedometer) {
			// 是否开启蓝牙
			BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
			if (!mBluetoothAdapter.isEnabled()) {
				Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
			} else {
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading_setting), true, true);
				mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting",
						"MAC_KEY", 1);
				sendOrder();
			}
		}
	}

	/**
	 * Requires a non-empty name text and a non-empty sex. It shows a dialog for the first failure
	 * and returns true only when both pass.
	 */
	private boolean check() {
		boolean isPass = false;
		if ("".equals(edittext_name.getText().toString())) {
			DialogUtil.commonDialog(getActivity(), getString(com.lbb.common.R.string.app_name), getString(R.string.reg_username_null));
		} else if ("".equals(sex)) {
			DialogUtil.commonDialog(getActivity(), getString(com.lbb.common.R.string.app_name), getString(R.string.reg_gender_null));
		} else {
			isPass = true;
		}

		return isPass;
	}

	/**
	 * Checks in order: old, new and repeated passwords are non-empty, new equals repeated, then
	 * the new password is 6 to 16 characters inclusive. Only the first failure is shown, and true
	 * means every check passed.
	 */
	private boolean checkpwd() {
		boolean isPass = false;
		if ("".equals(oldpassword.getText().toString())) {
			DialogUtil
					.commonDialog(getActivity(), getString(com.lbb.common.R.string.app_name), getString(R.string.inputoldpassword));
		} else if ("".equals(newpassword.getText().toString())) {
			DialogUtil
					.commonDialog(getActivity(), getString(com.lbb.common.R.string.app_name), getString(R.string.inputnewpassword));
		} else if ("".equals(repeatedpassword.getText().toString())) {
			DialogUtil.commonDialog(getActivity(), getString(com.lbb.common.R.string.app_name),
					getString(R.string.inputrepeatedpassword));
		} else if (!newpassword.getText().toString().equals(repeatedpassword.getText().toString())) {
			DialogUtil.commonDialog(getActivity(), getString(com.lbb.common.R.string.app_name), getString(R.string.notconformity));
		} else if (newpassword.getText().toString().length() < 6 || newpassword.getText().toString().length() > 16) {
			DialogUtil.commonDialog(getActivity(), getString(com.lbb.common.R.string.app_name), getString(R.string.password_length));
		} else {
			isPass = true;
		}

		return isPass;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Refreshes PublicData's current language before the fragment resumes; the date display
		// order is chosen from it.
		PublicData.getCurSystemLang(getActivity());
		super.onResume();
	}

	// 测试将当前时间同步到计步器中
	@SuppressLint("NewApi")
	public void test() {
		// Builds a frame from the current clock and sends it through the BLE service, after the
		// same binding and Bluetooth checks as btn_ok_clicked. The frame is sent only when both
		// characteristic fields are non-null.
		PublicData.BindingPedometer = PublicData.isBindingPedometer(getActivity(), 3);
		Logger.d(TAG, ">>>>>>>BindingPedometer>>>>>:" + PublicData.BindingPedometer);
		if (PublicData.BindingPedometer) {
			// 是否开启蓝牙
			BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
			if (!mBluetoothAdapter.isEnabled()) {
				Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
			} else {
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading_setting), true, true);
				mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting",
						"MAC_KEY", 1);
				sendOrder();
				Logger.i(TAG, "a======================================a");
				Logger.i(TAG, "mBluetoothLeService=[" + mBluetoothLeService + "]");
				Logger.i(TAG, "Characteristic_1=" + mGattPedometerCharacteristic_1 + " Characteristic_2="
						+ mGattPedometerCharacteristic_2);
				if (null != mGattPedometerCharacteristic_1 && null != mGattPedometerCharacteristic_2) {
					Calendar calendar = Calendar.getInstance();
					// Calendar.MONTH is zero-based, so 1 is added before the month is encoded.
					byte[] bytes2 = new byte[] { (byte) 0x6e, (byte) 0x01, (byte) 0x15,
							NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[3], // 年
							NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[2], // 年
							NumberUtils.intToByteArray(calendar.get(Calendar.MONTH) + 1)[3], // 月
							NumberUtils.intToByteArray(calendar.get(Calendar.DAY_OF_MONTH))[3], // 日
							NumberUtils.intToByteArray(calendar.get(Calendar.MINUTE))[3], // 分
							NumberUtils.intToByteArray(calendar.get(Calendar.SECOND))[3], // 秒
							(byte) 0x8f };
					SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Logger.i(TAG, "当前时间=" + s.format(calendar.getTime()));
					Logger.i(TAG, "设置的当前时间bytes2=" + NumberUtils.bytes2HexString(bytes2));
					mBluetoothLeService.sendDataToPedometer(bytes2);
				}
			}
		}
	}

	// 年月日
	public void birth_clicked(View view) {
		this.getDate();
	}

	// 身高
	public void height_clicked(View view) {
		edittext_hide_input();
		// The unit in effect when the popup opens decides how the tmp text is parsed into wheel
		// indices.
		cur_height_unit = PublicData.heightVal_unit;
		Log.d(TAG, "<<===mTmpUnit:" + mTmpUnit);
		// Any previous popup is dismissed and dropped, so the check below always builds a fresh
		// one from the current indices.
		if (wheelWindowHeight != null) {
			wheelWindowHeight.dismiss();
			wheelWindowHeight = null;
		}
		
		String sheight = height_textview_tmp.getText().toString();
		String sweight = weight_textview_tmp.getText().toString();
		int height_index1 = 0;
		int height_index2 = 0;
		// Imperial total inches give feet minus 3 and the remaining inches, so 70 gives 2 and 10.
		// Metric "175.5" gives 85 and 5, using only the first decimal digit. Text that fails to
		// parse leaves both indices at 0.
		try {
			if (cur_height_unit == 0) // 英制
			{
				height_index1 = Integer.parseInt(sheight) / 12 - 3;
				height_index2 = Integer.parseInt(sheight) % 12;
			} else {
				String[] s = sheight.split("\\.");
				if (s != null) {
					if (s.length == 1) {
						height_index1 = Integer.parseInt(s[0]) - 90;
						height_index2 = 0;
					} else if (s.length == 2) {
						height_index1 = Integer.parseInt(s[0]) - 90;
						height_index2 = Integer.parseInt(s[1].substring(0, 1));
					}
				}
			}
		} catch (Exception e) {

		}

		if (wheelWindowHeight == null) {

			// mTmpUnit tells the popup which unit to open in. On Save, the listener reads the
			// choice back from PublicData's heightVal_unit, heightVal_int and heightVal_dec.
			wheelWindowHeight = new NewHeightPop(getActivity(), PublicData.arrHeight_Int, height_index1, null, height_index2, null, mTmpUnit, 8, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.HeightWheelSave:
						// Imperial save: the display joins the feet entry with heightVal_dec
						// inches. mHeight becomes total inches from the number before the
						// apostrophe, so an entry starting 5' with 10 inches gives 70.
						if (PublicData.heightVal_unit == 0) {
							PublicData.heightVal_unit = 0;// 设置成英制单位
							height_textview.setText(PublicData.arrHeightFt_Int[PublicData.heightVal_int] + PublicData.heightVal_dec + "\" " + PublicData.arrHeightUnit[PublicData.heightVal_unit]);

							// 记录选择结果
							current_height_item = PublicData.heightVal_int;
							heightVal_s = PublicData.arrHeightFt_Int[current_height_item];
							
							mHeight = String.valueOf(Integer.parseInt(heightVal_s.split("'")[0]) * 12 + PublicData.heightVal_dec);
							height_textview_tmp.setText(mHeight);
							
							mTmpUnit = 0;

							// Weight follows the height unit: a metric weight in the tmp view
							// becomes pounds with two decimals, 70 kg giving 154.32. Locale.US
							// keeps a dot as the separator so the text parses again later.
							if (PublicData.weightVal_unit == 1) {
								PublicData.weightVal_unit = 0;// 设置成英制单位
								float tval = Float.valueOf(weight_textview_tmp.getText().toString());
								double result = tval * 2.2046226;
								String weightText;
								weightText = String.format(Locale.US, "%.2f", result);
								weight_textview.setText(weightText + " " + PublicData.arrWeightUnit[PublicData.weightVal_unit]);
								weight_textview_tmp.setText(weightText);
							}
							PublicData.weightVal_unit = 0;
						} else {
							// Metric save stores the whole centimetres from arrHeight_Int plus one
							// decimal digit, for example "175.5".
							PublicData.heightVal_unit = 1;// 设置成公制单位
							height_textview.setText(PublicData.arrHeight_Int[PublicData.heightVal_int] + "." + PublicData.heightVal_dec + " "
									+ PublicData.arrHeightUnit[PublicData.heightVal_unit]);

							// 记录选择结果
							current_height_item = PublicData.heightVal_int;
							heightVal_s = PublicData.arrHeight_Int[current_height_item];
							mHeight = heightVal_s + "." + PublicData.heightVal_dec;
							height_textview_tmp.setText(mHeight);
							
							mTmpUnit = 1;

							// An imperial weight is converted to kilograms and cut, not rounded,
							// to one decimal by keeping the text up to one digit after the dot.
							// 154.32 lbs is about 69.998 kg and shows as 69.9.
							if (PublicData.weightVal_unit == 0) {
								PublicData.weightVal_unit = 1;// 设置成公制单位
								float tval = Float.valueOf(weight_textview_tmp.getText().toString());
								double result1 = tval * 0.4535924;
								String weightText;
								String strvar = Double.toString(result1);
								int pos = strvar.indexOf(".");
								String smalldot = "" + (int) result1;
								int subpos = pos + 2;
								try {
									weightText = strvar.substring(0, subpos); // 保留一位小数
								} catch (Exception e) {
									weightText = String.format("%.2f", result1);
								}
								weight_textview.setText(weightText + " " + PublicData.arrWeightUnit[PublicData.weightVal_unit]);
								weight_textview_tmp.setText(weightText);// 基本值
							}
							PublicData.weightVal_unit = 1;

						}
						Log.d(TAG, "<<===onclick save /mTmpUnit:" + mTmpUnit);
						wheelWindowHeight.dismiss();
						break;
					default:
						wheelWindowHeight.dismiss();
						break;
					}

				}
			});
		}
		wheelWindowHeight.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	// 性别
	public void gender_clicked(View view) {
		// initView always sets sex to "0" or "1". It seeds mCurrentItem so that Save without
		// scrolling keeps the current gender.
		mCurrentItem = Integer.parseInt(sex);
		edittext_hide_input();

		// Unlike the height and weight popups, this one is built once and reused. Its start
		// position is fixed at creation, so Cancel resets the wheel to sex to keep later openings
		// in step.
		if (genderwheel == null) {

			genderwheel = new SelectWheelPopupWindow2(getActivity(), PublicData.arrgender, 8, Integer.parseInt(sex),
					new OnWheelScrollListener() {
						public void onScrollingStarted(WheelView wheel) {

						}

						// Only the position where scrolling stops is recorded.
						public void onScrollingFinished(WheelView wheel) {
							mCurrentItem = wheel.getCurrentItem();
						}
					}, null, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.WheelCancel:
								// 恢复原值
								genderwheel.setWheelCurrentItem(Integer.parseInt(sex));
								genderwheel.dismiss();
								break;
							case R.id.WheelSave:
								sex = Integer.toString(mCurrentItem);

								tv_gender.setText(PublicData.arrgender[Integer.parseInt(sex)]);
								genderwheel.dismiss();
								break;
							default:
								break;
							}

						}
					});
		}
		
		genderwheel.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	// 体重
	public void weight_clicked(View view) {
		edittext_hide_input();
		cur_weight_unit = PublicData.weightVal_unit;
		Log.d(TAG, "<<===mTmpUnit:" + mTmpUnit);
		// As with height, the previous popup is dropped so that a new one opens on the current
		// value.
		if (wheelWindowWeight != null) {
			wheelWindowWeight.dismiss();
			wheelWindowWeight = null;
		}
		String sheight = height_textview_tmp.getText().toString();
		String sweight = weight_textview_tmp.getText().toString();
		int weight_index1 = 0;
		int weight_index2 = 0;
		try {
			// The weight text is parsed in the unit in effect on opening. Pound values use base 70
			// and kilogram values base 30, plus the first decimal digit, so "154.32" lbs gives 84
			// and 3, and "70.5" kg gives 40 and 5.
			String[] s = sweight.split("\\.");
			if (s != null) {
				if (s.length == 1) {
					if (cur_weight_unit == 0) // 英制
					{
						weight_index1 = Integer.parseInt(s[0]) - 70;
					} else {
						weight_index1 = Integer.parseInt(s[0]) - 30;
					}
					weight_index2 = 0;
				} else if (s.length == 2) {
					if (cur_weight_unit == 0) // 英制
					{
						weight_index1 = Integer.parseInt(s[0]) - 70;
					} else {
						weight_index1 = Integer.parseInt(s[0]) - 30;
					}
					weight_index2 = Integer.parseInt(s[1].substring(0, 1));
				}
			}
		} catch (Exception e) {

		}
		if (wheelWindowWeight == null) {

			wheelWindowWeight = new NewWeightPop(getActivity(), PublicData.arrWeight_Int, weight_index1, null, weight_index2, null,
					mTmpUnit, 8, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.WeightWheelSave:
								// Imperial save keeps one decimal digit from heightVal_dec, as in
								// "154.3", in the tmp view.
								if (PublicData.weightVal_unit == 0) {
									PublicData.weightVal_unit = 0;// 设置成英制单位
									weight_textview.setText(PublicData.arrWeightlbs_Int[PublicData.weightVal_int] + "."
											+ PublicData.weightVal_dec + " " + PublicData.arrWeightUnit[PublicData.weightVal_unit]);

									current_weight_item = PublicData.weightVal_int; // 记录选择值
									weightVal_s = PublicData.arrWeightlbs_Int[current_weight_item];
									mWeight = PublicData.arrWeightlbs_Int[PublicData.weightVal_int] + "."
											+ PublicData.weightVal_dec;
									weight_textview_tmp.setText(mWeight);// 记录当前值，作为后续转换的基本值
									
									mTmpUnit = 0;

									// A metric height is switched to imperial: the centimetres are
									// truncated, multiplied by 0.3937008 and truncated to inches,
									// then feet are clamped to 3..7 while the inch remainder is
									// kept. 175 cm gives 68 inches (5'8); 250 cm gives 98, shown
									// as 7'2 and stored as 86.
									if (PublicData.heightVal_unit == 1) {
										PublicData.heightVal_unit = 0;// 设置成英制单位
										int tval = (int) Float.valueOf(height_textview_tmp.getText().toString()).floatValue();
										int result = (int) (tval * 0.3937008);
										int ft1 = result / 12; // 英尺-ft
										int in1 = result % 12; // 英寸-inch
										if (ft1 > 7) {
											ft1 = 7;
										}
										if (ft1 < 3) {
											ft1 = 3;
										}
										result = ft1 * 12 + in1;
										height_textview.setText(ft1 + "'" + in1 + "\" "
												+ PublicData.arrHeightUnit[PublicData.heightVal_unit]);
										height_textview_tmp.setText("" + result);
									}
									PublicData.heightVal_unit = 0;
								} else {
									PublicData.weightVal_unit = 1;// 设置成公制单位
									weight_textview.setText(PublicData.arrWeight_Int[PublicData.weightVal_int] + "."
											+ PublicData.weightVal_dec + " " + PublicData.arrWeightUnit[PublicData.weightVal_unit]);
									current_weight_item = PublicData.weightVal_int;
									weightVal_s = PublicData.arrWeight_Int[current_weight_item];
									mWeight =  PublicData.arrWeight_Int[PublicData.weightVal_int] + "."
											+ PublicData.weightVal_dec;
									weight_textview_tmp.setText(mWeight);
									
									mTmpUnit = 1;
									

									// An imperial height in total inches becomes whole centimetres
									// by truncation: 70 inches gives 177 (from 177.8).
									if (PublicData.heightVal_unit == 0) {
										PublicData.heightVal_unit = 1;// 设置成公制单位
										int tval = (int) Float.valueOf(height_textview_tmp.getText().toString()).floatValue();
										int result = (int) (tval * 2.54);
										height_textview.setText(result + " " + PublicData.arrHeightUnit[PublicData.heightVal_unit]);
										height_textview_tmp.setText("" + result);
									}
									PublicData.heightVal_unit = 1;
								}
								Log.d(TAG, "<<===onclick save /mTmpUnit:" + mTmpUnit);
								wheelWindowWeight.dismiss();
								break;
							default:
								wheelWindowWeight.dismiss();
								break;
							}
							wheelWindowWeight.dismiss();
						}
					});
		}
		wheelWindowWeight.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Handles three results. A refused Bluetooth request shows a toast. A finished device sync
	 * (REQUEST_DATA_LOADED with RESULT_DATA_LOADED) starts the same server upload as the direct
	 * save path. SynBaseInfoActivity.FINISH_CLOSE, with any request code, posts message -5, which
	 * shows the retry toast.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.i(TAG, "requestCode=" + requestCode + " resultCode=" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			// User chose not to enable Bluetooth.
			Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
			return;
		} else if (requestCode == REQUEST_DATA_LOADED && resultCode == RESULT_DATA_LOADED) {
			// 处理请求更新服务器的结果
			if (!httpUtil.isNetworkConnected()) { // not network
				mHandler.obtainMessage(4, "Not NetworkConnected!").sendToTarget();
			} else {
				String title = getActivity().getString(com.lbb.common.R.string.app_name);
				String message = getActivity().getString(R.string.loading);
				mProgressDialog = DialogUtil.comProDialog(getActivity(), title, message);
				mProgressDialog.show();
				mThread = new Thread(mRunnable);
				mThread.start();
			}
		}
		else if(resultCode ==SynBaseInfoActivity.FINISH_CLOSE)
		{
			mHandler.obtainMessage(-5, "finish close").sendToTarget();
		}
	}

	/**
	 * True when the stored height unit is missing, empty or differs from
	 * PublicData.heightVal_unit. Only height is compared; each picker save sets the weight unit
	 * together with the height unit.
	 */
	private boolean isUnitChanged() {
		String tmpUnit = (String) ConfigHelper.getSharePref(getActivity(), "setting", "heightunit", 1);
		if (tmpUnit == null || tmpUnit.equals("") || PublicData.heightVal_unit != Integer.parseInt(tmpUnit)) {
			return true;
		}
		return false;
	}

	// 保存
	public void btn_save_clicked(View view) {
		Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>");
		// Nothing is sent unless check() passes; its dialog tells the user what is missing.
		if (check()) {
			String pedometerMac = (String) ConfigHelper.getSharePref(getActivity(), "setting",
					"CURRENT_BIND_ID_ITEM", 1);
			// Read only for the log line below.
			int ver_minor = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
					"CURRENT_VER_MINOR_ITEM", 2);
			Log.d(TAG, "<<===ver_minor:" + ver_minor);
			// The device path is taken only when a device id is stored and the height unit differs
			// from the stored one; otherwise the profile goes straight to the server.
			if (pedometerMac != null && !"".equals(pedometerMac) && isUnitChanged()) {
				BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
				if (mBluetoothAdapter == null) {
					Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
					return;
				}
				if (!mBluetoothAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					// Returns after asking for Bluetooth; nothing here resumes the save once it is
					// on, so the user taps save again.
					getActivity().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					return;
				}
				String height = height_textview_tmp.getText().toString();// 身高
				String weight = weight_textview_tmp.getText().toString();// 体重
				// The sync page always receives metric values. Inches are multiplied by 2.54,
				// truncated and formatted as a float string, so 70 gives "177.0"; pounds are
				// multiplied by 0.4535924 and passed as a full double string.
				if (PublicData.heightVal_unit == 0) // 英制--转成公制
				{
					int ah = (int) Float.parseFloat(height);
					double tempmetric = ah * 2.54; // 厘米
					height = Float.toString((int)tempmetric);
				}
				if (PublicData.weightVal_unit == 0) // 英制--转成公制
				{
					double d = Double.parseDouble(weight);
					double d6 = d * 0.4535924;// 千克: 当前体重值是以英制为基准
					weight = Double.toString(d6);
				}
				mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", 1);
				Intent mIntent = new Intent(getActivity(), SynBaseInfoActivity.class);
				mIntent.putExtra("mac", mDeviceAddress);
				mIntent.putExtra("sex", sex); // 性别
				mIntent.putExtra("height", height);// 身高
				mIntent.putExtra("weight", weight); // 体重
				mIntent.putExtra("year", arrYear[current_year_item]);
				mIntent.putExtra("month", arrMonth[current_month_item]);
				mIntent.putExtra("day", arrDay[current_day_item]);
				// The unit code travels alongside values that are already converted to metric.
				mIntent.putExtra("unit", PublicData.heightVal_unit);
                /* 跳转到同步页面 */
				startActivityForResult(mIntent, REQUEST_DATA_LOADED);
			} else { // 直接更新(更改姓名、性别、生日)
				Log.d(TAG, "<<===直接上传");
				// Direct path: with no network, message 4 shows the not_network dialog. Otherwise
				// a progress dialog stays up until mHandler receives mRunnable's result.
				if (!httpUtil.isNetworkConnected()) { // not network
					mHandler.obtainMessage(4, "Not NetworkConnected!").sendToTarget();
				} else {
					String title = getActivity().getString(com.lbb.common.R.string.app_name);
					String message = getActivity().getString(R.string.loading);
					mProgressDialog = DialogUtil.comProDialog(getActivity(), title, message);
					mProgressDialog.show();
					mThread = new Thread(mRunnable);
					mThread.start();
				}
			}
		}
	}

	// 修改密码
	public void btn_changepwd_clicked() {
		// Switches the screen to the password panel; ClickListener's back handling reverses each
		// of these visibility changes.
		title.setText(R.string.changepassword);
		isShowUpPassword = true;
		main.setVisibility(View.GONE);
		layout_modify_password.setVisibility(View.VISIBLE);
		btn_save.setVisibility(View.GONE);
		tv_save.setVisibility(View.GONE);
		btn_modify_pwd.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs mRunnable2 once checkpwd passes and the network is up. The result comes back as message
	 * 5 on success or as an error code.
	 */
	public void btn_modifypwd_clicked(View view) {
		if (checkpwd()) {
			if (!httpUtil.isNetworkConnected()) { // not network
				mHandler.obtainMessage(4, "Not NetworkConnected!").sendToTarget();
			} else {
				String title = getActivity().getString(com.lbb.common.R.string.app_name);
				String message = getActivity().getString(R.string.loading);
				mProgressDialog = DialogUtil.comProDialog(getActivity(), title, message);
				mProgressDialog.show();
				mThread = new Thread(mRunnable2);
				mThread.start();
			}
		}
	}

	// 点击事件监听器
	class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// 通过控件id判断点击事件
			switch (v.getId()) {
			// Back leaves for MainActivity with dateType settings_item_key and a slide animation.
			// If the password panel is open, it only restores the profile form.
			case R.id.btn_left:
				if (!isShowUpPassword) {// 不是显示的修改密码的页面
					Log.v(TAG, "返回按钮"+isShowUpPassword);
					Intent mIntent = new Intent(getActivity(), MainActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("dateType", "settings_item_key");
					mIntent.putExtras(bundle);
					getActivity().startActivity(mIntent);
					getActivity().finish();
					getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
				} else {
					title.setText(R.string.base_setting1);
					isShowUpPassword = false;
					main.setVisibility(View.VISIBLE);
					layout_modify_password.setVisibility(View.GONE);
					btn_save.setVisibility(View.GONE);
					tv_save.setVisibility(View.VISIBLE);
					btn_modify_pwd.setVisibility(View.GONE);
				}
				break;
			case R.id.tv_save:
				btn_save_clicked(v);
				break;
			case R.id.modify_password:
				btn_changepwd_clicked();
				break;
			case R.id.layout_birthdate:
				hindSoftWindow();
				birth_clicked(v);
				break;
			case R.id.layout_gender:
				hindSoftWindow();
				gender_clicked(v);
				break;
			case R.id.layout_height:
				hindSoftWindow();
				height_clicked(v);
				break;
			case R.id.layout_weight:
				hindSoftWindow();
				weight_clicked(v);
				break;
			case R.id.btn_save:
				btn_save_clicked(v);
				break;
			case R.id.btn_modify_pwd:
				btn_modifypwd_clicked(v);
				break;
			default:
				break;
			}
		}
	}

	// 处理消息
	private Handler mHandler = new Handler() {
		// Runs on the thread that created the fragment, since the Handler has no explicit Looper;
		// worker threads post result codes here so that views and dialogs are touched on that
		// thread. Codes: 0 profile saved, 5 password changed, 1 server message text, 4 no network,
		// -5 sync page closed, 5551 device reply or timeout; -1, -2, -3, -4, 2 and 3 are errors.
		@Override
		public void handleMessage(Message msg) {
			// Once the screen is gone only a saved profile is still stored; nothing is shown.
			if (getActivity() == null && msg.what != 0) {
				return;
			}
			switch (msg.what) {
			case -1:// 连接失败
				Log.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(getActivity(), getActivity().getString(com.lbb.common.R.string.app_name), getResources().getString(R.string.server_not_respond));
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			case -5:
				Toast.makeText(getActivity(), getResources().getString(R.string.again), Toast.LENGTH_SHORT).show();
				
				break;
			case 0:
				Log.d(TAG, (String) msg.obj);
				// Only the dialog needs the activity; the writes below go through
				// PublicData.appContext2, so they still happen after detachment.
				if (getActivity() != null)
					DialogUtil.commonDialog(getActivity(), getActivity().getString(com.lbb.common.R.string.app_name), getActivity().getString(R.string.revisedsuccessfully));

				// Saves the text currently in the field, untrimmed.
				ConfigHelper.setSharePref(PublicData.appContext2, "setting",
						"CURRENT_NAME_ITEM", edittext_name.getText().toString());

				// sex "0" maps back to SEX_ITEM true, the mapping initView reads.
				boolean isMale = false;
				if ("0".equals(sex))// 等于0，表示为男
				{
					isMale = true;
				}
				
				mBeforeHeight = mCurHeight;
				mBeforeWeight = mCurWeight;
				
				if(mBrithDayInvalid)
				{
					current_year_item -=  1900;
					current_month_item -= 1;
					current_day_item -=1;
				}
				
				ConfigHelper.setSharePref(PublicData.appContext2, "setting", "SEX_ITEM", isMale);
				// Real values are stored: year index 90 saves 1990 and month index 2 saves 3.
				// initView subtracts the bases again on the next load.
				ConfigHelper.setSharePref(PublicData.appContext2, "setting", "YEAR_ITEM",
						Integer.parseInt(arrYear[current_year_item]));
				ConfigHelper.setSharePref(PublicData.appContext2, "setting", "MONTH_ITEM",
						Integer.parseInt(arrMonth[current_month_item]));
				ConfigHelper.setSharePref(PublicData.appContext2, "setting", "DAY_ITEM",
						Integer.parseInt(arrDay[current_day_item]));
				ConfigHelper.setSharePref(PublicData.appContext2, "setting", "img_face_key",
						regImgUrl);

				// Copies the cropped face image onto the saved file name.
				FileOpreateUtils.copyfile(new File(PublicData.SAVE_IMG_PATH, CROPED_FACE_IMG), new File(
						PublicData.SAVE_IMG_PATH, SAVED_FACE_IMG), true);
				
				// Height and weight are saved in whatever unit the tmp views hold, and the unit
				// keys below record which one. Empty texts leave the old values.
				String height = height_textview_tmp.getText().toString();// 身高
				String weight = weight_textview_tmp.getText().toString();// 体重
				mHeight = height;
				mWeight = weight;
				if(!"".equals(mHeight)){
					ConfigHelper.setSharePref(PublicData.appContext2, "setting",
							"info_height", mHeight);
				}
				if(!"".equals(mWeight)){
					ConfigHelper.setSharePref(PublicData.appContext2, "setting",
							"info_weight", mWeight);
				}
				
				Log.d(TAG, "info_h:"+mHeight+" info_w: "+mWeight);
				// mRunnable sets mHeightUnit and mWeightUnit before its request, with 0 for
				// imperial and 1 for metric; they stay empty until an upload has run.
				if (!"".equals(mHeightUnit)){
					ConfigHelper.setSharePref(PublicData.appContext2, "setting",
							"heightunit", mHeightUnit);
				}
				if (!"".equals(mWeightUnit)){
					ConfigHelper.setSharePref(PublicData.appContext2, "setting",
							"weightunit", mWeightUnit);
				}
				Log.d("new-test","save height,weight,hu,wu"+mHeight+" ,"+mWeight+" ,"+mHeightUnit+" ,"+mWeightUnit);
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			case 5: // the password changed
				DialogUtil.commonDialog(getActivity(), getActivity().getString(com.lbb.common.R.string.app_name), getActivity().getString(R.string.revisedsuccessfully));
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			case 1:
				Log.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(getActivity(), getActivity().getString(com.lbb.common.R.string.app_name), (String) msg.obj);
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			case 2:
				Log.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(getActivity(), getActivity().getString(com.lbb.common.R.string.app_name), "ERROR RESPOND INFO");
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			case 3:
				Log.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(getActivity(), getActivity().getString(com.lbb.common.R.string.app_name), "JSONException");
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			case 4:
				Log.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(getActivity(), getActivity().getString(com.lbb.common.R.string.app_name), getActivity()
						.getString(R.string.not_network));
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			case -2:
				Log.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(getActivity(), getActivity().getString(com.lbb.common.R.string.app_name), "ClientProtocolException");
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			case -3:
				Log.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(getActivity(), getActivity().getString(com.lbb.common.R.string.app_name), "ParseException");
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			case -4:
				Log.d(TAG, (String) msg.obj);
				DialogUtil.commonDialog(getActivity(), getActivity().getString(com.lbb.common.R.string.app_name), getResources().getString(R.string.NetWorkError));
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			// Posted by the sendOrder timeout, and at once by parseBytesArray for a failed profile
			// reply or for the second frame type. The toast appears only if no device data
			// arrived.
			case 5551:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (!isConnected) {
					Toast.makeText(getActivity(), R.string.no_found_device, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	// 电量变化时更新标题栏的电量和时间
	private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
		// Battery percent is level times 100 divided by scale in integer arithmetic, so level 45
		// of scale 50 gives 90; a missing scale counts as 100. The clock text is refreshed on the
		// same event.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				int percent = level * 100 / scale;
				Log.d(TAG, "===电量：" + percent + "%");
				top_title_battery.setText(percent + "%");
				SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
				String date = sDateFormat.format(new Date());
				top_title_time.setText(date);
			}
		}
	};

	// 更改个人信息-处理
	private Thread mThread;
	/**
	 * Uploads the profile on a worker thread. It reads the server address from the raw server
	 * properties, with a built-in default, the user id and email from preferences, and height,
	 * weight and birthday from the views. It then maps the code from
	 * HttpResDataService.commonParse onto a mHandler message.
	 */
	Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "---mRunnable---");
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(PublicData.appContext2, R.raw.server);
			Properties props = pu.getPropsObj();
			String url = props.getProperty("server.set.userinfo", "http://api.example/sport/api/set_user_info");
			Log.d(TAG, "请求地址：" + url);
			String method = "post";
			// The user id comes from the common preferences, unlike the other keys.
			String userId = (String) ConfigHelper.getCommonSharePref(PublicData.appContext2, "setting",
					"CURRENT_USERID_ITEM", 1);
			String mail = (String) ConfigHelper.getSharePref(PublicData.appContext2, "setting",
					"CURRENT_EMAIL_ITEM1", 1);
			
			String height = height_textview_tmp.getText().toString();// 身高
			String weight = weight_textview_tmp.getText().toString();// 体重
			
			Log.d("new-test","cur_h_w "+height+" ,"+weight);
			// The codes sent to the server are the reverse of the local ones: local 0 (imperial)
			// is sent as "1" and metric as "0". mHeightUnit and mWeightUnit keep the local codes
			// for the success message to store.
			String heightUnit = "0";
			Log.d(TAG, "<<==height>>:" + height);
			Log.d(TAG, "<<==mail>>:" + mail);
			// 身高单位
			if (PublicData.heightVal_unit == 0) {
				heightUnit = "1";
				mHeightUnit = "0";
			} else {
				mHeightUnit = "1";
			}
			String weightUnit = "0";
			if (PublicData.weightVal_unit == 0) {
				weightUnit = "1";
				mWeightUnit = "0";
			} else {
				mWeightUnit = "1";
			}

			// The year label already ends in a dash, so joining it with the month-day label yields
			// a string such as "1990-3-15".
			String year = textview_year.getText().toString();
			String monthandday = textview_month_day.getText().toString();
			String params = "";
			// Only the name fields pass through JSONObject.quote, which supplies the surrounding
			// quotes and escaping; the other values are placed between literal quotes.
			params = "userInfo={\"userId\":\"" + userId + "\",\"userName\":" + JSONObject.quote(edittext_name.getText().toString()) + ",\"gender\":\"" + sex + "\",\"email\":\""
					+ mail + "\",\"height\":\"" + height + "\",\"heightUnit\":\"" + heightUnit + "\",\"weight\":\""
					+ weight + "\",\"weightUnit\":\"" + weightUnit + "\",\"birthDay\":\"" + (year+monthandday) 
					+ "\",\"nickName\":" + JSONObject.quote(edittext_name.getText().toString()) + ",\"telephone\":\"\",\"city\":\"\",\"imgUrl\":\"\",\"QQ\":\"\",\"weibo\":\"\"}";
			Log.d(TAG, "update params: " + params);
			int respondStatus = httpUtil.httpReq(method, url, params);
			String respondBody = httpUtil.httpResponseResult;
			HttpResDataService httpResDataService = new HttpResDataService(PublicData.appContext2);
			// Each parse code is forwarded as the same mHandler code, with a text for the log or,
			// for code 1, for the dialog.
			int i = httpResDataService.commonParse(respondStatus, respondBody, "3");
			Log.i(TAG, "------------->>>:" + i);
			switch (i) {

			case -1: // 与服务器连接失败
				mHandler.obtainMessage(-1, "SERVER IS NOT RESPOND!").sendToTarget();
				break;
			case 0: // 表示操作成功
				mHandler.obtainMessage(0, "operation success!").sendToTarget();
				Intent intent = new Intent();
				break;
			case 1:// 将协议错误信息传送到界面
				String msg = "";
				// Known result codes become localized texts; any other code is shown as
				// [code]ERROR!.
				String resultCode = httpResDataService.getResultCode();
				if ("9999".equals(resultCode)) { // 程序异常
					msg = PublicData.appContext2.getString(R.string.program_exception);
				} else if ("4001".equals(resultCode)) { // 用户名已存在
					msg = PublicData.appContext2.getString(R.string.login_username_exist);
				} else if ("7794".equals(resultCode)) { // 昵称已存在
					msg = PublicData.appContext2.getString(R.string.nickname_exist);
				}
				if ("".equals(msg)) {
					msg = "[" + resultCode + "]ERROR!";
				}
				Log.e(TAG, "msg=>>" + msg);
				mHandler.obtainMessage(1, msg).sendToTarget();
				break;
			case 2:
				mHandler.obtainMessage(2, "ERROR RESPOND INFO!").sendToTarget();
				break;
			case 3: // JSON异常-程序异常
				mHandler.obtainMessage(3, "JSONException!").sendToTarget();
				break;
			case -4:// IOException
				mHandler.obtainMessage(-4, "IOException!").sendToTarget();
				break;

			case -3:// ParseException
				mHandler.obtainMessage(-3, "ParseException!").sendToTarget();
				break;

			case -2:// ClientProtocolException
				mHandler.obtainMessage(-2, "ClientProtocolException!").sendToTarget();
				break;
			default:
				break;
			}
		}
	};

	// 处理修改密码事件
	Runnable mRunnable2 = new Runnable() {
		// Sends the password change as form parameters joined by plain concatenation. Success is
		// reported as message 5 rather than 0, so mHandler's profile-saving case does not run.
		@Override
		public void run() {
			Log.d(TAG, "---mRunnable2---");
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(PublicData.appContext2, R.raw.server);
			Properties props = pu.getPropsObj();
			String url = props.getProperty("server.modify.password", "http://api.example/sport/api/modify_password");
			Log.d(TAG, "请求地址：" + url);
			String method = "post";
			String regId = (String) ConfigHelper.getSharePref(PublicData.appContext2, "setting",
					"CURRENT_REGID_ITEM", 1);

			String oldPassword = oldpassword.getText().toString();
			String newPassword = newpassword.getText().toString();

			String params = "accountId=" + regId + "&oldPassword=" + oldPassword + "&newPassword=" + newPassword;
			int respondStatus = httpUtil.httpReq(method, url, params);
			String respondBody = httpUtil.httpResponseResult;
			HttpResDataService httpResDataService = new HttpResDataService(PublicData.appContext2);
			// An empty string is passed as commonParse's third argument here, where the profile
			// upload passes "3".
			int i = httpResDataService.commonParse(respondStatus, respondBody, "");
			Log.i(TAG, "------------->>>:" + i);
			switch (i) {

			case -1: // 与服务器连接失败
				mHandler.obtainMessage(-1, "SERVER IS NOT RESPOND!").sendToTarget();
				break;
			case 0: // 表示操作成功
				mHandler.obtainMessage(5, "operation success!").sendToTarget();
				Intent intent = new Intent();
				break;
			case 1:// 将协议错误信息传送到界面
				String msg = "";
				String resultCode = httpResDataService.getResultCode();
				if ("1111".equals(resultCode)) { // 旧密码不正确
					msg = PublicData.appContext2.getString(R.string.oldincorrect);
				}
				if ("".equals(msg)) {
					msg = "[" + resultCode + "]ERROR!";
				}
				Log.e(TAG, "msg=>>" + msg);
				mHandler.obtainMessage(1, msg).sendToTarget();
				break;
			case 2:
				mHandler.obtainMessage(2, "ERROR RESPOND INFO!").sendToTarget();
				break;
			case 3: // JSON异常-程序异常
				mHandler.obtainMessage(3, "JSONException!").sendToTarget();
				break;
			case -4:// IOException
				mHandler.obtainMessage(-4, "IOException!").sendToTarget();
				break;
			case -3:// ParseException
				mHandler.obtainMessage(-3, "ParseException!").sendToTarget();
				break;
			case -2:// ClientProtocolException
				mHandler.obtainMessage(-2, "ClientProtocolException!").sendToTarget();
				break;
			default:
				break;
			}
		}
	};

	// ServiceConnection class
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		// Keeps the bound service and starts a connection to mDeviceAddress, which the caller must
		// already have set.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			mBluetoothLeService.connect(mDeviceAddress);
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared so that sendOrder skips the connect call while the service is unbound.
			mBluetoothLeService = null;
		}
	};

	// 接收BLE服务的连接状态和数据
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// Tracks connection state and forwards data bytes to parseBytesArray; the action strings
		// must match what the BLE service broadcasts.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
			} else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				mConnected = false;
			} else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.d(TAG, "<<==>>BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)");
			} else if ("cn.mfp.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
				byte[] bytes = intent.getByteArrayExtra("cn.mfp.selnorex.pedometer.service.EXTRA_DATA");
				Logger.i(TAG, "获取到的数据：" + NumberUtils.bytes2HexString(bytes));
				parseBytesArray(bytes);
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Binds BluetoothLeService with BIND_AUTO_CREATE and registers the GATT receiver; the
	 * connection callback then connects to mDeviceAddress.
	 */
	private void bindLeService() {
		Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
		getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		getActivity().registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
	}

	/**
	 * Connects only if the service is already bound, but always arms the 5551 timeout, so the
	 * progress dialog closes after 30 s even when no connection was tried.
	 */
	private void sendOrder() {
		if (mBluetoothLeService != null) {
			mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting",
					"MAC_KEY", 1);
			boolean result = mBluetoothLeService.connect(mDeviceAddress);
			Log.d(TAG, "mBluetoothLeService.connect(mDeviceAddress)--》clicked--》" + result);
		}

		Logger.i(TAG, "bindLeService()-sendOrder");
		mHandler.sendEmptyMessageDelayed(5551, REPLY_TIMEOUT_MS);
	}

	// 解析蓝牙传过来的数据
	private void parseBytesArray(final byte[] byteArray) {
		// Any data received counts as contact with the device, even a frame that matches neither
		// pattern below.
		Log.d(TAG, "<<==>>进入解析数据");
		isConnected = true;
		// Accepts only six-byte frames whose bytes 0 to 3 and byte 5 equal the tested values; byte
		// 4 is compared with 0x00.
		if (byteArray.length == 6 && byteArray[0] == (byte) 0x6e && byteArray[1] == (byte) 0x01 && byteArray[2] == (byte) 0x01 && byteArray[3] == (byte) 0x0c && byteArray[5] == (byte) 0x8f) {// 响应0x000c
			if (byteArray[4] == 0x00) { // 同步个人信息成功!
				// 名字
				ConfigHelper.setSharePref(getActivity(), "setting",
						"CURRENT_NAME_ITEM", current_name);
				// 性别
				ConfigHelper.setSharePref(getActivity(), "setting", "SEX_ITEM",
						Integer.parseInt(sex));
				// Writes the index fields as they are held in memory.
				ConfigHelper.setSharePref(getActivity(), "setting", "YEAR_ITEM",
						current_year_item);
				ConfigHelper.setSharePref(getActivity(), "setting", "MONTH_ITEM",
						current_month_item);
				ConfigHelper.setSharePref(getActivity(), "setting", "DAY_ITEM",
						current_day_item);

				ConfigHelper.setSharePref(getActivity(), "setting", "HEIGHT_ITEM",
						current_height_item);
				ConfigHelper.setSharePref(getActivity(), "setting", "WEIGHT_ITEM",
						current_weight_item);
			} else {
				// A non-zero status closes the progress dialog at once through 5551.
				mHandler.sendEmptyMessage(5551);
			}
		} else if (byteArray.length == 6 && byteArray[0] == (byte) 0x6e && byteArray[1] == (byte) 0x01 && byteArray[2] == (byte) 0x01 && byteArray[3] == (byte) 0x15 && byteArray[5] == (byte) 0x8f) {// 响应0x0015
			// This frame type always closes the progress dialog; its status byte is not acted on.
			mHandler.sendEmptyMessage(5551);
			if (byteArray[4] == 0x00) { // 同步时间成功!

			}
		}
	}

	// 根据本地存储的个人信息生成同步个人信息的指令(0x000c)
	private byte[] getSynPerSonData() {
		// Starts from a fixed template, so a failure while reading preferences still returns a
		// complete 12-byte frame; fields filled before the failure keep their new values.
		byte[] bytes = { 0x6e, 0x01, 0x0c, 0x00, 0x07, (byte) 0xba, 0x08, 0x02, (byte) 0xaa, 0x58, 0x1b, (byte) 0x8f };
		try {
			boolean IsMal = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting",
					"SEX_ITEM", 4);
			int current_height = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
					"HEIGHT_ITEM", 2);
			int current_weight = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
					"WEIGHT_ITEM", 2);

			int current_year = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
					"YEAR_ITEM", 2);
			int current_month = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
					"MONTH_ITEM", 2);
			int current_day = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
					"DAY_ITEM", 2);

			// 性别
			if (IsMal) {
				bytes[3] = (byte) 0x00;
			} else {
				bytes[3] = (byte) 0x01;
			}
			// 身高
			if (current_height < 50 || current_height > 280) {
				// Out-of-range stored values are replaced before encoding: height outside 50..280
				// becomes 170, weight outside 2000..40000 becomes 7500, a year before 1900 becomes
				// 2014, and a month or day out of range becomes 1.
				current_height = 170;
			}
			// 体重
			if (current_weight < 2000 || current_weight > 40000) {
				current_weight = 7500;
			}
			// 生日
			if (current_year < 1900) {
				current_year = 2014;
			}
			if (current_month < 1 || current_month > 12) {
				current_month = 1;
			}
			if (current_day < 1 || current_day > 31) {
				current_day = 1;
			}

			bytes[4] = NumberUtils.intToByteArray(current_year)[3];
			bytes[5] = NumberUtils.intToByteArray(current_year)[2];
			bytes[6] = (byte) current_month;
			bytes[7] = (byte) current_day;
			bytes[8] = (byte) current_height;
			// Weight is multiplied by 100 and split into two bytes, taking elements 3 then 2 of
			// intToByteArray's result.
			bytes[9] = NumberUtils.intToByteArray(current_weight * 100)[3];
			bytes[10] = NumberUtils.intToByteArray(current_weight * 100)[2];

			Log.d(TAG, NumberUtils.binaryToHexString(bytes));
		} catch (Exception e) {

		}
		return bytes;
	}

	/**
	 * Builds the profile frame from the index fields, adding back each base: year +1900, month +1,
	 * day +1, height +90, weight (+30)*100. Height index 85 sends 175, and weight index 40 sends
	 * 7000 across two bytes. Nothing is sent unless both characteristic fields are non-null.
	 */
	private void getGattServiceAndSendData() {
		mGattPedometerService = mBluetoothLeService.getPedometerGattService();
		Logger.i(TAG, "Characteristic_1=" + mGattPedometerCharacteristic_1 + " Characteristic_2="
				+ mGattPedometerCharacteristic_2);
		if (null != mGattPedometerCharacteristic_1 && null != mGattPedometerCharacteristic_2) {
			// 发送同步个人信息请求
			byte[] bytes = new byte[12];
			bytes[0] = (byte) 0x6e;
			bytes[1] = (byte) 0x01;
			bytes[2] = (byte) 0x0c;

			if (Integer.parseInt(sex) == 0) {
				bytes[3] = (byte) 0x00;// 男
			} else {
				bytes[3] = (byte) 0x01;// 女
			}

			bytes[4] = NumberUtils.intToByteArray((current_year_item + 1900))[3]; // 年
			bytes[5] = NumberUtils.intToByteArray((current_year_item + 1900))[2];
			bytes[6] = NumberUtils.intToByteArray((current_month_item + 1))[3];// 月
			bytes[7] = NumberUtils.intToByteArray((current_day_item + 1))[3];// 日
			bytes[8] = NumberUtils.intToByteArray((current_height_item + 90))[3]; // 身高
			bytes[9] = NumberUtils.intToByteArray(((current_weight_item + 30) * 100))[3];
			bytes[10] = NumberUtils.intToByteArray(((current_weight_item + 30) * 100))[2];
			bytes[11] = (byte) 0x8f;

			Logger.i(TAG, "设置的bytes=" + NumberUtils.bytes2HexString(bytes));
			mBluetoothLeService.sendDataToPedometer(bytes);
		}
	}

	/**
	 * Stores the unit the unit pages chose for heights ("heightunit") or weights ("weightunit"):
	 * "1" metric, "0" imperial. The stored height or weight is converted to it, as the pickers here do.
	 */
	public static void setUnit(Context context, String unitKey, String unit) {
		// Any stored code other than "0", an empty one included, counts as metric "1".
		String old = "0".equals(ConfigHelper.getSharePref(context, "setting", unitKey, 1)) ? "0" : "1";
		String valueKey = "heightunit".equals(unitKey) ? "info_height" : "info_weight";
		String value = (String) ConfigHelper.getSharePref(context, "setting", valueKey, 1);
		// Converts only on an actual change of unit, and only when a value is stored.
		if (!old.equals(unit) && !"".equals(value)) {
			double v = Double.parseDouble(value);
			if ("info_height".equals(valueKey)) {
				// Height is truncated to whole units: 175 cm becomes 68 inches, and 68 inches
				// becomes 172 cm (from 172.72).
				value = String.valueOf((int) ("0".equals(unit) ? v * 0.3937008 : v * 2.54));
			} else {
				// Weight keeps two decimals with a dot: 70 kg becomes 154.32 lbs, and 154.32 lbs
				// becomes 70.00 kg.
				value = String.format(Locale.US, "%.2f", "0".equals(unit) ? v * 2.2046226 : v / 2.2046226);
			}
			ConfigHelper.setSharePref(context, "setting", valueKey, value);
		}
		// The unit key is written even when it has not changed.
		ConfigHelper.setSharePref(context, "setting", unitKey, unit);
	}
}
