/*
 * Runs one data sync with a Bluetooth LE pedometer as a step-by-step exchange of command frames
 * and responses, then finishes with a result for the caller. onCreate binds BluetoothLeService and
 * registers a receiver, and each frame that arrives by broadcast goes to parseBytesArray, which
 * picks a parser by frame length and fixed bytes. Each parser stores what it read, puts the next
 * order code in orderType and calls sendOrderToDevice. orderType is the shared cursor of the
 * session: after a reconnect the services-discovered broadcast resends the order it holds, and
 * parseRespond uses it to tell which command a plain 6-byte acknowledgement answers. Detail
 * records are collected in memory, written to the database by AsyncTasks and deleted on the
 * device, and the session ends through mHandler messages that set the result.
 */
package cn.selnorex.pedometer.activity;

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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.technaxx.activity.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import model.SleepData;
import model.SportDataCache;
import model.SportsData;
import model.SportsEveryDate;

import service.BluetoothLeService;
import service.DBService;
import service.DBService2;

import utils.ConfigHelper;
import utils.HttpUtil;
import utils.Logger;
import utils.NumberUtils;
import utils.PublicData;
import utils.TimesrUtils;

/**
 * Each handler exit except SLEEP_MODE_ON sets result code RESULT_DATA_LOADED. The timeout,
 * back-key and CANCEL exits also put IS_FINISH_DATA, which is 1 once a sport-detail end response
 * has arrived; otherwise it is 0, except that CANCEL reports -1 when no totals frame came either.
 */
public class SynDataActivityThree extends Activity
{
    private static final String TAG = "SynDataActivityThree";
    
    private static final int STOPSPLASH = 0;
    private static final long SPLASHTIME = 3000;
    private static final int RESULT_DATA_LOADED = 333;
	/**
	 * Timeout for the whole session: onCreate posts UNFINISH_CLOSE once with this 25000 ms delay,
	 * and nothing posts it again.
	 */
	private static final long TIME_PERIOD = 25000;
    private static final int UNFINISH_CLOSE = 1111;
    private static final int FINISH_CLOSE = 1112;
    private static final int SPORTS_DATA_LOADED = 11333;
    private static final int SLEEP_DATA_LOADED = 11222;
    private static final int CANCEL = 9999;
    private static final int SLEEP_MODE_ON = 111;
    private static final int SLEEP_MODE_OFF = 100;
    

	private BluetoothLeService mBluetoothLeService;
	private BluetoothGattService mGattPedometerService;
	private BluetoothGattCharacteristic mGattPedometerCharacteristic_1;
	private BluetoothGattCharacteristic mGattPedometerCharacteristic_2;
	
	private boolean mConnected = false;
	private boolean mServiceDiscovered = false;
	private boolean isReaded = false;
	/**
	 * Set false when the sport-detail request is built and true on any sport-detail end response.
	 * It decides IS_FINISH_DATA and whether CANCEL stores the day totals.
	 */
	private boolean isSynSportDataFinish = false;
	
	/**
	 * The two totals come from the device's count frames, and the two current counters count
	 * detail frames actually taken. The end-response handlers save and delete device records only
	 * when each pair is equal.
	 */
	private int sportdata_count = 0;//运动数据总数
    private int sleepdata_count = 0;//睡眠数据总数
    private int cursport_count = 0;//当前已接收运动数据总数
    private int cursleep_count = 0;//当前已接收睡眠数据总数 
    /**
     * One tally shared by GATT timeouts and disconnects and never reset. From the 21st such event
     * on, each event also queues CANCEL.
     */
    private int total = 0;
	
    
    private ImageView iv_left_battery01;
    private ImageView iv_left_battery02;
    private ImageView iv_left_battery03;
    private ImageView iv_left_battery04;
    
    private TextView textview_today_steps;
    private TextView textview_battery;

    private ProgressBar progress_horizontal;
    private TextView tv_stepCount, tv_stepTotal;
    
    private TextView tv_syndata;
    
    int battery = 0;


	private String deviceType;
	
	/**
	 * Order code of the command last chosen. It also tells parseRespond which command a generic
	 * 6-byte acknowledgement belongs to, so it must be set before each send.
	 */
	private int orderType = 0;
	private int retValue = 0;
	/**
	 * Reset to -1 whenever a command is built or a frame arrives; set to 0 by parsers that handled
	 * data. A parser that sets 0 and sends nothing leaves it at 0, which keeps UNFINISH_CLOSE from
	 * closing.
	 */
	private int finishValue = -1;
	/**
	 * -1 until parseTotal runs, then 1. CANCEL uses it to report 0 instead of -1.
	 */
	private int isfinishTotal = -1;
	private boolean mIsBind = false;
	
	private boolean isSaveData = false;
	private boolean isBack = false;
	
    /**
     * True until a sport detail frame arrives, and true again after a matched save.
     * parseSportRespond takes false to mean detail records are waiting to be saved.
     */
    private boolean isGetSportsDataFinished = true;
    private boolean isGetSleepDataFinished = true;
    private List<SleepData> mGetPedometerSleepDataList;
    private List<SportsData> mGetPedometerSportsDataList;
    /**
     * Loaded once in onCreate. Records received in this session are not added, so
     * isUniqueSportData compares only with what the database held at the start.
     */
    private List<SportsData> mSportsDataListFromDb;
    /**
     * Hourly totals built from new detail records; written with saveSportsCacheData and cleared
     * only when the sport counts match.
     */
    private List<SportDataCache> mSportDataCacheList;
    private List<SleepData> mLocalSleepDataList;
    
    private int TotalStepCount = 0;
    private int totalStep = 0;
    private double totaldis = 0;
    private int totalCal = 0;
    /**
     * Set only in parseTotal and 0 before that, so any distance computed from it earlier is 0.
     */
    private float stepLength = 0;
    
    private int currentSteps;
    private int currentSleeps;
    
    /**
     * Last record added to mLocalSleepDataList. It starts as type 0 at time 0, so a first frame
     * with both values 0 is left out of the local list.
     */
    private SleepData lastRecvSleepData;
    private String lastDate;
    private String lastTime;
    
    private int count;
    private int heartRateCount;
    
    private HttpUtil httpUtil = new HttpUtil();
    /**
     * Timestamp of the previous sport detail frame. Both sport parsers overwrite it on every
     * frame, and parseSportData_old drops a frame within 1 of it.
     */
    private long lastTimeStamp = 0L;
    
    private String mDeviceAddress;
    private DBService dbService;
    private DBService2 dbService2;
    
    // command bytes sent to the device by the delayed runnable in sendOrderToDevice
    byte[] bytes = null;
    
