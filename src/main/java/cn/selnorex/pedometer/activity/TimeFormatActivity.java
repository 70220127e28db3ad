/*
 * Fragment screen for the band's time and date display format, which writes the chosen format to a
 * paired Bluetooth LE pedometer and stores the hour format in the "setting" preferences when the
 * band confirms. onCreateView inflates once and picks a protocol from the stored device type. init
 * then shows either the 12/24-hour and day/month rows (type TX_6) or four date format rows (other
 * types). A row tap goes through SetTimeFormat's confirm dialog to Syn_TimeFormatToDevice, which
 * connects through BluetoothLeService and arms a 20-second timeout. mGattUpdateReceiver drives the
 * exchange: it writes the clock on service discovery, sends the format frame through
 * parseBytesArray when the clock is acknowledged, and posts the result to mhander; onResume binds
 * the service and registers the receiver, and onPause undoes both.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.technaxx.activity.R;

import java.util.Calendar;
import java.util.Random;

import service.BluetoothLeService;

import utils.CommonUtil;
import utils.ConfigHelper;
import utils.DialogUtil;
import utils.Logger;
import utils.NumberUtils;
import utils.PublicData;

public class TimeFormatActivity extends Fragment {
	
	private final String TAG = "TimeFormatActvity"; 
	
	private View rootView;
	private TextView top_title_time;
	private TextView top_title_battery;
	private TextView tv_title;
	private ImageButton btn_left1, btn_left2;//返回按钮
	private ScrollView sv_advanced;
	private ScrollView sv_timeformat;
	private ScrollView sv_lengthunits;
	private ScrollView sv_weightunits;
	private ScrollView sv_dateformat;

	private RelativeLayout layout_country;
	private RelativeLayout layout_timeformat;
	private RelativeLayout layout_timeformat_12;
	private RelativeLayout layout_timeformat_24;
	private LinearLayout ll_dayMonth;
	private RelativeLayout layout_daymonth,layout_monthday;
	private ImageView iv_monthday;
	private ImageView iv_daymonth;
	private ImageView iv_timeformat_12;
	private ImageView iv_timeformat_24;
	private ImageView iv_lengthunits1;
	private ImageView iv_lengthunits2;
	private ImageView iv_weightunits1;
	private ImageView iv_weightunits2;
	
	
	private RelativeLayout layout_dateformat_md;
	private RelativeLayout layout_dateformat_mdb;
	private RelativeLayout layout_dateformat_mdw;
	private RelativeLayout layout_dateformat_mdwb;
	private ImageView iv_dateformat_md;
	private ImageView iv_dateformat_mdb;
	private ImageView iv_dateformat_mdw;
	private ImageView iv_dateformat_mdwb;
	/**
	 * Date format index 0 to 3 chosen by the last date row tap; it is written to
	 * DATE_TYPE_ITEM_KEY only when mhander handles a success.
	 */
	public int showdateType ;
	
	private String deviceType;
	/**
	 * Static, so it is shared by every instance. It holds 12 or 24 for the hour format, or 4 to 7
	 * after a date format row, and parseBytesArray turns it into the order number of the format
	 * frame.
	 */
	private static int ATimeType = 12;//默认设置的时间类型
	/**
	 * Day-before-month flag for TX_6; it adds value 4 to the format byte and is saved to
	 * isDayMonthKey on success.
	 */
	private boolean daymonth = false;
	/**
	 * Raw type read from CURRENT_BIND_DEVICE_ITEM; unlike deviceType it is not rewritten later,
	 * and SynTimeToZefit checks it for "TX-7".
	 */
	private String deviceTypes;//当前保存的设备类型
	/**
	 * Message codes for mhander: 0x1221 success, 0x1222 band reported failure, 0x1223 phone-side
	 * timeout.
	 */
	final int SynTimeTypeOK = 0x1221;
	final int SYnTimeTypeError = SynTimeTypeOK + 1;
	final int SYnTimeTIMEOUT = SynTimeTypeOK + 2;
	private Boolean isSynTimeFormatSuccess = false;
	/**
	 * Set when a sync starts and cleared when mhander handles success, failure or a current
	 * timeout; while it is true Syn_TimeFormatToDevice ignores new requests.
	 */
	private Boolean IsSyning = false;//是否正在同步时钟中
	private int orderType = 0;//发送命令的类型0 - 读取计步信息，1 - 写入时钟，2 - /3  设置12/24小时制， 4/5 设置公里/英里， 6/7设置千克/磅
	
	private static final int REQUEST_ENABLE_BT = 1111;
	private BluetoothLeService mBluetoothLeService;
	private int retValue = 0;//执行指令操作的返回值 0-成功 1-失败
	
	private Handler mhander = null;
	private Random rand = null;
	private int Randomcode = 0;//同步请求的随机数,用来区分超时消息属于哪次同步请求
	/**
	 * Set true in the confirm dialog and false in onPause; the receiver drops every broadcast
	 * while it is false.
	 */
	private boolean Needresponse = false;//如果不需要响应返回数据，则设置为false，否则为True
	/**
	 * Delay of 20,000 ms passed to sendMessageDelayed for the timeout message of each sync.
	 */
	private static final long MAXSYNTIME = 20 * 1000;//手机检测，手环响应 最大时间间隔毫秒为单位，超时后认为同步失败
	private EditText reset_email;//用户找回密码时候输入的邮箱
	private String mDeviceAddress;//要链接的蓝牙地址
	/**
	 * True between bindLeService and onPause; mhander drops every message while it is false, so a
	 * result arriving after the fragment paused shows no dialog.
	 */
	private boolean mIsBind = false;
	private ProgressDialog mProgressDialog = null;//通信过程菊花
	private AlertDialog alertDialog = null;//同步后展示同步成功/同步失败对话框
	private AlertDialog.Builder builder = null;
	private boolean isNeedConnect;
	private BluetoothGattService mGattPedometerService;
	/**
	 * Cleared at sync start and set by success or failure, so a timeout for the same request is
	 * then skipped.
	 */
	private boolean isAlreadyReturn = false;//是否已经回调用了...
	private boolean mConnected = false;

	/**
	 * Selects the unit-dependent variant of the format byte in sendOrderToDevice; SetTimeFormat
	 * sets it true before showing the confirm dialog.
	 */
	private boolean needSynUnit = false;//是否需要根据设置的单位去同步一下单位的设置
	/**
	 * Filled from the 0x09 version reply in parseBytesArray.
	 */
	private int firmWareMainVer = 0 ;//主版本号
	private int firmWareSubVersion;//子版本号
	private int fireWareModVer = 0;//修改版本号
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "----------->Create_View");
		// The view tree is kept in rootView, so when the view is created again the same tree is
		// returned and preferences, views and the handler are not set up a second time.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.time_view, container, false);
			String strItem = "";
			String sharedPreferenceName = "setting";
			String key = "CURRENT_BIND_ID_ITEM";
			// The trailing number of getSharePref matches the cast of the result throughout this
			// class: 1 with String, 2 with Integer, 4 with Boolean.
			strItem = (String) ConfigHelper.getSharePref(getActivity(),
					sharedPreferenceName, key, 1);
			System.out.println("TimeFormatActvitySN" + strItem);// 从配置文件中读取绑定的设备ID
			deviceTypes = (String) ConfigHelper.getSharePref(getActivity(),sharedPreferenceName, "CURRENT_BIND_DEVICE_ITEM", 1);
			Log.w(TAG,deviceTypes+ "当前用户保存的设备类型");
			// Maps the stored type to a protocol name and publishes it in
			// PublicData.mBindDeviceType, which setDateformat and init read. For example "TX-7"
			// gives L28H, "TX_5" stays TX_5, and any other value gives TX_6.
			if (deviceTypes.equals("TX-7")) {
				Log.d(TAG,"==>>此时同步要用L28H的协议");
				deviceType = "L28H";
				PublicData.mBindDeviceType = deviceType;
			}else if(deviceTypes.equals("TX_5")){
				Log.d(TAG,"==>>此时同步要用W01的协议");
				deviceType = "TX_5";
				PublicData.mBindDeviceType = deviceType;
			} else {
				Log.d(TAG,"==>>此时同步要用W01的协议");
				deviceType = "TX_6";
				PublicData.mBindDeviceType = deviceType;
			}
			// findView must run before init, since init and setDateformat change the visibility of
			// the views it looks up.
			findView();
			init();
			rand = new Random(25);
			// Created on the main thread, it turns the sync outcome into dialogs. Each handled
			// outcome closes the BLE connection, clears IsSyning, hides the progress dialog and
			// replaces any dialog already shown.
			mhander = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					if (!mIsBind)//Activity停止了， 再有消息弹出也不处理了
					{
						return;
					}
					switch (msg.what) {
					// Posted by parseBytesArray after the band acknowledges the format frame;
					// setting isAlreadyReturn turns the pending timeout for this request into a
					// no-op.
					case SynTimeTypeOK:
						if(null != mBluetoothLeService)
							mBluetoothLeService.close();
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = true;
						closeProgressDiag();
						if (alertDialog != null) {
							alertDialog.dismiss();
							alertDialog = null;
						}
						builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.tips);// 提示
						builder.setMessage(R.string.success);// 同步成功
						builder.setPositiveButton(
								getString(android.R.string.ok), null);
						alertDialog = builder.create();
						alertDialog.show();
						//保存用户修改的日期显示格式
						ConfigHelper.setSharePref(getActivity(),"setting", "DATE_TYPE_ITEM_KEY", showdateType);
						break;
					// Posted when a 6-byte reply carries command 0x34 with status 0x01.
					case SYnTimeTypeError:
						if(null != mBluetoothLeService)
							mBluetoothLeService.close();
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = false;
						closeProgressDiag();
						if (alertDialog != null) {
							alertDialog.dismiss();
							alertDialog = null;
						}
						builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.tips);
						builder.setMessage(R.string.setting_failed);
						builder.setPositiveButton(getString(android.R.string.ok), null);
						alertDialog = builder.create();
						alertDialog.show();
						break;
					case SYnTimeTIMEOUT://手机端超时断开连接
						// Each timeout carries the Randomcode of its request in arg1. One left
						// over from an earlier request no longer matches and is dropped, so it
						// cannot fail a later sync.
						if (msg.arg1 != Randomcode) {
							
							break;
						}
						// The band already answered this request, so the timeout has nothing left
						// to do.
						if(isAlreadyReturn)
						{
							break;
						}
						if(null != mBluetoothLeService)
							mBluetoothLeService.close();
						IsSyning = false;
						isSynTimeFormatSuccess = false;
						closeProgressDiag();
						if (alertDialog != null) {
							alertDialog.dismiss();
							alertDialog = null;
						}
						builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.tips);// 提示
						builder.setMessage(R.string.setting_failed);// 同步失败
						builder.setPositiveButton(getString(android.R.string.ok), null);
						alertDialog = builder.create();
						alertDialog.show();
						break;
					}

				
				}
				
			};
			
			// Syn_TimeFormatToDevice reads the address again before each connect, so this value is
			// only logged here.
			mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(),sharedPreferenceName, "MAC_KEY", 1);
			Logger.i(TAG,"mac1="+mDeviceAddress);
			setListeners();
		}
		return rootView;
	}

	/**
	 * Looks up every widget used later in rootView; tv_title comes from the com.lbb.common
	 * resource package instead of the app's own R.
	 */
	private void findView() {
        tv_title = (TextView) rootView.findViewById(com.lbb.common.R.id.title);
        top_title_time = (TextView) rootView.findViewById(R.id.top_title_time);
		top_title_battery = (TextView) rootView.findViewById(R.id.top_title_battery);
		
		btn_left1 = (ImageButton) rootView.findViewById(R.id.btn_left1);
		btn_left2 = (ImageButton) rootView.findViewById(R.id.btn_left2);
		
		sv_advanced = (ScrollView) rootView.findViewById(R.id.sv_advanced);
		sv_timeformat = (ScrollView) rootView.findViewById(R.id.sv_timeformat);
		sv_lengthunits = (ScrollView) rootView.findViewById(R.id.sv_lengthunits);
		sv_weightunits = (ScrollView) rootView.findViewById(R.id.sv_weightunits);
		sv_dateformat = (ScrollView)rootView.findViewById(R.id.sv_dateformat);
		layout_country = (RelativeLayout) rootView.findViewById(R.id.layout_country);
		layout_timeformat = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat);
		layout_timeformat_12 = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_12);
		layout_timeformat_24 = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_24);
		ll_dayMonth = (LinearLayout)rootView.findViewById(R.id.ll_dayMonth);
		layout_daymonth = (RelativeLayout)rootView.findViewById(R.id.layout_daymonth);
		layout_monthday = (RelativeLayout)rootView.findViewById(R.id.layout_monthday);
		iv_monthday = (ImageView)rootView.findViewById(R.id.iv_monthday);
		iv_daymonth = (ImageView)rootView.findViewById(R.id.iv_day_month);
		iv_timeformat_12 = (ImageView) rootView.findViewById(R.id.iv_timeformat_12);
		iv_timeformat_24 = (ImageView) rootView.findViewById(R.id.iv_timeformat_24);
		iv_lengthunits1 = (ImageView) rootView.findViewById(R.id.iv_lengthunits1);
		iv_lengthunits2 = (ImageView) rootView.findViewById(R.id.iv_lengthunits2);
		iv_weightunits1 = (ImageView) rootView.findViewById(R.id.iv_weightunits1);
		iv_weightunits2 = (ImageView) rootView.findViewById(R.id.iv_weightunits2);
		
		iv_dateformat_md = (ImageView)rootView.findViewById(R.id.iv_dateformat_md);
		iv_dateformat_mdb = (ImageView) rootView.findViewById(R.id.iv_dateformat_mdb);
		iv_dateformat_mdw = (ImageView) rootView.findViewById(R.id.iv_dateformat_mdw);
		iv_dateformat_mdwb = (ImageView) rootView.findViewById(R.id.iv_dateformat_mdwb);
		
		layout_dateformat_md = (RelativeLayout) rootView.findViewById(R.id.layout_dateformat_md);
		layout_dateformat_mdb = (RelativeLayout) rootView.findViewById(R.id.layout_dateformat_mdb);
		layout_dateformat_mdw = (RelativeLayout) rootView.findViewById(R.id.layout_dateformat_mdw);
		layout_dateformat_mdwb = (RelativeLayout) rootView.findViewById(R.id.layout_dateformat_mdwb);
	}
	
	/**
	 * Sets up the screen from preferences. setDateformat draws the format section first, then the
	 * length and weight marks show which of each pair is stored, and the device-specific rows are
	 * switched by type.
	 */
	private void init() {
		setDateformat();
		// The stored date format, so that a 12/24 or day/month success stores it back unchanged.
		showdateType = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "DATE_TYPE_ITEM_KEY", 2);
		// 初始化公里/英里和千克/磅图片
		boolean is_cent_kilometers = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting", "is_cent_kilometers_key", 4);
		// True is the value layout_lengthunits1_clicked stores, so the first length row is marked;
		// false marks the second row.
		if (is_cent_kilometers) {
			iv_lengthunits1.setVisibility(View.VISIBLE);
			iv_lengthunits2.setVisibility(View.GONE);
		} else {
			iv_lengthunits1.setVisibility(View.GONE);
			iv_lengthunits2.setVisibility(View.VISIBLE);
		}
		boolean is_kg = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting", "is_kilograms_key", 4);
		if (is_kg) {
			iv_weightunits1.setVisibility(View.VISIBLE);
			iv_weightunits2.setVisibility(View.GONE);
		} else {
			iv_weightunits1.setVisibility(View.GONE);
			iv_weightunits2.setVisibility(View.VISIBLE);
		}
		// As in setDateformat, every type except TX_6 shows the four date format rows and hides the
		// 12/24 rows, and TX_6 does the reverse. deviceType is overwritten here.
		if (!PublicData.mBindDeviceType.equals("TX_6")) {
			Log.d(TAG,"==>>此时同步要用W01的协议");
			deviceType = "W01";
			layout_timeformat_12.setVisibility(View.GONE);// 12小时制
		    layout_timeformat_24.setVisibility(View.GONE);// 24小时制
			
		    layout_dateformat_md.setVisibility(View.VISIBLE);
		    layout_dateformat_mdb.setVisibility(View.VISIBLE);
		    layout_dateformat_mdw.setVisibility(View.VISIBLE);
		    layout_dateformat_mdwb.setVisibility(View.VISIBLE);
		} else {
			Log.d(TAG,"==>>此时同步要用L28T/L28H的协议");
			deviceType = "L28T";
			layout_timeformat_12.setVisibility(View.VISIBLE);// 12小时制
		    layout_timeformat_24.setVisibility(View.VISIBLE);// 24小时制
			
		    layout_dateformat_md.setVisibility(View.GONE);
		    layout_dateformat_mdb.setVisibility(View.GONE);
		    layout_dateformat_mdw.setVisibility(View.GONE);
		    layout_dateformat_mdwb.setVisibility(View.GONE);
		}
	}

	/**
	 * Each listener instance dispatches on the clicked view's id in ClickListener.onClick.
	 */
	public void setListeners () {
		btn_left2.setOnClickListener(new ClickListener());
		
		layout_country.setOnClickListener(new ClickListener());
		layout_timeformat.setOnClickListener(new ClickListener());
		layout_timeformat_12.setOnClickListener(new ClickListener());// 12小时制
		layout_timeformat_24.setOnClickListener(new ClickListener());// 24小时制
		layout_daymonth.setOnClickListener(new ClickListener());
		layout_monthday.setOnClickListener(new ClickListener());
		
		layout_dateformat_md.setOnClickListener(new ClickListener());
		layout_dateformat_mdb.setOnClickListener(new ClickListener());
		layout_dateformat_mdw.setOnClickListener(new ClickListener());
		layout_dateformat_mdwb.setOnClickListener(new ClickListener());
	}
	
	@Override
	public void onStart() {
		Log.d(TAG, "-------->Start");
		super.onStart();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "-------->Pause");
		// Broadcasts are turned off before unbinding, so a frame arriving during teardown starts
		// no new command.
		Needresponse = false;
		Log.d(TAG,"--NeedResponse is false");
		// Only undoes what bindLeService did; unregistering a receiver that is not registered
		// would throw IllegalArgumentException.
		if (mIsBind) {
			Log.d(TAG, "STOP bind servcie / unreg recver");
			getActivity().unbindService(mServiceConnection);
			getActivity().unregisterReceiver(mGattUpdateReceiver);
			if (mBluetoothLeService != null) {
				mBluetoothLeService.close();
			}	
			// Dropping the reference and clearing mIsBind make sendOrderToDevice skip sending and
			// mhander ignore later messages until onResume binds again.
			mBluetoothLeService = null;
		    mIsBind = false;
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "----------->Destroy");
		super.onDestroy();
	}

	/**
	 * Paired with onPause: each resume binds the service and registers the receiver once, and each
	 * pause releases both.
	 */
	@Override
	public void onResume() {
		Log.d(TAG, "-------->Resume");
		//绑定计步器服务
		bindLeService();
		super.onResume();
	}

	/**
	 * 点击返回
	 */
	public void btn_return1_clicked(View view) {
		Log.d(TAG,">>>>>>>>>>>return1");
		getActivity().finish();
	}

	/**
	 * Returns from a sub-panel to the main list: back button 1 and the advanced and time format
	 * panels show, and the unit panels hide.
	 */
	public void btn_return2_clicked(View view) {
		btn_left1.setVisibility(View.VISIBLE);
		btn_left2.setVisibility(View.GONE);
		sv_advanced.setVisibility(View.VISIBLE);
		sv_timeformat.setVisibility(View.VISIBLE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.GONE);
	}

	/**
	 * 打开国家选择界面
	 */
	public void layout_country_clicked(View view) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), CountryActivity.class);
		startActivity(intent);
	}

	/**
	 * Shows the time format panel with a localized title. For languages other than English the
	 * title is recased, for example "TIME FORMAT" becomes "Time format".
	 */
	public void layout_timeformat_clicked(View view) {
		tv_title.setText(getString(R.string.timeformat));
		Resources res = getResources();// 获取当前界面的语言
		Configuration conf = res.getConfiguration();
		String language = conf.locale.getLanguage();
		Log.d(TAG,"--------language:" + language);
		String str = getString(R.string.timeformat);

		if ("en".equals(language)) {
			//如果是英语，不需要字符串首字母大写转换  
			tv_title.setText(getString(R.string.timeformat_en));
		} else {
			// substring(0, 1) needs a non-empty string; the first character is upper-cased and the
			// rest lower-cased.
			tv_title.setText(str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase());
		}

		btn_left1.setVisibility(View.GONE);
		btn_left2.setVisibility(View.VISIBLE);
		sv_advanced.setVisibility(View.GONE);
		sv_timeformat.setVisibility(View.VISIBLE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.GONE);
	}

	/**
	 * Shows only the length unit panel and swaps the back buttons, in the same pattern as the
	 * other panel switchers.
	 */
	public void layout_lengthunits_clicked(View view) {
		btn_left1.setVisibility(View.GONE);
		btn_left2.setVisibility(View.VISIBLE);
		sv_advanced.setVisibility(View.GONE);
		sv_timeformat.setVisibility(View.GONE);
		sv_lengthunits.setVisibility(View.VISIBLE);
		sv_weightunits.setVisibility(View.GONE);
	}

	public void layout_weightunits_clicked(View view) {
		btn_left1.setVisibility(View.GONE);
		btn_left2.setVisibility(View.VISIBLE);
		sv_advanced.setVisibility(View.GONE);
		sv_timeformat.setVisibility(View.GONE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.VISIBLE);
	}

	/**
	 * Marks 12-hour and stores "12" in time_format_key at once, with no band sync, unlike the
	 * 12-hour row handled in ClickListener.
	 */
	public void layout_timeformat_12_clicked(View view) {
		Log.d(TAG,"-------------layout_timeformat_12_clicked");
		iv_timeformat_12.setVisibility(View.VISIBLE);
		iv_timeformat_24.setVisibility(View.GONE);
		ConfigHelper.setSharePref(getActivity(), "setting", "time_format_key", "12");
	}

	public void layout_timeformat_24_clicked(View view) {
		Log.d(TAG,"-------------layout_timeformat_24_clicked");
		iv_timeformat_12.setVisibility(View.GONE);
		iv_timeformat_24.setVisibility(View.VISIBLE);
		ConfigHelper.setSharePref(getActivity(), "setting", "time_format_key", "24");
	}

	/**
	 * Stores kilometres as the length unit: the two paired flags are set opposite each other, the
	 * display string is saved, and heightunit "1" is passed to BaseSettingActivity.setUnit.
	 */
	public void layout_lengthunits1_clicked(View view) {
		Log.d(TAG,"-------------layout_lengthunits1_clicked");
		iv_lengthunits1.setVisibility(View.VISIBLE);
		iv_lengthunits2.setVisibility(View.GONE);
		ConfigHelper.setSharePref(getActivity(), "setting", "is_cent_kilometers_key", true);
		ConfigHelper.setSharePref(getActivity(), "setting", "is_feetmiles_key", false);
		ConfigHelper.setSharePref(getActivity(), "setting", "length_unit_key", getString(R.string.cent_kilometers));
		BaseSettingActivity.setUnit(getActivity(), "heightunit", "1");
	}

	/**
	 * Stores miles the same way with heightunit "0". When a heightunit preference of "0" is read,
	 * sendOrderToDevice picks the other byte of each pair and getTimeorderBytes adds value 2.
	 */
	public void layout_lengthunits2_clicked(View view) {
		Log.d(TAG,"-------------layout_lengthunits2_clicked");
		iv_lengthunits1.setVisibility(View.GONE);
		iv_lengthunits2.setVisibility(View.VISIBLE);
		ConfigHelper.setSharePref(getActivity(), "setting", "is_cent_kilometers_key", false);
		ConfigHelper.setSharePref(getActivity(), "setting", "is_feetmiles_key", true);
		ConfigHelper.setSharePref(getActivity(), "setting", "length_unit_key", getString(R.string.feetmiles));
		BaseSettingActivity.setUnit(getActivity(), "heightunit", "0");
	}

	/**
	 * Stores kilograms with the same paired-flag pattern, plus weightunit "1" through
	 * BaseSettingActivity.setUnit.
	 */
	public void layout_weightunits1_clicked(View view) {
		Log.d(TAG,"-------------layout_weightunits1_clicked");
		iv_weightunits1.setVisibility(View.VISIBLE);
		iv_weightunits2.setVisibility(View.GONE);
		ConfigHelper.setSharePref(getActivity(), "setting", "is_kilograms_key", true);
		ConfigHelper.setSharePref(getActivity(), "setting", "is_pounds_key", false);
		ConfigHelper.setSharePref(getActivity(), "setting", "weight_unit_key", getString(R.string.kilograms));
		BaseSettingActivity.setUnit(getActivity(), "weightunit", "1");
	}

	/**
	 * Stores pounds, the mirror of the kilogram row, with weightunit "0".
	 */
	public void layout_weightunits2_clicked(View view) {
		Log.d(TAG,"-------------layout_weightunits2_clicked");
		iv_weightunits1.setVisibility(View.GONE);
		iv_weightunits2.setVisibility(View.VISIBLE);
		ConfigHelper.setSharePref(getActivity(), "setting", "is_kilograms_key", false);
		ConfigHelper.setSharePref(getActivity(), "setting", "is_pounds_key", true);
		ConfigHelper.setSharePref(getActivity(), "setting", "weight_unit_key", getString(R.string.pounds));
		BaseSettingActivity.setUnit(getActivity(), "weightunit", "0");
	}
	 /**
	  * Returns true only when reset_email holds a non-empty text that CommonUtil.emailFormat
	  * accepts; otherwise shows the matching error dialog and returns false.
	  */
	 private boolean check() {
		// 判断输入的邮箱是否合法
		boolean flag = false;
		if ("".equals(reset_email.getText().toString())) {
			DialogUtil.commonDialog(getActivity(), getString(com.lbb.common.R.string.app_name), getString(R.string.reg_email_null));
		} else if (!CommonUtil.emailFormat(reset_email.getText().toString())) {
			DialogUtil.commonDialog(getActivity(), getString(com.lbb.common.R.string.app_name), getString(R.string.reg_email_wrong));
		} else {
			flag = true;
		}
		return flag;
	}
	/**
	 * 显示时间格式设置
	 */
	public void setTimeformat() {
		// Also run by the No button of the confirm dialog, so it redraws the 12/24 and day/month
		// marks from stored preferences and undoes a tap that was not synced.
		tv_title.setText(getString(R.string.timeformat));
		btn_left1.setVisibility(View.GONE);
		btn_left2.setVisibility(View.VISIBLE);
		sv_advanced.setVisibility(View.GONE);
		sv_timeformat.setVisibility(View.VISIBLE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.GONE);

		// 获取用户设置时间格式，显示图片
		String time_format = (String) ConfigHelper.getSharePref(getActivity(),"setting", "time_format_key",1);
		// Unlike setDateformat, a stored value other than "12" or "24" leaves ATimeType and both
		// marks as they were.
		if ("12".equals(time_format)) {
			ATimeType = 12;
			iv_timeformat_12.setVisibility(View.VISIBLE);// 12小时制设置
			iv_timeformat_24.setVisibility(View.GONE);// 24小时制设置
		} else if ("24".equals(time_format)) {
			ATimeType = 24;
			iv_timeformat_12.setVisibility(View.GONE);// 12小时制设置
			iv_timeformat_24.setVisibility(View.VISIBLE);// 24小时制设置
		}
		// The day/month row is only offered for TX_6; its mark follows isDayMonthKey, with true
		// marking day before month.
		if ("TX_6".equals(PublicData.mBindDeviceType)) {
			ll_dayMonth.setVisibility(View.VISIBLE);// 日历模式
			daymonth = (Boolean) ConfigHelper.getSharePref(getActivity(),"setting", "isDayMonthKey",	4);
			Log.e(TAG,"daymonth->"+daymonth);
			if (daymonth) {
				Log.e(TAG,"iv_daymonth->VISIBLE");
				iv_daymonth.setVisibility(View.VISIBLE);// 日月设置
				iv_monthday.setVisibility(View.GONE);
			} else {
				Log.e(TAG,"iv_daymonth->GONE");
				iv_daymonth.setVisibility(View.GONE);// 日月设置
				iv_monthday.setVisibility(View.VISIBLE);
			}
		}else{
			ll_dayMonth.setVisibility(View.GONE);// 日历模式隐藏
		}
	}
	 /**
	 * 初始化时间/日期格式显示
	 */
	public void setDateformat() {
		// Draws the format section for the bound type: any type other than TX_6 gets the date
		// format panel with the stored index marked, and TX_6 gets the 12/24 panel.
		Log.e(TAG,"当前绑定的19"+PublicData.mBindDeviceType+PublicData.mSelectDeviceType);
		if (!PublicData.mBindDeviceType.equals("TX_6")) {
			sv_timeformat.setVisibility(View.GONE);
			sv_dateformat.setVisibility(View.VISIBLE);
			tv_title.setText(getString(R.string.timeformat));
			// Read through PublicData.appContext2 rather than the activity; values outside 0 to 3
			// leave the four marks as the layout drew them.
			int dateType = (Integer) ConfigHelper.getSharePref(
					PublicData.appContext2,
					"setting",
					"DATE_TYPE_ITEM_KEY", 2);
			if (dateType == 0) {
				initSelectIcon(iv_dateformat_md);
			} else if (dateType == 1) {
				initSelectIcon(iv_dateformat_mdb);
			} else if (dateType == 2) {
				initSelectIcon(iv_dateformat_mdw);
			} else if (dateType == 3) {
				initSelectIcon(iv_dateformat_mdwb);
			}
		}else{
			sv_timeformat.setVisibility(View.VISIBLE);
			sv_dateformat.setVisibility(View.GONE);
			tv_title.setText(getString(R.string.timeformat));
			// 获取用户设置时间格式，显示图片
			String time_format = (String) ConfigHelper.getSharePref(getActivity(),
								"setting",
								"time_format_key",
								1);
			// Anything other than "12", including no stored value, shows 24-hour as selected, and
			// ATimeType follows, so a day/month row sends the order shown.
			if ("12".equals(time_format)) {
				ATimeType = 12;
				iv_timeformat_12.setVisibility(View.VISIBLE);// 12小时制设置
				iv_timeformat_24.setVisibility(View.GONE);// 24小时制设置
			} else {
				ATimeType = 24;
				iv_timeformat_12.setVisibility(View.GONE);// 12小时制设置
				iv_timeformat_24.setVisibility(View.VISIBLE);// 24小时制设置
			}
			
			// Within this branch the type is TX_6, so the day/month row is always shown and marked
			// from isDayMonthKey.
			if ("TX_6".equals(PublicData.mBindDeviceType)) {
				ll_dayMonth.setVisibility(View.VISIBLE);// 日历模式
				daymonth = (Boolean) ConfigHelper.getSharePref(getActivity(),"setting", "isDayMonthKey",	4);
				Log.e(TAG,"daymonth->"+daymonth);
				if (daymonth) {
					Log.e(TAG,"iv_daymonth->VISIBLE");
					iv_daymonth.setVisibility(View.VISIBLE);// 日月设置
					iv_monthday.setVisibility(View.GONE);
				} else {
					Log.e(TAG,"iv_daymonth->GONE");
					iv_daymonth.setVisibility(View.GONE);// 日月设置
					iv_monthday.setVisibility(View.VISIBLE);
				}
			}else{
				ll_dayMonth.setVisibility(View.GONE);// 日历模式隐藏
			}
		}
	}

	/**
	 * Hides the four date format marks and then shows only the one passed, so a single date format
	 * appears selected.
	 */
	public void initSelectIcon(ImageView iv) {
		iv_dateformat_md.setVisibility(View.GONE);
		iv_dateformat_mdb.setVisibility(View.GONE);
		iv_dateformat_mdw.setVisibility(View.GONE);
		iv_dateformat_mdwb.setVisibility(View.GONE);
		iv.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Dispatches row taps by view id. Format rows update their marks at once and then start the
	 * confirm-and-sync flow in SetTimeFormat; the stored format changes only if the band confirms.
	 */
	class ClickListener implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_left1:
			// Both back buttons open MainActivity with the settings item extra, finish the host
			// activity and slide it out.
			case R.id.btn_left2:
				Log.d(TAG,"---------onclick return1");
				Intent mIntent = new Intent(getActivity(),MainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("dateType","settings_item_key");
				mIntent.putExtras(bundle);
				getActivity().startActivity(mIntent);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
				break;
			case R.id.layout_country:
				

				Intent intent = new Intent();
				intent.setClass(getActivity(), CountryActivity.class);
				startActivity(intent);
				break;
			case R.id.layout_timeformat:
				setTimeformat();
				break;
			// The mark moves before the sync, so it shows the tap even if the user declines; the
			// No button then redraws it from preferences.
			case R.id.layout_timeformat_12:
				
				iv_timeformat_12.setVisibility(View.VISIBLE);// 12小时制设置
				iv_timeformat_24.setVisibility(View.GONE);// 24小时制设置
				SetTimeFormat(12);
				break;
			case R.id.layout_timeformat_24:
				
				iv_timeformat_12.setVisibility(View.GONE);// 12小时制设置
				iv_timeformat_24.setVisibility(View.VISIBLE);// 24小时制设置
				SetTimeFormat(24);
				break;
				
			// Day/month rows resend with the current ATimeType (12 or 24), so only the day/month
			// value 4 of the format byte changes.
			case R.id.layout_daymonth:
				// 设置日期，显示图片
				iv_monthday.setVisibility(View.GONE);
				iv_daymonth.setVisibility(View.VISIBLE);
				daymonth = true;
				SetTimeFormat(ATimeType);
				break;
			case R.id.layout_monthday:
				// 设置日期，显示图片
				iv_monthday.setVisibility(View.VISIBLE);
				iv_daymonth.setVisibility(View.GONE);
				daymonth = false;
				SetTimeFormat(ATimeType);
				break;
			// Date rows map index 0 to 3 to order 4 to 7, which ATimeType carries into
			// parseBytesArray and sendOrderToDevice. For example the third row sets index 2 and
			// order 6.
			case R.id.layout_dateformat_md:
				showdateType = 0;
				initSelectIcon(iv_dateformat_md);
				SetTimeFormat(4);
				break;
			case R.id.layout_dateformat_mdb:
				showdateType = 1;
				initSelectIcon(iv_dateformat_mdb);
				SetTimeFormat(5);
				break;
			case R.id.layout_dateformat_mdw:
				showdateType = 2;
				initSelectIcon(iv_dateformat_mdw);
				SetTimeFormat(6);
				break;
			case R.id.layout_dateformat_mdwb:
				showdateType = 3;
				initSelectIcon(iv_dateformat_mdwb);
				SetTimeFormat(7);
				break;
			}
			
		}
	}
	
	@Override
	public void onStop() {
		Log.d(TAG,"STOP...................");
		super.onStop();
	}
	
	/**
	 * mIsBind is set before the asynchronous bind completes. mBluetoothLeService stays null until
	 * onServiceConnected, and until then Syn_TimeFormatToDevice skips the connect.
	 */
	public void bindLeService(){
		mIsBind = true;
		Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
		getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		getActivity().registerReceiver(mGattUpdateReceiver,	BluetoothLeService.makeGattUpdateIntentFilter());
	}
	/**
	 * Hands the local service instance to the fragment; the sending, connecting and closing paths
	 * here each check it for null first.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService="+ String.valueOf(mBluetoothLeService));
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			Log.i(TAG, "DISCONNECT...");
		}
	};
	

	/**
	 * 广播接收器，用来在计步器服务链接成功后，发送数据给Zefit手环
	 */
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts from BluetoothLeService are handled only between the Yes of the confirm
			// dialog and onPause.
			if(Needresponse == false)
			{
				Log.d(TAG,"--Not Need Response");
				return;
			}
			String action = intent.getAction();
			Logger.i(TAG,"BroadcastReceiver.action=" + action);
			// Connection state changes only update mConnected; the exchange itself starts on
			// service discovery.
			if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				Log.d(TAG,"Connected......................");
				mConnected = true;
			} else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.d(TAG,"DisConnected......................");
				mConnected = false;
			} else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

				Log.d(TAG,"DISCOVERD......................");
				// isNeedConnect is set once per sync in Syn_TimeFormatToDevice and cleared here,
				// so a repeated discovery broadcast does not resend the clock frame.
				if (isNeedConnect) {
					isNeedConnect = false;
					retValue = 0;
					orderType = 1;
					sendOrderToDevice(orderType);//发送写时钟命令到zefit
				}
			} else if ("cn.mfp.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
				// Each notification from the band arrives as a byte array extra and is parsed as
				// one reply frame.
				final byte[] txValue = intent.getByteArrayExtra("cn.mfp.selnorex.pedometer.service.EXTRA_DATA");
				Logger.e(TAG,"获取到的数据2："+NumberUtils.bytes2HexString(txValue));
				parseBytesArray(txValue);
			}

		}
	};
	
	
	/**
	 * 生成同步时间的数据帧
	 * @return
	 */
	private byte[] SynTimeToZefit(){
			// Builds an 11-byte frame from the phone's current local time: 6E 01 15, then year low
			// byte, year high byte, month, day, hour, minute and second, and a closing 8F.
			byte[] SysTimeBytes = null;
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			byte year0 = 0,year1 = 0;
			// The year is split low byte first; each cast to byte keeps only the low 8 bits of its
			// part.
			year0 = (byte) (year & 255);
			year1 = (byte) (year >> 8);

			int month = calendar.get(Calendar.MONTH);
			
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int seconde = calendar.get(Calendar.SECOND); 
			// Calendar.MONTH counts from 0, so 1 is added to send January as 1.
			SysTimeBytes = new byte[]{0x6E,0x01,0x15,year0,year1,(byte)(month+1),(byte)day,(byte)hour,(byte)minute,(byte)seconde,(byte)0x8F};
			// A TX-7 takes the same frame as command 0x0E, as when it is bound.
			if ("TX-7".equals(deviceTypes)) {
				SysTimeBytes[2] = 0x0E;
			}
			
			return SysTimeBytes;
	}
