/*
 * Runs a sleep-mode screen that tells the pedometer to start sleeping, then counts and shows the
 * elapsed sleep hours and minutes. Creating the screen binds BluetoothLeService and arms a
 * 15-second timeout. Once services are discovered, the receiver sends the command chosen by
 * orderType. Data replies go to parseBytesArray, which posts an OK or already-asleep message to
 * mhander; that handler sets or restores the start time in LAST_SLEEP_TIME_KEY and starts the
 * timer display. The awake button runs the same path with orderType 2, which clears the stored
 * time and finishes the screen on confirmation.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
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
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.technaxx.activity.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import service.BluetoothLeService;
import service.SynBlueToothDataService;

import utils.ConfigHelper;
import utils.Logger;
import utils.NumberUtils;
import utils.PublicData;

/**
 * 启动睡眠模式
 *
 */

public class StartSleepActivity extends Activity {

	private final String TAG = this.getClass().getName();

	/**
	 * Set true in onCreate and false in onDestroy, so other classes can tell whether this screen
	 * is alive.
	 */
	public static boolean isInSleepMode = false;
	private BluetoothLeService mBluetoothLeService;
	private String mDeviceAddress;
	private boolean mIsBind = false;
	private ImageButton btn_left;
	private TextView tv_title;
	private TextView sleep_hour;
	private TextView sleep_min;

	/**
	 * Recomputed from lastSleepTimeStamp on each 2-second timer tick; it is never counted up.
	 */
	private long recLen = 0;// 已睡眠的秒数

	/**
	 * 1 means start sleep (set in bindLeService) and 2 means wake (set in btn_awake_clicked); it
	 * picks both the command bytes and what a confirmation does.
	 */
	private int orderType = 0;
	private AlertDialog.Builder builder = null;

	/**
	 * Gates the periodic display update, which stays idle until the device confirms a start.
	 */
	private boolean isNeedAddTime = false;
	private ProgressDialog mProgressDialog = null;