	/**
	 * Built when the activity is constructed, so it runs on the main thread. It handles the exit
	 * messages and also runs the delayed sends posted by sendOrderToDevice.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
            switch (msg.what)
			{
			// Closes with the result code and an empty intent, without IS_FINISH_DATA.
			case STOPSPLASH:
                Log.d(TAG, "<<===>>STOPSPLASH");
				Logger.i(TAG, "isSaveData=" +isSaveData);
				Intent intent = new Intent();
				SynDataActivityThree.this.setResult(RESULT_DATA_LOADED, intent);
				SynDataActivityThree.this.finish();
				break;
			// Finishes without setting a result here. parseSleepMode queues CANCEL right after
			// this message, and CANCEL sets the result extras.
			case SLEEP_MODE_ON:
				finish();
                break;
			case SLEEP_MODE_OFF:
				Log.d(TAG, "<<===>>SLEEP_MODE_OFF");
                break;
			case SLEEP_DATA_LOADED:
			    // Both break-off cases show the same string and close only when the user presses
			    // OK.
			    AlertDialog.Builder builder = new AlertDialog.Builder(SynDataActivityThree.this);
                builder.setTitle("");
                builder.setMessage(getString(R.string.get_sports_data_break_off));
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Log.d(TAG, "<<===>>睡眠数据中断");
                        Intent intent = new Intent();
                        SynDataActivityThree.this.setResult(RESULT_DATA_LOADED, intent);
                        SynDataActivityThree.this.finish();
                    }
                });
                builder.show();
                break;
            case SPORTS_DATA_LOADED:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(SynDataActivityThree.this);
                builder2.setTitle("");
                builder2.setMessage(getString(R.string.get_sports_data_break_off));
                builder2.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Log.d(TAG, "<<===>>运动数据中断");
                        Intent intent = new Intent();
                        SynDataActivityThree.this.setResult(RESULT_DATA_LOADED, intent);
                        SynDataActivityThree.this.finish();
                    }
                });
                builder2.show();
                break;
             case UNFINISH_CLOSE:
                 Log.d(TAG, "<<==UNFINISH_CLOSE-- finishValue:" +finishValue);
                 SimpleDateFormat sdfEnd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                 String endTime = sdfEnd.format(new Date());
                 Log.d(TAG, ">>>>end:" +endTime+ "||---->orderType:" +orderType);
                 if (orderType == 1)
                 {
                 	Toast.makeText(SynDataActivityThree.this, R.string.make_sure_zefit, Toast.LENGTH_SHORT).show();
                 }
                 
                 // Closes when no command has advanced past the first codes or the last step left
                 // finishValue at -1. For example, with no reply at all orderType is still
                 // 201510200 and finishValue -1, so the activity closes. While detail frames are
                 // streaming, a parser has just set finishValue to 0 without sending and orderType
                 // is 201510400, so the message is dropped.
                 if(orderType < 2 || finishValue == -1)
                 {
                	 Log.d(TAG, ">>>>>>>>>>>>>>2");
                	 Intent intent1 = new Intent();
                	 if(isSynSportDataFinish)
                	 {
                		 intent1.putExtra("IS_FINISH_DATA", 1);
                	 }
                	 else
                	 {
                		 intent1.putExtra("IS_FINISH_DATA", 0);
                	 }
                	 
                	 SynDataActivityThree.this.setResult(RESULT_DATA_LOADED, intent1);
                	 SynDataActivityThree.this.finish();
                 }
                 break;
             case FINISH_CLOSE:
            	 // Sent by the back key. It closes at once at whatever step the exchange is in,
            	 // and nothing is saved on this path.
            	 Log.d(TAG, "<<===>>>>>>>FINISH_CLOSE");
            	 Logger.i(TAG, "<<===>>isSaveData=" + isSaveData);
            	 Log.d(TAG, "<<===>>finish接收到的运动条数：" + mGetPedometerSportsDataList.size());
            	 Intent intent2 = new Intent();
            	 if(isSynSportDataFinish)
            	 {
            		 intent2.putExtra("IS_FINISH_DATA", 1);
            	 }
            	 else
            	 {
            		 intent2.putExtra("IS_FINISH_DATA", 0);
            	 }
            	 
            	 SynDataActivityThree.this.setResult(RESULT_DATA_LOADED, intent2);
            	 SynDataActivityThree.this.finish();
                 break;
             // Reached after the time-set acknowledgement, a sport count mismatch, more than 20
             // timeouts or disconnects, or sleep mode.
             case CANCEL:
            	 Log.d(TAG, "<<===handleMessage-->CANCEL");
            	 Intent intentC = new Intent();
            	 
            	 if(isSynSportDataFinish)
            	 {
            		 intentC.putExtra("IS_FINISH_DATA", 1);
            		 // Day totals from parseTotal, today's date, and the time and level from
            		 // parseBattery are stored only when a sport-detail end response was seen.
            		 ConfigHelper.setSharePref(SynDataActivityThree.this, "setting", "TEMP_DAYSTEP", totalStep);
 					ConfigHelper.setSharePref(SynDataActivityThree.this, "setting", "TEMP_DAYDIS", (float)totaldis);
 					ConfigHelper.setSharePref(SynDataActivityThree.this, "setting", "TEMP_DAYCAL", totalCal);

 					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
 					// 获取当前时间
 					String date = formatter.format(new Date());
            		 ConfigHelper.setSharePref(SynDataActivityThree.this, "setting", "lastsynced_total_date_key", date);
            		 ConfigHelper.setSharePref(SynDataActivityThree.this, "setting", "top_hint_lastsynced_date_key", date);
					ConfigHelper.setSharePref(SynDataActivityThree.this, "setting", "top_hint_lastsynced_time_key", lastTime);
					ConfigHelper.setSharePref(SynDataActivityThree.this, "setting", "top_hint_battery_key", battery);
            	 }
            	 else if(isfinishTotal > 0)
            	 {
            		 intentC.putExtra("IS_FINISH_DATA", 0);
            	 }
            	 else
            	 {
            		 intentC.putExtra("IS_FINISH_DATA", -1);
            	 }
            	 
            	 SynDataActivityThree.this.setResult(RESULT_DATA_LOADED, intentC);
            	 SynDataActivityThree.this.finish();
            	 break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syn_data_view);
		// MAC address used for the first connect and for every reconnect.
		mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", 1);
		Logger.i(TAG, "mac=" + mDeviceAddress);
		dbService = new DBService(this);
		dbService2 = new DBService2(this);
		
    	// When another sync has already set the flag, nothing is bound or registered and no
    	// command is ever sent. Since finishValue is still -1, the timeout then closes the
    	// activity after 25 s.
    	if (!PublicData.isSynningSportData)
        {
            bindLeService();
            PublicData.isSynningSportData = true;
        }
    	
    	// First order code; it is not sent here but when the services-discovered broadcast
    	// arrives.
    	orderType = 201510200;
    	mGetPedometerSleepDataList = new ArrayList<SleepData>();
        mGetPedometerSportsDataList = new ArrayList<SportsData>();
        mSportsDataListFromDb = new ArrayList<SportsData>();
        mSportDataCacheList = new ArrayList<SportDataCache>();
        mSportDataCacheList.clear();
        mLocalSleepDataList = new ArrayList<SleepData>();
        lastRecvSleepData = new SleepData(0, 0L);
        mSportsDataListFromDb = dbService.getAllSportsDataList();
        
        SimpleDateFormat sdfStart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    String startTime = sdfStart.format(new Date());
	    Log.d(TAG, ">>>>start:" +startTime);
	    
	    // Always scheduled, even when the service was not bound.
	    mHandler.sendEmptyMessageDelayed(UNFINISH_CLOSE, TIME_PERIOD);
	}
	
	@Override
    public void onResume()
	{
		Logger.w(TAG, "onResume()-->");
		super.onResume();
	}
	
	@Override
    public void onPause()
	{
		Logger.w(TAG, "onPause()-->");
		super.onPause();
	}
	
	@Override
    public void onDestroy()
	{
		// Cleared whether or not this instance set it.
		PublicData.isSynningSportData = false;
		Logger.w(TAG, "onDestroy()-->");
		// The receiver is registered only in bindLeService, so the guard keeps unregisterReceiver
		// from throwing IllegalArgumentException for a receiver that was never registered.
		if (mIsBind)
		{
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);
			if (mBluetoothLeService != null)
			{
				mBluetoothLeService.close();
			}
			// With the reference cleared, any command still waiting out its 200 ms delay on
			// mHandler skips its send.
			mBluetoothLeService = null;
			mIsBind = false;
		}
		super.onDestroy();
	}
	
	public void bindLeService()
	{
	    // The flag is set before binding, so onDestroy unbinds even if the service never connects.
	    mIsBind = true;
		Intent gattServiceIntent = new Intent(SynDataActivityThree.this,
				BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
		registerReceiver(mGattUpdateReceiver,
				BluetoothLeService.makeGattUpdateIntentFilter());
	}
	
	/**
	 * Dispatches a device response by its length and command bytes.
	 * 
	 * @param bytes
	 */
	private void parseBytesArray(byte[] bytes)
	{
		// The tests form three groups: five independent ifs, a chain for person info, counts and
		// totals, and a chain for detail frames and acknowledgements. A frame is tested against
		// all three groups, but within a chain only the first match runs.
		Log.d(TAG, "到》》》解析返回的数据" + NumberUtils.bytes2HexString(bytes)+"|length:"+bytes.length);
		// Reread from preferences on every frame.
		deviceType = (String) ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_DEVICE_ITEM", 1);
		
		
		///6
		if(bytes.length == 6 && bytes[0] == 0x6E && (bytes[2] == 0x09 || bytes[2] == 0x06) && bytes[5] == (byte) 0x8F)
		{
			// Both firmware frame forms store bytes[3] and bytes[4] and then advance to 201510800.
			parseFWVersion(bytes);
		}
		
		///7
		if(bytes.length == 7 && bytes[0] == 0x6E && bytes[2] == 0x09 && bytes[6] == (byte) 0x8F)
		{
			parseFWVersion(bytes);
		}
		//////////////5
		if(bytes.length == 5 && bytes[0] == 0x6E &&  bytes[1] == 0x01 && bytes[2] == 0x00 && bytes[4] == (byte) 0x8F)
		{
			// The battery frame is the only 5-byte frame with 0x00 as its third byte.
			parseBattery(bytes);
		}
		//////////////8
		if (bytes.length == 8 && bytes[0] == 0x6E && bytes[1] == 0x01 && bytes[2] == 0x1E && bytes[7] == (byte) 0x8F) 
		{
			// Both sleep-mode frame forms read their flag from bytes[3].
			parseSleepMode(bytes);
		}
		//////////////5
		if (bytes.length == 5 && bytes[0] == 0x6E && bytes[1] == 0x01 && bytes[2] == 0x1B && bytes[4] == (byte) 0x8F) 
		{
			parseSleepMode(bytes);
		}
		//////////////12
		if (bytes.length == 12 && bytes[0] == 0x6E && bytes[1] == 0x01 && (bytes[2] == 0x0B || bytes[2] == 0x08) && bytes[11] == (byte) 0x8F)
		{
			// Person info, the two count frames and the totals frame exclude one another by length
			// and third byte.
			parsePersonInfo(bytes);
		}
		//////////////8
		else if (bytes.length == 8 && bytes[0] == 0x6E && bytes[1] == 0x01 && (bytes[2] == 0x12 || bytes[2] == 0x0D )&& bytes[7] == (byte) 0x8F)
		{
			parseSportCount(bytes);
		}
		//////////////8
		else if (bytes.length == 8 && bytes[0] == 0x6E && bytes[1] == 0x01 && (bytes[2] == 0x15 || bytes[2] == 0x10) && bytes[7] == (byte) 0x8F) 
		{
			parseSleepCount(bytes);
		}
		//////////////20
		else if (bytes.length == 20 && bytes[0] == 0x6E && (bytes[2] == 0x0F || bytes[2] == 0x0A) && bytes[19] == (byte) 0x8F)
		{
			// A 20-byte frame whose third byte is 0x0F or 0x0A carries the totals.
			parseTotal(bytes);
		}
		
		/////////////////6
		if (bytes.length == 6 && bytes[0] == 0x6E && bytes[2] == 0x01 && (bytes[3] == 0x31 || bytes[3] == 0x16) && bytes[5] == (byte) 0x8F)
	    {
            // The last branch of this chain catches every other 6-byte frame with 0x6E first and
            // 0x01 third, so the specific 6-byte end-response tests must stay above it.
            parseSleepRespond(bytes);
	    }
	    /////////////9
		else if (bytes.length == 9 && bytes[0] == 0x6E && (bytes[2] == 0x13 || bytes[2] == 0x0E) && bytes[8] == (byte) 0x8F) 
		{
		    parseSleepData(bytes);
		}
	    /////////////6
	    else if (bytes.length == 6 && bytes[0] == 0x6E && bytes[2] == 0x01 && (bytes[3] == 0x06 || bytes[3] == 0x04) && bytes[5] == (byte) 0x8F) // 运动结束
		{
		    parseSportRespond(bytes);
		}
	    ///////////19
		else if (bytes.length == 19 && bytes[0] == 0x6E && bytes[2] == 0x05 && bytes[18] == (byte) 0x8F)
	    {
            // 19-byte frames go to the old parser; 23-byte frames, which add a fourth value, go to
            // the new one.
            parseSportData_old(bytes);
	    }
		///////////23
	    else if (bytes.length == 23 && bytes[0] == 0x6E && (bytes[2] == 0x05 || bytes[2] == 0x04) && bytes[22] == (byte) 0x8F)
	    {
	    	parseSportData_new(bytes);
	    }
	    /////////////10
	    else if (bytes.length == 10 && bytes[0] == 0x6E && bytes[1] == 0x01 && bytes[2] == 0x19 && bytes[9] == (byte) 0x8F)
	    {
	    	// this response is ignored
	    }
	    /////////////6
	    else if (bytes.length == 6 && bytes[0] == 0x6E && bytes[1] == 0x01 && bytes[3] == 0x44 && bytes[4] == 0x00 && bytes[5] == (byte) 0x8F)
		{
		    Log.e(TAG, "++++++++++++++++++++++++++++");
            // Order 0 matches no case in sendOrderToDevice, so bytes keeps the frame built last
            // and that frame is posted again.
            orderType = 0;
            sendOrderToDevice(orderType);
		}
	
		else if(bytes.length==6&&bytes[0] == 0x6E&&bytes[2] == 0x01)
		{
			// Plain acknowledgements are matched to a command only through the current orderType.
			parseRespond(bytes);
		}
		Log.d(TAG,"<<==finishValue:"+finishValue);
	}
		