/**
 * Builds and sends one frame of the form 6E 01 command value 8F, and sends nothing while the
 * service is unbound. Orders 2 to 7 all use command 0x34 and differ only in the value byte, which
 * depends on heightunit when needSynUnit is set.
 */
private void sendOrderToDevice(int order) {
	if (mBluetoothLeService != null)
	{
		byte[] cmd = null;
		String sysunit = (String) ConfigHelper.getSharePref(getActivity(), "setting", "heightunit", 1);
		Log.d(TAG,"unit,needsys:"+sysunit+","+needSynUnit);
		switch(order){
		case 0://6E 01 03 03 8F 读取同步的信息
			cmd = new byte[]{0x6E,0x01,0x03,0x03,(byte) 0x8F};
			break;
		case 1://写入时钟
			cmd = SynTimeToZefit();
			break;
		case 2://6E 01 34 01 8F 设置12小时制
			// With needSynUnit set and heightunit "0", 12-hour becomes 0x03 instead of 0x01. On
			// TX_6, day before month adds 4, so a 12-hour, heightunit "0", day/month request sends
			// 0x07.
			if (needSynUnit && "0".equals(sysunit)) {
				cmd = new byte[]{0x6E,0x01,0x34,0x03,(byte) 0x8F};
			}else{
				cmd = new byte[]{0x6E,0x01,0x34,0x01,(byte) 0x8F};
			}
			if ("TX_6".equals(PublicData.mBindDeviceType)) {	
				cmd[3] |= (!daymonth ? 0 : 4);
			}
			break;
		case 3://6E 01 34 00 8F 设置24小时制
			if (needSynUnit && "0".equals(sysunit)) {
				cmd = new byte[]{0x6E,0x01,0x34,0x02,(byte) 0x8F};
			}else{
				cmd = new byte[]{0x6E,0x01,0x34,0x00,(byte) 0x8F};
			}
			if ("TX_6".equals(PublicData.mBindDeviceType)) {	
				cmd[3] |= (!daymonth ? 0 : 4);
			}
			break;
			// Orders 4 to 7 come from the date format rows through ATimeType. Each picks one of
			// two value bytes, the higher one when needSynUnit is set and heightunit is "0"; for
			// example order 6 sends 0x05 or 0x04.
			case 4://设置公里
				if (needSynUnit && "0".equals(sysunit)) {
					cmd = new byte[]{0x6E,0x01,0x34,0x01,(byte) 0x8F};
				}else{
					cmd = new byte[]{0x6E,0x01,0x34,0x00,(byte) 0x8F};
				}
				
				break;
			case 5://设置英里
				if (needSynUnit && "0".equals(sysunit)) {
					cmd = new byte[]{0x6E,0x01,0x34,0x03,(byte) 0x8F};
				}else{
					cmd = new byte[]{0x6E,0x01,0x34,0x02,(byte) 0x8F};
				}

				break;
			case 6://设置千克
				if (needSynUnit && "0".equals(sysunit)) {
					cmd = new byte[]{0x6E,0x01,0x34,0x05,(byte) 0x8F};
				}else{
					cmd = new byte[]{0x6E,0x01,0x34,0x04,(byte) 0x8F};
				}
				break;
			case 7://设置磅
				if (needSynUnit && "0".equals(sysunit)) {
					cmd = new byte[]{0x6E,0x01,0x34,0x07,(byte) 0x8F};
				}else{
					cmd = new byte[]{0x6E,0x01,0x34,0x06,(byte) 0x8F};
				}
				break;
		}
		// cmd stays null when order is outside 0 to 7.
		mBluetoothLeService.sendDataToPedometer(cmd);
		Logger.w(TAG,"要发送的命令是="+NumberUtils.bytes2HexString(cmd));
	}
}

