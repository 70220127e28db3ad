/*
 * Runs a confirm-then-reset flow for a paired pedometer over Bluetooth LE. After the user confirms
 * and Bluetooth is on, the bound BluetoothLeService connects to the stored device address. When
 * GATT services are discovered, the command for orderType 1 is written, and a replied frame may
 * trigger one resend. Binding and broadcast registration follow onResume and onStop through
 * mIsBind. Each attempt shows a progress dialog and posts a 30-second timeout tagged with a token
 * to mhander. The handler turns a success, error or matching timeout into an alert and clears
 * IsSyning.
 */
package cn.selnorex.pedometer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.technaxx.activity.R;

import java.util.Random;

import service.BluetoothLeService;
import service.SynBlueToothDataService;

import utils.ConfigHelper;
import utils.Logger;
import utils.NumberUtils;

public class ReSetDeviceActivity extends Activity{
	
	private final static String TAG = "ReSetDeviceActivity";
	
	/**
	 * Request code that onActivityResult matches to pick out the result of the enable-Bluetooth
	 * prompt from other results.
	 */
	private final static int REQUEST_ENABLE_BT = 3111;
	
	private BluetoothLeService mBluetoothLeService;
	
	private Button btn_reset=null;
	
	/**
	 * 0:空闲，1:恢复出厂设置 
	 */
	private int orderType=0;
	
	/**
	 * Set in bindLeService before the bind completes, so onResume and onStop keep bind/register
	 * and unbind/unregister paired one to one.
	 */
	private boolean mIsBind=false;
	
	private boolean mConnected=false;
	
	/**
	 * Address read from the "setting" preferences under "MAC_KEY" and read again at the start of
	 * each attempt before connect is called.
	 */
	private String mDeviceAddress;
	
	private RelativeLayout layout_set_up_deveice;

	private TextView top_title_battery,top_title_time;
	
	/**
	 * Message codes for mhander; timeout messages also carry the attempt token in arg1.
	 */
	private final int RESET_OK=0x3221,RESET_ERROR=0x3222,RESET_TIMEOUT=0x3223;
	
	/**
	 * 1000 * 30 = 30,000 ms, the time an attempt may run before the timeout alert.
	 */
	private static final long MAXSYNTIME=1000*30;
	
	private Boolean isRESETSuccess=false;
	
	/**
	 * True only after an attempt actually called connect; ReSetDevice ignores calls while it is
	 * set, and every handler case clears it.
	 */
	private Boolean IsSyning=false;
	
	/**
	 * 0 until the first matching reply of an attempt, then 1, so parseBytesArray resends the
	 * command at most once per attempt; reset to 0 when the command is first written.
	 */
	private int retValue=0;

	private Random rand=null;

	/**
	 * Token of the newest attempt; a timeout message whose arg1 differs belongs to an older
	 * attempt and is ignored.
	 */
	private int Randomcode=0;
	
	private ProgressDialog mProgressDialog = null;

	private AlertDialog.Builder builder=null;
	
	/**
	 * Set when an attempt calls connect and consumed by the first services-discovered broadcast,
	 * so later discoveries on the same link do not write the command again.
	 */
	private boolean isNeedConnect=false;
	
	/**
	 * Set once an attempt's result is shown and reset when a new attempt starts; it stops a late
	 * timeout or repeated success message from showing a second alert.
	 */
	private boolean isAlreadyReturn=false;
	
	private void closeProgressDiag(){
		if(mProgressDialog != null) mProgressDialog.dismiss();
	}
	