	private void parseFWVersion(byte[] bytes)
	{
		// bytes[3] and bytes[4] are signed bytes, so values above 0x7F are stored as negative
		// ints.
		ConfigHelper.setSharePref(this, "setting",
				"CURRENT_VER_MAJOR_ITEM", (int) bytes[3]);
		ConfigHelper.setSharePref(this, "setting",
				"CURRENT_VER_MINOR_ITEM", (int) bytes[4]);
		
		
		orderType = 201510800;
		sendOrderToDevice(orderType);
	}
	
	private void parseBattery(byte[] bytes)
	{
        // finishValue is reset to -1 by the send below, so the 0 written here does not last past
        // this method.
        finishValue = 0;
        // bytes[3] is scaled by 5 and capped: 15 gives 75, and 22 gives 110, which is cut to 100.
        battery = bytes[3] * 5;
        if(battery > 100)
            battery = 100;
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
        // Date and time of this sync; CANCEL stores lastTime when the sport data has finished.
        lastDate = sdfDate.format(new Date());
        lastTime = sdfTime.format(new Date());


		retValue = 1;
		orderType = 201514400;
		
		sendOrderToDevice(orderType);
	}
	
	private void parseSleepMode(byte[] bytes)
	{
		// In sleep mode no further command is sent. SLEEP_MODE_ON and CANCEL are queued in that
		// order, and both finish the activity. Otherwise the sync goes on.
		if (bytes[3] == 0x01)
		{
			Log.d(TAG, "device in sleep Mode....");
			mHandler.sendEmptyMessage(SLEEP_MODE_ON);
			mHandler.sendEmptyMessage(CANCEL);
			orderType = 201512304;
		} 
		else
		{
			Log.d(TAG, "device Not in sleep Mode....");
			mHandler.sendEmptyMessage(SLEEP_MODE_OFF);
			orderType = 201512304;
			sendOrderToDevice(orderType);
		}
	}
	
    /** 
     * 
     * bytes[3]: sex, bytes[8]: height
     *  
     * @param bytes
     */
	private void parsePersonInfo(byte[] bytes)
	{
        int sexValue = NumberUtils.byteToInt(new byte[]
        {
            bytes[3]
        });
        boolean isMale = false;
        // isMale is true when the device reports 0. parseTotal uses it to choose the 0.415 factor
        // and the 70.55 default.
        if (sexValue == 0)
            isMale = true;
        
        int height = NumberUtils.byteToInt(new byte[]
        {
            bytes[8]
        });
        Log.d(TAG, "<<issex:" +sexValue+ "|bytes[3]:" + bytes[3]+ "|bytes[8]:" + bytes[8]+ "|height:" + height);
        
        // Saved under the OLD keys, which parseTotal reads to choose the step-length factor and
        // the height.
        ConfigHelper.setSharePref(SynDataActivityThree.this, "setting", "SEX_OLD_ITEM", isMale); //isMale
        ConfigHelper.setSharePref(SynDataActivityThree.this, "setting", "HEIGHT_OLD_ITEM", height); //height
        // Order 11 matches no case in sendOrderToDevice, so the frame built last is posted again.
        orderType = 11;
        sendOrderToDevice(orderType);
	}