/**
 * 解析接受的数据
 * @param txValue
 */
private void parseBytesArray(byte[] txValue) {
	// Acknowledgements are 6 bytes with 0x6E at byte 0 and 0x01 at byte 2, the acknowledged
	// command at byte 3 and its status at byte 4, where 0x00 means success.
	if(txValue.length == 6 && txValue[0] == 0x6E && txValue[2] == 0x01)
	{
		// Second step of the exchange: the band confirmed the clock write (command 0x15, or 0x0E
		// from a TX-7, status 0x00), so the display format frame goes next. ATimeType 12 or 24
		// maps to order 2 or 3. The date format values 4 to 7 are used as the order number directly.
		if(txValue[4] == 0x00 && (txValue[3] == 0x15 || txValue[3] == 0x0E))//时间同步完成
		{
				if (ATimeType == 12) {//12小时制 
					orderType = 2;
				}else if (ATimeType == 24) {
					orderType = 3;
				}else{
					orderType = ATimeType;
				}
				sendOrderToDevice(orderType);
		} else if (txValue[4] == 0x00 && txValue[3] == 0x34)//设置显示日期方式成功
		{
			// The band accepted the format frame. The hour format and the day/month flag are saved
			// now, and any ATimeType other than 12, including date format orders 4 to 7, is saved
			// as "24"; mhander stores the date format index when it handles the success.
			if (ATimeType == 12) {//12小时制 
				ConfigHelper.setSharePref(getActivity(),"setting", "time_format_key", "12");
			}else{
				ConfigHelper.setSharePref(getActivity(),"setting", "time_format_key", "24");
			}
			ConfigHelper.setSharePref(getActivity(), "setting", "isDayMonthKey", daymonth);
			Log.w(TAG,"时间格式设置成功...");
			mhander.sendEmptyMessage(SynTimeTypeOK);// 成功
		}
	}else if(txValue.length == 6 && txValue[3] == 0x34 && txValue[4] == 0x01)
	{
		// Status 0x01 for command 0x34 ends the sync as failed through mhander.
		mhander.sendEmptyMessage(SYnTimeTypeError);// 设置失败
	}else if(txValue.length == 6 && txValue[0] == 0x6E && txValue[2] == 0x09 && txValue[5]==(byte)0x8F){
		
		 // Both values are read as signed Java bytes, so a value above 127 is stored as a negative
		 // number.
		 firmWareSubVersion = txValue[4];//次版本号
		 firmWareMainVer = txValue[3];//主版本号 
		ConfigHelper.setSharePref(getActivity(),
				"setting",
				"CURRENT_VER_MAJOR_ITEM",
				(int) txValue[3]);
		ConfigHelper.setSharePref(getActivity(),
				"setting",
				"CURRENT_VER_MINOR_ITEM",
				(int)txValue[4]);
		ConfigHelper.setSharePref(getActivity(),
				"setting",
				"CURRENT_MOD_MINOR_ITEM",
				-1);
		orderType = 1;
		sendOrderToDevice(orderType);
	}
}
/**
 * Only a cancelled enable-Bluetooth request is handled, with a toast; no sync is started from
 * here.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	Log.d(TAG,"ONActivityReslutrequestcode:"+requestCode);
	if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) { //然后取消了蓝牙
		Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
    } else {
        super.onActivityResult(requestCode, resultCode, data);
    }
}

/**
 * Hides the progress dialog but keeps the instance, which Syn_TimeFormatToDevice shows again on
 * the next sync.
 */