	@Override
	public void onStop() {
		// Unbinding and unregistering happen only if bindLeService ran. onResume binds again when
		// unbound, so each onStop pairs with the next onResume.
		if (mIsBind) {
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);
			if (mBluetoothLeService != null) {
				mBluetoothLeService.close();				
			}
			mBluetoothLeService = null;
			mIsBind = false;
		}
		super.onStop();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_device_view);
		
		initView();
		
		rand=new Random(25);
		mDeviceAddress=(String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", 1);
	}
	

	/**
	 * Creates the dialog on first use and reuses it afterwards. It is cancelable with the back key
	 * but not by touching outside. Cancelling hides it without stopping the attempt, so the
	 * timeout still arrives.
	 */
	private void ShowProgressDiag(){
		if(mProgressDialog == null){
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.syndata), true, true);
		}else {
			mProgressDialog.show();
		}
		mProgressDialog.setCanceledOnTouchOutside(false);
	} 
	
	/**
	 * 恢复出厂设置。
	 */
	private void ReSetDevice(){
		if(!IsSyning){
			ShowProgressDiag(); 
			// Fresh token for this attempt's timeout, in 0..9999, drawn even when the service is not
			// bound yet so that the timeout below closes this attempt's dialog. The generator is
			// seeded with 25, so every activity instance draws the same sequence.
			Randomcode=rand.nextInt(10000);
			isAlreadyReturn=false;
			// If the service is not bound yet, connect is skipped and IsSyning stays false. The
			// dialog then stays up until the timeout closes it 30 s later.
			if(mBluetoothLeService != null){
				isRESETSuccess=false;
				isNeedConnect=true;
				mDeviceAddress=(String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", 1);
				mBluetoothLeService.connect(mDeviceAddress);
				IsSyning=true;
			}
			Message msg=Message.obtain();
			msg.arg1=Randomcode;
			msg.what=RESET_TIMEOUT;
			mhander.sendMessageDelayed(msg, MAXSYNTIME);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void initView() {
		((TextView)findViewById(com.lbb.common.R.id.title)).setText(com.lbb.common.R.string.app_name);
		btn_reset=(Button) findViewById(R.id.bt_rest);
		top_title_time=(TextView) findViewById(R.id.top_title_time);
		top_title_battery=(TextView) findViewById(R.id.top_title_battery);
		btn_reset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				  AlertDialog.Builder builder = new AlertDialog.Builder(ReSetDeviceActivity.this);
			        builder.setNegativeButton(ReSetDeviceActivity.this.getString(android.R.string.no), null);
			        builder.setPositiveButton(ReSetDeviceActivity.this.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int which) {
			        	  // A null adapter means the device has no Bluetooth, so a toast is shown
			        	  // and no attempt starts.
			        	  final BluetoothManager bluetoothManager =
			        	            (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			        	    final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();			   			        	    
			        	    if(mBluetoothAdapter==null){
			        	    	Toast.makeText(ReSetDeviceActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			        	    }else if(!mBluetoothAdapter.isEnabled()){
			        	    	Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				        	    // The answer comes back in onActivityResult, which starts the
				        	    // reset on RESULT_OK.
				        	    ReSetDeviceActivity.this.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			        	    }else{
			        	    	ReSetDevice();
			        	    }      	    
			          }
			        });
			        builder.show();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A pause without a stop (e.g. the Bluetooth enable dialog) is still bound; binding again
		// would register the receiver twice.
		if (!mIsBind) {
			bindLeService();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();	
	}
	
	public void btn_return_clicked(View view) {
		finish();
	}
	
	@Override
	public void onDestroy() {
		Logger.w(TAG, "onDestroy()-->");
		super.onDestroy();
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelling the enable prompt only shows a toast. Other request codes fall through to the
		// superclass unchanged.
		if(requestCode==REQUEST_ENABLE_BT&&resultCode==Activity.RESULT_CANCELED){
			Toast.makeText(this, R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
		}else{
			if(requestCode==REQUEST_ENABLE_BT&&resultCode==Activity.RESULT_OK){
				ReSetDevice();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void bindLeService(){
		mIsBind = true;
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		// The receiver uses the service's own filter and stays registered until onStop unregisters
		// it.
		registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
	}	
	
	
	@SuppressLint("HandlerLeak")
	private Handler mhander=new Handler(){
		public void handleMessage(android.os.Message msg){
			// Results and timeouts are handled while the screen is stopped too, so the busy flag is
			// cleared and the result waits on screen; only a finished screen drops them.
			if (!isFinishing() && !isDestroyed()) {
				switch (msg.what) {
				case RESET_OK:
					if(isAlreadyReturn) break; // one result per attempt
					isAlreadyReturn=true;
					IsSyning=false;
					isRESETSuccess=true;
					closeProgressDiag();
					builder=new AlertDialog.Builder(ReSetDeviceActivity.this);
					builder.setTitle(R.string.tips);
					builder.setMessage(R.string.success);
					builder.setPositiveButton(getString(android.R.string.ok), null);
					builder.show();
					break;
				case RESET_ERROR:
					// Marks the attempt answered so its pending timeout does not show a second
					// alert.
					isAlreadyReturn=true;
					IsSyning=false;
					isRESETSuccess=false;
					closeProgressDiag();
					builder=new AlertDialog.Builder(ReSetDeviceActivity.this);
					builder.setTitle(R.string.tips);
					builder.setMessage(R.string.setting_failed);
					builder.setPositiveButton(getString(android.R.string.ok), null);
					builder.show();
					break;
				case RESET_TIMEOUT:
					// Example: attempt 1 succeeds after 2 s and attempt 2 starts at 10 s with a
					// new token. Attempt 1's timeout arrives at 32 s carrying the old token, fails
					// this test, and leaves attempt 2's dialog open.
					if(msg.arg1 == Randomcode){
						if(!isAlreadyReturn){
							IsSyning=false;
							isRESETSuccess=false;
							closeProgressDiag();
							builder=new AlertDialog.Builder(ReSetDeviceActivity.this);
							builder.setTitle(R.string.tips);
							builder.setMessage(R.string.setting_failed);
							builder.setPositiveButton(getString(android.R.string.ok), null);
							builder.show();
						}						
					}
					break;
				}
			}
		};
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder is cast to the service's LocalBinder, so this works only when the service
			// runs in this process.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};
	
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				Log.d(TAG, "Connected......................");
				mConnected = true;
			} else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.d(TAG, "DisConnected......................");
				mConnected = false;
			} else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.d(TAG, "DISCOVERD......................");
				// While the sync service's auto-sync mode is on, the command is not written and
				// isNeedConnect stays true, so a later discovery can still send it.
				if (!SynBlueToothDataService.isInAutoSynMode&&isNeedConnect) {
					isNeedConnect=false;
					retValue=0;
					orderType=1;
					sendOrderToDevice(orderType);
					// Success is posted 1 s after the write without waiting for a reply. Once it
					// is handled, isAlreadyReturn makes the attempt's timeout do nothing.
					mhander.sendEmptyMessageDelayed(RESET_OK, 1000);
				}
			} else if ("cn.mfp.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
				byte[] Recivedarray = intent.getByteArrayExtra("cn.mfp.selnorex.pedometer.service.EXTRA_DATA");
				Logger.e(TAG,"获取到的数据2："+NumberUtils.bytes2HexString(Recivedarray));
				parseBytesArray(Recivedarray);
			}
		}
	};
	private void parseBytesArray(byte[] Recivedarray) {
		// Only 6-byte frames are examined; any other length is ignored.
		int len = Recivedarray.length;
		if(len == 6){
			//MARK:解析接收的数据；
			if(Recivedarray[0] == 0x6e &&Recivedarray[2] == 0x01){
				switch (Recivedarray[3]) {
				case 0x15:
					if(retValue==0&&Recivedarray[3] == 0x15){
						retValue=1;
						orderType = 1;
						sendOrderToDevice(orderType);
					}
					// Posted on every matching frame; only the first RESET_OK of an attempt is shown.
					mhander.sendEmptyMessageDelayed(RESET_OK, 1000);
					break;
					default:
						break;
				}
			}
		}
	}	
	
	private void sendOrderToDevice(int orderType) {
		// With no bound service, nothing is built or sent.
		if (mBluetoothLeService != null) {
			Logger.i(TAG, "b================b>>>orderType:" + orderType);
			byte[] retData = null;
			switch (orderType) {
				case 1:
					/** 恢复出厂设置 **/
					retData = new byte[] {'n',0x01,0x11,0x01, (byte)0x8f};
					break;
	
				default:
					break;
			}
			mBluetoothLeService.sendDataToPedometer(retData);
			Logger.w(TAG, "要发送的命令是="+NumberUtils.bytes2HexString(retData));
		}
	}
	
	
}