	/**
	 * 运动数据个数
	 * 
	 * @param bytes
	 */
	private void parseSportCount(byte[] bytes)
	{
		sportdata_count = NumberUtils.byteReverseToInt(new byte[]
		{
		        bytes[3], bytes[4], bytes[5], bytes[6]
		});
		Log.d(TAG, "sport data count:" + sportdata_count);
		// A positive count requests the sport details (201510400); zero or a negative value skips
		// to 201512102.
		if(sportdata_count > 0)
		    orderType = 201510400;
		else
		    orderType = 201512102;
		sendOrderToDevice(orderType);		
	}
	
	private void parseSleepCount(byte[] bytes)
	{
		sleepdata_count = NumberUtils.byteReverseToInt(new byte[]
		{
				bytes[3], bytes[4], bytes[5], bytes[6]
		});
		Log.d(TAG, "sleep data count:" + sleepdata_count);
		// With zero sleep records the detail request is skipped and the time is set.
		if(sleepdata_count > 0)
		    orderType = 201512200;
		else
		    orderType = 201511400;
		sendOrderToDevice(orderType);	
	}
	
	/**
	 * Works out a step length from the sex and height stored by parsePersonInfo, reads today's
	 * totals from the frame, turns the steps into a distance and stores steps, calories and
	 * distance in preferences and in the day-total fields used by CANCEL.
	 */
	private void parseTotal(byte[] bytes)
	{
	    finishValue = 0;
		boolean isMale = (Boolean) (ConfigHelper.getSharePref(
				SynDataActivityThree.this, "setting",
				"SEX_OLD_ITEM", 4)); 
		int heightAll = (Integer) (ConfigHelper.getSharePref(SynDataActivityThree.this,
				"setting", "HEIGHT_ITEM",
				2));
		String sheight = (String) (ConfigHelper.getSharePref(
				SynDataActivityThree.this, "setting",
				"info_height", 1));
		String hUnit = (String) (ConfigHelper.getSharePref(
				SynDataActivityThree.this, "setting",
				"heightunit", 1));
		// A heightunit of "0" multiplies info_height by 2.54, any other unit takes it as it is,
		// and a missing or non-numeric value keeps the HEIGHT_ITEM preference.
		if ("0".equals(hUnit))
		{
			try
			{
			heightAll = (int) (Float.valueOf(sheight) * 2.54);
			}catch (Exception e) {
				// height not set or not a number
			}
		} 
		else
		{
			try
			{
			heightAll = (int) ((float) (Float.valueOf(sheight)));
			}catch (Exception e) {
				// height not set or not a number
			}
		}
		int height_old = (Integer) ConfigHelper.getSharePref(SynDataActivityThree.this, "setting", "HEIGHT_OLD_ITEM", 2); //height
		Log.d(TAG, "<<===height-old:"+height_old);
		// The step length uses HEIGHT_OLD_ITEM; info_height only decides, by being empty, whether
		// the fixed default applies. A null info_height is not equal to "", so it uses the factor.
		int height = height_old;
		// For example, a male with height 170 gives 170 × 0.415 = 70.555, and a female with height
		// 160 gives 160 × 0.413 = 66.08.
		if (isMale)
		{
			if ("".equals(sheight))
			{
				stepLength = 70.55f;
			} 
			else
			{
				stepLength = (float) (height * 0.415);
			}
		} 
		else
		{
			if ("".equals(sheight))
			{
				stepLength = 66.08f;
			} 
			else
			{
				stepLength = (float) (height * 0.413);
			}
		}
		// In this frame bytes 3–6 go to date_energy, 7–10 to calories, 11–14 to steps and 15–18 to
		// date_goal_energy, each read through byteReverseToInt.
		currentSteps = NumberUtils.byteReverseToInt(new byte[]
		{
		        bytes[11], bytes[12], bytes[13], bytes[14]
		});

	    int cal = NumberUtils.byteReverseToInt(new byte[]
        {
            bytes[7], bytes[8], bytes[9], bytes[10]
        });
	    Log.d(TAG, "汇总数据 steps: " + currentSteps + ", cal: " + cal);

		((Integer) ConfigHelper.getSharePref(
				SynDataActivityThree.this, "setting",
				"total_target_steps_key", 2)).intValue();

		SportsEveryDate mData = new SportsEveryDate();
		Calendar calendar = Calendar.getInstance();
		mData.date_time_stamp = TimesrUtils.getTimesMorning(calendar);
		mData.date_steps = currentSteps;
		mData.date_cal = NumberUtils.byteReverseToInt(new byte[]
                  {
                    bytes[7], bytes[8], bytes[9], bytes[10]
                  });
		mData.date_energy = NumberUtils.byteReverseToInt(new byte[]
                  {
                         bytes[3], bytes[4], bytes[5], bytes[6]
        });
		mData.date_goal_energy = NumberUtils.byteReverseToInt(new byte[]
        {
             bytes[15], bytes[16], bytes[17], bytes[18]
        });
		Logger.i(TAG, "SportsEveryDate="+mData);
		// Steps times step length divided by 100, cut to an int: 10000 steps at 70.555 give 7055.
		int dists = (int) (currentSteps * stepLength / 100);
		ConfigHelper.setSharePref(SynDataActivityThree.this, "setting", "cur_steps_total", currentSteps);
		ConfigHelper.setSharePref(SynDataActivityThree.this, "setting", "cur_calories_total", mData.date_cal);
		ConfigHelper.setSharePref(SynDataActivityThree.this, "setting", "cur_dis_total", dists);
		
		// Kept for CANCEL, which writes them to the TEMP_DAY preferences.
		totalStep = currentSteps;
		totaldis = dists;
		totalCal = mData.date_cal;
		// Marks that a totals frame was handled, so CANCEL reports 0 instead of -1.
		isfinishTotal = 1;
		orderType = 201512101;
		sendOrderToDevice(orderType);
	}
	
    /**
     * 
     * 睡眠数据结束回应
     * 
     * @param bytes
     */
	private void parseSleepRespond(byte[] bytes)
	{
        // Runs for the 6-byte sleep end response, after the sleep detail frames.
        finishValue = 0;
        
		for(int i = 0 ; i < bytes.length ; i ++)
		{
		}
		// Set true for every status, including failure.
		isGetSleepDataFinished = true;
		
		// Any status other than 0 sends nothing further from here.
		if (bytes[4] == 0X00)// 成功----睡眠
		{
		    Logger.d(TAG, "<<===>>后台线程启动-->要保存的睡眠数据条数="+mGetPedometerSleepDataList.size() + "<--");
            
            // Records are saved, and the device told to delete them, only when the number of
            // detail frames equals the announced count. Otherwise nothing is stored, the device
            // keeps them for the next sync and the time is set.
            if(cursleep_count == sleepdata_count)
            {
            	Log.d(TAG, "cursleep_count:" +cursleep_count+ "  sleepcount:" +sleepdata_count+ "  is equal"); 
            	orderType = 201512302;
            	sendOrderToDevice(orderType);
            	// The deduplicated list is written and cleared here, before the task starts with
            	// the full list.
            	dbService.saveSleepCacheDataList(mLocalSleepDataList);
            	mLocalSleepDataList.clear();
            	// The task receives the live list, not a copy; its doInBackground clears it on a
            	// worker thread once saved.
            	new DBSaveSleepDataTask().execute(mGetPedometerSleepDataList);
            }
            else
            {
            	Log.d(TAG, "cursleep_count:" +cursleep_count+ "  sleepcount:" +sleepdata_count+ "  Not equal !!");
            	orderType = 201511400;
            	sendOrderToDevice(orderType);
            }
			
		}
	}
	
