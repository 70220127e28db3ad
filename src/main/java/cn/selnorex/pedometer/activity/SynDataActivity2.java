/*
 * Runs a short sync with the saved pedometer over Bluetooth LE. It binds BluetoothLeService and
 * listens for its GATT broadcasts. Once services are discovered it sends the current orderType
 * through sendOrderToDevice. Replies reach parseBytesArray, which moves orderType between 1 and 2
 * and updates the battery text. On the 20-byte steps reply it shows today's progress, saves a
 * SportsEveryDate row through DBService2 and starts a timed close. mHandler ends the screen and
 * returns RESULT_DATA_LOADED only when isSaveData was set.
 */
package cn.selnorex.pedometer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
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
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.technaxx.activity.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import model.SleepData;
import model.SportsData;
import model.SportsEveryDate;

import service.BluetoothLeService;
import service.DBService2;

import utils.ConfigHelper;
import utils.Logger;
import utils.NumberUtils;
import utils.TimesrUtils;

public class SynDataActivity2 extends Activity{
	private static final String TAG = "SynDataActivity2";
	private static final int SPORTS_DATA_LOADED = 11333;
	private static final int SLEEP_DATA_LOADED = 11222;
    private static final int STOPSPLASH = 0;
    /**
     * Delay between saving the steps row and the timed close: 3 * 1000 = 3000 ms.
     */
    private static final long SPLASHTIME = 3 * 1000; //设置等待时间, 单位为毫秒
	private static final int RESULT_DATA_LOADED = 333;
	private static final int FINISH_CLOSE = 1112;
	private static final int UNFINISH_CLOSE = 1111;
	private static final long TIME_PERIOD = 15*1000;//超时
	
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;
    private boolean mConnected = false;// ble is connected
    private BluetoothGattService mGattPedometerService;// sport data service()
    private BluetoothGattCharacteristic mGattPedometerCharacteristic_1;// write characteristic 
    private BluetoothGattCharacteristic mGattPedometerCharacteristic_2;// write characteristic
    /**
     * Order code used when services are discovered; initView sets it to 1, and parseBytesArray
     * switches it to 2 on a 5-byte reply or back to 1 on a retried 6-byte reply.
     */
    private int orderType = 0;
    /**
     * Set to 1 by the first 5- or 6-byte reply, so a 6-byte reply can trigger a resend of order 1
     * at most once.
     */
    private int retValue = 0;
    private List<SportsData> mGetPedometerSportsDataList;// get sports data list
    private List<SleepData> mGetPedometerSleepDataList;// get sleep data list
    private DBService2 dbService;
    private TextView textview_battery, textview_today_steps,tv_syndata;
    private ProgressBar progress_horizontal;
    private int currentSteps = 0;// current steps
    private boolean mIsBind = false;//是否绑定服务
    private boolean isSaveData = false;//是否保存了数据
    private boolean isGetSportsDataFinished = true;//判断是否获取了运动详细数据
    private boolean isGetSleepDataFinished = true;//判断是否获取了睡眠详细数据
    