private void closeProgressDiag() {
	if(mProgressDialog != null)
	{
		mProgressDialog.dismiss();		
	}
}

/**
 * Starts one sync unless one is already running. It shows the progress dialog, connects to the
 * stored address and posts a 20-second timeout tagged with a fresh Randomcode; the exchange then
 * continues in mGattUpdateReceiver once services are discovered.
 */
private void Syn_TimeFormatToDevice(final int TimeType) {
	Log.d(TAG,"now begin Syn_time");
	if(IsSyning )
	{
		Log.d(TAG,"--already Syning..");
	}
	else
	{
		if(mProgressDialog == null)
		{
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.syndata), true, true);
		}
		else
		{
			mProgressDialog.show();
		}
		// Touching outside does not dismiss the dialog, but the back key still can, since it was
		// created cancelable.
		mProgressDialog.setCanceledOnTouchOutside(false);
		if(mBluetoothLeService != null)
		{
			isSynTimeFormatSuccess = false;
			// These flags are reset before connect, because the discovery broadcast reads
			// isNeedConnect and a reply sets isAlreadyReturn.
			isNeedConnect = true;
			isAlreadyReturn = false;
			mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", 1);
			Logger.i(TAG,"mac2="+mDeviceAddress);
			BluetoothLeService.NeedSynTime = true;
			mBluetoothLeService.connect(mDeviceAddress);//连接数据
			IsSyning = true;	
			// The new code identifies this request among timeouts; nextInt(10000) gives a value
			// from 0 to 9999.
			Randomcode = rand.nextInt(10000);
		}
		// msg.arg1 carries the code that mhander compares with Randomcode when the timeout fires.
		Message msg = Message.obtain();
		msg.arg1 = Randomcode;
		msg.what = SYnTimeTIMEOUT;
		mhander.sendMessageDelayed(msg, MAXSYNTIME);
	}
}
/**
 * Records the requested order in ATimeType, then asks the user whether to sync with the band. Yes
 * goes on only when PublicData.isBindingPedometer returns true and Bluetooth is on, then calls
 * Syn_TimeFormatToDevice; No redraws the time format panel from preferences.
 */