    /**
     * 
     * 睡眠详细数据
     * 
     * @param bytes
     */
	private void parseSleepData(byte[] bytes)
	{
	    finishValue = 0;
        Logger.i(TAG, ">>RS收到睡眠详细数据-->1");

		for(int i = 0 ; i < bytes.length ; i ++)
		{
		}
		// Counts every detail frame, including the 0x12 ones that add no record, and that count is
		// what must equal sleepdata_count.
		cursleep_count++;
		Log.d(TAG, "cursleep count :" +cursleep_count);
		// A frame with 0x12 in bytes[3] only logs and adds nothing to either list.
		if(bytes[3] == (byte)0x12)
		{
			Log.d(TAG, "prep.. SleepTime Set");
		}
		else{
			isGetSleepDataFinished = false;
			SleepData mData = new SleepData();
			// The low 7 bits of bytes[3] are the type: 0x83 gives type 3, with the high bit set.
			mData.sleep_type = NumberUtils.byteToInt(new byte[]
			        {
			            (byte) (bytes[3] & 0x7f)
			        });
			mData.sleep_time_stamp = NumberUtils.byteReverseToInt(new byte[]
			        {
			          bytes[4], bytes[5], bytes[6], bytes[7]
			        });
			
				// Only an exact repeat of the last type and timestamp is kept out of the local
				// list; the full list below still takes it.
				if(mData.sleep_type == lastRecvSleepData.sleep_type && 
				        mData.sleep_time_stamp == lastRecvSleepData.sleep_time_stamp)
				{
					Log.i(TAG, "--->parse: sleep_type = last type = "+mData.sleep_type);
				}else{
					Log.i(TAG, "--->parse: sleep_type = "+mData.sleep_type);
					mLocalSleepDataList.add(new SleepData(mData.sleep_type, mData.sleep_time_stamp));
					lastRecvSleepData.sleep_type = mData.sleep_type;
				    lastRecvSleepData.sleep_time_stamp = mData.sleep_time_stamp;
				}
					
			Log.i(TAG, "mData: "+mData +", mGetPedometerSleepDataList.size = "+mGetPedometerSleepDataList.size());
			// Every non-0x12 frame goes into the list saved by DBSaveSleepDataTask.
			mGetPedometerSleepDataList.add(mData);
			// Runs only when no count was announced and the frame's high bit is clear.
			if(sleepdata_count == 0 && (bytes[3] & 0x80) == 0)
		    {
		    	orderType = 201511400;
		    	sendOrderToDevice(orderType);
		    	 Logger.d(TAG, "<<===>>后台线程启动-->要保存的睡眠数据条数="+mGetPedometerSleepDataList.size() + "<--");
		    	 if(cursleep_count == sleepdata_count)
		    	 {
		    		 Log.d(TAG, "cursleep_count:" +cursleep_count+ "  sleepcount:" +sleepdata_count+ "  is equal");
		    		 dbService.saveSleepCacheDataList(mLocalSleepDataList);
		    		 mLocalSleepDataList.clear();
		    		 new DBSaveSleepDataTask().execute(mGetPedometerSleepDataList);
		    	 }
		    	 else
		    	 {
		    		 Log.d(TAG, "cursleep_count:" +cursleep_count+ "  sleepcount:" +sleepdata_count+ "  Not equal !!");
		    		 orderType = 201511400;
		    		 sendOrderToDevice(orderType);
		    	 }
		    }
		}
	}
	
    /**
     * 
     * 运动详细数据回应
     * 
     * @param bytes
     */
	private void parseSportRespond(byte[] bytes)
	{
	    finishValue = 0;
	    // Set even when the status byte reports no data, so CANCEL and the close messages report
	    // the sport step as finished.
	    isSynSportDataFinish = true;
		Log.d(TAG,"==>>运动详细数据情况："+mGetPedometerSportsDataList.size());
		
		if(bytes[4] == (byte)0x00)
		{
		    Logger.d(TAG, "后台线程启动-->要保存运动的数据条数="+mGetPedometerSportsDataList.size() + "<--");
		    // False means at least one detail frame arrived since the last save.
		    if(!isGetSportsDataFinished)
		    {
		    	// A count mismatch cancels the session without saving or deleting the records.
		    	if(cursport_count == sportdata_count)
		    	{
		    		Log.d(TAG, "cursport:" +cursport_count+ "  sportdata_count：" +sportdata_count+ "  equal.. ");
		    		orderType = 201512301;
		    		sendOrderToDevice(orderType);
		    		// Hourly buckets are written before the detail records themselves are saved.
		    		dbService.saveSportsCacheData(mSportDataCacheList);
		    		mSportDataCacheList.clear();
		    		new DBSaveSportsDataTask().execute(mGetPedometerSportsDataList);
		    		isGetSportsDataFinished = true;
		    	}
		    	else
		    	{
		    		Log.d(TAG, "cursport:" +cursport_count+ "  sportdata_count：" +sportdata_count+ " not  equal !!! ");
		    		mHandler.sendEmptyMessage(CANCEL);
		    	}
		    }
		    else
		    {
		    	// With no detail frames received the device is still told to delete.
		    	orderType = 201512301;
		    	sendOrderToDevice(orderType);
		    }
		}
		else if (bytes[4] == (byte)0x04)
		{
		    Log.d(TAG, "======<<没有运动详细数据，马上获取睡眠详细数据111>>========");
		    // Both non-zero statuses move straight to 201512102.
		    orderType = 201512102;
		    sendOrderToDevice(orderType);
		}
		else
		{
		    Log.d(TAG, "======<<没有运动详细数据，马上获取睡眠详细数据222>>========");
		    orderType = 201512102;
		    sendOrderToDevice(orderType);
		}
		
		
	}
	
