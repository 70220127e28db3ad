/*
 * Sends the user's profile and display-unit settings to the paired pedometer over BLE, then closes
 * with a result code. onCreate fills the profile fields from intent extras. initView binds
 * BluetoothLeService, registers the GATT receiver and sets a 10-second close timeout. Once the
 * service reports discovered services, the receiver sends the profile packet. A successful profile
 * ack sets orderType to 2 and sends the unit packet, and that ack finishes with
 * RESULT_DATA_LOADED; a failed profile ack, the timeout and the back key finish through mHandler
 * with FINISH_CLOSE.
 */
package cn.selnorex.pedometer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.technaxx.activity.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import service.BluetoothLeService;
import service.SynBlueToothDataService;

import utils.ConfigHelper;
import utils.Logger;
import utils.NumberUtils;
import utils.PublicData;

public class SynBaseInfoActivity extends Activity {
	private String mDeviceAddress;
	private TextView textview_battery, textview_today_steps;
	private TextView tv_syndata;

	private ProgressBar progress_horizontal;

	private BluetoothGattService mGattPedometerService;
	private BluetoothGattCharacteristic mGattPedometerCharacteristic_1;
	private BluetoothGattCharacteristic mGattPedometerCharacteristic_2;
	private BluetoothLeService mBluetoothLeService;
	private String sex;
	private int height;
	private int weight;
	private int year;
	private int month;
	private int day;
	/**
	 * Read in SetDisPlayUnit: 0 selects the non-km display, and any other value, including the
	 * default 1, selects km.
	 */
	private int unit;
	private boolean mConnected = false;
	private static final int SUCCESS = 1111;
	/**
	 * Step of the two-step exchange: 1 sends the profile packet and 2 the unit packet;
	 * parseBytesArray moves it from 1 to 2 on a successful profile ack.
	 */
	private int orderType = 1;
	private int retValue = 0;
	private static final String TAG = "SynBaseInfoActivity";
	private boolean mIsBind = false;
	public static final int FINISH_CLOSE = 1112;
	private String time_format;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, which is why this runs
		// ahead of super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syn_data_view);
		// Outside touches cannot dismiss the window, so the activity ends through mHandler's
		// finish calls.
		setFinishOnTouchOutside(false);

		sex = getIntent().getStringExtra("sex");
		String sheight = getIntent().getStringExtra("height");
		// Only an empty extra falls back to the default; any other text must parse as a number,
		// and a value such as "170.6" truncates to 170.
		if("".equals(sheight)){
			sheight = "170";
		}
		height = (int) Float.parseFloat(sheight);
		
		String sweight = getIntent().getStringExtra("weight");
		Log.d(TAG, "<<==sweight11:"+sweight);
		if("".equals(sweight)){
			sweight = "75";
		}
		// The cast applies to parseFloat before the multiply, so the fraction is dropped before
		// scaling: "72.5" gives 72, then 7200. getSynPerSonData range-checks this scaled value
		// against 2000-40000.
		weight = (int) Float.parseFloat(sweight)*100;
		Log.d(TAG, "<<==sweight22:"+sweight);
		
		
		String syear = getIntent().getStringExtra("year");
		if("".equals(syear)){
			syear = "1988";
		}
		year = Integer.parseInt(syear);
		String smonth = getIntent().getStringExtra("month");
		if("".equals(smonth)){
			smonth = "1";
		}
		month = Integer.parseInt(smonth);
		String sday = getIntent().getStringExtra("day");
		if("".equals(sday)){
			sday = "1";
		}
		day = Integer.parseInt(sday);
		unit = getIntent().getIntExtra("unit", 1);
		
		// Only logged in sendOrderToDevice; SetDisPlayUnit reads this preference again itself.
		time_format=(String) ConfigHelper.getSharePref(this, "setting", "time_format_key", 1);