	private long lastSleepTimeStamp = 0;
	/**
	 * Codes for messages to mhander; only the timeout message carries a value, the random code in
	 * arg1.
	 */
	final int SynSleepTIMEOUT = 37429;
	final int SynSleepOK = 37430;
	final int SynSleepAlreadyIN = 37431;
	private static final long MAXSYNTIME = 15000;
	private Timer timer1 = null;
	/**
	 * Set by any confirmation so a pending timeout shows no failure dialog; each showProressDiag
	 * call resets it.
	 */
	private boolean isAlreadyReturn = false;
	/**
	 * While false the receiver ignores every broadcast; it is cleared after the first data reply
	 * so later notifications are not parsed until a new command is issued.
	 */
	private boolean isNeedRespond = true;
	private Random rand = null;
	private int randomcode = 0;
	private Handler mhander = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startsleep_view);
		isInSleepMode = true;
		findView();
		init();

		rand = new Random();
		mhander = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages that arrive after unBindLeService has cleared mIsBind are dropped.
				if (mIsBind) {
					Log.d(TAG, "msg.what:" + msg.what);
					switch (msg.what) {
					case SynSleepTIMEOUT:
						Log.d(TAG, "SynSleepTimeout");
						// Only the timeout armed by the latest showProressDiag call matches
						// randomcode, so timeouts left over from earlier requests do nothing.
						if (msg.arg1 == randomcode && !isAlreadyReturn) {
							closeProgressDiag();
							builder = new AlertDialog.Builder(StartSleepActivity.this);
							builder.setTitle(R.string.tips);
							builder.setMessage(R.string.setting_failed);
							builder.setPositiveButton(getString(android.R.string.ok), null);
							builder.show();
						}
						break;
					case SynSleepOK:
						Log.d(TAG, "startsleepstatus:synokordertype:" + orderType);
						isAlreadyReturn = true;
						closeProgressDiag();
						// On a confirmed start, now becomes the start time and is persisted, so
						// the count begins at zero and survives a restart.
						if (orderType == 1) {
							isNeedAddTime = true;
							lastSleepTimeStamp = System.currentTimeMillis();
							ConfigHelper.setSharePref(PublicData.appContext2, "setting", "LAST_SLEEP_TIME_KEY", lastSleepTimeStamp);
						} else if (orderType == 2) {
							ConfigHelper.setSharePref(PublicData.appContext2, "setting", "LAST_SLEEP_TIME_KEY", 0L);
							finish();
						}
						break;
					case SynSleepAlreadyIN:
						Log.d(TAG, "startsleepstatus:synalreadyinordertype:" + orderType);
						isAlreadyReturn = true;
						closeProgressDiag();
						// The device was already sleeping, so the count resumes from the stored
						// start; a missing, unreadable or non-positive value restarts it from now.
						if (orderType == 1) {
							isNeedAddTime = true;
							try {
								lastSleepTimeStamp = (Long) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "LAST_SLEEP_TIME_KEY", 3);
							} catch (Exception e) {
								lastSleepTimeStamp = 0;
							}
							if (lastSleepTimeStamp <= 0) {
								lastSleepTimeStamp = System.currentTimeMillis();
							}
						} else if (orderType == 2) {
							ConfigHelper.setSharePref(PublicData.appContext2, "setting", "LAST_SLEEP_TIME_KEY", 0L);
							finish();
						}
						break;
					}
				}
			};
		};
		setListeners();
		bindLeService();
		// The task runs on a timer thread every 2000 ms after a 2000 ms delay, and it posts the
		// text updates to the UI thread.
		timer1 = new Timer();
		timer1.schedule(new TimerTask() {

			@Override
			public void run() {
				if (isNeedAddTime) {
					try {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Example: 3,725,000 ms elapsed gives recLen 3725, hours 3725/3600
								// = 1 and mins 62 % 60 = 2. Math.abs keeps the value positive if
								// the stored time is ahead of the clock.
								recLen = Math.abs(System.currentTimeMillis() - lastSleepTimeStamp) / 1000;
								int hours = (int) recLen / 3600;
								int mins = (int) recLen / 60 % 60;
								sleep_hour.setText(hours + "");
								sleep_min.setText(mins + "");

							}
						});

					} catch (Exception e) {

					}
				}
			}
		}, 2000, 2000);
		// The timeout starts now, although the first command goes out only after the
		// service-discovered broadcast.
		showProressDiag();
	}

	private void showProressDiag() {
		isAlreadyReturn = false;
		Message msg = Message.obtain();
		// A fresh random code per request invalidates any timeout message still queued from an
		// earlier request.
		randomcode = rand.nextInt();
		msg.arg1 = randomcode;
		msg.what = SynSleepTIMEOUT;
		mhander.sendMessageDelayed(msg, MAXSYNTIME);
		if (mProgressDialog == null) {
			// Arguments: no title, indeterminate, cancelable, so the back key can dismiss it;
			// outside touches are disabled below.
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true, true);
		} else {
			mProgressDialog.show();
		}
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	private void closeProgressDiag() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	private void findView() {
		tv_title = (TextView) findViewById(com.lbb.common.R.id.title);
		btn_left = (ImageButton) findViewById(R.id.btn_left);
		sleep_hour = (TextView) findViewById(R.id.sleep_hour);
		sleep_min = (TextView) findViewById(R.id.sleep_min);
	}

	public void init() {
		// 设置标题
		tv_title.setText(getString(R.string.sleep));
	}

	private void bindLeService() {
		// Both fields are set before binding so the broadcasts and handler messages that follow
		// are acted on.
		orderType = 1;
		mIsBind = true;
		/** 绑定得到连接对象，进行数据通信。 */
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
	}

	// 解除绑定
	private void unBindLeService() {
		// The guard keeps unbind and unregister from running twice.
		if (mIsBind) {
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);
			if (mBluetoothLeService != null)
				mBluetoothLeService.close();
			mBluetoothLeService = null;
			mIsBind = false;
		}
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {

			// The connect request uses the address stored under MAC_KEY; the command itself is
			// sent later, from the discovery broadcast.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			BluetoothLeService.NeedSynTime = false;
			// 得到mac
			mDeviceAddress = (String) ConfigHelper.getSharePref(StartSleepActivity.this, "setting", "MAC_KEY", 1);
			isNeedRespond = true;
			mBluetoothLeService.connect(mDeviceAddress);
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d(TAG, "<<===>>onServiceDisconnected");
			mBluetoothLeService = null;
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			Logger.i(TAG, "BroadcastReceiver.action=" + action + "isNeedRepond:" + StartSleepActivity.this.isNeedRespond);
			// Broadcasts count only while a reply is awaited and no automatic sync is running.
			if (isNeedRespond && !SynBlueToothDataService.isInAutoSynMode) {
				if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)
						|| "cn.mfp.selnorex.pedometer.service.ACTION_GATT_TIMEOUT".equals(action)
						|| "cn.mfp.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
					// 连接状态变化无需处理
				} else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
					BluetoothLeService.SendTimeOut = false;
					// Sends whatever orderType is current, so this one path serves both start and
					// a wake that needed a reconnect.
					sendOrderToDevice(orderType);
				} else if ("cn.mfp.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
					// Cleared before parsing, so at most one data reply is handled per command.
					isNeedRespond = false;
					byte[] datas = intent.getByteArrayExtra("cn.mfp.selnorex.pedometer.service.EXTRA_DATA");
					Logger.e(TAG, "获取到的数据：" + NumberUtils.bytes2HexString(datas));
					Log.d(TAG, "<<==data length is " + datas.length);

					parseBytesArray(datas);

				}
			} else {
				Log.d(TAG, "isNeedRespond ||  SynBlueToothDataService.isInAutoSynMode : True");
			}

		}
	};

	private void sendOrderToDevice(int orderType) {
		if (mBluetoothLeService != null) {
			byte[] datas = null;
			// Any orderType other than 1 or 2 leaves datas null.
			switch (orderType) {
			case 1:
				datas = new byte[] { 0x6E, 0x01, 0x36, 0x20, 0x00, 0x00, 0x00, (byte) 0x8F };
				break;
			case 2:
				datas = new byte[] { 0x6E, 0x01, 0x36, 0x40, 0x00, 0x00, 0x00, (byte) 0x8F };
				break;
			}
			mBluetoothLeService.sendDataToPedometer(datas);
			Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(datas));

		}
	}

	private void parseBytesArray(byte[] bytes) {

		// Two reply shapes are recognised: 6 bytes with fixed values at positions 0, 1, 3 and 5
		// mean confirmed, and 8 bytes with fixed values at 0, 1, 2 and 7 mean already in sleep
		// mode. Any other reply posts nothing, so the armed timeout later shows the failure
		// dialog.
		if (bytes.length == 6 && bytes[0] == 110 && bytes[1] == 1 && bytes[3] == 54 && bytes[5] == -113) {
			mhander.sendEmptyMessage(SynSleepOK);
			Log.d(TAG, "set sucessful");
		} else if (bytes.length == 8 && bytes[0] == 110 && bytes[1] == 1 && bytes[2] == 27 && bytes[7] == -113) {
			Log.d(TAG, "set sucessful,already in sleep Mode");
			mhander.sendEmptyMessage(SynSleepAlreadyIN);
		}
	}

	@Override
	protected void onDestroy() {
		isInSleepMode = false;
		super.onDestroy();
		// The Timer is not tied to the lifecycle and must be cancelled here; clearing
		// isNeedRespond stops late broadcasts from sending commands.
		timer1.cancel();
		timer1 = null;

		isNeedRespond = false;
		unBindLeService();
	}

	/**
	 * The timeout is armed first, so if Bluetooth is missing or disabled the failure dialog still
	 * appears after 15 s. When not connected, a reconnect is requested and the discovery broadcast
	 * then sends orderType 2.
	 */
	public void btn_awake_clicked(View view) {
		showProressDiag();
		System.out.println("onclick awake btn");
		orderType = 2;
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
		} else if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivity(enableBtIntent);
		} else {
			if (BluetoothLeService.isConnected) {
				isNeedRespond = true;
				sendOrderToDevice(orderType);
			} else {
				isNeedRespond = true;
				mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", 1);
				mBluetoothLeService.connect(mDeviceAddress);
			}
		}
	}

	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {

		}
	};

	public void setListeners() {

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void btn_return_clicked(View view) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isClick = false;
		// Back finishes the screen and returns false; other keys use the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			isClick = super.onKeyDown(keyCode, event);
		}
		return isClick;
	}

}
