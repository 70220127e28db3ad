/*
 * A screen for binding or unbinding a pedometer device. initView picks the title and device image
 * from the stored bind state and device type. onResume re-reads that state, and testBinding shows
 * either the bind or the unbind button. Unbinding runs UnBindRunnable on a worker thread, which
 * posts to a server and hands the parsed result code to mHandler: on success it clears the stored
 * binding and opens TurnOnZefit, otherwise it shows a dialog. bindLeService connects
 * BluetoothLeService, whose broadcasts reach mGattUpdateReceiver, and on service discovery a
 * command frame is built and sent.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.technaxx.activity.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import service.BluetoothLeService;
import service.HttpResDataService;

import utils.AppManager;
import utils.ConfigHelper;
import utils.HttpUtil;
import utils.Logger;
import utils.NumberUtils;
import utils.PropertiesUtil;
import utils.PublicData;

public class SetUpDeviceActivity extends Activity {
	private static final String TAG = "SetUpDeviceActivity";
	private Button btn_bind = null;
	private Button btn_unbind = null;
	private int orderType = 0;
	private boolean mIsBind = false;
	private boolean mConnected = false;
	private HttpUtil mHttpUtil = null;
	private RelativeLayout layout_set_up_deveice;

	Builder builder = null; // 绑定提示框

	private TextView title;
	private ImageView imageview_pedometer;

	private BluetoothLeService mBluetoothLeService;
	private BluetoothGattService mGattPedometerService;
	private BluetoothGattCharacteristic mGattPedometerCharacteristic_1,
			mGattPedometerCharacteristic_2;
	private String mDeviceAddress;
	private String deviceTypes;
	/**
	 * Message codes that UnBindRunnable posts to mHandler to pick the success, failure or
	 * network-error branch.
	 */
	private static final int UnbindingSuccess = 4820;
	private static final int UnbindingFail = 4821;
	private static final int NetWorkError = 4822;

	private Handler mHandler;
	/**
	 * Set by testBinding when a device is bound, so that btn_return_clicked goes back to
	 * MainActivity instead of just finishing.
	 */
	private boolean mIsBack2SetActivity = false; // 返回到setting界面
	private TextView top_title_time;
	private TextView top_title_battery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_up_device_view);

		initView();
		AppManager.activityStack.add(this);
		mHttpUtil = new HttpUtil(this);

		// Created on the main thread, so messages posted from UnBindRunnable's worker thread are
		// handled on the UI thread, where dialogs and activity starts are allowed.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UnbindingSuccess:
					// mBluetoothLeService is only set after bindLeService connects, so the null
					// check lets this branch run without a live connection.
					if (mBluetoothLeService != null) {
						mBluetoothLeService.close();
					}
					PublicData.BindingPedometer = false;
					// Both stored keys are set to empty strings, together with the in-memory flag
					// and device type, so the next screen starts from an unbound state.
					ConfigHelper.setSharePref(SetUpDeviceActivity.this,
							"setting", "CURRENT_BIND_ID_ITEM", "");
					ConfigHelper.setSharePref(SetUpDeviceActivity.this,
							"setting", "MAC_KEY", "");
					PublicData.mBindDeviceType = "";
					Intent mIntent = new Intent(SetUpDeviceActivity.this,
							TurnOnZefit.class);
					startActivity(mIntent);
					break;
				case UnbindingFail:
					if (mBluetoothLeService != null) {
						mBluetoothLeService.close();
					}
					builder = new Builder(SetUpDeviceActivity.this);
					builder.setTitle(R.string.tips);
					builder.setMessage(R.string.setting_failed);
					builder.setPositiveButton(
							getString(android.R.string.ok), null);
					builder.show();
					break;
				case NetWorkError:
					if (mBluetoothLeService != null) {
						mBluetoothLeService.close();
					}
					builder = new Builder(SetUpDeviceActivity.this);
					builder.setTitle(R.string.tips);
					builder.setMessage(R.string.NetWorkError);
					builder.setPositiveButton(
							getString(android.R.string.ok), null);
					builder.show();
					break;
				default:
					break;
				}

			}
		};
	}

	private void initView() {
		// The global bind flag is refreshed from storage before the title and image are chosen
		// from it.
		PublicData.BindingPedometer = PublicData.isBindingPedometer(this, false);
		title = (TextView) findViewById(com.lbb.common.R.id.title);
		imageview_pedometer = (ImageView) findViewById(R.id.imageview_pedometer);
		deviceTypes = (String) ConfigHelper.getSharePref(this, "setting",
				"CURRENT_BIND_DEVICE_ITEM", 1);
		Log.w(TAG, deviceTypes+"当前用户保存的设备类型");
		if (PublicData.BindingPedometer == false) {
			
			title.setText(R.string.device_searching);

			Resources res = getResources();
			Configuration conf = res.getConfiguration();
			String language = conf.locale.getLanguage();
			Log.d(TAG, "--------language:" + language);
			// For an English locale, the title set just above is replaced by a separate English
			// string resource.
			if ("en".equals(language)) {
				title.setText(getString(R.string.device_searching_en));
			}

			// While unbound, the image follows the type chosen for binding. The names must match
			// exactly as written ("TX_6", "TX_5", "TX-7"), and any other type keeps the layout's
			// image.
			if (PublicData.mSelectDeviceType.equals("TX_6")) {
				imageview_pedometer.setImageResource(R.drawable.l_28t);
			} else if (PublicData.mSelectDeviceType.equals("TX_5")) {
				imageview_pedometer.setImageResource(R.drawable.l_w01);
			} else if (PublicData.mSelectDeviceType.equals("TX-7")) {
				imageview_pedometer.setImageResource(R.drawable.l_28h);
			}
		} else {
			title.setText(R.string.binding_unpair);
			Log.e(TAG, "当前绑定的22"+PublicData.mBindDeviceType+PublicData.mSelectDeviceType);
			// While bound, the global bind type is overwritten with the stored type, so the image
			// reflects the saved device.
			PublicData.mBindDeviceType = deviceTypes;
			if (PublicData.mBindDeviceType.equals("TX_6")) {
				imageview_pedometer.setImageResource(R.drawable.l_28t);
			} else if (PublicData.mBindDeviceType.equals("TX_5")) {
				imageview_pedometer.setImageResource(R.drawable.l_w01);
			} else if (PublicData.mBindDeviceType.equals("TX-7")) {
				imageview_pedometer.setImageResource(R.drawable.l_28h);
			}
		}

		btn_bind = (Button) findViewById(R.id.bt_bind);
		btn_unbind = (Button) findViewById(R.id.bt_remove);

		top_title_time = (TextView) findViewById(R.id.top_title_time);
		top_title_battery = (TextView) findViewById(R.id.top_title_battery);
		btn_bind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(SetUpDeviceActivity.this,
						TurnOnBluetoothActivity.class);
				startActivity(mIntent);

			}

		});
		btn_unbind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Builder builder = new Builder(SetUpDeviceActivity.this);
				builder.setTitle(R.string.remove_hint);
				builder.setPositiveButton(getString(android.R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The unbind request does network I/O, so it runs on a new thread;
								// Android rejects network calls on the main thread.
								new Thread(UnBindRunnable).start();
							}
						});
				builder.setNegativeButton(getString(android.R.string.no), null);
				builder.show();
			}
		});
	}

	/**
	 * A "result" extra of "REG" forces the bind button whatever the stored state is. Otherwise the
	 * bind flag decides: false shows bind, and true shows unbind and sets mIsBack2SetActivity.
	 */
	private void testBinding() {
		Bundle bundle = this.getIntent().getExtras();
		String rslt = "";
		if (bundle != null) {
			rslt = bundle.getString("result");
		}
		Log.d(TAG, "=========BindingPedometer flag:"
				+ PublicData.BindingPedometer);
		Log.d(TAG, "=========result flag:" + rslt);

		if ("REG".equals(rslt)) {
			btn_unbind.setVisibility(View.GONE);
			btn_bind.setVisibility(View.VISIBLE);
		} else {
			if (PublicData.BindingPedometer == false) { // 未绑定
				btn_unbind.setVisibility(View.GONE);
				btn_bind.setVisibility(View.VISIBLE);
			} else {
				mIsBack2SetActivity = true;
				btn_unbind.setVisibility(View.VISIBLE);
				btn_bind.setVisibility(View.GONE);
			}
		}

	}

	@Override
	protected void onResume() {
		// Re-read on every resume, so returning from the binding flow updates which button is
		// visible.
		PublicData.BindingPedometer = PublicData.isBindingPedometer(this, false);
		Log.d(TAG, "bindeing =" + PublicData.BindingPedometer);
		testBinding();
		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	/**
	 * When a device is bound, starts MainActivity with dateType "settings_item_key"; in every case
	 * it then finishes this activity.
	 */
	public void btn_return_clicked(View view) {
		Intent mIntent = new Intent();
		Bundle bundle = new Bundle();
		if (mIsBack2SetActivity) { // 返回到setting界面
			mIntent.setClass(SetUpDeviceActivity.this, MainActivity.class);
			bundle.putString("dateType", "settings_item_key");
			mIntent.putExtras(bundle);
			startActivity(mIntent);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the same return logic, and super is still called, so the key's default
		// handling also runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			btn_return_clicked(null);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		Logger.w(TAG, "onDestroy()-->");
		// Removes the entry that onCreate pushed onto AppManager.activityStack.
		AppManager.activityStack.remove(this);
		super.onDestroy();
	}

	// 绑定LeService
	public void bindLeService() {
		// Binds with BIND_AUTO_CREATE and registers the GATT receiver with the filter that
		// BluetoothLeService supplies.
		mIsBind = true;
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		registerReceiver(mGattUpdateReceiver,
				BluetoothLeService.makeGattUpdateIntentFilter());
	}

	// 解绑帐号的线程
	Runnable UnBindRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "---BindRunnable---");

			// The unbind URL is read from the raw server properties resource under
			// "server.bind.unbind", with the literal as fallback when the key is absent.
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(SetUpDeviceActivity.this, R.raw.server);
			String url_value = pu.getPropsObj().getProperty(
					"server.bind.unbind",
					"http://api.example/sport/api/device_unbind");
			Log.d(TAG, "请求地址：" + url_value);

			String method_value = "post";

			String uid = (String) ConfigHelper.getCommonSharePref(
					SetUpDeviceActivity.this, "setting", "CURRENT_USERID_ITEM",
					1);
			String DeviceID = (String) ConfigHelper.getSharePref(
					SetUpDeviceActivity.this, "setting",
					"CURRENT_BIND_ID_ITEM", 1);

			// Form body built by concatenation; for example, uid "12" and DeviceID "AB" give
			// "userId=12&watchId=AB".
			String params_body = "userId=" + uid + "&watchId=" + DeviceID;

			// httpReq returns the status, and the body is read afterwards from the shared field
			// httpResponseResult, so it must be read after this call.
			int respondStatus = mHttpUtil.httpReq(method_value, url_value,
					params_body);
			String respondBody = mHttpUtil.httpResponseResult;

			int resultCode = new HttpResDataService(
					SetUpDeviceActivity.this.getApplicationContext())
					.commonParse(respondStatus, respondBody, "5");

			Log.i(TAG, "------------->>>:" + resultCode);

			// A code of 0 means success, 1 or 7784 gives the failure dialog, and any other code
			// gives the network-error dialog.
			switch (resultCode) {
			case 0:
				mHandler.obtainMessage(UnbindingSuccess, "UnBingOK!")
						.sendToTarget();
				break;
			case 1:
			case 7784:
				mHandler.obtainMessage(UnbindingFail, "UnBindFail!")
						.sendToTarget();
				break;
			default:
				mHandler.obtainMessage(NetWorkError, "UnBindFail!")
						.sendToTarget();
				break;
			}

		}
	};

	// 接收到的广播
	private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) { // 监听电量的变化
				int level = intent.getIntExtra("level", 0); // 当前电量
				int scale = intent.getIntExtra("scale", 100); // 总电量
				// Integer division truncates; for example, level 45 and scale 50 give 90. scale
				// defaults to 100 when absent, but an explicit 0 would throw ArithmeticException.
				int percent = level * 100 / scale; // 电池剩余电量(百分比)
				Log.d(TAG, "===电量：" + percent + "%");

				top_title_battery.setText(percent + "%");

				// Each battery broadcast also refreshes the header clock as HH:mm.
				SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
				String date = sDateFormat.format(new Date());

				top_title_time.setText(date);
			}
		}
	};

	// 管理service生命周期
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// Casting to LocalBinder to reach the service object works only for a service in the
			// same process.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService="
					+ mBluetoothLeService);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared on disconnect so the null checks in mHandler skip close().
			mBluetoothLeService = null;
		}
	};
	// 接收service 发送的数据通知消息包括连接 断开 有效数据等消息
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			// Actions are matched by literal string comparison against the service's action names.
			if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
				
			} else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				mConnected = false;
			} else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				getGattServiceAndSendData();

			} else if ("cn.mfp.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
				byte[] bytes = intent
						.getByteArrayExtra("cn.mfp.selnorex.pedometer.service.EXTRA_DATA");
				Logger.e(TAG, "获取到的数据：" + NumberUtils.bytes2HexString(bytes));
				// 对获取到的信息进行索引
				parseBytesArray(bytes);
			}
		}
	};

	private void parseBytesArray(byte[] bytes) {
		Logger.d(TAG, "===>>parseBytesArray");
		// A null EXTRA_DATA array would throw here at bytes.length.
		Logger.d(TAG, "===>>bytes.length:" + bytes.length);
		Logger.d(TAG, "===>>获取到的bytes:" + NumberUtils.bytes2HexString(bytes));
		// 5-byte frames are checked for 0x6e first, 0 in the third byte and 0x8f last; 6-byte
		// frames for 0x6e first and 1 in the third byte.
		if (bytes.length == 5) {
			if (bytes[0] == 0x6e && bytes[2] == 0
					&& bytes[4] == (byte) 0x8f) {

			}
		}

		if (bytes.length == 6) {
			if (bytes[0] == 0x6e && bytes[2] == 1) {

			}
		}

	}

	// 获取发送数据服务接口
	private void getGattServiceAndSendData() {
		// Requires mBluetoothLeService to be connected; it is reached from the services-discovered
		// broadcast.
		mGattPedometerService = mBluetoothLeService.getPedometerGattService();
		Logger.i(TAG, "mGattPedometerService=" + mGattPedometerService
				+ " Ch_1=" + mGattPedometerCharacteristic_1 +

				" Ch_2=" + mGattPedometerCharacteristic_2);
		// Order 11 selects the 5-byte frame 6E 01 04 01 8F in sendOrderToDevice.
		orderType = 11;
		sendOrderToDevice(orderType);

	}

	private void sendOrderToDevice(int orderType) {
		byte[] bytes = null;
		// Nothing is built or sent unless the service and both characteristic fields are non-null.
		if (mBluetoothLeService != null && mGattPedometerCharacteristic_1 != null
				&& mGattPedometerCharacteristic_2 != null) {
			Logger.i(TAG, "b================b>>>orderType:" + orderType);

			Calendar calendar = Calendar.getInstance();

			// Every frame built here starts with 0x6e, 0x01 and a command byte, and ends with
			// 0x8f.
			switch (orderType) {
			case 15: // 0X0F 设置日期时间
				// 11 bytes: the year uses elements [3] then [2] of intToByteArray, and every other
				// field uses element [3]. MONTH gets plus 1 because Calendar months count from 0.
				bytes = new byte[] { 0x6e, 0x01, 0x15,
						NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[3],
						NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[2],
				
						NumberUtils.intToByteArray(calendar.get(Calendar.MONTH) + 1)[3],
						NumberUtils.intToByteArray(calendar.get(Calendar.DAY_OF_MONTH))[3],
						NumberUtils.intToByteArray(calendar.get(Calendar.HOUR_OF_DAY))[3],
						NumberUtils.intToByteArray(calendar.get(Calendar.MINUTE))[3],
						NumberUtils.intToByteArray(calendar.get(Calendar.SECOND))[3],
						(byte) 0x8f };

				SimpleDateFormat timeFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Logger.i(TAG,
						"当前时间=" + timeFormat.format(calendar.getTime()));
				break;

			case 19: // 0x0B 开始步长校准
				// 12 bytes: 0x00, then the year (elements [3] and [2]), month and day, followed by
				// element [3] of 0xaa, 50 and 50, before the 0x8f end marker.
				bytes = new byte[] { 0x6e, 0x01, 0x0B, 0x00,NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[3],
						NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[2],NumberUtils.intToByteArray(calendar.get(Calendar.MONTH) + 1)[3],
						NumberUtils.intToByteArray(calendar.get(Calendar.DAY_OF_MONTH))[3],
						NumberUtils.intToByteArray(0xaa)[3],NumberUtils.intToByteArray(50)[3],NumberUtils.intToByteArray(50)[3],
						(byte) 0x8f }; 
				break;
			case 11: // 0x04 同步用户信息
				bytes = new byte[] { 0x6e, 0x01, 0x04, 0x01, (byte) 0x8f };
				break;
			case 18: // 0X12 同步目标步数
				bytes = new byte[] { 0x6e, 0x01, 0x18, 0x01, (byte) 0x8f };
				break;
			case 1: // 0X01 同步马达工作模式
				bytes = new byte[] { 0x6e, 0x01, 0x0f, 0x01, (byte) 0x8f };
				break;
			case 2: // 0X02 同步电池电量信息
				bytes = new byte[] { 0x6e, 0x01, 0x1b, 0x01, (byte) 0x8f };
				break;
			default:
				break;
			}
			mBluetoothLeService.sendDataToPedometer(bytes);
			Logger.w(TAG, "要发送的命令是="+NumberUtils.bytes2HexString(bytes));
		}
	}
}