    /**
     * 
     * 旧版本运动详细数据处理
     * 
     * @param bytes
     */
	private void parseSportData_old(byte[] bytes)
	{
	    // Handles the 19-byte detail frame: timestamp in bytes 4–7, steps in 8–11 and calories in
	    // 12–15. A frame within 1 of the previous timestamp is dropped.
	    finishValue = 0;
		Logger.i(TAG, ">>RS收到运动详细数据28T-->1");

		for(int i = 0 ; i < bytes.length ; i ++)
		{
		}
		isGetSportsDataFinished = false;
		Log.d(TAG, "<<==>>当前读第" + (count + 1) + " 条运动数据");
		// count goes up for every frame, dropped ones included; cursport_count goes up only for
		// kept ones and is what parseSportRespond compares.
		count++;//当前已收到运动数据总数
		SportsData mSportsData = new SportsData();
		mSportsData.sport_type = 1;
		mSportsData.sport_time_stamp = NumberUtils.byteReverseToInt(new byte[]
                {
                    bytes[4],bytes[5],bytes[6],bytes[7]
                });
		
		mSportsData.sport_steps = NumberUtils.byteReverseToInt(new byte[]
		{
				bytes[8],bytes[9],bytes[10],bytes[11]
		});
		
		mSportsData.sport_cal = NumberUtils.byteReverseToInt(new byte[]
                  {
                    bytes[12],bytes[13],bytes[14],bytes[15]
                  });
		
		// With lastTimeStamp at 1000, a frame at 1001 is dropped but still becomes the new
		// lastTimeStamp, and a frame at 1005 is kept.
		if(Math.abs( mSportsData.sport_time_stamp - lastTimeStamp ) > 1)
		{
                lastTimeStamp = mSportsData.sport_time_stamp ;

                mGetPedometerSportsDataList.add(mSportsData);
                cursport_count++;
                Log.d(TAG, "cursportData Count :" +cursport_count);
                // Records already in the database at startup still go to the detail list but not
                // to the hourly cache.
                if(isUniqueSportData(mSportsData))
                {
                    saveSportDataToCache(mSportsData, stepLength / 100f);
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                
                Logger.i(TAG, ">>RS运动时间mSportsData.sport_time_stamp:" + mSportsData.sport_time_stamp);
                // Recomputes the timestamp from bytes 4–7 in little-endian order, for the log
                // only.
                long value =  bytes[4]&0xff |
                        ((bytes[5]&0xff)<<8)  |
                        ((bytes[6]&0xff)<<16) |
                        ((bytes[7]&0xff)<<24);
                Log.d(TAG, ">>RS运动时间value:" + value +" | format:"+sdf.format(new Date(value * 1000L)));
                
                Logger.i(TAG, ">>RS收到运动详细数据-->2 time=" + sdf.format(new Date(mSportsData.sport_time_stamp * 1000L)) + " steps=" + mSportsData.sport_steps + " energy=" + mSportsData.sport_energy + " cal=" + mSportsData.sport_cal);
                // Running sum of the steps of kept frames.
                TotalStepCount = TotalStepCount + mSportsData.sport_steps;
               }
		else
		{
                Log.d("new-test", "two record time less than 2s" + lastTimeStamp + "," + mSportsData.sport_time_stamp );
                lastTimeStamp = mSportsData.sport_time_stamp ; 
		}
	}
	
    /**
     * 
     * 新版本运动详细数据处理
     * 
     * @param bytes
     */
	private void parseSportData_new(byte[] bytes)
	{
		// Handles the 23-byte detail frame, which has the same layout as the 19-byte one plus a
		// value in bytes 16–19. Every frame is kept, with no timestamp check.
		finishValue = 0;
	    Logger.i(TAG, ">>RS收到运动详细数据-->1");

		for(int i = 0 ; i < bytes.length ; i ++)
		{
		}
		isGetSportsDataFinished = false;
		Log.d(TAG, "<<==>>当前读第" + (count + 1) + " 条运动数据");
		count++;//当前已收到运动数据总数
		SportsData mSportsData = new SportsData();
		mSportsData.sport_type = 1;
		mSportsData.sport_time_stamp = NumberUtils.byteReverseToInt(new byte[]
                {
                    bytes[4],bytes[5],bytes[6],bytes[7]
                });
		
		mSportsData.sport_steps = NumberUtils.byteReverseToInt(new byte[]
		{
				bytes[8],bytes[9],bytes[10],bytes[11]
		});
		
		mSportsData.sport_cal = NumberUtils.byteReverseToInt(new byte[]
                  {
                    bytes[12],bytes[13],bytes[14],bytes[15]
                  });
		// Read from bytes 16–19 and only logged.
		int sport_timeTotal =  NumberUtils.byteReverseToInt(new byte[]
		          {
		            bytes[16],bytes[17],bytes[18],bytes[19]
		          });
		lastTimeStamp = mSportsData.sport_time_stamp ;

        mGetPedometerSportsDataList.add(mSportsData);
        cursport_count++;
        Log.d(TAG, "cursportData Count :" +cursport_count);
        if(isUniqueSportData(mSportsData))
        {
            saveSportDataToCache(mSportsData, stepLength / 100f);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        Logger.i(TAG, ">>RS运动时间mSportsData.sport_time_stamp:" + mSportsData.sport_time_stamp);
        long value =  bytes[4]&0xff |
                ((bytes[5]&0xff)<<8)  |
                ((bytes[6]&0xff)<<16) |
                ((bytes[7]&0xff)<<24);
        Log.d(TAG, ">>RS运动时间value:" + value +" | format:"+sdf.format(new Date(value * 1000L)));
        
        Logger.i(TAG, ">>RS收到运动详细数据-->2 time=" + sdf.format(new Date(mSportsData.sport_time_stamp * 1000L)) + " steps=" + mSportsData.sport_steps + " energy=" + mSportsData.sport_energy + " cal=" + mSportsData.sport_cal +" sport_timeTotal="+sport_timeTotal);
           
           TotalStepCount = TotalStepCount + mSportsData.sport_steps;
	}
	
    /**
     * 
     * 根据运动详细表，按小时记录用户一天的运动情况
     * 
     * @param mSportsData
     *            运动详情表
     * @param mStepLength
     *            步长
     */
	private void saveSportDataToCache(SportsData mSportsData, float mStepLength)
	{
	    // Adds one detail record to the hourly bucket for its date and hour, creating the bucket
	    // on first use. The date and hour come from the timestamp shifted by 8 hours (28800 s).
	    Log.d(TAG, "--->saveSportDataToCache()");
	    boolean find = false;
	    long utcTime = mSportsData.sport_time_stamp + 8*3600;
	    long mDate = TimesrUtils.getUnixDate(utcTime);
        int mHour = TimesrUtils.getUnixHours(utcTime);
        Log.d("data-cache", "timesstamp,date,hour :" +mSportsData.sport_time_stamp+ "," +mDate+ "," +mHour);
        // Linear search; at most one bucket matches because new ones are made only when none does.
        for(SportDataCache mSportCache : mSportDataCacheList)
        {
            if(mSportCache.sportDataDate == mDate && mSportCache.sportDataHour == mHour)
            {
                find = true;
                mSportCache.sportDataSteps += mSportsData.sport_steps;
                // Distance is steps times the passed factor: 1200 steps at 0.70555 add about
                // 846.7.
                mSportCache.sportDataDis += mSportsData.sport_steps * mStepLength;
                mSportCache.sportDataCal += mSportsData.sport_cal;
                Log.d("data-cache", "update record");
                break;
            }
        }
        if(!find)
        {
            SportDataCache spCache = new SportDataCache(mDate, mHour, mSportsData.sport_steps, mSportsData.sport_cal, mSportsData.sport_steps * mStepLength);
            mSportDataCacheList.add(spCache);
            Log.d("data-cache", "add a record");
        }
	}
    
    
	
	private void parseRespond(byte[] bytes)
	{
        // Only these four order codes lead on; an acknowledgement while any other code is current
        // is ignored.
        switch (orderType)
	    {
            // The time-set acknowledgement ends the session through CANCEL.
            case 201511400: // set time
                Log.d(TAG, "ORDER_SEND_SET_TIME");
                mHandler.sendEmptyMessage(CANCEL);
                break;
            case 201512301: // delete sport data
                Log.d(TAG, "manual delete sportdata success!");
                orderType = 201512102;
				sendOrderToDevice(orderType);
                break;
            case 201512302: // delete sleep data
                Log.d(TAG, "manual delete sleepdata success!");
                orderType = 201511400;
                sendOrderToDevice(orderType);
                break;
            case 201512304: // set manual delete
                Log.d(TAG, "set manual delete data success!");
                orderType = 201511800;
				sendOrderToDevice(orderType);
                break;
	    }
	}
	
	private void getGattServiceAndSendData()
	{
		// Called on each services-discovered broadcast, so a reconnect resends whatever orderType
		// holds at that moment.
		mGattPedometerService = mBluetoothLeService.getPedometerGattService();
		
		Logger.i(TAG, "mGattPedometerService=" + mGattPedometerService
				+ " Ch_1=" + mGattPedometerCharacteristic_1
				+ " Ch_2=" + mGattPedometerCharacteristic_2);
		
		// 发送数据
		sendOrderToDevice(orderType);
	}
	
	/**
	 * Builds the command frame for the given order code and posts its send 200 ms later on
	 * mHandler. Most codes have one frame for device type TX_6 or TX_5 and another for any other
	 * type.
	 */
	private void sendOrderToDevice(int orderType)
	{
		Log.e(TAG, "==>>sendOrderToDevice.orderType: "+ orderType);
	    Log.e(TAG, "==>>BluetoothLeService.isNeedPauseSyncing: "+ BluetoothLeService.isNeedPauseSyncing);
	    // While the service sets isNeedPauseSyncing nothing is built or sent, and finishValue
	    // keeps its value.
	    if(!BluetoothLeService.isNeedPauseSyncing)
	    {
	        deviceType = (String) ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_DEVICE_ITEM", 1);
            Log.v(TAG,"向手环发送命令--设备类型"+ deviceType);
            // Reset before building, so the timeout can close the session while this command is
            // waiting for a reply.
            finishValue = -1;
            // Without a bound service nothing is built or sent.
            if (mBluetoothLeService != null)
            {
                switch (orderType)
                {
                    case 201510200:
                        // Only this case chooses by PublicData.mSelectDeviceType; all others use
                        // the deviceType read from preferences just above.
                        if(PublicData.mSelectDeviceType.equals("TX_6") || PublicData.mSelectDeviceType.equals("TX_5"))
                        {
                        	bytes = new byte[]
                        	        {
                        	           0x6E, 0x01, 0x03, 0x03, (byte) 0x8F
                        	        };
                        }
                        else
                        {
                            bytes = new byte[]
                                    {
                                       0x6E, 0x01, 0x02, 0x03, (byte) 0x8F
                                    };
                        }
                        break;
                    case 201510400:
                        // Cleared when the sport details are requested, so a later CANCEL stores
                        // totals only after a new end response.
                        isSynSportDataFinish = false;
                        if(deviceType.equals("TX_6")||deviceType.equals("TX_5"))
            			{
                        	bytes = new byte[]
                        	        {
                                     0x6E, 0x01, 0x06, 0x01, (byte) 0x8F
                                    };
            			}	
            			else
            			{
            				bytes = new byte[]
            				        {
                                     0x6E, 0x01, 0x04, 0x01, (byte) 0x8F
                                    };
            			}	
                        break;
                    case 201510800:
                        if(deviceType.equals("TX_6") || deviceType.equals("TX_5"))
                        {
                        	 bytes = new byte[]
                        	         {
                        	           0x6E, 0x01, 0x0F, 0x01, (byte) 0x8F
                        	         };
                        }
                        else
                        {
                            bytes = new byte[]
                                    {
                                       0x6E, 0x01, 0x08, 0x01, (byte) 0x8F
                                    };
                        }
                        break;
                    case 201511300:
                        if(deviceType.equals("TX_6")||deviceType.equals("TX_5"))
            			{
                        	bytes = new byte[]
                        	        {
                                     0x6E, 0x01, 0x14, 0x01, (byte) 0x8F
                                    };
            			}	
            			else
            			{
            				bytes = new byte[]
            				        {
                                     0x6E, 0x01, 0x0D, 0x01, (byte) 0x8F
                                    };
            			}	
                        break;
                    case 201511400:
                        // The time frame is built fresh from the clock at the moment the order is
                        // sent.
                        bytes = syncTimeToDevice();
                        break;
                    case 201511800:
                        if(deviceType.equals("TX_6")||deviceType.equals("TX_5"))
                        {
                        	bytes = new byte[]
                        	        {
                        	           0x6E, 0x01, 0x1B, 0x01, (byte) 0x8F
                        	        };
                        }	
                        else
                        {
                            bytes = new byte[]
                            {
                             0x6E, 0x01, 0x12, 0x01, (byte) 0x8F
                            };
                        }
                        break;
                    case 201512101:
                        if(deviceType.equals("TX_6")||deviceType.equals("TX_5"))
            			{
                        	bytes = new byte[]
							        {
								         0x6E, 0x01, 0x30, 0x01, (byte) 0x8F
							        };
            			}	
            			else
            			{
				            bytes = new byte[]
				                    {
				                     0x6E, 0x01, 0x15, 0x01, (byte) 0x8F
				                    };
            			}	
                        break;
                    case 201512102:
                        if(deviceType.equals("TX_6")||deviceType.equals("TX_5"))
            			{
                        	bytes = new byte[]
					    			{
						                 0x6E, 0x01, 0x30, 0x02, (byte) 0x8F
					    			};
            			}	
            			else
            			{
				            bytes = new byte[]
				                    {
				                     0x6E, 0x01, 0x15, 0x02, (byte) 0x8F
				                    };
            			}
                        break;
                    case 201512200:
                    	if(deviceType.equals("TX_6")||deviceType.equals("TX_5"))
            			{
                        	bytes = new byte[]
							        {
								         0x6E, 0x01, 0x31, 0x01, (byte) 0x8F
							        };
            			}
            			else
            			{
            				bytes = new byte[]
            				        {
            				             0x6E, 0x01, 0x16, 0x01, (byte) 0x8F
            				        };
            			}	
                        break;
                    case 201512301:
                    	if(deviceType.equals("TX_6")||deviceType.equals("TX_5"))
            			{
                        	bytes = new byte[]
							        {
								         0x6E, 0x01, 0x32, 0x01, (byte) 0x8F
							        };
            			}	
            			else
            			{
            				bytes = new byte[]
            				        {
            				             0x6E, 0x01, 0x17, 0x01, (byte) 0x8F
            				        };
            			}	
                        break;
                    case 201512302:
                    	if(deviceType.equals("TX_6")||deviceType.equals("TX_5"))
            			{
                        	bytes = new byte[]
							        {
								         0x6E, 0x01, 0x32, 0x02, (byte) 0x8F
							        };
            			}	
            			else
            			{
            				bytes = new byte[]
            				        {
            				             0x6E, 0x01, 0x17, 0x02, (byte) 0x8F
            				        };
            			}	
                        break;
                    case 201512304:
                    	if(deviceType.equals("TX_6")||deviceType.equals("TX_5"))
            			{
                        	bytes = new byte[]
							        {
								         0x6E, 0x01, 0x32, 0x04, (byte) 0x8F
							        };
            			}	
            			else
            			{
            				bytes = new byte[]
            				        {
            				             0x6E, 0x01, 0x17, 0x04, (byte) 0x8F
            				        };
            			}	
                        break;
                    // This order has an 8-byte frame instead of the 5-byte frames of the other
                    // cases.
                    case 201514400:
                        if(deviceType.equals("TX_6")||deviceType.equals("TX_5"))
            			{
                        	bytes = new byte[]
							        {
								         0x6E, 0x01,
								         0x36, (byte) 0x80, 0x00, 0x00, 0x00,
								         (byte) 0x8F
							        };
            			}	
            			else
            			{
            				bytes = new byte[]{
                                    0x6E
                                    ,0x01
                                    ,0x20
                                    ,(byte)0x80
                                    ,0x00
                                    ,0x00
                                    ,0x00
                                    ,(byte) 0x8F
                            };
            			}
                        break;
                    // A code with no case leaves bytes holding the previous frame, which is then
                    // posted again.
                    default:
                        break;
                }

                // The frame built now is sent on this activity's handler after 200 ms, even if a
                // newer order is built meanwhile, and is skipped if the service has been released
                // by then.
                final byte[] frame = bytes;
                mHandler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                    	if(mBluetoothLeService != null)
        				{
                    		mBluetoothLeService.sendDataToPedometer(frame);
        				}
                    }
                }, 200);
                
                
                // Logs the bytes field, which holds the same frame as the posted copy at this
                // point.
                Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(bytes));

            }

	      }		
	}
	
    /**
     * A record counts as new unless a database record loaded at startup has the same timestamp. A
     * null or empty list makes every record new.
     */
    private boolean isUniqueSportData(SportsData newData)
    {
        boolean unique = true;
        if(mSportsDataListFromDb != null && mSportsDataListFromDb.size() != 0)    
        {
            for(SportsData mData : mSportsDataListFromDb)
            {
                if(newData.sport_time_stamp == mData.sport_time_stamp)    
                {
                    unique = false;
                    break;
                }
            }
        }
        return unique;
    }

	/**
	 * Builds an 11-byte frame holding the current local date and time.
	 */
	private byte[] syncTimeToDevice()
	{
		Log.e(TAG, "==>>syncTimeToDevice()");
		Calendar calendar = Calendar.getInstance();
		
		int year = calendar.get(Calendar.YEAR);
		byte[] bytes_sync = new byte[11];
		
		bytes_sync[0] = 0x6E;
		bytes_sync[1] = 0x01;
	    // For a deviceType other than TX_6, TX_5 or TX-7, byte 2 stays 0.
	    if("TX_6".equals(deviceType)||"TX_5".equals(deviceType))
		{
	    	bytes_sync[2] = (byte) 0x15;
		}	
		else if("TX-7".equals(deviceType))
        {
            bytes_sync[2] = (byte) 0x0E;
        }
		// Year is written low byte first: 2024 (0x07E8) gives 0xE8 then 0x07.
		bytes_sync[3] = (byte) year;
		bytes_sync[4] = (byte) (year >> 8);
		// Calendar.MONTH counts from 0, so 1 is added to get 1 for January.
		bytes_sync[5] = (byte) (calendar.get(Calendar.MONTH) + 1);
		bytes_sync[6] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
		bytes_sync[7] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
		bytes_sync[8] = (byte) calendar.get(Calendar.MINUTE);
		bytes_sync[9] = (byte) calendar.get(Calendar.SECOND);
		bytes_sync[10] = (byte) 0x8F;

		return bytes_sync;
	}
	
	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device. This can be a
	// result of read
	// or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Registered without a handler, so this runs on the main thread, like mHandler and the
			// parsers.
			final String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action))
			{
				mConnected = true;
			} 
			else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_TIMEOUT".equals(action))
			{
	    		// Each timeout resends the current order after counting; past 20 it also queues
	    		// CANCEL, but the resend still happens.
	    		total++;
	    		Log.d(TAG, "<<====蓝牙超时次数total:" +total);
	    		if(total > 20)
	    		{
	    			mHandler.sendEmptyMessage(CANCEL);
	    		}
				// The order is rebuilt from orderType, so a time frame gets the current clock
				// again.
				sendOrderToDevice(orderType);
			}
			else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action))
			{
				Log.d(TAG, "<<===>>222222222222222222222222");
				Log.d(TAG, "<<===>>蓝牙断开");
				mConnected = false;
				mServiceDiscovered = false;
				
	    		// Disconnects add to the same tally as timeouts.
	    		total++;
	    		Log.d(TAG, "<<====蓝牙断开次数total:" +total);
	    		
                Logger.w(TAG, "<<===>>isGetSportsDataFinished=" +isGetSportsDataFinished+ " | SportsDataList=" +mGetPedometerSportsDataList);
                Logger.w(TAG, "<<===>>isGetSleepDataFinished=" +isGetSleepDataFinished+ " | SleepDataList=" +mGetPedometerSleepDataList);
                
                	Log.d(TAG, "<<===>>没有待保存的运动和睡眠数据，进入重连！");
					Log.d(TAG, "<<====total22:" +total);
					if(total > 20)
		    		{
		    			mHandler.sendEmptyMessage(CANCEL);
		    		}
					if (mBluetoothLeService != null)
					{
						Log.d(TAG, "<<===>>mDeviceAddress:" + mDeviceAddress);
						// Reconnects clear NeedSynTime, while the first connect in
						// onServiceConnected sets it.
						BluetoothLeService.NeedSynTime = false;
                		boolean result1 = mBluetoothLeService.connect(mDeviceAddress);
						Log.d(TAG, "<<===>>result1:" + result1 + " orderType=" + orderType);
					}

			} 
			else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
			{
				// Discovery marks the link as usable and sends the pending order.
				BluetoothLeService.SendTimeOut = true;
				mConnected = true;
				mServiceDiscovered = true;
				Log.d(TAG, "<<===>>333");
				Log.d(TAG, "====>>BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED");
				// 蓝牙已连接，发送数据
				getGattServiceAndSendData();
			} 
			else if ("cn.mfp.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action))
			{
				mConnected = true;
				// Reset before parsing so that only a parser that handles data sets it back to 0.
				finishValue = -1;
				byte[] returnData = intent.getByteArrayExtra("cn.mfp.selnorex.pedometer.service.EXTRA_DATA");
				Logger.e(TAG, "获取到的数据："+NumberUtils.bytes2HexString(returnData));
				Log.d(TAG, "<<==data length is "+returnData.length);
				// 解析收到的数据
				parseBytesArray(returnData);
			}
			else
			{
			    // Any other action is parsed as data too, from the same extra.
			    finishValue = -1;
	            byte[] returnData = intent.getByteArrayExtra("cn.mfp.selnorex.pedometer.service.EXTRA_DATA");
	            Logger.e(TAG, "获取到的数据111："+NumberUtils.bytes2HexString(returnData));
	            
	            parseBytesArray(returnData);
			}	
		}
	};
	
	/**
	 * 保存睡眠数据Task
	 * 
	 */
	private class DBSaveSleepDataTask extends AsyncTask<List<SleepData>, Integer, List<SleepData>>
	{
		/**
		 * Runs on a worker thread. It saves the list and clears both sleep lists that the
		 * main-thread parsers append to.
		 */
		@Override
		protected synchronized List<SleepData> doInBackground(List<SleepData>... paramsDatas)
		{
			Log.d(TAG, "<<===>>Sleep->[doInBackground]");
			isSaveData = true;
			// A null or empty list saves nothing, and the lists are left as they are.
			if(paramsDatas[0] != null && paramsDatas[0].size() > 0)
			{
				Logger.w(TAG, "保存的睡眠数据条数=" + paramsDatas[0].size());
				dbService.saveSleepDataList(paramsDatas[0]);
				dbService.saveSleepCacheDataList(mLocalSleepDataList);
				mLocalSleepDataList.clear();
				mGetPedometerSleepDataList.clear();
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progresses)
		{
			Log.d(TAG, "<<===>>Sleep->[onProgressUpdate]");
			Logger.i(TAG, progresses[0] + "");
		}
		
		@Override
		protected void onCancelled()
		{
			Log.d(TAG, "<<===>>Sleep->[onCancelled]");
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(List<SleepData> dataList)
		{
			Log.d(TAG, "<<===>>Sleep->[onPostExecute]");
			Log.d(TAG,"<<===>>mConnected:"+mConnected);
			// When the link is down, the delete order is only stored in orderType and reaches the
			// device after the reconnect finds the services again; otherwise it is sent now.
			if (!mConnected)
			{
				if (mBluetoothLeService != null)
				{
					Log.d(TAG, "<<===>>mDeviceAddress:" + mDeviceAddress);
					orderType = 201512302;
					BluetoothLeService.NeedSynTime = false;
                	boolean result1 = mBluetoothLeService.connect(mDeviceAddress);
					Log.d(TAG, "<<===>>result1:" + result1+ " orderType=" +orderType);
				}
			}
			else
			{
				Log.d(TAG,"save sleep data ok ,now delete sleepdata!");
				orderType = 201512302;
				
				 sendOrderToDevice(orderType);
			}
			
			super.onPostExecute(dataList);
		}
	}
	
	/**
	 * 保存运动数据Task
	 * 
	 */
	private class DBSaveSportsDataTask extends AsyncTask<List<SportsData>, Integer, List<SportsData>>
	{
		/**
		 * Runs on a worker thread; it saves the sport detail list and clears it.
		 */
		@Override
		protected synchronized List<SportsData> doInBackground(List<SportsData>... paramsDatas)
		{
		    Log.d(TAG, "<<===>>进入保存运动数据线程1");
			Log.d(TAG, "<<===>>Sport->[doInBackground]");
			isSaveData = true;
			isReaded = true;
			// A null or empty list is not saved or cleared.
			if(paramsDatas[0] != null && paramsDatas[0].size() > 0)
			{
				Logger.w(TAG, "<<===>>保存的运动数据条数=" + paramsDatas[0].size());
				dbService.saveSportsDataList(paramsDatas[0]);
				mGetPedometerSportsDataList.clear();
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progresses)
		{
			Log.d(TAG, "<<===>>Sport->[onProgressUpdate]");
			Logger.i(TAG, ">>>>323" + progresses[0] + "");
		}
		
		@Override
		protected void onCancelled()
		{
			Log.d(TAG, "<<===>>Sport->[onCancelled]");
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(List<SportsData> dataList)
		{
			Log.d(TAG, "<<===>>Sport->[onPostExecute]");
			Log.d(TAG,"<<===>>mConnected:"+mConnected);
			// When the link is down, the delete order is stored and reconnect is asked for, so
			// discovery resends it.
			if (!mConnected)
			{
				if (mBluetoothLeService != null)
				{
					Log.d(TAG, "<<===>>mDeviceAddress:" + mDeviceAddress);
					BluetoothLeService.NeedSynTime = false;
					Log.d(TAG,"save data success! ,now del sport data, Bluetooth Disconnected...,reconnect.");
					orderType = 201512301;
                	boolean result1 = mBluetoothLeService.connect(mDeviceAddress);
					Logger.d(TAG, "<<===>>result1:" + result1+ " orderType=" + orderType);
				}
			}
			else{
				// the delete command was already sent in parseSportRespond
				orderType = 201512301;
				Log.d(TAG,"save data success! ,now del sport data");
			}
			super.onPostExecute(dataList);
		}
	}
	
	/**
	 * For service
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
			// The binder is cast to the service's LocalBinder, so the service must run in this
			// process.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// Set only on this first connect; every reconnect path clears it.
			BluetoothLeService.NeedSynTime = true;
			mBluetoothLeService.connect(mDeviceAddress);
			
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			Log.d(TAG, "<<===>>onServiceDisconnected");
			// Any command still waiting in mHandler then skips its send.
			mBluetoothLeService = null;
		}
	};

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    if(keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	Log.d(TAG, "<<=>>KEYCODE_BACK");
	        isBack = true;
	        mHandler.sendEmptyMessage(FINISH_CLOSE);
	        // Returning true consumes the back key, so the activity closes only through
	        // FINISH_CLOSE with its result extras.
	        return true;
	    }   
		return super.onKeyDown(keyCode, event);
	}

}