    /**
     * Each call queues its own STOPSPLASH, so the today's-steps text stays visible for SPLASHTIME
     * before mHandler closes the activity.
     */
    private void sendDelayedMsg(){
    	Message msg = new Message();
		msg.what = STOPSPLASH;
		mHandler.sendMessageDelayed(msg, SPLASHTIME);
    }
    
    
	/**
	 * Created with the no-argument Handler constructor during field setup, so it binds to the
	 * looper of the thread building the activity and its dialogs and finish() calls run there.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// Offers a retry after an interrupted sleep-data transfer: Yes calls connect again
			// with the same saved address, and No finishes without setting a result.
			case SLEEP_DATA_LOADED:
			AlertDialog.Builder builder = new AlertDialog.Builder(SynDataActivity2.this);
			builder.setTitle("");
			builder.setMessage("获取睡眠详细数据意外中断，要继续获取吗？");
			builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {					
		    	@Override
		        public void onClick(DialogInterface dialog, int which) {		    		
		    		mBluetoothLeService.connect(mDeviceAddress);		    		
		        }
			});		
			builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {					
			@Override
			    public void onClick(DialogInterface dialog, int which) {
					finish();
			    }
			});
			builder.show();
					
			break;
			// Same retry dialog as the sleep case, for sports detail data.
			case SPORTS_DATA_LOADED:		
			AlertDialog.Builder builder2 = new AlertDialog.Builder(SynDataActivity2.this);
			builder2.setTitle("");
			builder2.setMessage("获取运动详细数据意外中断，要继续获取吗？");
			builder2.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {					
			    	@Override
			        public void onClick(DialogInterface dialog, int which) {			    		
			    		mBluetoothLeService.connect(mDeviceAddress);
			    		
			        }
				});		
			builder2.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {					
				@Override
				    public void onClick(DialogInterface dialog, int which) {
						finish();
				    }
				});
				builder2.show();
					
					break;
				// The result must be set before finish() to reach the caller; it carries an empty
				// intent and is set only if a steps row was saved.
				case STOPSPLASH:
					if(isSaveData)
					{
						Logger.i(TAG, "isSaveData="+isSaveData);
						Intent intent = new Intent();
						SynDataActivity2.this.setResult(RESULT_DATA_LOADED, intent);
					}
					finish();					
					break;
				// orderType only reaches 2 in the 5-byte branch of parseBytesArray, so below 2 the
				// toast is shown before closing; in both cases control continues into
				// FINISH_CLOSE.
				case UNFINISH_CLOSE:
					if(orderType<2){
						Toast.makeText(SynDataActivity2.this, R.string.make_sure_zefit, Toast.LENGTH_SHORT).show();
						finish();
					}
					// falls through to the close handling
				case FINISH_CLOSE:			
					// Same result handling as STOPSPLASH.
					if(isSaveData)
					{
						Logger.i(TAG, "isSaveData="+isSaveData);
						Intent intent = new Intent();
						SynDataActivity2.this.setResult(RESULT_DATA_LOADED, intent);
					}					
					finish();
					break;
				default:
					break;
			}
		}
	};
	
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	// requestWindowFeature has to run before setContentView, which sets up the window decor;
    	// setFinishOnTouchOutside(false) stops an outside touch from ending the sync.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.syn_data_view);
        setFinishOnTouchOutside(false);      
        initView();
    }
    
    
    /**
     * The MAC is read before bindLeService because onServiceConnected connects to mDeviceAddress.
     * The lists are created after the bind call, but bind callbacks and broadcasts arrive later on
     * the main thread, so they already exist by then.
     */
    private void initView() {
    	textview_battery = (TextView) findViewById(R.id.textview_battery);
    	textview_today_steps = (TextView) findViewById(R.id.textview_today_steps);
    	tv_syndata = (TextView)findViewById(R.id.tv_syndata);
    	progress_horizontal = (ProgressBar) findViewById(com.lbb.common.R.id.progress_horizontal);
    	
    	mDeviceAddress = (String) ConfigHelper.getSharePref(SynDataActivity2.this, "setting", "MAC_KEY", 1);
		Logger.i(TAG, "mac="+mDeviceAddress);
		dbService = new DBService2(this);
		
		// bind blevice service ---> device connected
    	bindLeService();
    	
    	// first order: query steps status
		orderType = 1;
		
		mGetPedometerSleepDataList = new ArrayList<SleepData>();
        mGetPedometerSportsDataList = new ArrayList<SportsData>();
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
		// Unbinding and unregistering happen only after bindLeService ran, because unregistering a
		// receiver that was never registered throws IllegalArgumentException.
		if(mIsBind)
		{
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);
			mBluetoothLeService = null;
			mIsBind = false;
		}
		super.onDestroy();
	}

	// do add the device service to my app activity
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // As soon as the local binder yields the service, a connection to the saved address is
            // started; later progress is handled in mGattUpdateReceiver.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.connect(mDeviceAddress);
            Log.i(TAG, "onServiceConnected()-->mBluetoothLeService="+String.valueOf(mBluetoothLeService));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so that sendOrderToDevice, which checks for null, sends nothing while the
            // service is gone.
            mBluetoothLeService = null;
        }
    };
    
  //bind service
    public void bindLeService(){
    	// Set before binding so that onDestroy undoes both the binding and the receiver
    	// registration. The receiver is registered in the same call, so it is in place before the
    	// service can connect.
    	mIsBind = true;
    	Intent gattServiceIntent = new Intent(SynDataActivity2.this, BluetoothLeService.class);
         bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
         registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
    }
    
    
    
    // this is callback of the action which send to the characteristic of device
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action="+action);
            //如果是连接成功状态
            if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
            } else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;
            } else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {// this is to find out ble service where sport data transmitter
                getGattServiceAndSendData();
            } else if ("cn.mfp.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {//如果是获取到了数据
            	final byte[] data = intent.getByteArrayExtra("cn.mfp.selnorex.pedometer.service.EXTRA_DATA");
            	Logger.e(TAG, "获取到的数据：" + NumberUtils.bytes2HexString(data));          	
            	parseBytesArray(data);
            } else {
            	// Any other action matched by the filter is also read as a data extra and parsed
            	// the same way.
            	final byte[] data = intent.getByteArrayExtra("cn.mfp.selnorex.pedometer.service.EXTRA_DATA");
            	Logger.e(TAG, "获取到的数据111：" + NumberUtils.bytes2HexString(data));
            	parseBytesArray(data);
            }
        }
    };
    
    
  //--------------------- parse the bytes array from ble device or local ----------------------
    private void parseBytesArray(byte[] bytes) {
        // Replies are recognised by length and fixed bytes. The three checks are separate ifs, but
        // their lengths (5, 6 and 20) differ, so a given array matches at most one of them.
        Logger.d(TAG, "===>>parseBytesArray");
        Logger.d(TAG,"===>>bytes.length:" + bytes.length);
        Logger.d(TAG,"===>>获取到的bytes:" + NumberUtils.bytes2HexString(bytes));
        if (bytes.length == 5 && bytes[0] == 0x6e && bytes[2] == 0x00 && bytes[4] == (byte) 0x8f) {
            // Battery is bytes[3] times 5, capped at 100: a value of 17 shows 85%, and 25 gives
            // 125, which shows 100%. Order 2 is sent right after.
            int battery = bytes[3] * 5;
            if (battery > 100) battery = 100;
            textview_battery.setText(battery + "%");
            retValue = 1;
            orderType = 2;
            sendOrderToDevice(orderType);
        }
        if (bytes.length == 6 && bytes[0] == 0x6e && bytes[2] == 0x01) {
            // Order 1 is resent only when no 5- or 6-byte reply has been seen yet; retValue then
            // stays 1, so later 6-byte replies send nothing.
            if (retValue == 0) {
                orderType = 1;
                sendOrderToDevice(orderType);
            }
            retValue = 1;
        }

        // this is to get sports step data from the ble device
        if (bytes.length == 20 && bytes[0] == 0x6e && bytes[2] == 0x0f && bytes[19] == (byte) 0x8f) {
            // The frame holds four 4-byte fields at offsets 3, 7, 11 and 15, between the checked
            // bytes 0-2 and 19; each field is read with NumberUtils.byteReverseToInt.
            currentSteps = NumberUtils.byteReverseToInt(new byte[]{bytes[11], bytes[12], bytes[13], bytes[14]});
            // The goal defaults to 7000 unless the saved target is positive. For example, 3500
            // steps against 7000 shows 50%. Multiplying before dividing keeps integer precision,
            // and more steps than the goal shows over 100%.
            int targetSteps = 7000;
			int shpStep = (Integer) ConfigHelper.getSharePref(SynDataActivity2.this, "setting", "total_target_steps_key", 2);
			if (shpStep>0) {
				targetSteps = shpStep;
			}
            textview_today_steps.setText(getString(R.string.today_steps1)+" " + ((currentSteps*100)/targetSteps) + "% "+getString(R.string.today_steps2));
            // create new model and insert sports data into db
            SportsEveryDate mData = new SportsEveryDate();
            Calendar calendar = Calendar.getInstance();
            // The row is keyed by TimesrUtils.getTimesMorning of the current time.
            mData.date_time_stamp = TimesrUtils.getTimesMorning(calendar);
            mData.date_steps = currentSteps;
            mData.date_cal = NumberUtils.byteReverseToInt(new byte[]{bytes[7], bytes[8], bytes[9], bytes[10]});
            mData.date_energy = NumberUtils.byteReverseToInt(new byte[]{bytes[3], bytes[4], bytes[5],bytes[6]});
            mData.date_goal_energy = NumberUtils.byteReverseToInt(new byte[]{bytes[15], bytes[16], bytes[17],bytes[18]});
            
            Logger.i(TAG, "SportsEveryDate=" + mData);
            dbService.saveSportsEveryDate(mData);
            // isSaveData makes the later close return RESULT_DATA_LOADED. Each matching reply
            // saves another row and queues another close.
            isSaveData = true;
            progress_horizontal.setVisibility(View.GONE);
            tv_syndata.setVisibility(View.GONE);
			sendDelayedMsg();
		}

    }
    
    
  //--------------------- this is to find out ble service where sport data transmitter  ----------------------
	private void getGattServiceAndSendData() {
		// The pedometer GATT service is stored first, then the current orderType is sent straight
		// away.
		mGattPedometerService = mBluetoothLeService.getPedometerGattService();
		Logger.i(TAG,"mGattPedometerService="+mGattPedometerService+" Ch_1="+mGattPedometerCharacteristic_1+" Ch_2="+mGattPedometerCharacteristic_2);
		sendOrderToDevice(orderType);
    }     
	
    //--------------------- send order byte array to ble device ----------------------
    private void sendOrderToDevice(int orderType) {
		// Builds the frame for the given code and passes it to sendDataToPedometer; nothing is
		// sent while no service is bound. Most codes produce five bytes: 0x6e, 0x01, a code byte,
		// 0x01, 0x8f. For most codes the code byte is the code itself (49 is 0x31, 24 is 0x18),
		// but 1 sends 0x0f and 2 sends 0x1B.
		if(mBluetoothLeService!=null)
		{
			Logger.i(TAG,"b================b>>>orderType:" + orderType);
			byte[] orderBytes = null;
			// A single Calendar snapshot feeds every date field, so the fields cannot straddle a
			// second or day boundary.
			Calendar calendar = Calendar.getInstance();
			switch (orderType) {
				// query steps status
				case 1:
					orderBytes = new byte[]{0x6e, 0x01, 0x0f, 0x01, (byte) 0x8f};
					break;
				// query sync status
				case 4:
					orderBytes = new byte[]{0x6e, 0x01, 0x04, 0x01, (byte) 0x8f};
					break;
				// query battery status
				case 2:
					orderBytes = new byte[]{0x6e, 0x01, 0x1B, 0x01, (byte) 0x8f};
					break;
				//恢复出厂设置
				case 49:
					orderBytes = new byte[]{0x6e, 0x01, 0x31, 0x01, (byte) 0x8f};
					break;
				// set steps target
				case 23:
					orderBytes = setStepsTargetOrder();
					break;
				// set alarm clock
				case 24:
					orderBytes = new byte[]{0x6e, 0x01, 0x18,0x01,(byte) 0x8f};
					break;
					
					//时间同步
				case 21:
					// The year takes two bytes, elements 3 then 2 of NumberUtils.intToByteArray,
					// followed by element 3 for month, day, hour, minute and second. The month is
					// shifted by one because Calendar.MONTH counts from 0.
					orderBytes = new byte[]{0x6e, 0x01, 0x15, NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[3], NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[2], NumberUtils.intToByteArray(calendar.get(Calendar.MONTH) + 1)[3],
					NumberUtils.intToByteArray(calendar.get(Calendar.DAY_OF_MONTH))[3], NumberUtils.intToByteArray(calendar.get(Calendar.HOUR_OF_DAY))[3],NumberUtils.intToByteArray(calendar.get(Calendar.MINUTE))[3],NumberUtils.intToByteArray(calendar.get(Calendar.SECOND))[3], (byte) 0x8f};
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Logger.i(TAG,"当前时间="+formatter.format(calendar.getTime()));
					break;
					
				case 6:
					orderBytes = new byte[]{0x6e, 0x01, 0x06, 0x01, (byte) 0x8f};
					break;
				// current date followed by fixed values
				case 11:
					// Uses the same date layout as order 21, preceded by 0x00, followed by bytes
					// taken from 170, 50 and 50.
					orderBytes = new byte[]{0x6e, 0x01, 0x0b, 0x00, NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[3], NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[2], NumberUtils.intToByteArray(calendar.get(Calendar.MONTH) + 1)[3],
					NumberUtils.intToByteArray(calendar.get(Calendar.DAY_OF_MONTH))[3], NumberUtils.intToByteArray(170)[3], NumberUtils.intToByteArray(50)[3], NumberUtils.intToByteArray(50)[3], (byte) 0x8f};
					break;
				default:
					break;
			}
			mBluetoothLeService.sendDataToPedometer(orderBytes);
			Logger.w(TAG,"要发送的命令是="+NumberUtils.bytes2HexString(orderBytes));
		}
	}
    
    /**
     * Returns 20 bytes: 0x6e, 0x01, 0x17, zeros at offsets 3-18, then 0x8f. Java zero-fills new
     * arrays, so those sixteen bytes are 0 with or without the branch.
     */
    private byte[] setStepsTargetOrder() {
		byte[] bytes = new byte[2 + 17 + 1];
		bytes[0] = 0x6e;
		bytes[1] = 0x01;
		bytes[2] = 0x17;

		int steps = 0;
		if(steps == 0){
			bytes[3] = (byte)0x00;
			bytes[4] = (byte)0x00;
			bytes[5] = (byte)0x00;
			bytes[6] = (byte)0x00;
			bytes[7] = (byte)0x00;
			bytes[8] = (byte)0x00;
			bytes[9] = (byte)0x00;
			bytes[10]= (byte)0x00;
			bytes[11] = (byte)0x00;
			bytes[12] = (byte)0x00;
			bytes[13] = (byte)0x00;
			bytes[14] = (byte)0x00;
			bytes[15] = (byte)0x00;
			bytes[16] = (byte)0x00;
			bytes[17] = (byte)0x00;
			bytes[18] = (byte)0x00;
		}
		bytes[19] = (byte)0x8f;
		return bytes;
	}
}