private void SetTimeFormat(final int TimeType)
{
	ATimeType = TimeType;
	int MinorVer = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "CURRENT_VER_MINOR_ITEM", 2);
  	Log.d(TAG,"MinorVer:"+MinorVer);
	if (MinorVer < 12) {//次版本号小于12的不支持单位设置
		needSynUnit = false;
	}else{
		needSynUnit = true;
	}
	needSynUnit = true;//始终同步单位
	// Any earlier result or confirm dialog is closed first, so only one dialog is shown.
	if(alertDialog != null)
    {
    	alertDialog.dismiss();		
    	alertDialog = null;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
    	
        public void onClick(DialogInterface dialog, int id) {
        	PublicData.BindingPedometer =  PublicData.isBindingPedometer(getActivity(), 3);
        	if(PublicData.BindingPedometer)
        	{
        		// Set before the Bluetooth checks, so the receiver already handles broadcasts when
        		// the connection comes up.
        		Needresponse = true;
                final BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                if (mBluetoothAdapter == null) {
                	Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                	return;
              }

              // When Bluetooth is off the user is asked to enable it, and no sync starts on this
              // tap.
              if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                getActivity().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
              }
              else
              {      	 
            	  Syn_TimeFormatToDevice(TimeType);//向zefit发送同步的命令
              }
        	}
        }
    });
    builder.setNegativeButton(getString(android.R.string.no),new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {//不等同步，直接设置时间格式
        	setTimeformat();
        }
    });
    builder.setMessage(getString(R.string.synPedometer)).setTitle(getString(R.string.tips));
    alertDialog = builder.create();
    alertDialog.show();
}

