/*
 * Runs one Bluetooth LE sync with the bound fitness band. It binds BluetoothLeService, listens for
 * its broadcasts, and steps the device through a chain of orders held in orderType: version,
 * battery, sleep mode, daily totals, sport, sleep and heart-rate records, record deletion and time
 * sync. Each reply arrives as an ACTION_DATA_AVAILABLE byte frame, and parseBytesArray routes it
 * to a parse method. That method stores what it read, then picks and sends the next order through
 * sendOrderToDevice. Received record batches go to database AsyncTasks only when their count
 * matches what the device reported, and the device is then told to delete them. Every finish()
 * call runs inside mHandler, which records sync-time preferences on some paths and returns
 * RESULT_DATA_LOADED; a 25-second watchdog and a cap on timeouts plus disconnects end a stalled
 * sync.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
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

import model.HeartRateData;
import model.SleepData;
import model.SportDataCache;
import model.SportsData;
import model.SportsEveryDate;

import service.BluetoothLeService;
import service.DBService;
import service.DBService2;
import service.SynBlueToothDataService;

import utils.ConfigHelper;
import utils.HttpUtil;
import utils.Logger;
import utils.NumberUtils;
import utils.PublicData;
import utils.TimesrUtils;

public class SynDataActivity4 extends Activity{
    /**
     * Counts every sport detail frame parsed, whether kept or dropped as a near-duplicate, whereas
     * cursport_count counts only the records kept.
     */
    private int count;
    /**
     * Counts heart-rate record frames as they arrive, kept or dropped; it feeds only the log line
     * in parseHeartRate.
     */
    private int heartRateCount;
    /**
     * Set true on connect, on service discovery and on any data frame, and false on disconnect;
     * the save tasks read it to choose between sending the next order and reconnecting first.
     */
    private boolean mConnected = false;
    private boolean mServiceDiscovered = false;
    /**
     * These three lists collect records from the device until a save task writes them. Each list
     * is passed to its task as the argument, and the task then clears the same list object.
     */
    private List<HeartRateData> mGetPedometerHeartRateDataList;
    private List<SleepData> mGetPedometerSleepDataList;
    private List<SportsData> mGetPedometerSportsDataList;
    private BluetoothLeService mBluetoothLeService;
    private BluetoothGattService mGattPedometerService;
    private BluetoothGattCharacteristic mGattPedometerCharacteristic_1, mGattPedometerCharacteristic_2;
    private String mDeviceAddress;
    private ImageView iv_left_battery01, iv_left_battery02, iv_left_battery03, iv_left_battery04;
    private TextView tv_syndata;
    private boolean isReaded = false;
    /**
     * Record counts the device reports in its count replies. The parse methods compare them with
     * cursport_count and cursleep_count before saving and deleting anything.
     */
    private int sportdata_count = 0;
    private int sleepdata_count = 0;
    /**
     * heartRate_cur and the two timestamps are overwritten by each heart-rate frame, so they
     * always hold the values of the latest record.
     */
    public  int heartRate_cur, heartRate_max, heartRate_min, heartRate_avg;
    public long heartRate_start_time_stamp, heartRate_end_time_stamp;
    private int cursport_count = 0;
    private int cursleep_count = 0;
    /**
     * One counter shared by GATT timeouts and disconnects. Once the two together pass 20, every
     * further timeout or disconnect posts CANCEL again.
     */
    private int total = 0;
    private int currentSteps, currentSleeps;

    private DBService dbService;
    private DBService2 dbService2;
    /**
     * Every exit path in mHandler passes this value to setResult, with or without an
     * IS_FINISH_DATA extra.
     */
    private static final int RESULT_DATA_LOADED = 333;
    private static final int CANCEL = 9999;
    private static final int CANCELTWO = 99998;
    private static final int STOPSPLASH = 0;//启动图处理
    private static final int SPORTS_DATA_LOADED = 11333;
    private static final int SLEEP_DATA_LOADED = 11222;
    private String deviceType,deviceTypes;
    /**
     * The current step of the order chain. Timeouts and the 1200 ms task after service discovery
     * resend whatever value it holds, so setting it before a reconnect chooses the order sent once
     * the link is back.
     */
    private int orderType = 201510200;
    private int retValue = 0;
    /**
     * sendOrderToDevice and each incoming data frame set this to -1, and most parse methods set it
     * to 0. It stays 0 only when the last frame was parsed and no new order followed, for example
     * while detail records stream in. The watchdog reads it.
     */
    private int finishValue = -1;//最后完成情况
    /**
     * Set to 1 by parseTotal; CANCEL then reports IS_FINISH_DATA 0 instead of -1 when the sport
     * records were not finished.
     */
    private int isfinishTotal = -1; //TOTAL 完成情况
    private boolean mIsBind = false;
    private boolean isSaveData = false;
    private boolean isBack = false;
    /**
     * True while no sport detail frame has arrived since the last save. The parse methods for
     * sport records set it false, and parseSportRespond uses it to decide whether a save is due.
     */
    private boolean isGetSportsDataFinished = true;
    private boolean isGetSleepDataFinished = true;
    /**
     * Running sum of steps over the sport records that are kept; TotalStepCount is not reset
     * during the sync.
     */
    private int TotalStepCount = 0;
    private int totalStep = 0;
    private double totaldis = 0;
    private int totalCal = 0;
    /**
     * Filled in by parseTotal from the stored height and sex. It stays 0.0 until then, so sport
     * records cached before parseTotal runs get zero distance.
     */
    private float stepLength = 0.0f;
    /**
     * Shared by the sport and heart-rate parsers for their near-duplicate check, so a heart-rate
     * record is compared with the last sport timestamp when it is the first one after the sport
     * records.
     */
    private long lastTimeStamp = 0;
    private HttpUtil httpUtil = new HttpUtil();
    private ProgressBar progress_horizontal;
    private TextView textview_battery,textview_today_steps;
    /**
     * Set by parseBattery, in the range up to 100, and stored under top_hint_battery_key when the
     * sync ends through CANCEL or CANCELTWO.
     */
    int battery = 0;
    private boolean isGetHeartRateDataFinished = false;


    private static final int FINISH_CLOSE = 1112;
    private static final int UNFINISH_CLOSE = 1111;
    public static boolean isInAutoSynMode = false;
    /**
     * SPLASHTIME delays the STOPSPLASH exit. TIME_PERIOD is the delay of the one-shot
     * UNFINISH_CLOSE watchdog posted from initView.
     */
    private static final long SPLASHTIME = 3000;
    private static final long TIME_PERIOD = 25000;

    private TextView tv_stepTotal,tv_stepCount;
    private static final int SLEEP_MODE_ON = 111;
    private static final int SLEEP_MODE_OFF = 100;
    public static final String CURRENT_SLEEP_MODE_OFF = "cn.selnorex.pedometer.service.CURRENT_SLEEP_MODE_OFF";
    public static final String CURRENT_SLEEP_MODE_ON = "cn.selnorex.pedometer.service.CURRENT_SLEEP_MODE_ON";

    private static final String TAG = "SynDataActivity4";

    /**
     * Schedules the STOPSPLASH exit SPLASHTIME (3000 ms) later on mHandler.
     */
    private void sendDelayedMsg(){
        Message msg = new Message();
        msg.what = STOPSPLASH;
        mHandler.sendMessageDelayed(msg, SPLASHTIME);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, or Android throws; that is why it
        // comes before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.syn_data_view);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Raised for the life of this activity and lowered again in onDestroy.
        SynBlueToothDataService.isInAutoSynMode = true;

        mServiceDiscovered = false;
        httpUtil = new HttpUtil(this);
        setFinishOnTouchOutside(false);

        sportdata_count = 0;
        sleepdata_count = 0;
        cursport_count = 0;
        cursleep_count = 0;

        // With type 1, ConfigHelper.getSharePref returns a String here; an unset key has to come
        // back as a non-null String, or the equals calls below throw.
        deviceTypes = (String)(ConfigHelper.getSharePref(SynDataActivity4.this, "setting", "CURRENT_BIND_DEVICE_ITEM", 1));
        Log.w(TAG,deviceTypes+"当前用户保存的设备类型");
        mDeviceAddress = (String)(ConfigHelper.getSharePref(SynDataActivity4.this, "setting", "MAC_KEY", 1));
        // An empty MAC_KEY falls back to the DevAddress store.
        if (mDeviceAddress.equals("")){
            mDeviceAddress =  (String)(ConfigHelper.getSharePref(SynDataActivity4.this, "DevAddress", "MACKEY", 1));
        }

        Logger.i(TAG, "mac=" + mDeviceAddress);
        // Only the exact string "TX-7" selects the L28H frame layout. Any other stored value,
        // including an empty one, selects TX_6, which sendOrderToDevice and syncTimeToDevice use
        // to pick their byte codes.
        if (deviceTypes.equals("TX-7")) {
            Log.d(TAG,"==>>此时同步要用L28H的协议");
            deviceType = "L28H";
        } else {
            Log.d(TAG,"==>>此时同步要用L28T+W01的协议");
            deviceType = "TX_6";
        }

        initView();

    }

    /**
     * Finds the views, opens both database helpers, binds the Bluetooth service unless a sync is
     * already running, resets the record lists and starts the watchdog. The first order,
     * 201510200, is set here but only sent after service discovery.
     */
    private void initView() {

        textview_battery = (TextView) findViewById(R.id.textview_battery);
        textview_today_steps = (TextView) findViewById(R.id.textview_today_steps);
        tv_syndata = (TextView) findViewById(R.id.tv_syndata);
        tv_stepTotal = (TextView) findViewById(R.id.tvToStep);
        tv_stepCount = (TextView) findViewById(R.id.tvStepIndex);


        // The progress bar id comes from the com.lbb.common resource class, not from this app's R;
        // the bar only spins as an indeterminate indicator.
        progress_horizontal  = (ProgressBar) findViewById(com.lbb.common.R.id.progress_horizontal);
        progress_horizontal.setIndeterminateDrawable(getResources().getDrawable(R.drawable.probar_color));
        progress_horizontal.setIndeterminate(true);

        iv_left_battery01 = (ImageView) findViewById(R.id.iv_left_battery01);
        iv_left_battery02 = (ImageView) findViewById(R.id.iv_left_battery02);
        iv_left_battery03 = (ImageView) findViewById(R.id.iv_left_battery03);
        iv_left_battery04 = (ImageView) findViewById(R.id.iv_left_battery04);

        dbService = new DBService(this);
        dbService2 = new DBService2(this);

        // PublicData.isSynningSportData keeps a second sync screen from binding at the same time.
        // mIsBind is set only on this path, so onDestroy unbinds only what this instance bound.
        if(!PublicData.isSynningSportData){
            bindLeService();
            PublicData.isSynningSportData = true;
        }
        orderType = 201510200;
        mGetPedometerHeartRateDataList = new ArrayList<HeartRateData>();
        mGetPedometerSleepDataList = new ArrayList<SleepData>();
        mGetPedometerSportsDataList = new ArrayList<SportsData>();
        // mSportsDataListFromDb is a snapshot of the stored sport records, taken once.
        // isUniqueSportData checks each new record against it to keep already-stored timestamps
        // out of the hourly cache.
        mSportsDataListFromDb = new ArrayList<SportsData>();
        mSportDataCacheList = new ArrayList<SportDataCache>();
        mSportDataCacheList.clear();
        mLocalSleepDataList = new ArrayList<SleepData>();
        lastRecvSleepData = new SleepData(0, 0L);
        mSportsDataListFromDb = dbService.getAllSportsDataList();
        Log.d(TAG, ">>>>start:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // The watchdog fires once, 25 s after this line. If it finds the sync still active it
        // simply returns, and it is not posted again.
        mHandler.sendEmptyMessageDelayed(UNFINISH_CLOSE, TIME_PERIOD);
    }

    public void onResume() {
        Logger.w(TAG, "onResume()-->");
        super.onResume();
    }

    public void onPause() {
        Logger.w(TAG, "onPause()-->");
        super.onPause();
    }

    /**
     * Releases the global sync flags on every destroy. The service binding, the receiver and the
     * GATT connection are released only if this instance bound them.
     */
    public void onDestroy() {
        PublicData.isSynningSportData = false;
        SynBlueToothDataService.isInAutoSynMode = false;
        Logger.w(TAG, "onDestroy()-->");
        if (mIsBind) {
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
            if (mBluetoothLeService != null) {
                // close() is called before the reference is dropped so the GATT connection does
                // not outlive the screen.
                mBluetoothLeService.close();
            }
            mBluetoothLeService = null;
            mIsBind = false;
        }
        super.onDestroy();
    }

    /**
     * mIsBind is set before bindService so onDestroy undoes both the binding and the receiver
     * registration even if the service has not connected yet.
     */
    public void bindLeService() {
        Log.d(TAG,"bind Service..");
        mIsBind = true;
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // The receiver uses BluetoothLeService's own filter; onDestroy has to unregister it, and
        // does so only when mIsBind is true.
        registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());

    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to BluetoothLeService.LocalBinder, so the service must run in
            // this process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            BluetoothLeService.NeedSynTime = false;
            // MAC_KEY is read again here, without the DevAddress fallback used in onCreate, and
            // connect is started at once with NeedSynTime cleared.
            mDeviceAddress = (String)(ConfigHelper.getSharePref(SynDataActivity4.this, "setting", "MAC_KEY", 1));
            Log.d("SynDataActivity4","connnect dev :"+mDeviceAddress);
            mBluetoothLeService.connect(mDeviceAddress,getApplicationContext(),false);
            Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + String.valueOf(mBluetoothLeService));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "<<===>>onServiceDisconnected");
            mBluetoothLeService = null;
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                // Ends with RESULT_DATA_LOADED and an Intent that has no IS_FINISH_DATA extra.
                case STOPSPLASH:
                    Log.d(TAG, "<<===>>STOPSPLASH");
                    Logger.i(TAG, "isSaveData=" + isSaveData);
                    Intent intent = new Intent();
                    setResult(RESULT_DATA_LOADED, intent);
                    finish();
                    break;
                // Both dialog cases use the same message string and are not cancelable-specific;
                // the result is set only when OK is pressed.
                case SPORTS_DATA_LOADED:
                    AlertDialog.Builder builderTwo = new AlertDialog.Builder(SynDataActivity4.this);
                    builderTwo.setTitle("");
                    builderTwo.setMessage(getString(R.string.get_sports_data_break_off));
                    builderTwo.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "<<===>>运动数据中断");
                            Intent intent = new Intent();
                            setResult(RESULT_DATA_LOADED, intent);
                            finish();
                        }
                    });
                    builderTwo.show();
                    break;
                case SLEEP_DATA_LOADED:
                    AlertDialog.Builder builder = new AlertDialog.Builder(SynDataActivity4.this);
                    builder.setTitle("");
                    builder.setMessage(getString(R.string.get_sports_data_break_off));
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "<<===>>睡眠数据中断");
                            Intent intent = new Intent();
                            setResult(RESULT_DATA_LOADED, intent);
                            finish();
                        }
                    });
                    builder.show();
                    break;

                // Posted after more than 20 timeouts or disconnects, or on a sport count mismatch.
                // Today's date, lastTime and battery are stored first; lastTime is only set once
                // parseBattery has run.
                case CANCEL:
                    Log.d(TAG, "<<===handleMessage-->CANCEL");
                    String lastDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                    ConfigHelper.setSharePref(SynDataActivity4.this, "setting", "lastsynced_total_date_key", lastDate);
                    ConfigHelper.setSharePref(SynDataActivity4.this,"setting", "top_hint_lastsynced_date_key", lastDate);
                    ConfigHelper.setSharePref(SynDataActivity4.this,"setting", "top_hint_lastsynced_time_key", lastTime);
                    ConfigHelper.setSharePref(SynDataActivity4.this,"setting", "top_hint_battery_key", battery);

                    Intent intentCancel = new Intent();
                    // The result code ranks progress: 1 when the sport records finished, which
                    // also stores the day's steps, distance and calories from parseTotal; 0 when
                    // only parseTotal ran; -1 when neither did.
                    if ( isSynSportDataFinish ){
                        intentCancel.putExtra("IS_FINISH_DATA", 1);
                        ConfigHelper.setSharePref(SynDataActivity4.this,"setting", "TEMP_DAYSTEP", totalStep);
                        ConfigHelper.setSharePref(SynDataActivity4.this, "setting", "TEMP_DAYDIS", (float) totaldis);
                        ConfigHelper.setSharePref(SynDataActivity4.this, "setting", "TEMP_DAYCAL", totalCal);
                    }else if ( isfinishTotal>0 ){
                        intentCancel.putExtra("IS_FINISH_DATA", 0);
                    }else{
                        intentCancel.putExtra("IS_FINISH_DATA", -1);
                    }
                    setResult(RESULT_DATA_LOADED, intentCancel);
                    finish();
                    break;

                // Posted when the time-sync acknowledgement arrives, which ends a complete run. It
                // stores the same preferences as CANCEL.
                case CANCELTWO:
                    Log.d(TAG, "<<===handleMessage-->CANCELTWO");
                    String lastDateTwo = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                    ConfigHelper.setSharePref(SynDataActivity4.this, "setting", "lastsynced_total_date_key", lastDateTwo);
                    ConfigHelper.setSharePref(SynDataActivity4.this,"setting", "top_hint_lastsynced_date_key", lastDateTwo);
                    ConfigHelper.setSharePref(SynDataActivity4.this,"setting", "top_hint_lastsynced_time_key", lastTime);
                    ConfigHelper.setSharePref(SynDataActivity4.this,"setting", "top_hint_battery_key", battery);

                    Intent intentCancelTwo = new Intent();
                    if ( isSynSportDataFinish ){
                        intentCancelTwo.putExtra("IS_FINISH_DATA", 1);
                        ConfigHelper.setSharePref(SynDataActivity4.this,"setting", "TEMP_DAYSTEP", totalStep);
                        ConfigHelper.setSharePref(SynDataActivity4.this, "setting", "TEMP_DAYDIS", (float) totaldis);
                        ConfigHelper.setSharePref(SynDataActivity4.this, "setting", "TEMP_DAYCAL", totalCal);
                    }else {
                        // Unlike CANCEL, this path reports IS_FINISH_DATA 1 even when the sport
                        // records did not finish; only the TEMP_DAY values depend on
                        // isSynSportDataFinish.
                        intentCancelTwo.putExtra("IS_FINISH_DATA", 1);
                    }
                    setResult(RESULT_DATA_LOADED, intentCancelTwo);
                    finish();
                    break;
                // Fires once, 25 s after initView. A toast is shown only when orderType equals 1.
                case UNFINISH_CLOSE:
                    Log.d(TAG, "<<==UNFINISH_CLOSE-- finishValue:"+finishValue);
                    Log.d(TAG, ">>>>end:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "||---->orderType:" + orderType);
                    if ( orderType == 1 ){
                        Toast.makeText(SynDataActivity4.this, R.string.make_sure_zefit,Toast.LENGTH_SHORT).show();
                    }
                    // Every order code used here is 2 or more, so the sync stays open only when
                    // finishValue is 0, meaning a frame was parsed and no order is pending.
                    // Example: records streaming in leave finishValue 0, so the watchdog returns;
                    // a reply that never arrived leaves -1, so the activity closes.
                    if ( orderType >= 2 && finishValue != -1 )
                        break;
                    Log.d(TAG, ">>>>>>>>>>>>>>>2");
                    Intent intent2 = new Intent();
                    if (isSynSportDataFinish){
                        intent2.putExtra("IS_FINISH_DATA", 1);
                    }else{
                        intent2.putExtra("IS_FINISH_DATA",0);
                    }
                    setResult(RESULT_DATA_LOADED, intent2);
                    finish();
                    break;

                // Posted by the back key; the result mirrors UNFINISH_CLOSE, 1 if the sport
                // records finished, otherwise 0.
                case FINISH_CLOSE:
                    Log.d(TAG, "<<===>>>>>>>FINISH_CLOSE");
                    Logger.i(TAG, "<<===>>isSaveData=" + isSaveData);
                    Log.d(TAG, "<<===>>finish接收到的运动条数：" + mGetPedometerSportsDataList.size());
                    Intent intent3 = new Intent();
                    if (isSynSportDataFinish){
                        intent3.putExtra("IS_FINISH_DATA",1);

                    }else{
                        intent3.putExtra("IS_FINISH_DATA",0);
                    }
                    setResult(RESULT_DATA_LOADED, intent3);
                    finish();
                    break;
            }
        }
    };

    /**
     * Turns BluetoothLeService broadcasts into state changes. Timeouts resend the current order,
     * disconnects reconnect, discovery starts sending, and data frames go to parseBytesArray.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);

            if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
            } else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_TIMEOUT".equals(action)) {
                total++;
                Log.d(TAG, "<<====蓝牙超时次数total:" + total);
                if (total>20){
                    mHandler.sendEmptyMessage(CANCEL);
                }
                sendOrderToDevice(orderType);
            } else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG,"<<===>>222222222222222222222222");
                Log.d(TAG, "<<===>>蓝牙断开");
                mConnected = false;
                mServiceDiscovered = false;
                total ++;
                Log.d(TAG, "<<====蓝牙断开次数total:" + total);
                Logger.w(TAG, "<<===>>isGetSportsDataFinished=" + isGetSportsDataFinished + " | SportsDataList="
                        + mGetPedometerSportsDataList);
                Logger.w(TAG, "<<===>>isGetSleepDataFinished=" + isGetSleepDataFinished + " | SleepDataList="
                        + mGetPedometerSleepDataList);
                Log.d(TAG,"<<===>>没有待保存的运动和睡眠数据，进入重连！");
                Log.d(TAG,"<<====total22:"+total);
                // The reconnect below is still attempted after CANCEL is posted; finish() from the
                // handler ends the screen.
                if (total>20){
                    mHandler.sendEmptyMessage(CANCEL);
                }
                if (mBluetoothLeService != null) {
                    mDeviceAddress = (String)(ConfigHelper.getSharePref(SynDataActivity4.this, "setting", "MAC_KEY", 1));
                    Log.d(TAG, "<<===>>mDeviceAddress:" + mDeviceAddress);
                    BluetoothLeService.NeedSynTime = false;
                    boolean result1 = mBluetoothLeService.connect(mDeviceAddress, getApplicationContext(), false);
                    Log.d(TAG, "<<===>>result1:" + result1 + " orderType=" + orderType);
                }

            } else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d(TAG,"service Discovered..");
                BluetoothLeService.SendTimeOut = true;
                mConnected = true;
                mServiceDiscovered = true;
                Log.d(TAG,"<<===>>333");
                Log.d(TAG, "====>>BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getGattServiceAndSendData();
                    }
                }, 1200);

            } else if ("cn.mfp.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
                mConnected = true;
                finishValue = -1;
                byte[] bytes = intent.getByteArrayExtra("cn.mfp.selnorex.pedometer.service.EXTRA_DATA");
                Logger.e(TAG, "获取到的数据：" + NumberUtils.bytes2HexString(bytes));
                // getByteArrayExtra returns null when the extra is missing, and bytes.length would
                // then throw.
                Log.d(TAG, "<<==data length is " + bytes.length);
                parseBytesArray(bytes);

            }
        }
    };
    /**
     * Holds the last frame built by sendOrderToDevice. An order code with no case there leaves
     * this unchanged, so the previous frame is sent again.
     */
    byte[] bytes = null;
    /**
     * Stores bytes[3] and bytes[4] as the major and minor version values, then moves on to order
     * 201510800, whose reply parseBattery handles.
     */
    private void parseFWVersion(byte[] bytes) {
        ConfigHelper.setSharePref(this, "setting", "CURRENT_VER_MAJOR_ITEM", (int) bytes[3]);
        ConfigHelper.setSharePref(this,"setting", "CURRENT_VER_MINOR_ITEM", (int) bytes[4]);
        orderType = 201510800;
        sendOrderToDevice(orderType);
    }
    private String lastDate;
    private String lastTime;

    /**
     * Example: bytes[3] = 18 gives 90; bytes[3] = 21 gives 105, capped to 100. bytes[3] is a
     * signed byte, so values above 127 come out negative and pass the cap unchanged.
     */
    private void parseBattery(byte[] bytes) {
        finishValue = 0;
        battery = bytes[3] *5;
        if (battery > 100) {
            battery = 100;
        }
        // lastDate and lastTime record when the battery was read; the CANCEL and CANCELTWO exits
        // store them as the last sync time.
        lastDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        lastTime = new SimpleDateFormat("HH:mm").format(new Date());
        retValue = 1;
        Log.i(TAG, "当前手环电池电量为"+battery + "--"+lastDate+lastTime);
        orderType = 201514400;
        sendOrderToDevice(orderType);
    }

    /**
     * Handles two reply layouts, chosen in parseBytesArray. Whatever bytes[3] holds, the next
     * order is 201512304; the two branches differ only in their log line.
     */
    private void parseSleepMode(byte[] bytes) {
        if(bytes[3] == 1){
            Log.d(TAG,"device in sleep Mode....");
            orderType = 201512304;
            sendOrderToDevice(orderType);
        }else{
            Log.d(TAG,"device Not in sleep Mode....");
            orderType = 201512304;
            sendOrderToDevice(orderType);
        }
    }

    /**
     * Acknowledgements carry no data, so orderType, the order that was just sent, decides the next
     * step: mode set leads to daily totals, sport delete to sleep count, sleep delete to heart
     * rate, heart-rate delete to time sync, and the time-sync acknowledgement to CANCELTWO. Any
     * other orderType is ignored.
     */
    private void parseRespond(byte[] bytes){
        switch (orderType){
            case 201511400:
                Log.d(TAG,"ORDER_SEND_SET_TIME");
                mHandler.sendEmptyMessage(CANCELTWO);
                break;
            case 201512304:
                Log.d(TAG,"set manual delete data success!");
                orderType = 201511800;
                sendOrderToDevice(orderType);
                break;
            case 201512302:
                Log.d(TAG,"manual delete sleepdata success!");
                orderType = 201514900;
                sendOrderToDevice(orderType);
                break;
            case 201512301:
                Log.d(TAG,"manual delete sportdata success!");
                orderType = 201512102;
                sendOrderToDevice(orderType);
                break;
            case 201512305:
                Log.d(TAG,"manual delete heartrate success!");
                orderType = 201511400;
                sendOrderToDevice(orderType);
                break;
        }
    }

    /**
     * bytes[3..6] hold the record count, decoded with NumberUtils.byteReverseToInt. Example: a
     * count of 12 requests the sport records; a count of 0 skips straight to the sleep count.
     */
    private void parseSportCount(byte[] bytes) {
        sportdata_count = NumberUtils.byteReverseToInt(new byte[]{
                bytes[3], bytes[4], bytes[5], bytes[6]});
        Log.d(TAG, "sport data count:" + sportdata_count);
        if (sportdata_count > 0) {
            orderType = 201510400;
            // Flags MainActivity to upload whenever there are sport records to fetch.
            MainActivity.isNeedUploadSleep = true;
        } else {
            orderType = 201512102;
        }
        sendOrderToDevice(orderType);
    }

    /**
     * sexValue 0 is stored as male and any other value as female; bytes[8] is stored as the
     * height. parseTotal reads both keys to work out stepLength.
     */
    private void parsePersonInfo(byte[] bytes) {
        int sexValue = NumberUtils.byteToInt(new byte[]{bytes[3]});
        boolean isMale = sexValue == 0 ? true : false;
        int height = NumberUtils.byteToInt(new byte[]{bytes[8]});
        Log.d(TAG,"<<issex:"+sexValue+"|bytes[3]:"+bytes[3]+"|bytes[8]:"+bytes[8]+"|height:"+height);
        ConfigHelper.setSharePref(this, "setting", "SEX_OLD_ITEM", isMale);
        ConfigHelper.setSharePref(this, "setting", "HEIGHT_OLD_ITEM", height);
        // Order 11 has no case in sendOrderToDevice, so the frame sent next is the previous one
        // again.
        orderType = 11;
        sendOrderToDevice(orderType);
    }

    /**
     * Same layout as parseSportCount. A positive count requests the sleep records, and zero skips
     * ahead to the heart-rate order 201514900.
     */
    private void parseSleepCount(byte[] bytes) {
        sleepdata_count = NumberUtils.byteReverseToInt(new byte[]{bytes[3], bytes[4], bytes[5], bytes[6]});
        Log.d(TAG,"sleep data count:"+sleepdata_count);
        if (sleepdata_count > 0) {
            orderType = 201512200;
            sendOrderToDevice(orderType);
        } else {
            orderType = 201514900;
            sendOrderToDevice(orderType);
        }
    }

    /**
     * Works out stepLength from the stored sex and height, then reads the day's totals from a
     * 20-byte frame: bytes[3..6], [7..10], [11..14] and [15..18] are four-byte values decoded with
     * NumberUtils.byteReverseToInt. It stores steps, calories and distance as the current totals
     * and asks for the sport record count.
     */
    private void parseTotal(byte[] bytes) {
        finishValue = 0 ;
        boolean isMale =(Boolean)(ConfigHelper.getSharePref(SynDataActivity4.this, "setting", "SEX_OLD_ITEM", 4));
        int height = (Integer) (ConfigHelper.getSharePref(SynDataActivity4.this, "setting", "HEIGHT_ITEM", 2));
        String sheight = (String) (ConfigHelper.getSharePref(SynDataActivity4.this, "setting", "info_height", 1));
        String hUnit = (String) (ConfigHelper.getSharePref(SynDataActivity4.this, "setting", "heightunit", 1));
        // An hUnit of "0" scales info_height by 2.54; a value that fails to parse as a float
        // leaves height as read from HEIGHT_ITEM.
        if("0".equals(hUnit)){
            try{
                height = (int)(Float.valueOf(sheight).floatValue()*2.54);
            }catch(Exception e){
            }
        }else{
            try{
                height = (int)(Float.valueOf(sheight).floatValue());
            }catch(Exception e){
            }
        }
        // The height used for stepLength below is HEIGHT_OLD_ITEM; info_height still decides, by
        // being empty or not, whether the fixed default step length applies.
        height = (Integer) (ConfigHelper.getSharePref(SynDataActivity4.this, "setting", "HEIGHT_OLD_ITEM", 2));
        Log.d(TAG,"<<===height-old:"+height);
        // Example: a male with HEIGHT_OLD_ITEM 175 gets 175 × 0.415 = 72.625; a female with 160
        // gets 66.08. When info_height is empty the defaults are 70.55 and 66.08.
        if ( isMale ){
            if ( "".equals(sheight) ){
                stepLength = (float)70.55;
            }else{
                stepLength = (float)(height*0.415);
            }

        }else{
            if ( "".equals(sheight)  ){
                stepLength = (float)66.08;
            }else{
                stepLength = (float)(height*0.413);
            }
        }
        // The steps in bytes[11..14] become the day's total; the calories in bytes[7..10] are
        // decoded twice, once for the log and once for the stored record.
        currentSteps = NumberUtils.byteReverseToInt(new byte[]{bytes[11], bytes[12], bytes[13], bytes[14]});

        int cal = NumberUtils.byteReverseToInt(new byte[]{bytes[7], bytes[8], bytes[9], bytes[10]});

        Log.d(TAG, "汇总数据 steps: " + currentSteps + ", cal: " + cal);
        int stepTarget = (Integer) (ConfigHelper.getSharePref(SynDataActivity4.this, "setting", "total_target_steps_key", 2));
        SportsEveryDate mData = new SportsEveryDate();
        Calendar calendar = Calendar.getInstance();
        mData.date_time_stamp = TimesrUtils.getTimesMorning(calendar);
        mData.date_steps = currentSteps;
        mData.date_cal = NumberUtils.byteReverseToInt(new byte[]{bytes[7], bytes[8], bytes[9], bytes[10]});
        mData.date_energy = NumberUtils.byteReverseToInt(new byte[]{bytes[3], bytes[4], bytes[5], bytes[6]});
        mData.date_goal_energy = NumberUtils.byteReverseToInt(new byte[]{bytes[15], bytes[16], bytes[17], bytes[18]});
        Logger.i(TAG, "SportsEveryDate=" + mData);

        // Distance is steps × stepLength / 100, truncated to an int. Example: 8000 steps at 72.625
        // gives 580,000 / 100 = 5800.
        int dists = (int) ((currentSteps * stepLength) / 100);
        ConfigHelper.setSharePref(this,"setting", "cur_steps_total", currentSteps);
        ConfigHelper.setSharePref(this,"setting", "cur_calories_total", mData.date_cal);
        ConfigHelper.setSharePref(this,"setting", "cur_dis_total", dists);

        totalStep = currentSteps;
        totaldis = dists;
        totalCal = mData.date_cal;
        // Marks the totals as read, which CANCEL reports as IS_FINISH_DATA 0 when the sport
        // records are not done.
        isfinishTotal = 1;
        orderType = 201512101;
        sendOrderToDevice(orderType);
    }


    /**
     * Handles the device's end-of-sleep-records reply and clears the in-progress flag. Any status
     * in bytes[4] other than 0 sends nothing and leaves orderType as it is, so only a later
     * timeout resends it.
     */
    private void parseSleepRespond(byte[] bytes) {
        finishValue = 0 ;
        for(int i=0;i< bytes.length;i++){
        }
        isGetSleepDataFinished = true;
        // bytes[4] == 0 is the only status that advances. The records are saved, and the device
        // told to delete them, only if the received count matches the count the device reported;
        // otherwise the device keeps them for the next sync and the heart-rate step follows.
        if ((bytes[4] & 0x00ff) == 0) {
            Logger.d(TAG, "<<===>>后台线程启动-->要保存的睡眠数据条数=" + mGetPedometerSleepDataList.size() + "<--");
            if (cursleep_count == sleepdata_count) {
                Log.d(TAG, "cursleep_count:" + cursleep_count + "  sleepcount:" + sleepdata_count + "  is equal");
                orderType = 201512302;
                sendOrderToDevice(orderType);
                dbService.saveSleepCacheDataList(mLocalSleepDataList);
                mLocalSleepDataList.clear();
                new DBSaveSleepDataTask().execute(mGetPedometerSleepDataList);
            } else {
                Log.d(TAG, "cursleep_count:" + cursleep_count + "  sleepcount:" + sleepdata_count + "  Not equal !!");
                orderType = 201514900;
                sendOrderToDevice(orderType);
            }
        }
    }

    private SleepData lastRecvSleepData;
    /**
     * Each frame counts toward cursleep_count, including the frame whose bytes[3] is 0x12, which
     * stores no record. Otherwise the type is bytes[3] with its top bit masked off, and the
     * timestamp comes from bytes[4..7].
     */
    private void parseSleepData(byte[] bytes) {
        finishValue = 0 ;
        Logger.i(TAG, ">>RS收到睡眠详细数据-->1");
        for(int i=0;i< bytes.length;i++){
        }
        cursleep_count++;
        Log.d(TAG, "cursleep count :" + cursleep_count);
        if (bytes[3] == 0x12) {
            Log.d(TAG, "prep.. SleepTime Set");
        } else {
            isGetSleepDataFinished = false;
            SleepData mData = new SleepData();
            mData.sleep_type = NumberUtils.byteToInt(new byte[]{(byte) (bytes[3] & 0x7f)});
            mData.sleep_time_stamp = NumberUtils.byteReverseToInt(new byte[]{bytes[4], bytes[5], bytes[6], bytes[7]});
            // A record with the same type and timestamp as the one just before is kept out of
            // mLocalSleepDataList, the list saved as the sleep cache, but it is still added to
            // mGetPedometerSleepDataList below.
            if (mData.sleep_type == lastRecvSleepData.sleep_type && mData.sleep_time_stamp == lastRecvSleepData.sleep_time_stamp) {
                Log.i(TAG, "--->parse: sleep_type = last type = " + mData.sleep_type);
            } else {
                Log.i(TAG, "--->parse: sleep_type = " + mData.sleep_type);
                mLocalSleepDataList.add(new SleepData(mData.sleep_type, mData.sleep_time_stamp));
                lastRecvSleepData.sleep_type = mData.sleep_type;
                lastRecvSleepData.sleep_time_stamp = mData.sleep_time_stamp;
            }
            Log.i(TAG, "mData: " + mData + ", mGetPedometerSleepDataList.size = " + mGetPedometerSleepDataList.size());

            mGetPedometerSleepDataList.add(mData);
            // This save path runs only when the device reported zero sleep records and bit 0x80 of
            // bytes[3] is clear; otherwise the records wait for parseSleepRespond.
            if (sleepdata_count == 0 && (bytes[3] & 0x80) == 0) {
                Logger.d(TAG, "<<===>>后台线程启动-->要保存的睡眠数据条数=" + mGetPedometerSleepDataList.size() + "<--");

                if (cursleep_count == sleepdata_count) {
                    Log.d(TAG, "cursleep_count:" + cursleep_count + "  sleepcount:" + sleepdata_count + "  is equal");
                    dbService.saveSleepCacheDataList(mLocalSleepDataList);
                    mLocalSleepDataList.clear();
                    new DBSaveSleepDataTask().execute(mGetPedometerSleepDataList);

                } else {
                    Log.d(TAG, "cursleep_count:" + cursleep_count + "  sleepcount:" + sleepdata_count + "  Not equal !!");
                    orderType = 201511400;
                    sendOrderToDevice(orderType);
                }
            }
        }
    }


    /**
     * Handles the device's end-of-sport-records reply. It marks the sport part finished for the
     * result extra whatever the status, and a nonzero status in bytes[4] moves straight on to the
     * sleep count.
     */
    private void parseSportRespond(byte[] bytes) {
        finishValue = 0 ;
        isSynSportDataFinish = true;
        Log.d(TAG,"==>>运动详细数据情况："+mGetPedometerSportsDataList.size());
        // The records and their hourly buckets are saved, and the device told to delete them,
        // only when the received count matches sportdata_count. A mismatch cancels the sync and
        // leaves the records on the device for the next one.
        if ((bytes[4] & 0x00ff) == 0) {
            Logger.d(TAG, "后台线程启动-->要保存运动的数据条数=" + mGetPedometerSportsDataList.size()+"<--");
            // isGetSportsDataFinished is still true when no record frame arrived since the last
            // save, so nothing is saved and only the delete order is sent.
            if( !isGetSportsDataFinished){
                if (cursport_count == sportdata_count) {
                    Log.d(TAG,"cursport:" + cursport_count+ "  sportdata_count："+sportdata_count+"  equal.. ");
                    orderType = 201512301;
                    sendOrderToDevice(orderType);
                    dbService.saveSportsCacheData(mSportDataCacheList);
                    mSportDataCacheList.clear();
                    new DBSaveSportsDataTask().execute(mGetPedometerSportsDataList);
                    isGetSportsDataFinished = true;
                } else {
                    Log.d(TAG,"cursport:" + cursport_count+ "  sportdata_count："+sportdata_count+" not  equal !!! ");
                    mHandler.sendEmptyMessage(CANCEL);
                }
            }
            else{
                orderType = 201512301;
                sendOrderToDevice(orderType);
            }

        } else {
            // Both status branches ask for the sleep count; they differ only in the log text.
            if ( (bytes[4] & 0x00ff) == 4){
                Log.d(TAG,"======<<没有运动详细数据，马上获取睡眠详细数据111>>========");
                orderType = 201512102;
                sendOrderToDevice(orderType);
            }else{
                Log.d(TAG,"======<<没有运动详细数据，马上获取睡眠详细数据222>>========");
                orderType = 201512102;
                sendOrderToDevice(orderType);
            }

        }
    }

    /**
     * Parses a 19-byte sport record: the timestamp from bytes[4..7], steps from bytes[8..11] and
     * calories from bytes[12..15]. Near-duplicates are dropped, so cursport_count counts only kept
     * records, and the count check in parseSportRespond compares that with the device's count.
     */
    private void parseSportData_old(byte[] bytes) {
        finishValue = 0 ;
        Logger.i(TAG, ">>RS收到运动详细数据28T-->1");
        for(int i=0;i< bytes.length;i++){
        }
        isGetSportsDataFinished = false;
        Log.d(TAG, "<<==>>当前读第" + (count + 1) + " 条运动数据");
        count++;
        SportsData mSportsData = new SportsData();
        mSportsData.sport_type = 1;
        mSportsData.sport_time_stamp = NumberUtils.byteReverseToInt(new byte[]{bytes[4], bytes[5], bytes[6], bytes[7]});
        mSportsData.sport_steps = NumberUtils.byteReverseToInt(new byte[]{bytes[8], bytes[9], bytes[10], bytes[11]});
        mSportsData.sport_cal = NumberUtils.byteReverseToInt(new byte[]{bytes[12], bytes[13], bytes[14], bytes[15]});

        // records less than 2 seconds apart are treated as duplicates
        if (Math.abs(mSportsData.sport_time_stamp - lastTimeStamp) > 1) {
            // lastTimeStamp moves on both branches, so each record is compared with the one just
            // before it. Example: timestamps 100, 101, 102 keep only 100, because 101 is 1 away
            // from 100 and 102 is 1 away from 101.
            lastTimeStamp = mSportsData.sport_time_stamp;
            mGetPedometerSportsDataList.add(mSportsData);
            cursport_count++;
            Log.d(TAG, "cursportData Count :" + cursport_count);
            // A timestamp already in the database is still added to the list saved by
            // DBSaveSportsDataTask, but it is kept out of the hourly cache so that cache is not
            // added to twice.
            if (isUniqueSportData(mSportsData)) {
                saveSportDataToCache(mSportsData, stepLength / 100);
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Logger.i(TAG, ">>RS运动时间mSportsData.sport_time_stamp:" + mSportsData.sport_time_stamp);
            // Builds the timestamp again from bytes[4..7], low byte first, for the log alone; the
            // stored value is the one from byteReverseToInt.
            long value = (bytes[4] & 0xff) | ((bytes[5] & 0xff)<<8) | ((bytes[6] & 0xff)<<16) | ((bytes[7] & 0xff)<<24);
            Log.d(TAG, ">>RS运动时间value:"+value+" | format:"+sdf.format(new Date(value*1000L)));
            Logger.i(TAG, ">>RS收到运动详细数据-->2" +
                    " time=" + sdf.format(new Date(mSportsData.sport_time_stamp * 1000L)) +
                    " steps=" + mSportsData.sport_steps +
                    " energy=" + mSportsData.sport_energy +
                    " cal=" + mSportsData.sport_cal);

            TotalStepCount += mSportsData.sport_steps;
        } else {
            Log.d("new-test","two record time less than 2s"+lastTimeStamp+","+mSportsData.sport_time_stamp);
            lastTimeStamp = mSportsData.sport_time_stamp;
        }
    }
    /**
     * Parses a 23-byte sport record with the same field positions as the 19-byte layout, plus a
     * four-byte value in bytes[16..19] that is only logged. No near-duplicate check is made, so
     * every frame counts toward cursport_count.
     */
    private void parseSportData_new(byte[]bytes){
        finishValue = 0 ;
        Logger.i(TAG, ">>RS收到运动详细数据-->1");
        for(int i=0;i< bytes.length;i++){
        }
        isGetSportsDataFinished = false;
        Log.d(TAG, "<<==>>当前读第" + (count + 1) + " 条运动数据");
        count++;
        SportsData mSportsData = new SportsData();
        mSportsData.sport_type = 1;
        mSportsData.sport_time_stamp = NumberUtils.byteReverseToInt(new byte[]{bytes[4], bytes[5], bytes[6], bytes[7]});
        mSportsData.sport_steps = NumberUtils.byteReverseToInt(new byte[]{bytes[8], bytes[9], bytes[10], bytes[11]});
        mSportsData.sport_cal = NumberUtils.byteReverseToInt(new byte[]{bytes[12], bytes[13], bytes[14], bytes[15]});
        int sport_timeTotal=NumberUtils.byteReverseToInt(new byte[]{bytes[16], bytes[17], bytes[18], bytes[19]});


        // lastTimeStamp is still updated so a heart-rate record that follows is compared with the
        // last sport timestamp.
        lastTimeStamp = mSportsData.sport_time_stamp;
        mGetPedometerSportsDataList.add(mSportsData);
        cursport_count++;
        Log.d(TAG, "cursportData Count :" + cursport_count);
        if (isUniqueSportData(mSportsData)) {
            saveSportDataToCache(mSportsData, stepLength / 100);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Logger.i(TAG, ">>RS运动时间mSportsData.sport_time_stamp:" + mSportsData.sport_time_stamp);
        long value = (bytes[4] & 0xff) | ((bytes[5] & 0xff)<<8) | ((bytes[6] & 0xff)<<16) | ((bytes[7] & 0xff)<<24);
        Log.d(TAG, ">>RS运动时间value:"+value+" | format:"+sdf.format(new Date(value*1000L)));
        Logger.i(TAG, ">>RS收到运动详细数据-->2" +
                " time=" + sdf.format(new Date(mSportsData.sport_time_stamp * 1000L)) +
                " steps=" + mSportsData.sport_steps +
                " energy=" + mSportsData.sport_energy +
                " cal=" + mSportsData.sport_cal+
                " sport_timeTotal="+sport_timeTotal);
        TotalStepCount += mSportsData.sport_steps;
    }
    /**
     * The device's reply to the heart-rate request leads straight to the heart-rate delete order.
     */
    private void parseHeartRateRespond(byte[] bytes) {
        orderType = 201512305;
        sendOrderToDevice(orderType);
    }


    /**
     * Builds one HeartRateData per 12-byte frame: the mode is bytes[3] without its top bit, the
     * timestamp is bytes[4..7], the value is bytes[8] and the index is bytes[9..10]. Min, max and
     * average are all set to that single value, and start and end share one timestamp.
     */
    private void parseHeartRate(byte[] bytes) {
        finishValue = 0 ;
        Log.i(TAG, ">>RS收到心率数据-->1");
        for(int i=0;i< bytes.length;i++){
        }

        // bytes[3] from 0x80 to 0x83 marks a record that has more after it; any other value marks
        // the last one, which starts the save below.
        if ((bytes[3] & 0xff) == 0x80 || (bytes[3]&0xff)==0x81 || (bytes[3]&0xff)==0x82 || (bytes[3] & 0xff) == 0x83) {
            isGetHeartRateDataFinished = false;
        } else {
            isGetHeartRateDataFinished = true;
        }
        Logger.i(TAG, "<<==>>当前读第" + (heartRateCount + 1) + " 条心率数据" );
        heartRateCount++;

        heartRate_cur = NumberUtils.byteToInt(new byte[]{bytes[8]});
        heartRate_start_time_stamp = NumberUtils.byteReverseToInt(new byte[]{bytes[4], bytes[5], bytes[6], bytes[7]});
        heartRate_end_time_stamp = NumberUtils.byteReverseToInt(new byte[]{bytes[4], bytes[5], bytes[6], bytes[7]});

        HeartRateData heartRateData = new HeartRateData();
        heartRateData.heartRate_mode = NumberUtils.byteToInt(new byte[]{(byte) (bytes[3] & 0x7f)});
        heartRateData.heartRate_time_stamp = NumberUtils.byteReverseToInt(new byte[]{bytes[4], bytes[5], bytes[6], bytes[7]});
        heartRateData.heartRate_value = NumberUtils.byteToInt(new byte[]{bytes[8]});
        lastHeartVal = heartRateData.heartRate_value;
        heartRateData.heartRate_index = NumberUtils.byteReverseToInt(new byte[]{bytes[9], bytes[10]});
        heartRateData.heartRate_min = heartRate_cur;
        heartRateData.heartRate_max = heartRate_cur;
        heartRateData.heartRate_avg = heartRate_cur;
        heartRateData.heartRate_start_time_stamp = heartRate_start_time_stamp;
        heartRateData.heartRate_end_time_stamp = heartRate_end_time_stamp;

        // The same near-duplicate rule as the older sport layout, on the same lastTimeStamp:
        // records within 1 second of the previous record are not added.
        if (Math.abs(heartRateData.heartRate_time_stamp - lastTimeStamp) > 1) {
            lastTimeStamp = heartRateData.heartRate_time_stamp;
            mGetPedometerHeartRateDataList.add(heartRateData);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Log.e("SynDataActivity4","heartRateData.toString:::"+heartRateData.toString());
            Logger.i(TAG, ">>RS收到心率详细数据-->2" +
                    " time=" + sdf.format(new Date(heartRateData.heartRate_time_stamp * 1000L)) +
                    " value=" + heartRateData.heartRate_value +
                    " mode=" + heartRateData.heartRate_mode+
                    " index="+heartRateData.heartRate_index);
        }else{
            Log.d("new-test", "two record time less than 2s" + lastTimeStamp + "," + heartRateData.heartRate_time_stamp);
            lastTimeStamp = heartRateData.heartRate_time_stamp;
        }
        // The last record starts the save whether or not it was dropped above.
        if ( isGetHeartRateDataFinished ){
            isGetHeartRateDataFinished = false;
            new DBSaveHeartRateDataTask().execute(mGetPedometerHeartRateDataList);
        }
    }

    /**
     * The first five checks are separate ifs, then come two else-if chains, each chain running at
     * most its first match. A frame can therefore match one check in each group. Checks test
     * length, the 0x6e first byte, the 0x8f last byte and one or two type bytes; the last branch
     * takes any 6-byte acknowledgement that nothing earlier claimed.
     */
    private void parseBytesArray(byte[] bytes) {
        Log.i(TAG, "要解析收到" + NumberUtils.bytes2HexString(bytes)+"|length:"+bytes.length+"设备类型"+deviceType+"--"+deviceTypes);
        // Two version reply layouts exist, 6 and 7 bytes long; both go to parseFWVersion.
        if (bytes.length == 6 && bytes[0] == 0x6e && (bytes[2] == 0x9 || bytes[2] == 0x6) && bytes[5] == (byte) 0x8f) {
            Log.w(TAG,"返回解析软件版本非L28T");
            parseFWVersion(bytes);
        }
        if (bytes.length == 7 && bytes[0] == 0x6e && bytes[2] == 0x9 && bytes[6] == (byte) 0x8f) {
            parseFWVersion(bytes);
        }
        if (bytes.length == 5 && bytes[0] == 0x6e && bytes[1] == 0x1 && bytes[2] == 0 && bytes[4] == (byte) 0x8f) {
            parseBattery(bytes);
        }
        if (bytes.length == 8 && bytes[0] == 0x6e && bytes[1] == 0x1 && bytes[2] == 0x1e && bytes[7] == (byte) 0x8f) {
            parseSleepMode(bytes);
        }
        if (bytes.length == 5 && bytes[0] == 0x6e && bytes[1] == 0x1 && bytes[2] == 0x1b && bytes[4] == (byte) 0x8f) {
            parseSleepMode(bytes);
        }
        // Only one of the person-info, sport-count, sleep-count and daily-total frames is handled
        // per call; they are told apart by length and bytes[2].
        if (bytes.length == 12 && bytes[0] == 0x6e && bytes[1] == 0x1 && (bytes[2] == 0xb || bytes[2] == 0x8) && bytes[11] == (byte) 0x8f) {
            Log.d(TAG,"返回解析电量");
            parsePersonInfo(bytes);
        } else if (bytes.length == 8 && bytes[0] == 0x6e && bytes[1] == 0x1 && ((bytes[2] == 0x12) || bytes[2] == 0xd) && bytes[7] == (byte) 0x8f) {
            parseSportCount(bytes);
        } else if (bytes.length == 8 && bytes[0] == 0x6e && bytes[1] == 0x1 && ((bytes[2] == 0x15) || bytes[2] == 0x10) && bytes[7] == (byte) 0x8f) {
            parseSleepCount(bytes);
        } else if (bytes.length == 20 && bytes[0] == 0x6e && (bytes[2] == 0xf || bytes[2] == 0xa) && bytes[19] == (byte) 0x8f) {
            parseTotal(bytes);
        }
        // In this chain, order matters: the 6-byte acknowledgements with particular values in
        // bytes[3] are tested before the generic 6-byte branch at the end, which passes them to
        // parseRespond.
        if (bytes.length == 6 && bytes[0] == 0x6e && bytes[2] == 0x1 && (bytes[3] == 0x31 || bytes[3] == 0x16) && bytes[5] == (byte) 0x8f) {
            parseSleepRespond(bytes);
        } else if (bytes.length == 9 && bytes[0] == 0x6e && (bytes[2] == 0x13 || bytes[2] == 0xe) && bytes[8] == (byte) 0x8f) {
            System.out.println("要获取睡眠数据详情");
            parseSleepData(bytes);
        } else if (bytes.length == 6 && bytes[0] == 0x6e && (bytes[3] == 0x15 || bytes[3] == 0xe) && (bytes[4] & 0x00ff) == 0 && bytes[5] == (byte) 0x8f) {
            isSynSportDataFinish = true;
            mHandler.sendEmptyMessage(CANCELTWO);
        } else if ((bytes.length == 6 && bytes[0] == 0x6e && bytes[2] == 0x1 && (bytes[3] == 0x6 || bytes[3] == 0x4) && bytes[5] == (byte) 0x8f)
                 ) {
            parseSportRespond(bytes);
        } else if (bytes.length == 19 && bytes[0] == 0x6e && bytes[2] == 0x5 && bytes[18] == (byte) 0x8f) {
            parseSportData_old(bytes);
        }else if (bytes.length == 23 && bytes[0] == 0x6e && (bytes[2] == 0x5 || bytes[2] == 0x4) && bytes[22] == (byte) 0x8f) {
                parseSportData_new(bytes);
        }else if (bytes.length == 10 && bytes[0] == 0x6e && (bytes[1] == 0x1) && (bytes[2] == 0x19) && bytes[9] == (byte) 0x8f) {
            // this response is ignored
        } else if (bytes.length == 6 && bytes[0] == 0x6e && (bytes[1] == 0x1) && (bytes[3] == 0x45)) {
            // Any 6-byte frame with bytes[3] 0x45 goes here; no status or last-byte check is made.
            parseHeartRateRespond(bytes);
        } else if (bytes.length == 12 && bytes[0] == 0x6e && (bytes[2] == 0x30) && (bytes[11] == (byte) 0x8f)) {
            parseHeartRate(bytes);
        } else if (bytes.length == 6 && bytes[0] == 0x6e && (bytes[1] == 0x1) && (bytes[3] == 0x44) && (bytes[4] & 0x00ff) == 0 && bytes[5] == (byte) 0x8f) {
            Log.e(TAG,"+++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
            // 000 is the int 0, which has no case in sendOrderToDevice, so the previous frame is
            // sent again.
            orderType = 000;
            sendOrderToDevice(orderType);
        } else if (bytes.length == 6 && bytes[0] == 0x6e && (bytes[2] == 0x1)) {
            // The fallback for 6-byte acknowledgements: parseRespond decides from orderType what
            // comes next.
            parseRespond(bytes);
        }
        Log.d(TAG,"<<==finishValue:"+finishValue);
    }

    private int lastHeartVal = 0;

    /**
     * Writes the received sport records on a worker thread, then on the UI thread either
     * reconnects or leaves orderType at the delete order.
     */
    private class DBSaveSportsDataTask extends AsyncTask<List<SportsData>, Integer, List<SportsData>> {

        @Override
        protected synchronized List<SportsData> doInBackground(List<SportsData>... params) {
            Log.d(TAG, "<<===>>进入保存运动数据线程1");
            Log.d(TAG, "<<===>>Sport->[doInBackground]");
            isSaveData = true;
            isReaded = true;
            // params[0] is mGetPedometerSportsDataList itself, so clearing that list after the
            // save empties what was just written; an empty or null list writes nothing.
            if (params[0] != null && params[0].size() > 0) {
                Logger.w(TAG, "<<===>>保存的运动数据条数=" + params[0].size());
                dbService.saveSportsDataList(params[0]);
                mGetPedometerSportsDataList.clear();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.d(TAG, "<<===>>Sport->[onProgressUpdate]");
            Logger.i(TAG, ">>>>323" + values[0]);
        }

        @Override
        protected void onCancelled() {
            Log.d(TAG, "<<===>>Sport->[onCancelled]");
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(List<SportsData> result) {
            Log.d(TAG, "<<===>>Sport->[onPostExecute]");
            Log.d(TAG, "<<===>>mConnected:" + mConnected);
            // When the link dropped during the save, orderType is set to the delete order before
            // connect; service discovery then resends it.
            if (!mConnected) {
                if (mBluetoothLeService != null){
                    mDeviceAddress = (String)(ConfigHelper.getSharePref(SynDataActivity4.this, "setting", "MAC_KEY", 1));
                    Log.d(TAG, "<<===>>mDeviceAddress:" + mDeviceAddress);
                    BluetoothLeService.NeedSynTime = false;
                    Log.d(TAG, "save data success! ,now del sport data, Bluetooth Disconnected...,reconnect.");
                    orderType = 201512301;
                    boolean result1 = mBluetoothLeService.connect(mDeviceAddress, getApplicationContext(), false);
                    Logger.d(TAG, "<<===>>result1:" + result1 +" orderType="+orderType);
                }
            } else {
                // While connected it only sets orderType, since parseSportRespond already sent the
                // delete. If that delete has been acknowledged already, orderType moves back to
                // 201512301, so a later timeout resends the delete.
                orderType = 201512301;
                Log.d(TAG, "save data success! ,now del sport data");
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Saves the received heart-rate records, then sends, or after a reconnect resends, the
     * heart-rate delete order 201512305.
     */
    private class DBSaveHeartRateDataTask extends AsyncTask<List<HeartRateData>, Integer, List<HeartRateData>> {

        @Override
        protected synchronized List<HeartRateData> doInBackground(List<HeartRateData>... params) {
            Log.d(TAG, "<<===>>进入保存心率数据线程1");
            Log.d(TAG, "<<===>>HeartRate->[doInBackground]");
            isSaveData = true;
            isReaded = true;
            // Like the sport task, it saves and then clears the same shared list it was given.
            if (params[0] != null && params[0].size() > 0 ) {
                Logger.w(TAG, "<<===>>保存的心率数据条数=" + params[0].size());
                dbService.saveHeartRateDataList(params[0]);
                mGetPedometerHeartRateDataList.clear();

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.d(TAG, "<<===>>HeartRate->[onProgressUpdate]");
            Logger.i(TAG, ">>>>323" + values[0]);
        }

        @Override
        protected void onCancelled() {
            Log.d(TAG, "<<===>>HeartRate->[onCancelled]");
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(List<HeartRateData> result) {
            Log.d(TAG, "<<===>>HeartRate->[onPostExecute]");
            Log.d(TAG, "<<===>>mConnected:" + mConnected);
            // With the link down, orderType is set first so that the resend after discovery is the
            // delete order.
            if (!mConnected) {
                if (mBluetoothLeService != null){
                    mDeviceAddress = (String)(ConfigHelper.getSharePref(SynDataActivity4.this, "setting", "MAC_KEY", 1));
                    Log.d(TAG, "<<===>>mDeviceAddress:" + mDeviceAddress);
                    BluetoothLeService.NeedSynTime = false;
                    Log.d(TAG, "save data success! ,now del sport data, Bluetooth Disconnected...,reconnect.");
                    orderType = 201512305;
                    boolean result1 = mBluetoothLeService.connect(mDeviceAddress, getApplicationContext(), false);
                    Logger.d(TAG, "<<===>>result1:" + result1 +" orderType="+orderType);
                }
            } else {
                // This delete order is also sent from parseHeartRateRespond, so the device can
                // receive it twice in one run.
                orderType = 201512305;
                sendOrderToDevice(orderType);
            }
            super.onPostExecute(result);
        }
    }
    /**
     * Saves the received sleep records and the local sleep cache list, then sends, or after a
     * reconnect resends, the sleep delete order 201512302.
     */
    private class DBSaveSleepDataTask extends AsyncTask<List<SleepData>, Integer, List<SleepData>> {

        @Override
        protected synchronized List<SleepData> doInBackground(List<SleepData>... params) {
            Log.d(TAG, "<<===>>Sleep->[doInBackground]");
            isSaveData = true;
            if (params[0] != null && params[0].size() > 0) {
                Logger.w(TAG, "保存的睡眠数据条数=" + params[0].size());
                dbService.saveSleepDataList(params[0]);
                // Saves whatever mLocalSleepDataList holds at this point; parseSleepRespond and
                // parseSleepData save and clear it right before starting this task.
                dbService.saveSleepCacheDataList(mLocalSleepDataList);
                mLocalSleepDataList.clear();
                mGetPedometerSleepDataList.clear();

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.d(TAG, "<<===>>Sleep->[onProgressUpdate]");
            Logger.i(TAG, "" + values[0]);
        }

        @Override
        protected void onCancelled() {
            Log.d(TAG, "<<===>>Sleep->[onCancelled]");
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(List<SleepData> result) {
            Log.d(TAG, "<<===>>Sleep->[onPostExecute]");
            Log.d(TAG, "<<===>>mConnected:" + mConnected);
            // With the link down, orderType is set to the delete order and connect is called;
            // discovery then resends it.
            if (!mConnected) {
                if (mBluetoothLeService != null){
                    mDeviceAddress = (String)(ConfigHelper.getSharePref(SynDataActivity4.this, "setting", "MAC_KEY", 1));
                    Log.d(TAG, "<<===>>mDeviceAddress:" + mDeviceAddress);
                    orderType = 201512302;
                    BluetoothLeService.NeedSynTime = false;
                    boolean result1 = mBluetoothLeService.connect(mDeviceAddress, getApplicationContext(), false);
                    Log.d(TAG, "<<===>>result1:" + result1 +" orderType="+orderType);
                }
            } else {
                // parseSleepRespond has already sent this delete order, so while connected the
                // device gets it a second time here.
                Log.d(TAG,"save sleep data ok ,now delete sleepdata!");
                orderType = 201512302;
                sendOrderToDevice(orderType);
            }
            super.onPostExecute(result);
        }
    }

    private void SetProgressPos(int i) {
        progress_horizontal.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Called 1200 ms after each service discovery. It sends whatever orderType holds, which is the
     * first order on a fresh start and the pending order after a reconnect.
     */
    private void getGattServiceAndSendData() {
        if (mBluetoothLeService != null) {
            mGattPedometerService = mBluetoothLeService.getPedometerGattService();
            Logger.i(TAG, "mGattPedometerService=" + mGattPedometerService + " Ch_1=" + mGattPedometerCharacteristic_1 + " Ch_2=" + mGattPedometerCharacteristic_2);

            sendOrderToDevice(orderType);
        }
    }
    /**
     * Builds the 11-byte time frame from the phone's local time. The year is split low byte first
     * (bytes[3] = year & 0xFF, bytes[4] = year >> 8), and the month is Calendar.MONTH + 1 because
     * Calendar counts months from 0.
     */
    private byte[] syncTimeToDevice(){
        Log.e(TAG, "==>>syncTimeToDevice()");
        byte[] bytes;
        bytes = new byte[11];
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        bytes[0] = 0x6e;
        bytes[1] = 0x01;
        // For a deviceType other than these three, bytes[2] stays 0.
        if (deviceType.equals("TX_6") || deviceType.equals("W01")) {
            bytes[2] = 0x15;
        } else if (deviceType.equals("L28H")) {
            bytes[2] = 0x0e;
        }
        bytes[3] = (byte) currentYear;
        bytes[4] = (byte) (currentYear >> 8);
        bytes[5] = (byte) (calendar.get(Calendar.MONTH) + 1);
        bytes[6] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        bytes[7] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        bytes[8] = (byte) calendar.get(Calendar.MINUTE);
        bytes[9] = (byte) calendar.get(Calendar.SECOND);
        bytes[10] = (byte) 0x8f;
        return bytes;
    }
    /**
     * Maps an order code to a frame. Most frames are five bytes, 0x6e, 0x01, a code byte, a
     * sub-code and 0x8f, with the code byte chosen by deviceType. The heart-rate frames are the
     * same for all types, and the sleep-state and time frames are longer. Nothing is built or sent
     * while the service is unbound.
     */
    private void sendOrderToDevice(int orderType) {
        Log.e(TAG,"==>>sendOrderToDevice.orderType: "+ orderType);
        Log.e(TAG,"==>>BluetoothLeService.isNeedPauseSyncing: "+ BluetoothLeService.isNeedPauseSyncing);
        Log.v(TAG,"向手环发送命令--解析设备类型"+deviceType+"--"+deviceTypes);
        // Marks the sync as waiting for a reply, which the watchdog reads as still busy only when
        // finishValue is 0 again.
        finishValue = -1 ;
        // With no service the order is dropped, but orderType keeps its value, so the discovery or
        // timeout path can send it later.
        if(mBluetoothLeService!=null) {
            switch (orderType) {
                case 201510200:
                    Log.w(TAG, "====》》》获取软件版本");
                    // deviceType is only ever "TX_6" or "L28H" as set in onCreate, so this branch
                    // chooses between those two code bytes.
                    if (deviceType.equals("TX_6") || deviceType.equals("TX_5")) {
                        bytes = new byte[]{0x6e, 0x01, 0x03, 0x03, (byte) 0x8f};
                    } else {
                        bytes = new byte[]{0x6e, 0x01, 0x02, 0x03, (byte) 0x8f};
                    }
                    break;
                case 201510300:
                    Log.w(TAG, "====》》》获取watchID");
                    if (deviceType.equals("TX_6") || deviceType.equals("TX_5")) {
                        bytes = new byte[]{0x6e, 0x01, 0x04, 0x01, (byte) 0x8f};
                    } else {
                        bytes = new byte[]{0x6e, 0x01, 0x03, 0x01, (byte) 0x8f};
                    }
                    break;
                case 201510800:
                    Log.w(TAG, "====》》》获取手环的电量");
                    if (deviceType.equals("TX_6") || deviceType.equals("TX_5")) {
                        bytes = new byte[]{0x6e, 0x01, 0x0f, 0x01, (byte) 0x8f};
                    } else {
                        bytes = new byte[]{0x6e, 0x01, 0x08, 0x01, (byte) 0x8f};
                    }
                    break;
                case 201511300:
                    Log.w(TAG, "====》》》获取个人信息");
                    if (deviceType.equals("TX_6") || deviceType.equals("TX_5")) {
                        bytes = new byte[]{0x6e, 0x01, 0x14, 0x01, (byte) 0x8f};
                    } else {
                        bytes = new byte[]{0x6e, 0x01, 0x0d, 0x01, (byte) 0x8f};
                    }
                    break;
                case 201512101:
                    Log.w(TAG, "====》》》获取运动总记录数");
                    if (deviceType.equals("TX_6") || deviceType.equals("TX_5")) {
                        bytes = new byte[]{0x6e, 0x01, 0x30, 0x01, (byte) 0x8f};
                    } else {
                        bytes = new byte[]{0x6e, 0x01, 0x15, 0x01, (byte) 0x8f};
                    }
                    break;
                case 201512102:
                    Log.w(TAG, "====》》》获取睡眠总记录数");
                    if (deviceType.equals("TX_6") || deviceType.equals("TX_5")) {
                        bytes = new byte[]{0x6e, 0x01, 0x30, 0x02, (byte) 0x8f};
                    } else {
                        bytes = new byte[]{0x6e, 0x01, 0x15, 0x02, (byte) 0x8f};
                    }
                    break;
                case 201510400:
                    Log.w(TAG, "====》》》获取运动详细数据");
                    isSynSportDataFinish = false;
                    if (deviceType.equals("TX_6") || deviceType.equals("TX_5")) {
                        bytes = new byte[]{0x6e, 0x01, 0x06, 0x01, (byte) 0x8f};
                    } else {
                        bytes = new byte[]{0x6e, 0x01, 0x04, 0x01, (byte) 0x8f};
                    }
                    break;
                case 201511800:
                    Log.w(TAG, "====》》》获取最新当天汇总的运动数据");
                    if (deviceType.equals("TX_6") || deviceType.equals("TX_5")) {
                        bytes = new byte[]{0x6e, 0x01, 0x1b, 0x01, (byte) 0x8f};
                    } else {
                        bytes = new byte[]{0x6e, 0x01, 0x12, 0x01, (byte) 0x8f};
                    }
                    break;
                // The heart-rate request and delete frames use the same bytes for every
                // deviceType.
                case 201514900:
                    Log.w(TAG, "====》》》获取心率数据");
                    bytes = new byte[]{0x6e, 0x01, 0x45,0x01, (byte) 0x8f};

                    break;
                case 201512305:
                    Log.w(TAG, "====》》》删除心率数据");
                    bytes = new byte[]{0x6e, 0x01, 0x32,0x05, (byte) 0x8f};
                    break;
                case 201512301:
                    Log.w(TAG, "====》》》手动删除运动数据");
                    if (deviceType.equals("TX_6") || deviceType.equals("TX_5")) {
                        bytes = new byte[]{0x6e, 0x01, 0x32, 0x01, (byte) 0x8f};
                    } else {
                        bytes = new byte[]{0x6e, 0x01, 0x17, 0x01, (byte) 0x8f};
                    }
                    break;
                case 201512302:
                    Log.w(TAG, "====》》》手动删除睡眠数据");
                    if (deviceType.equals("TX_6") || deviceType.equals("TX_5")) {
                        bytes = new byte[]{0x6e, 0x01, 0x32, 0x02, (byte) 0x8f};
                    } else {
                        bytes = new byte[]{0x6e, 0x01, 0x17, 0x02, (byte) 0x8f};
                    }
                    break;
                case 201512200:
                    Log.w(TAG, "====》》》请求睡眠详细数据");
                    if (deviceType.equals("TX_6") || deviceType.equals("TX_5")) {
                        bytes = new byte[]{0x6e, 0x01, 0x31, 0x01, (byte) 0x8f};
                    } else {
                        bytes = new byte[]{0x6e, 0x01, 0x16, 0x01, (byte) 0x8f};
                    }
                    break;
                case 201512304:
                    Log.w(TAG, "====》》》设置手动删除设置运动，睡眠数据模式");
                    if (deviceType.equals("TX_6") || deviceType.equals("TX_5")) {
                        bytes = new byte[]{0x6e, 0x01, 0x32, 0x04, (byte) 0x8f};
                    } else {
                        bytes = new byte[]{0x6e, 0x01, 0x17, 0x04, (byte) 0x8f};
                    }
                    break;
                case 201511400:
                    Log.w(TAG, "====》》》同步时间");
                    // The time frame is built at send time, so it holds the phone clock as of this
                    // call, not as of the 200 ms later send.
                    bytes =  syncTimeToDevice();
                    break;
                case 201514400:
                    Log.w(TAG, "====》》》获取睡眠状态");
                    // This order is an 8-byte frame, unlike the 5-byte ones; its reply is parsed
                    // by parseSleepMode.
                    if (deviceType.equals("TX_6") || deviceType.equals("TX_5")) {
                        bytes = new byte[]{0x6e, 0x01, 0x36, (byte) 0x80, 0x00, 0x00, 0x00, (byte) 0x8f};
                    } else {
                        bytes = new byte[]{0x6e, 0x01, 0x20, (byte) 0x80, 0x00, 0x00, 0x00, (byte) 0x8f};
                    }
                    break;
                   }

            // The frame built now is sent 200 ms later, even if a newer order is built meanwhile.
            final byte[] frame = bytes;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The service is checked again because onDestroy can clear it during the 200
                    // ms delay.
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.sendDataToPedometer(frame);
                    }

                }
            }, 200);
            // bytes must be non-null here; an unknown code before any frame was built would throw
            // at bytes.length.
            Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(bytes)+"--长度"+bytes.length);

        }
    }

    /**
     * mSportsDataListFromDb is loaded once in initView. mSportDataCacheList holds the hourly sums
     * until parseSportRespond saves them. mLocalSleepDataList holds the sleep records with
     * consecutive repeats removed.
     */
    private List<SportsData> mSportsDataListFromDb;
    private List<SportDataCache> mSportDataCacheList;
    private List<SleepData> mLocalSleepDataList;

    /**
     * Set false when the sport records are requested and true when their end reply arrives or the
     * sync-ending acknowledgement is parsed; the exit cases base IS_FINISH_DATA on it.
     */
    private boolean isSynSportDataFinish = false;
    /**
     * 保存运动数据缓存
     */

    private void saveSportDataToCache(SportsData mSportsData, float mStepLength) {
        // Adds one sport record to the hourly bucket for its date and hour, creating the bucket if
        // none exists. The timestamp is shifted by 28,800 seconds (eight hours) before TimesrUtils
        // splits it.
        Log.d(TAG, "--->saveSportDataToCache()");
        boolean find = false;
        long utcTime = mSportsData.sport_time_stamp + (8*60*60);
        long mDate = TimesrUtils.getUnixDate(utcTime);
        int mHour = TimesrUtils.getUnixHours(utcTime);
        Log.d("data-cache", "timesstamp,date,hour :" + mSportsData.sport_time_stamp + "," + mDate + "," + mHour);
        // Linear search; at most one bucket matches, and the loop stops there. Example: 300 then
        // 200 steps in the same hour at mStepLength 0.72625 give 500 steps and 217.875 + 145.25 =
        // 363.125 distance.
        for (SportDataCache mSportCache : mSportDataCacheList) {
            if (mSportCache.sportDataDate == mDate
                    && mSportCache.sportDataHour == mHour) {
                find = true;
                mSportCache.sportDataSteps += mSportsData.sport_steps;
                mSportCache.sportDataDis += mSportsData.sport_steps * mStepLength;
                mSportCache.sportDataCal += mSportsData.sport_cal;
                Log.d("data-cache", "update record");
                break;
            }
        }
        if (!find) {
            // A new bucket starts with this record's steps and calories, and with distance as
            // steps × mStepLength.
            SportDataCache spCache = new SportDataCache(mDate, mHour, mSportsData.sport_steps, mSportsData.sport_cal, mSportsData.sport_steps * mStepLength);
            mSportDataCacheList.add(spCache);
            Log.d("data-cache", "add a record");
        }
    }

    /**
     * Returns true when the stored records loaded at start are null or empty, and false when any
     * stored record has exactly the same timestamp; no time window is applied.
     */
    private boolean isUniqueSportData(SportsData newData) {
        if (mSportsDataListFromDb == null || mSportsDataListFromDb.size() == 0) {
            return true;
        }

        for (SportsData mData : mSportsDataListFromDb) {
            if (newData.sport_time_stamp == mData.sport_time_stamp) {
                return false;
            }
        }
        return true;
    }

    /**
     * The back key is consumed, so Android does not close the screen itself. FINISH_CLOSE finishes
     * through mHandler instead, so the caller still gets RESULT_DATA_LOADED with IS_FINISH_DATA;
     * other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "<<=>>KEYCODE_BACK");
            isBack = true;
            mHandler.sendEmptyMessage(FINISH_CLOSE);
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }




}