		initView();
	}

	private void initView() {
		textview_battery = (TextView) findViewById(R.id.textview_battery);
		textview_today_steps = (TextView) findViewById(R.id.textview_today_steps);
		tv_syndata= (TextView) findViewById(R.id.tv_syndata);

		
		progress_horizontal = (ProgressBar) findViewById(com.lbb.common.R.id.progress_horizontal);
		// Read before bindLeService so that onServiceConnected has an address to connect to.
		mDeviceAddress = (String) ConfigHelper.getSharePref(SynBaseInfoActivity.this, "setting", "MAC_KEY", 1);
		Logger.i(TAG, "mac=" + mDeviceAddress);
		
		if(PublicData.mBindDeviceType.equals("TX_6")||PublicData.mBindDeviceType.equals("TX_5")){
			Log.d(TAG, "==>>此时设置个人信息要用L28T+W01的协议");
		}
		else{
			Log.d(TAG, "==>>此时设置个人信息要用L28H的协议");
		}

		bindLeService();
		// The discovery broadcast sends orderType: the profile goes first, its reply sends the unit.
		orderType = 1;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Log.d(TAG, ">>>>start:" + simpleDateFormat.format(new Date()));
		// Closes with FINISH_CLOSE after TIME_PERIOD (10 s) if no ack has finished the activity
		// sooner, for example when the device never answers.
		mHandler.sendEmptyMessageDelayed(FINISH_CLOSE, TIME_PERIOD);
	}

	@Override
	public void onResume() {
		Logger.w(TAG, "onResume()-->");
		super.onResume();
	}

	@Override
	public void onPause() {
		Logger.w(TAG, "onPause()-->");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Logger.w(TAG, "onDestroy()-->");

		// bindLeService sets this flag and both binds and registers, so the flag guards the unbind
		// and the unregister together.
		if (mIsBind) {
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);
			if (mBluetoothLeService != null) {
				mBluetoothLeService.close();
			}
			mBluetoothLeService = null;
			mIsBind = false;
		}
		super.onDestroy();
	}

	/**
	 * 绑定服务
	 */
	public void bindLeService() {
		mIsBind = true;
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// While the background sync service is in auto-sync mode, every broadcast is ignored,
			// so its traffic is not parsed here as replies.
			if (SynBlueToothDataService.isInAutoSynMode) {
				Log.d(TAG, "In AutoSynMode.... exit...");
				return;
			}

			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
			} else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.d(TAG, "<<===>>222222222222222222222222");
				Log.d(TAG, "<<===>>蓝牙断开");
				mConnected = false;
			} else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.d(TAG, "<<===>>333");
				Log.d(TAG, "====>>BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED");
				sendOrderToDevice(orderType);
			} else if ("cn.mfp.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
				byte[] ret = intent.getByteArrayExtra("cn.mfp.selnorex.pedometer.service.EXTRA_DATA");
				Logger.e(TAG, "获取到的数据：" + NumberUtils.bytes2HexString(ret));
				parseBytesArray(ret);
			} else {
				// Any other action is treated as carrying EXTRA_DATA and is parsed the same way as
				// ACTION_DATA_AVAILABLE.
				byte[] ret = intent.getByteArrayExtra("cn.mfp.selnorex.pedometer.service.EXTRA_DATA");
				Logger.e(TAG, "获取到的数据111：" + NumberUtils.bytes2HexString(ret));
				parseBytesArray(ret);
			}
		}
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The device connection starts only once the binder arrives; discovery then triggers
			// the first send through the receiver.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			BluetoothLeService.NeedSynTime = false;
			mBluetoothLeService.connect(mDeviceAddress);
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + String.valueOf(mBluetoothLeService));
		};

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d(TAG, "<<===>>onServiceDisconnected");
			mBluetoothLeService = null;
		};
	};

	private static final int STOPSPLASH = 0;
	private static final long TIME_PERIOD = 10000;
	private static final long SPLASHTIME = 3000;
	private static final int RESULT_DATA_LOADED = 333;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// STOPSPLASH and SUCCESS both return RESULT_DATA_LOADED (333), while FINISH_CLOSE
			// returns 1112, so the caller can tell the two outcomes apart.
			switch (msg.what) {
				case STOPSPLASH:
					Log.d(TAG, "<<===>>STOPSPLASH");
					Intent intent = new Intent();
					setResult(RESULT_DATA_LOADED,intent);
					finish();
					break;
				case SUCCESS:
					Intent intent2 = new Intent();
					setResult(RESULT_DATA_LOADED,intent2);
					finish();
					break;
				case FINISH_CLOSE:
					Log.d(TAG, "<<===>>>>>>>FINISH_CLOSE");
					Intent intent3 = new Intent();
					setResult(FINISH_CLOSE, intent3);
					finish();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 处理从硬件返回到的数据
	 *
	 * @param data 从硬件返回到的数据
	 */
	private void parseBytesArray(byte[] data) {
		// Only the two 6-byte acks are acted on; other packets are ignored and the timeout closes
		// the activity later. Byte 3 echoes the command id (0x0c for profile, 0x34 for unit), and
		// byte 4 is the result, where 0x00 means success.
		Log.d(TAG, "<<==>>进入解析数据");
		// 设置个人信息的应答：0x6e 0x01 0x01 0x0c 结果 0x8f
		if (data.length == 6 && data[0] == 0x6e && data[1] == 0x01 && data[2] == 0x01 && data[3] == 0x0c
				&& data[5] == (byte) 0x8f) {
			if (data[4] == 0x00) {
				Log.d(TAG, "<<==>>设置个人信息操作成功");
				// The unit packet is sent only after the device has accepted the profile, which
				// keeps the two writes in order.
				orderType = 2;
				sendOrderToDevice(orderType);
			} else {
				mHandler.sendEmptyMessage(FINISH_CLOSE);
			}
		}

		// 设置单位的应答：0x6e 0x01 0x01 0x34 结果 0x8f
		if (data.length == 6 && data[0] == 0x6e && data[1] == 0x01 && data[2] == 0x01 && data[3] == 0x34
				&& data[5] == (byte) 0x8f) {
			if (data[4] == 0x00) {
				Log.d(TAG, "<<==>>设置单位操作成功");
				mHandler.sendEmptyMessage(SUCCESS);
			} else {
				// A failed unit ack closes with FINISH_CLOSE only for TX_6 and TX_5; other device
				// types still finish as SUCCESS.
				if(PublicData.mBindDeviceType.equals("TX_6")||PublicData.mBindDeviceType.equals("TX_5")){
					Log.d(TAG, "==>>此时设置个人信息要用L28T+W01的协议");

					mHandler.sendEmptyMessage(FINISH_CLOSE);
				}
				else{
					Log.d(TAG, "==>>此时设置个人信息要用L28H的协议");
					mHandler.sendEmptyMessage(SUCCESS);
				}
			}
		}
	}

	/**
	 * 获取同步personData
	 */
	private byte[] getSynPerSonData() {
		// Template with command id 0x0c at index 2. Indices 3-10 are overwritten below, so these
		// defaults survive only if an exception stops the updates part way.
		byte[] temp = new byte[]{(byte) 0x6e, // 起始byte
				(byte) 0x01,
				(byte) 0x0c,
				(byte) 0x00, // F-male,M-ale
				(byte) 0x07, // 生日
				(byte) 0xBA, // 生日
				(byte) 0x08, // 月
				(byte) 0x02, // 日
				(byte) 0xaa, // 身高
				(byte) 0x58, // 体重
				(byte) 0x1b, // 体重
				(byte) 0x8f // 结束byte
		};
		try {
			Log.d(TAG, "<<==sex:"+sex);
			Log.d(TAG, "<<==height:"+height);
			Log.d(TAG, "<<==weight:"+weight);
			Log.d(TAG, "<<==year:"+year);
			Log.d(TAG, "<<==month:"+month);
			Log.d(TAG, "<<==day:"+day);
			
			
			if("0".equals(sex)){
				temp[3] = (byte) 0x00;
			}else{
				temp[3] = (byte) 0x01;
			}
			//身高50-280
			//体重20-400
			//生日年份是四个字节构成，首先2个字节是1900年以后的年份，
			//接下来一个字节代表月份，最后一个字节代表日期。
			if(height < 50 ||  height > 280){
				height = 170;
			}
			if(weight < 2000 ||  weight > 40000){
				weight = 7500;
			}
			if(year < 1900){
				year = 2014;
			}
			if(month < 1 ||  month > 12){
				month = 1;
			}
			if(day < 1 ||  day > 31){
				day = 1;
			}
			temp[4] = NumberUtils.intToByteArray(year)[3];
			temp[5] = NumberUtils.intToByteArray(year)[2];
			temp[6] = (byte) month;
			temp[7] = (byte) day;
			temp[8] = (byte) height;
			temp[9] = NumberUtils.intToByteArray(weight)[3];
			temp[10] = NumberUtils.intToByteArray(weight)[2];
			Log.d(TAG, NumberUtils.binaryToHexString(temp));
		} catch (Exception e) {
			Log.d(TAG, "-----------Exception");
		}

		return temp;
	}

	private void getGattServiceAndSendData() {
		// Refreshes the cached pedometer GATT service, then resends whichever step orderType
		// currently holds.
		mGattPedometerService = mBluetoothLeService.getPedometerGattService();
		Logger.i(TAG, "mGattPedometerService=" + mGattPedometerService + " Ch_1=" + mGattPedometerCharacteristic_1 + " Ch_2=" + mGattPedometerCharacteristic_2);
		sendOrderToDevice(orderType);
	}

	private void sendOrderToDevice(int orderType) {
		byte[] temp = null;
		Log.d(TAG, "<<==time_format:"+time_format);
		Log.d(TAG, "<<==unit:"+unit);
		// Nothing is sent while no service is bound, and only orderType 1 and 2 build a packet.
		if (mBluetoothLeService != null) {
			switch (orderType) {
				case 1:
					//同步个人信息
					temp = getSynPerSonData();
					break;
				case 2:
					//设置单位
					temp =SetDisPlayUnit();
					break;

				default:
					break;
			}
			mBluetoothLeService.sendDataToPedometer(temp);
			Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(temp));
		}
	}
	private byte[] SetDisPlayUnit() {
		byte[] bytes = null;
		// Reads the preference afresh; this local hides the field set in onCreate.
		String time_format = (String) ConfigHelper.getSharePref(this, "setting", "time_format_key", 1);
		int date = (Integer) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "DATE_TYPE_ITEM_KEY", 2);
		boolean isKmUnit = unit == 0?false:true;

		if (PublicData.mBindDeviceType.equals("TX_6")) {
			// Date and battery display stay off in every branch. A time_format other than "12" or
			// "24" leaves the 12-hour setting.
			boolean is24HourFormat=false;
			boolean isShowDate=false;
			boolean isShowBattery=false;

			if ("12".equals(time_format)) {
				is24HourFormat=false;
				isShowDate=false;
				isShowBattery=false;
			} else if ("24".equals(time_format)) {
				is24HourFormat=true;
				isShowDate=false;
				isShowBattery=false;
			}
			bytes = AdvancedActivity.getTimeorderBytesWithUnit(this, is24HourFormat, isShowDate, isShowBattery, date, isKmUnit);
		}
		else {
			byte type = 0x0;
			// The type byte encodes date as 2 * date, plus 1 when not km. For example, unit 0 with
			// date 2 gives 0x05, and km with date 3 gives 0x06. A date outside 0-3 counts as 0.
			if (!isKmUnit) {
				if (date == 0)
					type = 0x01;
				else if (date == 1)
					type = 0x03;
				else if (date == 2)
					type = 0x05;
				else if (date == 3)
					type = 0x07;
				else
					type = 0x01;
			} else {
				if (date == 0)
					type = 0x00;
				else if (date == 1)
					type = 0x02;
				else if (date == 2)
					type = 0x04;
				else if (date == 3)
					type = 0x06;
				else
					type = 0x00;
			}
			// Five-byte command whose id 0x34 matches the unit ack checked in parseBytesArray.
			bytes = new byte[]{0x6e, 0x01, (byte) 0x34, type, (byte) 0x8f};
		}
		Log.d(TAG, "now set device Unit" + " : data :" + NumberUtils.binaryToHexString(bytes));
		return bytes;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
   		// Back is consumed and routed through FINISH_CLOSE, so the caller receives result 1112
   		// rather than the default cancel result.
   		if (keyCode == KeyEvent.KEYCODE_BACK) { 
   			Log.d(TAG, "<<=>>KEYCODE_BACK");  
   			mHandler.sendEmptyMessage(FINISH_CLOSE);
			return true; 

		} 
		return super.onKeyDown(keyCode, event);
	}
}