/**
 * 生成设置时间显示格式的数据帧，形如 6E 01 34 XX 8F
 * @param is24H
 * @param isShowDate
 * @param isShowBattery
 * @param dateType
 * @return
 */
public static byte[] getTimeorderBytes(Context context,boolean is24H, boolean isShowDate,
		boolean isShowBattery, int dateType) {
	// Packs the display options into one value byte: 1 for 12-hour, 2 for units other than
	// kilometres, 4 to show the date, 8 for date type 1, 16 for date type 2, and 32 to show
	// battery. For example, 12-hour with heightunit "0", date shown, date type 2 and battery gives
	// 1+2+4+16+32 = 55, or 0x37.
	byte[] cmd = null;
	String unit = (String) ConfigHelper.getSharePref(context,"setting", "heightunit",1);
	boolean isKm = true;
	// A missing or empty heightunit counts as kilometres; only "0" switches to the other unit.
	if (unit != null && unit.length() > 0) {
		if ("0".equals(unit)) {
			isKm = false;
		} else {//1 or ...
			isKm = true;
		}
	}
	
	byte atime = 0;
	if (!is24H) {
		atime = 1;
	}
	if (!isKm) {
		atime |= 2;
	}
	if (isShowDate) {
		atime |= 4;
	}
	if (isShowBattery) {
		atime |= 32;
	}
	// Date type 0 and any value other than 1 or 2 add no bits.
	switch (dateType) {
	case 0:
		break;
	case 1:
		atime |=8;
		break;
	case 2:
		atime |=16;
		break;
	default:
		break;
	}
	cmd = new byte[]{0x6E,0x01,0x34,atime,(byte) 0x8F};
	return cmd;
}
/**
 * Same packing as getTimeorderBytes, but the unit comes from the isKm argument, and the context is
 * not read. For example, 24-hour, kilometres, no date, type 1 and no battery gives 0x08.
 */
public static byte[] getTimeorderBytesWithUnit(Context context,boolean is24H, boolean isShowDate,
		boolean isShowBattery, int dateType,boolean isKm) {
	byte[] cmd = null;
	byte atime = 0;
	if (!is24H) {
		atime = 1;
	}
	if (!isKm) {
		atime |= 2;
	}
	if (isShowDate) {
		atime |= 4;
	}
	if (isShowBattery) {
		atime |= 32;
	}
	switch (dateType) {
	case 0:
		break;
	case 1:
		atime |=8;
		break;
	case 2:
		atime |=16;
		break;
	default:
		break;
	}
	cmd = new byte[]{0x6E,0x01,0x34,atime,(byte) 0x8F};
	return cmd;
}
}
