/*
 * Pairs a pedometer band over Bluetooth LE and binds it to the current user on the server. It
 * scans for bands whose names match the type in PublicData.mSelectDeviceType and shows up to four
 * of them as tappable rows. A tap connects through BluetoothLeService and starts a chain of
 * commands: GATT broadcasts reach mGattUpdateReceiver, replies go to parseBytesArray, and that
 * picks the next orderType for sendOrderToDevice. HTTP checks run on worker threads and report
 * back only through mHandler messages. Shared flags such as Needresponse, isNeedConnect,
 * NotReConnect and AlreadyReturn decide what each callback may do, and randomCode tags timeout
 * messages so stale ones are ignored.
 */
package cn.selnorex.pedometer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.technaxx.activity.R;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

import service.BluetoothLeService;
import service.DBService;
import service.HttpResDataService;
import service.SynBlueToothDataService;

import utils.ConfigHelper;
import utils.DialogUtil;
import utils.HttpUtil;
import utils.Logger;
import utils.NumberUtils;
import utils.PropertiesUtil;
import utils.PublicData;
import utils.UIHelper;

/**
 *设备扫描显示界面
 */
public class DeviceSearchingActivity extends Activity {
    private final static String TAG = "DeviceSearchingActivity";

    /**
     * Request code passed to startActivityForResult when btn_next_clicked asks the user to switch
     * Bluetooth on.
     */
    private static final int REQUEST_ENABLE_BT = 2111;

    /**
     * Taken from BluetoothManager in onCreate; scanLeDevice and the two timeout cases in mHandler
     * use it to start and stop the LE scan and to read bonded devices.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set and cleared only by mProfileListener when the headset profile proxy connects or
     * disconnects.
     */
    private BluetoothHeadset mBluetoothHeadset;
    private BluetoothGattService mGattPedometerService;
    private DBService dbService;
    /**
     * Message codes for mHandler. The runnables also send plain codes -4 to 3 for HTTP and parse
     * errors, so these values stay clear of that range and fall outside the handler's default
     * branch.
     */
    private final static int BindingSuccess = 0x0B03;
    private final static int Alreadybinding_FAIL = 0x0B04;
    private final static int SameTypeBinding_FAIL = 0x0B05;
    private final static int NetWorkError = 0x0B06;
    /**
     * BINDTIMEOUT and SCANLISTTIMEOUT are sent delayed with arg1 set to the randomCode of that
     * moment; the handler acts only if randomCode still matches, so a newer scan or tap cancels
     * older timeouts.
     */
    private final static int BINDTIMEOUT = 0x0B07;
    private final static int ContinueBinding = 0x0B17;
    private final static int SCANLISTTIMEOUT = 0x0B08;

    /**
     * The scan list stops 10 s after a scan starts; a tapped device has 50 s from the tap to
     * finish binding before the failure screen is shown.
     */
    private static final long SCAN_DEVLIST_PERIOD = 1000 * 10; // 10 seconds
    private static final long BIND_PERIOD = 1000 * 50; // 50 seconds

    /**
     * Counts which goal acknowledgement has arrived in the 0x0D/0x1E branch of parseBytesArray.
     */
    private int setGoal = 0;
    /**
     * Set true only in the BindingSuccess case; from then on btn_next_clicked opens MainActivity
     * instead of scanning again.
     */
    private boolean IsFindDevice = false;

    private UIHelper mUiHelper;

    private ProgressDialog mProgressDialog = null;
    private ImageView comfirm_bind;
    private Button btn_next = null;
    private boolean DisMissH1 = false;
    private FrameLayout layout_devlist;
    private ImageView img_result;
    private ImageButton btn_left;
    private TextView tv_dev1, tv_dev2, tv_dev3, tv_dev4;
    private TextView tv_tip;
    private TextView tv_result;
    /**
     * Static, so the last version read from a band is kept across instances; ContinueBinding
     * compares main and sub parts with the server version and UploadFwVerRunnable sends them.
     */
    private static int firmWareSubVersion = 0;
    private static int firmWareMainVersion = 0;
    private static int firmWareExtraVersion = 0;
    private ImageView imageview_pedometer;
    private RelativeLayout mLayout_bind_result;

    /**
     * Device ID read from the ID reply, cleared at each tap; sent as watchId in every HTTP request
     * and shown as D/N in the toast and the already-bound dialog.
     */
    private String Sn = "";
    private String hardWareVersion = "";
    private String deviceNameIs;
    /**
     * Step of the command chain last sent to the band. Small values 0 to 17 and the large
     * 2015xxxxx codes select frames in sendOrderToDevice; the reconnect rules in
     * mGattUpdateReceiver act only while it is 8 or less.
     */
    private int orderType = 0;
    private int retValue = 0;
    /**
     * Retry counter reset by scanLeDevice and by each tap; disconnects retry while it is below 50,
     * GATT timeouts while it is below 7.
     */
    private int reconnectCount = 0;
    /**
     * When true, a later ACTION_GATT_SERVICES_DISCOVERED resends the current orderType instead of
     * restarting the chain at 0.
     */
    private boolean reconnectFlag = false;
    /**
     * Once true, BINDTIMEOUT and SCANLISTTIMEOUT are ignored; set by every handler result and by
     * onResume after the first resume.
     */
    private boolean AlreadyReturn = false;
    /**
     * Drawn fresh before each timeout message is sent; only the message carrying the latest value
     * can take effect.
     */
    private int randomCode;
    /**
     * Seeded with a fixed value in onCreate, so each instance draws the same sequence of codes.
     */
    private Random rand;
    /**
     * parseBytesArray reads band replies only while this is true and auto sync in
     * SynBlueToothDataService is off.
     */
    private boolean Needresponse = false;

    /**
     * Index 0 to 3 belongs to the rows tv_devlist_1 to tv_devlist_4; devices added past the fourth
     * are kept but never shown or selectable.
     */
    private List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
    private RelativeLayout layout_showpair;

    /**
     * Address of the tapped device; every connect call in this class uses it and BindingSuccess
     * stores it under MAC_KEY.
     */
    private String mDeviceAddress;
    /**
     * True while an LE scan runs; btn_next_clicked does nothing while it is set, and the back key
     * stops the scan instead of closing the screen.
     */
    private boolean mScanning;

    private BluetoothLeService mBluetoothLeService;
    /**
     * Tracks whether the service is bound and the receiver registered, so onStart and onStop pair
     * bindLeService with unbindService exactly once; mHandler drops all messages while it is
     * false.
     */
    private boolean mIsBind = false;
    /**
     * Lets the first onResume start a scan automatically; later resumes only close the dialog.
     */
    private boolean isFirstCreate = false;
    /**
     * Public flag read in ContinueBinding; the firmware update screen opens only while it is true
     * and it is cleared when it opens.
     */
    public boolean is_showupdatefirm = false;

    private boolean mConnected = false;
    private Timer timeOutTimer;
    /**
     * ACTION_GATT_SERVICES_DISCOVERED sends a command only when this is true and clears it, so
     * each connect request produces one command.
     */
    private boolean isNeedConnect = false;
    private HttpUtil mHttpUtil = null;
    /**
     * Set by ContinueBinding before reconnecting; the next services-discovered event consumes it
     * and sends orderType 2 instead of 0.
     */
    private boolean CanContinueBind = false;
    /**
     * While true, disconnects and GATT timeouts do not trigger a reconnect; set once the ID is
     * read or a server answer ends the flow.
     */
    private boolean NotReConnect = false;
    /**
     * Written by CheckNewFirmWare on a worker thread and read by the ContinueBinding case after
     * that thread posts its message.
     */
    private String serverFWVer = "";
    /**
     * BINDTIMEOUT acts only in step 2 and SCANLISTTIMEOUT only in step 1.
     */
    private int curBindStep = 0; // 当前绑定步骤，1 搜索设备，2 绑定
    /**
     * Set by a row tap and consumed by the display-format acknowledgement, so that branch starts
     * BindRunnable only once per tap.
     */
    private boolean isNeedBind = false;

    /**
     * Created in onCreate on the main thread, so handleMessage updates views on the UI thread even
     * when worker threads post to it.
     */
    private Handler mHandler;

    /**
     * Receives the GATT broadcasts of BluetoothLeService while the activity is bound; it keeps the
     * connection alive during the chain and forwards band data to parseBytesArray.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);
            if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
            } else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;
                Log.d(TAG, "disconcted  ordertype:" + orderType + "reconnectcount:" + reconnectCount + "  CanContinueBind:" + CanContinueBind);
                Logger.e(TAG, NotReConnect + "  orderType disconnect********" + orderType + "      " + reconnectCount);
                // Reconnects on a drop only in the early chain (orderType up to 8) and at most 50
                // times. Example: a drop while orderType is 6 and reconnectCount is 3 raises the
                // count to 4 and reconnects; reconnectFlag makes the next discovery resend order
                // 6.
                if (orderType <= 8 && reconnectCount < 50) {
                    if (NotReConnect) {
                        Log.d(TAG, "Not allow reconnect");
                    } else {
                        Log.d(TAG, ">>reconnect... ordertype:" + orderType);
                        reconnectFlag = true;
                        isNeedConnect = true;
                        retValue = 0;
                        reconnectCount++;
                        // Orders 0 and 1 (version and ID requests) reconnect without a time sync;
                        // later orders ask the service to sync time on reconnect.
                        if (orderType <= 1) {
                            mBluetoothLeService.NeedSynTime = false;
                        } else {
                            mBluetoothLeService.NeedSynTime = true;
                        }
                        Needresponse = true;
                        mBluetoothLeService.SendTimeOut = true;
                        mBluetoothLeService.connect(mDeviceAddress);
                    }
                }
            } else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_TIMEOUT".equals(action)) {
                Logger.e(TAG, "Bluetooth TIMEOUT .....");
                // A timeout within the first eight orders resends the same command without
                // reconnecting, up to 7 attempts in total counted with the disconnect retries.
                if (orderType <= 8 && reconnectCount < 7) {
                    Logger.e(TAG, NotReConnect + "  orderType timeout********" + orderType + "      " + reconnectCount);
                    if (NotReConnect) {
                        Log.d(TAG, "Not allow reconnect");
                    } else {
                        Log.d(TAG, ">>reconnect... ordertype:" + orderType);
                        reconnectFlag = true;
                        isNeedConnect = true;
                        retValue = 0;
                        reconnectCount++;
                        sendOrderToDevice(orderType);
                    }
                } else if (reconnectCount >= 7) {
                    // After 7 retries, whatever the orderType, a BINDTIMEOUT fires 8 s later with
                    // a new randomCode; the handler shows failure only if binding has not ended
                    // and curBindStep is 2.
                    Message msg = Message.obtain();
                    randomCode = rand.nextInt(20000);
                    msg.arg1 = randomCode;
                    msg.what = BINDTIMEOUT;
                    mHandler.sendMessageDelayed(msg, 1000 * 8);
                }
            } else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                if (mBluetoothLeService != null)
                    mBluetoothLeService.SendTimeOut = true;
                Log.d(TAG, "DISOVERD:" + reconnectFlag + "ordertype:" + orderType + " isNeedConnect:" + isNeedConnect);
                // Commands start only after the services are discovered. If isNeedConnect is false
                // the event is only logged, which is how a cancelled dialog or the back key stops
                // the chain.
                if (isNeedConnect) {

                    isNeedConnect = false;
                    NotReConnect = false;
                    retValue = 0;
                    Log.d(TAG, "reflag:" + reconnectFlag + "ordertype:" + orderType);
                    // Three cases: after the server check (CanContinueBind) send the personal data
                    // order 2; on a fresh connect start again at order 0; on a reconnect keep the
                    // order that was in progress.
                    if (CanContinueBind) {
                        orderType = 2;
                        CanContinueBind = false;
                    } else if (!reconnectFlag) {
                        orderType = 0;
                    }
                    sendOrderToDevice(orderType);
                }
            } else if ("cn.mfp.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
                // Raw reply frame from the band; parseBytesArray returns at once on null.
                byte[] bytes = intent.getByteArrayExtra("cn.mfp.selnorex.pedometer.service.EXTRA_DATA");
                Logger.e(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(bytes));
                parseBytesArray(bytes);
            }
        }
    };

    /**
     * Keeps a direct reference to the BluetoothLeService through its local binder; onStop clears
     * it and every use in this class checks or assumes it was set by this callback.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Handles taps on the four device rows; a tap picks the matching deviceList entry, marks the
     * row and starts connecting.
     */
    private View.OnClickListener clicklisten1 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_devlist_1:
                case R.id.tv_devlist_2:
                case R.id.tv_devlist_3:
                case R.id.tv_devlist_4:
                    // A row whose slot in deviceList is still empty leaves device null, so nothing
                    // happens except isNeedBind being set.
                    BluetoothDevice device = null;
                    int selectIndex = 0;
                    switch (view.getId()) {
                        case R.id.tv_devlist_1:
                            if (deviceList.size() > 0)
                                device = deviceList.get(0);
                            selectIndex = 1;
                            isNeedBind = true;
                            break;
                        case R.id.tv_devlist_2:
                            if (deviceList.size() > 1)
                                device = deviceList.get(1);
                            selectIndex = 2;
                            isNeedBind = true;
                            break;
                        case R.id.tv_devlist_3:
                            if (deviceList.size() > 2)
                                device = deviceList.get(2);
                            selectIndex = 3;
                            isNeedBind = true;
                            break;
                        case R.id.tv_devlist_4:
                            if (deviceList.size() > 3)
                                device = deviceList.get(3);
                            selectIndex = 4;
                            isNeedBind = true;
                            break;
                    }
                    // Clearing the marks first leaves only the tapped row with the selection icon.
                    if (device != null) {
                        clean_selectState();
                        // The icon is scaled for the screen through UIHelper.computeHeightScale
                        // and must have bounds set before setCompoundDrawables can draw it.
                        Drawable nav_up = getResources().getDrawable(R.drawable.icon_select_device);
                        nav_up.setBounds(0, 0, mUiHelper.computeHeightScale(30), mUiHelper.computeHeightScale(30));
                        switch (selectIndex) {
                            case 1:
                                tv_dev1.setCompoundDrawables(null, null, nav_up, null);
                                break;
                            case 2:
                                tv_dev2.setCompoundDrawables(null, null, nav_up, null);
                                break;
                            case 3:
                                tv_dev3.setCompoundDrawables(null, null, nav_up, null);
                                break;
                            case 4:
                                tv_dev4.setCompoundDrawables(null, null, nav_up, null);
                                break;
                        }
                        // Moving to step 2 makes any pending SCANLISTTIMEOUT a no-op and lets
                        // BINDTIMEOUT act; the scan is stopped before connecting.
                        curBindStep = 2;
                        mDeviceAddress = device.getAddress();
                        scanLeDevice(false);
                        // Relies on mProgressDialog having been created by btn_next_clicked, which
                        // starts the scan that fills the rows; the scanning dialog is replaced
                        // only if it was already dismissed.
                        if (!mProgressDialog.isShowing())
                            mProgressDialog = ProgressDialog.show(DeviceSearchingActivity.this, null, getString(R.string.connect),
                                    true, true);
                        mProgressDialog.setCanceledOnTouchOutside(false);
                        // Any key on the dialog clears Needresponse and isNeedConnect, so a
                        // pending discovery sends nothing and later replies are ignored. Returning
                        // false lets the key be handled normally, so back still cancels the
                        // dialog.
                        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                                 KeyEvent event) {

                                if (mBluetoothLeService != null) {
                                    Needresponse = false;
                                    isNeedConnect = false;
                                }
                                return false;
                            }
                        });
                        // Starts the 50 s bind timeout; a new randomCode also makes any earlier
                        // timeout message stale.
                        Message msg = Message.obtain();
                        randomCode = rand.nextInt(20000);
                        msg.arg1 = randomCode;
                        msg.what = BINDTIMEOUT;
                        mHandler.sendMessageDelayed(msg, BIND_PERIOD);

                        if (mBluetoothLeService != null) {
                            // The reset and connect run 1 s after the scan stops. Every chain flag
                            // is reset here so a second tap starts from order 0 with an empty ID,
                            // a zero goal counter and a zero retry count.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AlreadyReturn = false;
                                    isNeedConnect = true;
                                    reconnectFlag = false;
                                    NotReConnect = false;
                                    CanContinueBind = false;
                                    orderType = 0;
                                    setGoal = 0; // the goals are sent again from the step goal
                                    mBluetoothLeService.NeedSynTime = false;
                                    Sn = "";
                                    hardWareVersion = "";
                                    reconnectCount = 0;
                                    Needresponse = true;
                                    mBluetoothLeService.SendTimeOut = true;
                                    mBluetoothLeService.connect(mDeviceAddress);
                                }
                            }, 1000);

                        }
                    }
                    break;
            }
        }
    };

    boolean mIsBindSuccess = false;
    /**
     * Receives the headset profile proxy asynchronously after listBleDev asks for it.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {

        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = (BluetoothHeadset) proxy;
            }
        }

        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = null;
            }
        }
    };

    /**
     * Called by the LE scan off the UI thread; the work is moved to runOnUiThread because it
     * changes deviceList and the row views, which other UI code reads.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @SuppressLint("NewApi")
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    // Both the filter and the row update run on the UI thread, so deviceList is
                    // only changed from one thread here.
                    runOnUiThread(new Runnable() {


                        @Override
                        public void run() {
                            Logger.i(TAG, "device.getUuids=" + device.getUuids());
                            Logger.e(TAG, "device.getdevice11=" + device.getName());
                            //如果怕扫描到其他设备干扰可以设置设备名称等
                            if (device.getName() != null && device.getName().length() > 8 && isSameType(device.getName())) {
                                Log.v(TAG, "device.getdevice22=" + device.getName());

                                // Only names longer than 8 characters whose first four characters
                                // match the selected type get here. The length check also keeps
                                // isSameType from reading past a short name. Duplicates are
                                // skipped by BluetoothDevice equality.
                                if (!deviceList.contains(device)) {
                                    deviceList.add(device);
                                    Log.d(TAG, "find a dev: " + device.getAddress());
                                    Log.v(TAG, "device.getdevice33=" + deviceList.size());
                                    Log.d(TAG, "-->>deviceNameIs" + device.getName());
                                    // Changes only the displayed text, not the device: a name
                                    // starting TX_ is shown with TX- instead, and one starting
                                    // TX-73 is shown as TX-72 followed by the rest. Example:
                                    // TX_6ABCDE is shown as TX-6ABCDE.
                                    if ((device.getName() != null) && device.getName().toString().substring(0, 3).equals("TX_")) {
                                        deviceNameIs = "TX-" + device.getName().toString().substring(3, device.getName().toString().length());
                                    }
                                    if ((device.getName() != null) && device.getName().toString().substring(0, 5).equals("TX-73")) {
                                        deviceNameIs = "TX-72" + device.getName().toString().substring(5, device.getName().toString().length());
                                    }
                                    // The new size picks the row, so the first device fills row 1.
                                    // Case 0 cannot occur after an add, and a fifth device matches
                                    // no case and is not shown. deviceNameIs is cleared after use
                                    // so the next device shows its own name unless renamed too.
                                    switch (deviceList.size()) {
                                        case 0:
                                            tv_dev1.setText("");
                                            tv_dev2.setText("");
                                            tv_dev3.setText("");
                                            tv_dev4.setText("");
                                            break;
                                        case 1:
                                            if (deviceNameIs != null) {
                                                tv_dev1.setText(deviceNameIs);
                                                deviceNameIs = null;
                                            } else {
                                                tv_dev1.setText(device.getName());
                                            }
                                            break;
                                        case 2:
                                            if (deviceNameIs != null) {
                                                tv_dev2.setText(deviceNameIs);
                                                deviceNameIs = null;
                                            } else {
                                                tv_dev2.setText(device.getName());
                                            }
                                            break;
                                        case 3:
                                            if (deviceNameIs != null) {
                                                tv_dev3.setText(deviceNameIs);
                                                deviceNameIs = null;
                                            } else {
                                                tv_dev3.setText(device.getName());
                                            }
                                            break;
                                        case 4:
                                            if (deviceNameIs != null) {
                                                tv_dev4.setText(deviceNameIs);
                                                deviceNameIs = null;
                                            } else {
                                                tv_dev4.setText(device.getName());
                                            }
                                            break;
                                    }
                                }

                                Log.d(TAG, "find a device:" + mDeviceAddress);

                            }
                        }
                    });
                }
            };

    /**
     * Asks the server whether the band ID in Sn is already bound. It runs on a worker thread and
     * answers only through mHandler: 7789 continues with the firmware check, 0 reports the band as
     * bound elsewhere, and any other code goes to the error dialog.
     */
    Runnable CheckBindRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "---BindRunnable---");

            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(DeviceSearchingActivity.this, R.raw.server);
            // Server URLs come from the raw properties resource; the second argument is only the
            // fallback used when the key is missing.
            String url = pu.getPropsObj().getProperty("server.bind.check", "127.0.0.1");
            Log.d(TAG, "请求地址：" + url);

            String method = "post";
            String params = "watchId=" + Sn;
            Log.w(TAG, "watchid" + Sn + "长度" + Sn.length());
            // httpReq blocks this worker thread; its status code and the body left in
            // mHttpUtil.httpResponseResult are both passed to commonParse.
            int respondStatus = mHttpUtil.httpReq(method, url, params);

            String respondBody = mHttpUtil.httpResponseResult;

            HttpResDataService httpResDataService = new HttpResDataService(getApplicationContext());
            // commonParse turns status and body into a result code; -4 to 3 are the shared error
            // and success codes, and other values come from the server reply.
            int result = httpResDataService.commonParse(respondStatus, respondBody, "18");
            Log.i(TAG, "------------->>>:" + result);
            String msg;

            switch (result) {
                case -4:
                    mHandler.obtainMessage(-4, "IOException!").sendToTarget();
                    break;
                case -3:
                    mHandler.obtainMessage(-3, "ParseException!").sendToTarget();
                    break;
                case -2:
                    mHandler.obtainMessage(-2, "ClientProtocolException!").sendToTarget();
                    break;
                case -1:
                    mHandler.obtainMessage(-1, "SERVER IS NOT RESPOND!").sendToTarget();
                    break;
                case 0:
                    // The message text for the already-bound case is read from preferences; the
                    // handler shows its own text built from Sn.
                    msg = (String) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "OTHER_BINDEMAIL_ITEM", 1);
                    Log.e(TAG, "msg=>>" + msg);
                    mHandler.obtainMessage(Alreadybinding_FAIL, msg).sendToTarget();
                    break;
                case 2:
                    mHandler.obtainMessage(2, "ERROR RESPOND INFO!").sendToTarget();
                    break;
                case 3:
                    mHandler.obtainMessage(3, "JSONException!").sendToTarget();
                    break;
                // This check does not bind; it hands over to CheckNewFirmWare, which always ends
                // by posting ContinueBinding if it completes.
                case 7789:
                    // The newest firmware is read first; CheckNewFirmWare then continues binding.
                    new Thread(CheckNewFirmWare).start();
                    break;
                default:
                    mHandler.obtainMessage(-4, "IOException!").sendToTarget();
                    break;
            }
        }
    };

    /**
     * Reports the band's firmware version to the server after a successful bind; success only
     * logs, errors go to the handler's error dialog.
     */
    Runnable UploadFwVerRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "---UploadFwVerRunnable---");

            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(DeviceSearchingActivity.this, R.raw.server);
            String url = pu.getPropsObj().getProperty("server.uploadFwVer", "127.0.0.1");
            Log.d(TAG, "请求地址：" + url);

            String method = "post";
            // The sub version is padded to two digits. Example: main 1 and sub 5 send
            // firmwareVersion=1.05.
            String params = "watchId=" + Sn + "&firmwareVersion=" + String.valueOf(firmWareMainVersion) + "." + String.format("%02d", firmWareSubVersion);
            Log.d(TAG, "upload firmWare Ver params: " + params);

            int respondStatus = mHttpUtil.httpReq(method, url, params);

            String respondBody = mHttpUtil.httpResponseResult;

            HttpResDataService httpResDataService = new HttpResDataService(getApplicationContext());
            int result = httpResDataService.commonParse(respondStatus, respondBody, "100");
            Log.i(TAG, "------------->>>:" + result);
            switch (result) {
                case -4:
                    mHandler.obtainMessage(-4, "IOException!").sendToTarget();
                    break;
                case -3:
                    mHandler.obtainMessage(-3, "ParseException!").sendToTarget();
                    break;
                case -2:
                    mHandler.obtainMessage(-2, "ClientProtocolException!").sendToTarget();
                    break;
                case -1:
                    mHandler.obtainMessage(-1, "SERVER IS NOT RESPOND!").sendToTarget();
                    break;
                case 0:
                    Log.e(TAG, "upload FirmWare Version Sucessful!");
                    break;
                case 2:
                    mHandler.obtainMessage(2, "ERROR RESPOND INFO!").sendToTarget();
                    break;
                case 3:
                    mHandler.obtainMessage(3, "JSONException!").sendToTarget();
                    break;
                default:
                    mHandler.obtainMessage(-4, "IOException!").sendToTarget();
                    break;
            }
        }
    };

    /**
     * Reads the newest firmware version from the server with a GET, stores it in serverFWVer and
     * posts ContinueBinding, which compares it with the band's version and either opens the update
     * screen or reconnects to finish binding.
     */
    Runnable CheckNewFirmWare = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "---CheckNewFireWare---");

            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(DeviceSearchingActivity.this, R.raw.server);
            String url = pu.getPropsObj().getProperty("server.fireware.check", "http://app-server.example/common/api/get_firmware_info");
            Log.d(TAG, "请求地址：" + url);

            mHttpUtil.httpGetReq(url);
            String respondBody = mHttpUtil.httpResponseResult;
            // An unparsable or non-zero reply yields an empty string, and ContinueBinding then
            // treats the server version as 0.0.
            serverFWVer = parseServerNewFW(respondBody);
            mHandler.obtainMessage(ContinueBinding, "ContinueBind!").sendToTarget();
        }
    };

    /**
     * Binds the band ID to the logged-in user on the server, the last step after all settings have
     * been sent. Result 0 leads to BindingSuccess, 7782 to the already-bound dialog, 7795 to the
     * same-type refusal, and other codes to the error dialog.
     */
    Runnable BindRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "---BindRunnable---");

            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(DeviceSearchingActivity.this, R.raw.server);
            Properties props = pu.getPropsObj();
            String url = props.getProperty("server.bind.bind", "http://app-server.example/sport/api/device_bind");
            Log.d(TAG, "请求地址：" + url);

            String method = "post";
            String uid = (String) ConfigHelper.getCommonSharePref(DeviceSearchingActivity.this, "setting", "CURRENT_USERID_ITEM", 1);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal1 = Calendar.getInstance();
            String watchTime = sdf.format(cal1.getTime());
            // The form carries the user ID from preferences, the band ID, the selected device
            // type, isDefault=1 and today's date as yyyy-MM-dd.
            String params = "userId=" + uid + "&watchId=" + Sn + "&watchType=" + PublicData.mSelectDeviceType + "&isDefault=1&watchTime=" + watchTime;
            Log.e(TAG, "当前绑定的8请求" + PublicData.mBindDeviceType + PublicData.mSelectDeviceType);

            Log.d(TAG, "请求地址params：" + params);

            int respondStatus = mHttpUtil.httpReq(method, url, params);

            String respondBody = mHttpUtil.httpResponseResult;
            Log.w(TAG, "------------->>>respondBody" + respondBody);
            HttpResDataService httpResDataService = new HttpResDataService(getApplicationContext());
            int result = httpResDataService.commonParse(respondStatus, respondBody, "4");
            Log.i(TAG, "------------->>>:" + result);
            String msg;

            switch (result) {
                case -4:
                    mHandler.obtainMessage(-4, "IOException!").sendToTarget();
                    break;
                case -3:
                    mHandler.obtainMessage(-3, "ParseException!").sendToTarget();
                    break;
                case -2:
                    mHandler.obtainMessage(-2, "ClientProtocolException!").sendToTarget();
                    break;
                case -1:
                    mHandler.obtainMessage(-1, "SERVER IS NOT RESPOND!").sendToTarget();
                    break;
                case 0:
                    mHandler.obtainMessage(BindingSuccess, "BingOK!").sendToTarget();
                    break;
                case 2:
                    mHandler.obtainMessage(2, "ERROR RESPOND INFO!").sendToTarget();
                    break;
                case 3:
                    mHandler.obtainMessage(3, "JSONException!").sendToTarget();
                    break;
                case 7782:
                    msg = (String) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "OTHER_BINDEMAIL_ITEM", 1);
                    Log.e(TAG, "msg=>>" + msg);
                    mHandler.obtainMessage(Alreadybinding_FAIL, msg).sendToTarget();
                    break;
                case 7795:
                    mHandler.obtainMessage(SameTypeBinding_FAIL, "").sendToTarget();
                    break;
                default:
                    mHandler.obtainMessage(-4, "IOException!").sendToTarget();
                    break;
            }

        }
    };

    /**
     * Binds BluetoothLeService and registers mGattUpdateReceiver together; onStop undoes both
     * together under the same mIsBind flag, so they must stay paired.
     */
    public void bindLeService() {
        mIsBind = true;
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
    }

    /**
     * onStop unbinds; coming back to the screen (home, screen off) binds again, so the handler,
     * the receiver and the taps work as before. onCreate has already bound for the first start.
     */
    @Override
    protected void onStart() {
        // onCreate binds before the first onStart, so this only rebinds after onStop has released
        // the service.
        super.onStart();
        if (!mIsBind) {
            bindLeService();
        }
    }

    @Override
    public void onDestroy() {
        Logger.w(TAG, "onDestroy()-->");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the LE scan whenever the screen loses focus; scanning resumes only through
        // btn_next_clicked.
        scanLeDevice(false);
    }

    /**
     * Builds the frame for one step of the chain and writes it to the band. The frames for orders
     * -1, 0 and 1 and most settings differ by the selected type, TX-7 using different command
     * bytes from the others. The reply to each frame arrives later in parseBytesArray, which
     * decides the next order.
     */
    private void sendOrderToDevice(int orderType) {
        if (mBluetoothLeService != null) {
            Log.i(TAG, "==>>sendOrderToDevice: orderType = " + orderType);
        }
        Log.i(TAG, "==>>sendOrderToDevice: PublicData.selectDeviceName = " + PublicData.mSelectDeviceType);
        byte[] bytes = null;

        // An order not listed here leaves bytes null and null is still passed to the service; only
        // the final log is skipped.
        switch (orderType) {
            // Orders -1, 0 and 1 are fixed five-byte requests; only the third and fourth bytes
            // change with the type and the order.
            case -1:
                if (PublicData.mSelectDeviceType.equals("TX-7")) {
                    System.out.println("==>>此时要用L28H的协议获取固件版本");
                    bytes = new byte[]{(byte) 0x6E, 0x01, 0x02, 0x02, (byte) 0x8F};
                } else {
                    System.out.println("==>>此时要用L28T+W01的协议获取固件版本");
                    bytes = new byte[]{(byte) 0x6E, 0x01, 0x03, 0x02, (byte) 0x8F};
                }
                break;
            case 0:
                if (PublicData.mSelectDeviceType.equals("TX-7")) {
                    System.out.println("==>>此时要用L28H的协议获取软件版本");
                    bytes = new byte[]{(byte) 0x6E, 0x01, 0x02, 0x03, (byte) 0x8F};
                } else {
                    System.out.println("==>>此时要用L28T+W01的协议获取软件版本");
                    bytes = new byte[]{(byte) 0x6E, 0x01, 0x03, 0x03, (byte) 0x8F};
                }
                break;
            case 1:
                if (PublicData.mSelectDeviceType.equals("TX-7")) {
                    System.out.println("==>>此时要用L28H的协议获取ID");
                    bytes = new byte[]{(byte) 0x6E, 0x01, 0x03, 0x01, (byte) 0x8F};
                } else {
                    System.out.println("==>>此时要用L28T+W01的协议获取ID");
                    bytes = new byte[]{(byte) 0x6E, 0x01, 0x04, 0x01, (byte) 0x8F};
                }
                break;
            case 2:
                // Sending the personal data also switches the screen to the pair confirmation
                // layout; the band's 0x12/0x0B reply then decides between continuing and failure.
                bytes = GetSynPerSonData();
                Set_DisplayStatus(3);
                Logger.i(TAG, "同步个人信息**********");
                break;
            case 3:
                bytes = SynTimeToZefit();
                break;
            case 4:
                bytes = CleanReminds();
                break;
            case 5:
                bytes = SetDisPlayUnit();
                break;
            case 6:
                // Clamps the step goal: above 99000 becomes 99999, zero or below becomes 7000.
                // Example: 120000 is sent as 99999.
                int step = (Integer) ConfigHelper.getSharePref(this, "setting", "total_target_steps_key", 2);
                if (step > 99000) {
                    step = 99999;
                } else if (step <= 0) {
                    step = 7000;
                }
                bytes = TabGoalsActivity.GetStepsBytes(step);
                break;
            case 7:
                // Calorie goal is kept between 1 and 5000, with 350 used for zero or below.
                int cals = (Integer) ConfigHelper.getSharePref(this, "setting", "total_target_calories_key", 2);
                if (cals <= 0) {
                    cals = 350;
                } else if (cals > 5000) {
                    cals = 5000;
                }
                bytes = TabGoalsActivity.GetCalorieBytes(cals);
                break;
            case 8:
                // Distance goal is clamped to 1..500, defaulting to 5; it is sent in meters.
                // Example: 5 with unit 0 gives 5 × 1609.344 = 8046.72, sent as 8046; with any
                // other unit it is sent as 5000.
                int dis = (Integer) ConfigHelper.getSharePref(this, "setting", "total_target_distance_key", 2);
                if (dis <= 0) {
                    dis = 5;
                } else if (dis > 500) {
                    dis = 500;
                }

                String unit = (String) ConfigHelper.getSharePref(this, "setting", "heightunit", 1);

                double meters = dis * 1609.344;
                if (unit.equals("0")) //ft
                {
                    bytes = TabGoalsActivity.GetDistanceBytes((int) meters);
                } else {
                    bytes = TabGoalsActivity.GetDistanceBytes(dis * 1000);
                }
                break;
            case 9:
                bytes = getNotificationBytes();
                break;

            case 16:
                bytes = getAutoSleepTimeBytes();
                break;
            case 17:
                bytes = getAntiActivityBytes();
                break;
            // Active minutes goal, reached only for TX-7 after the distance goal; the value from
            // preferences is passed on unchanged.
            case 201513003:
                int min = (Integer) ConfigHelper.getSharePref(this, "setting", "total_target_active_minutes_key", 2);
                if (min == 0) {
                    min = 0;
                }
                bytes = TabGoalsActivity.GetMinuteBytes(min);
                break;
            case 201513500:
                bytes = setDisplayFormat();
                break;
            case 201514800:
                bytes = new byte[]{(byte) 0x6E, 0x01, 0x44, 0x00, (byte) 0x8F};
                break;
            case 201515200:
                // Puts the stored user name into a fixed 20-byte frame: UTF-8 bytes start at index
                // 3, at most 16 are copied so they end by index 18, and index 19 keeps the closing
                // byte. A 5-byte name fills indexes 3 to 7 and leaves the rest zero.
                String current_name = (String) ConfigHelper.getSharePref(this, "setting", "CURRENT_NAME_ITEM", 1);
                byte[] name = null;
                try {
                    name = current_name.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                bytes = new byte[20];
                bytes[0] = (byte) 0x6E;
                bytes[1] = (byte) 0x01;
                bytes[2] = 0x47;
                bytes[19] = (byte) 0x8F;

                if (name != null) {
                    System.arraycopy(name, 0, bytes, 3, name.length < 17 ? name.length : 16);
                }
                break;

            case 201515300:
                bytes = new byte[]{0x6E, 0x01, 0x49, 0x02, (byte) 0x8F};
                break;

            case 201515301:
                bytes = new byte[]{0x6E, 0x01, 0x49, 0x01, (byte) 0x8F};
                break;
        }

        // The reminder frame of TX-7 is 29 bytes long and is sent through sendPackets; every other
        // frame, and the reminder frame of TX_6 and TX_5, goes through sendDataToPedometer.
        if (orderType == 4 && (!PublicData.mSelectDeviceType.equals("TX_6") && !PublicData.mSelectDeviceType.equals("TX_5"))) {
            mBluetoothLeService.sendPackets(bytes);
            Log.e(TAG, "要28H--分包");
        } else {
            mBluetoothLeService.sendDataToPedometer(bytes);
        }

        if (bytes != null) {
            Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(bytes) + "长度" + bytes.length);
        }
    }

    /**
     * Maps the stored time_format key to the 24-hour, date and battery flags and lets
     * AdvancedActivity.getTimeorderBytes build the frame; used for order 5.
     */
    private byte[] SetDisPlayUnit() {
        boolean is24H = false;
        boolean isShowDate = false;
        boolean isShowBattery = false;
        String time_format = (String) ConfigHelper.getSharePref(this, "setting", "time_format_key", 1);
        int dateType = (Integer) ConfigHelper.getSharePref(this, "setting", "DATE_TYPE_ITEM_KEY", 2);
        Log.d(TAG, "test 2 Time Type:" + dateType + "time_format:" + time_format);
        // An unset format means 24-hour with date type 0.
        if (time_format == null || "".equals(time_format)) {
            time_format = "24";
            dateType = 0;
        }
        if ("12".equals(time_format)) {
            is24H = false;
            isShowDate = false;
            isShowBattery = false;
        } else if ("24".equals(time_format)) {
            is24H = true;
            isShowDate = false;
            isShowBattery = false;
        } else if ("24_d".equals(time_format)) {
            is24H = true;
            isShowDate = true;
            isShowBattery = false;
        } else if ("24_d_b".equals(time_format)) {
            is24H = true;
            isShowDate = true;
            isShowBattery = true;
        } else if ("12_d".equals(time_format)) {
            is24H = false;
            isShowDate = true;
            isShowBattery = false;
        } else if ("12_d_b".equals(time_format)) {
            is24H = false;
            isShowDate = true;
            isShowBattery = true;
        }

        byte[] bytes = AdvancedActivity.getTimeorderBytes(this, is24H, isShowDate, isShowBattery, dateType);

        Log.d(TAG, "now set device Unit : data :" + NumberUtils.binaryToHexString(bytes));
        return bytes;
    }

    /**
     * Builds the display format frame for order 201513500, whose acknowledgement starts
     * BindRunnable. TX-7 gets a fixed frame, TX_6 a bit mask built here, TX_5 the frame from
     * W01SetDisPlayUnit; any other type returns null.
     */
    private byte[] setDisplayFormat() {
        byte[] bytes = null;
        if (PublicData.mSelectDeviceType.equals("TX-7")) {
            bytes = new byte[]{(byte) 0x6E, 0x01, 0x23, 0x00, 0x01, 0x00, (byte) 0x8F};
        } else if (PublicData.mSelectDeviceType.equals("TX_6")) {
            boolean is24H = false;
            boolean isShowDate = false;
            boolean isShowBattery = false;
            String time_format = (String) ConfigHelper.getSharePref(this, "setting", "time_format_key", 1);
            int dateType = (Integer) ConfigHelper.getSharePref(this, "setting", "DATE_TYPE_ITEM_KEY", 2);
            Log.d(TAG, "test 2 Time Type:" + dateType + "time_format:" + time_format);
            if (time_format == null || "".equals(time_format)) {
                time_format = "24";
                dateType = 0;
            }
            if ("12".equals(time_format)) {
                is24H = false;
                isShowDate = false;
                isShowBattery = false;
            } else if ("24".equals(time_format) || "24_v".equals(time_format)) { // the band has no vertical bit
                is24H = true;
                isShowDate = false;
                isShowBattery = false;
            } else if ("24_d".equals(time_format)) {
                is24H = true;
                isShowDate = true;
                isShowBattery = false;
            } else if ("24_d_b".equals(time_format)) {
                is24H = true;
                isShowDate = true;
                isShowBattery = true;
            } else if ("12_d".equals(time_format)) {
                is24H = false;
                isShowDate = true;
                isShowBattery = false;
            } else if ("12_d_b".equals(time_format)) {
                is24H = false;
                isShowDate = true;
                isShowBattery = true;
            }

            boolean isKm = true;
            String unit = (String) ConfigHelper.getSharePref(this, "setting", "heightunit", 1);
            Log.w(TAG, "当前单位" + unit);
            // An empty or missing unit keeps the metric default; only 0 selects imperial.
            if (unit != null && unit.length() > 0) {
                if ("0".equals(unit)) // 英制
                {
                    isKm = false;
                } else // 公制
                {
                    isKm = true;
                }
            }

            // Flags are ORed into one byte: 12-hour 0x01, imperial 0x02, date 0x04, date type 1
            // 0x08, date type 2 0x10, battery 0x20. Example: 12_d_b, imperial, date type 1 gives
            // 0x01|0x02|0x04|0x08|0x20 = 0x2F.
            byte atime = 0;
            if (!is24H) {
                atime = (byte) 0x01;
            }
            if (!isKm) {
                atime = (byte) (atime | 0x02);
            }
            if (isShowDate) {
                atime = (byte) (atime | 0x04);
            }
            if (isShowBattery) {
                atime = (byte) (atime | 0x20);
            }
            switch (dateType) {
                case 1:
                    atime = (byte) (atime | 0x08);
                    break;
                case 2:
                    atime = (byte) (atime | 0x10);
                    break;
                default:
                    break;
            }
            bytes = new byte[]{(byte) 0x6E, 0x01, 0x34, atime, (byte) 0x8F};
        } else if (PublicData.mSelectDeviceType.equals("TX_5")) {
            bytes = W01SetDisPlayUnit();
        }
        return bytes;
    }

    /**
     * Builds the unit and date frame for TX_5 through setDisplayFormat. For TX_6 it delegates to
     * getTimeorderBytes with only 12 and 24 told apart; other formats keep all flags false.
     */
    private byte[] W01SetDisPlayUnit() {
        boolean is24H = false;
        boolean isShowDate = false;
        boolean isShowBattery = false;
        String time_format = (String) ConfigHelper.getSharePref(this, "setting", "time_format_key", 1);
        String unit = (String) ConfigHelper.getSharePref(this, "setting", "heightunit", 1);
        int dateType = (Integer) ConfigHelper.getSharePref(this, "setting", "DATE_TYPE_ITEM_KEY", 2);

        // Unit 0 means imperial; any other stored value means metric.
        boolean isKm = false;
        if (unit.equals("0")) {
            isKm = false;
        } else {
            isKm = true;
        }

        byte[] bytes;
        if (PublicData.mSelectDeviceType.equals("TX_6")) {
            if (time_format == null || "".equals(time_format)) {
                time_format = "24";
                dateType = 0;
            }
            if ("12".equals(time_format)) {
                is24H = false;
                isShowDate = false;
                isShowBattery = false;
            } else if ("24".equals(time_format)) {
                is24H = true;
                isShowDate = false;
                isShowBattery = false;
            }
            bytes = AdvancedActivity.getTimeorderBytes(this, is24H, isShowDate, isShowBattery, dateType);
        } else {
            byte type;

            // For the other types, type is twice the date type plus 1 for imperial, and a date
            // type outside 0 to 3 counts as 0. Example: imperial with date type 2 gives 0x05,
            // metric with date type 3 gives 0x06.
            if (!isKm) {
                if (dateType == 0) {
                    type = 0x01;
                } else if (dateType == 1) {
                    type = 0x03;
                } else if (dateType == 2) {
                    type = 0x05;
                } else if (dateType == 3) {
                    type = 0x07;
                } else {
                    type = 0x01;
                }
            } else {
                if (dateType == 0) {
                    type = 0x00;
                } else if (dateType == 1) {
                    type = 0x02;
                } else if (dateType == 2) {
                    type = 0x04;
                } else if (dateType == 3) {
                    type = 0x06;
                } else {
                    type = 0x00;
                }
            }
            bytes = new byte[]{0x6E, 0x01, 0x34, type, (byte) 0x8F};
        }
        Log.d(TAG, "now set device Unit : data :" + NumberUtils.binaryToHexString(bytes));
        return bytes;
    }

    /**
     * Builds the inactivity reminder frame from stored settings; it reads preferences through
     * PublicData.appContext2 instead of this activity.
     */
    private byte[] getAntiActivityBytes() {
        boolean isInactivitySwON = (Boolean) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "INACTIVITY_SW_KEY",
                4);
        int inactivity_interval = (Integer) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "INACTIVITY_INTERVAL_KEY", 2);
        // Intervals under 30 are raised to 30; start and end times are minutes of the day,
        // defaulting to 600 and 1200 when unset or below 1.
        if (inactivity_interval < 30) {
            inactivity_interval = 30;
        }
        int inactivity_start = (Integer) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "INACTIVITY_START_KEY", 2);
        if (inactivity_start < 1) {
            inactivity_start = 600;
        }
        int inactivity_end = (Integer) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "INACTIVITY_END_KEY", 2);
        if (inactivity_end < 1) {
            inactivity_end = 1200;
        }
        String inactivity_weeks = (String) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "INACTIVITY_WEEKS_KEY", 1);
        // Any week string that is missing or not exactly seven characters is treated as all days
        // off.
        if (inactivity_weeks == null || inactivity_weeks.length() != 7) {
            inactivity_weeks = "0000000";
        }
        int weekBits = 0;
        StringBuilder sb = new StringBuilder();
        // The switch sets bit 0x80 and character i of the week string sets bit 1 << i. Example:
        // switch on with 1111100 gives 0x80|0x1F = 0x9F.
        if (isInactivitySwON) {
            weekBits |= 0x80;
        }
        if (inactivity_weeks.charAt(0) == '1') {
            weekBits |= 0x01;
            sb.append('1');
        } else {
            sb.append('0');
        }
        if (inactivity_weeks.charAt(1) == '1') {
            sb.append('1');
            weekBits |= 0x02;
        } else {
            sb.append('0');
        }
        if (inactivity_weeks.charAt(2) == '1') {
            sb.append('1');
            weekBits |= 0x04;
        } else {
            sb.append('0');
        }
        if (inactivity_weeks.charAt(3) == '1') {
            sb.append('1');
            weekBits |= 0x08;
        } else {
            sb.append('0');
        }
        if (inactivity_weeks.charAt(4) == '1') {
            sb.append('1');
            weekBits |= 0x10;
        } else {
            sb.append('0');
        }
        if (inactivity_weeks.charAt(5) == '1') {
            sb.append('1');
            weekBits |= 0x20;
        } else {
            sb.append('0');
        }
        if (inactivity_weeks.charAt(6) == '1') {
            sb.append('1');
            weekBits |= 0x40;
        } else {
            sb.append('0');
        }

        // Start and end are split into hour and minute bytes. Example: start 600 gives 10 and 0,
        // end 1200 gives 20 and 0; the interval is sent as one byte.
        byte[] bytes = new byte[]{0x6E, 0x01, 0x22, 0x01, (byte) weekBits,
                (byte) inactivity_interval, (byte) (inactivity_start / 60), (byte) (inactivity_start % 60), (byte) (inactivity_end / 60), (byte) (inactivity_end % 60), 0x64, 0x00, (byte) 0x8F};

        return bytes;
    }

    /**
     * Builds the notification switch frame for order 9; the template depends on the type and its
     * fourth byte is then replaced by the switch bits.
     */
    private byte[] getNotificationBytes() {
        byte[] bytes;
        if (PublicData.mSelectDeviceType.equals("TX-7")) {
            System.out.println("==>>此时要用L28H的协议设置开启通知");
            bytes = new byte[]{0x6E, 0x01, 0x21, 0x7F, 0x00, 0x00, 0x00, (byte) 0x8F};
        } else {
            System.out.println("==>>此时要用L28T+W01的协议设置开启通知");
            bytes = new byte[]{0x6E, 0x01, (byte) 0xB4, 0x41, 0x00, 0x00, 0x00, (byte) 0x8F};
        }
        // Each switch sets one bit: call 0x01, missed call 0x02, SMS 0x04, email 0x08, social
        // 0x10, calendar 0x20, anti-lost 0x40. Example: call, SMS and anti-lost on give 0x45.
        byte notifyBits = 0;
        boolean is_call_on = (Boolean) ConfigHelper.getSharePref(this, "setting", "NOTI_CALLSW_ITEM_KEY", 4);
        boolean is_miscall_on = (Boolean) ConfigHelper.getSharePref(this, "setting", "NOTI_MISCALLSW_ITEM_KEY", 4);
        boolean is_sms_on = (Boolean) ConfigHelper.getSharePref(this, "setting", "NOTI_SMSSW_ITEM_KEY", 4);
        boolean is_email_on = (Boolean) ConfigHelper.getSharePref(this, "setting", "NOTI_EMAILSW_ITEM_KEY", 4);
        boolean is_soc_on = (Boolean) ConfigHelper.getSharePref(this, "setting", "NOTI_SOCSW_ITEM_KEY", 4);
        boolean is_cal_on = (Boolean) ConfigHelper.getSharePref(this, "setting", "NOTI_CALSW_ITEM_KEY", 4);
        boolean is_antilost_on = (Boolean) ConfigHelper.getSharePref(this, "setting", "NOTI_ANTILOST_SW_ITEM_KEY", 4);
        Log.d(TAG, "getNOtiBytes  original data :" + is_call_on + is_miscall_on + is_sms_on + is_email_on
                + is_soc_on + is_cal_on + is_antilost_on);
        if (is_call_on)
            notifyBits = 0x01;
        if (is_miscall_on)
            notifyBits |= 0x02;
        if (is_sms_on)
            notifyBits |= 0x04;
        if (is_email_on)
            notifyBits |= 0x08;
        if (is_soc_on)
            notifyBits |= 0x10;
        if (is_cal_on)
            notifyBits |= 0x20;
        if (is_antilost_on)
            notifyBits |= 0x40;

        // Overwrites the template's fourth byte in both type variants, so the fixed value there
        // never reaches the band.
        bytes[3] = notifyBits;

        return bytes;
    }

    /**
     * Builds the auto sleep frame for order 16 from the stored bed and wake times, with 23:00 to
     * 07:00 as the fallback.
     */
    private byte[] getAutoSleepTimeBytes() {
        int sleep_awakeTimeM, sleep_bedTimeH, sleep_bedTimeM, sleep_awakeTimeH;
        // A read that throws, for instance on a missing value that cannot be unboxed, falls back
        // to the default times.
        try {
            sleep_bedTimeH = (Integer) ConfigHelper.getSharePref(this, "setting", "SLEEP_BEDTIMEH_KEY", 2);
            sleep_bedTimeM = (Integer) ConfigHelper.getSharePref(this, "setting", "SLEEP_BEDTIMEM_KEY", 2);
            sleep_awakeTimeH = (Integer) ConfigHelper.getSharePref(this, "setting", "SLEEP_AWAKETIMEH_KEY", 2);
            sleep_awakeTimeM = (Integer) ConfigHelper.getSharePref(this, "setting", "SLEEP_AWAKETIMEM_KEY", 2);
        } catch (Exception e) {
            sleep_bedTimeH = 23;
            sleep_bedTimeM = 0;
            sleep_awakeTimeH = 7;
            sleep_awakeTimeM = 0;
        }

        // A single negative field resets all four fields, so a partial default is never sent.
        if (sleep_bedTimeH < 0 || sleep_bedTimeM < 0 || sleep_awakeTimeH < 0 || sleep_awakeTimeM < 0) {
            sleep_bedTimeH = 23;
            sleep_bedTimeM = 0;
            sleep_awakeTimeH = 7;
            sleep_awakeTimeM = 0;
        }

        boolean isAutoSleep = (Boolean) ConfigHelper.getSharePref(this, "setting", "AUTOSLEEP_SW_ITEM_KEY", 4);

        byte[] bytes;
        // With auto sleep off, both type variants send zeros for all four time bytes.
        if (isAutoSleep) {
            if (PublicData.mSelectDeviceType.equals("TX-7")) {
                System.out.println("==>>此时要用L28H的协议设置自动睡眠1");
                bytes = new byte[]{0x6E, 0x01, 0x20, (byte) sleep_bedTimeH, (byte) sleep_bedTimeM,
                        (byte) sleep_awakeTimeH, (byte) sleep_awakeTimeM, (byte) 0x8F};

            } else {
                System.out.println("==>>此时要用L28T+W01的协议设置自动睡眠1");
                bytes = new byte[]{0x6E, 0x01, 0x36, (byte) sleep_bedTimeH, (byte) sleep_bedTimeM,
                        (byte) sleep_awakeTimeH, (byte) sleep_awakeTimeM, (byte) 0x8F};
            }
        } else {
            if (PublicData.mSelectDeviceType.equals("TX-7")) {
                System.out.println("==>>此时要用L28H的协议设置自动睡眠2");
                bytes = new byte[]{0x6E, 0x01, 0x20, 0x00, 0x00,
                        0x00, 0x00, (byte) 0x8F};
            } else {
                System.out.println("==>>此时要用L28T+W01的协议设置自动睡眠2");
                bytes = new byte[]{0x6E, 0x01, 0x36, 0x00, 0x00,
                        0x00, 0x00, (byte) 0x8F};
            }
        }
        return bytes;
    }

    /**
     * Builds the personal data frame for order 2: sex, birth date, height and weight are written
     * over fixed template values at indexes 3 to 10.
     */
    private byte[] GetSynPerSonData() {
        byte[] bytes = null;
        if (PublicData.mSelectDeviceType.equals("TX-7")) {
            System.out.println("==>>此时要用L28H的协议同步个人信息");
            bytes = new byte[]{0x6E, 0x01, 0x0B, 0x00, 0x07, (byte) 0xBA, 0x08, 0x02, (byte) 0xAA, 0x1B, 0x58, (byte) 0x8F};
        } else {
            System.out.println("==>>此时要用L28T+W01的协议同步个人信息");
            bytes = new byte[]{0x6E, 0x01, 0x12, 0x00, 0x07, (byte) 0xBA, 0x08, 0x02, (byte) 0xAA, 0x1B, 0x58, (byte) 0x8F};
        }

        // Any exception here, such as a height or weight that does not parse, is swallowed; bytes
        // written before it stay and the rest keep the template values.
        try {
            boolean isMale = (Boolean) ConfigHelper.getSharePref(this, "setting", "SEX_ITEM", 4);
            String S_height = (String) ConfigHelper.getSharePref(this, "setting", "info_height", 1);
            String S_weight = (String) ConfigHelper.getSharePref(this, "setting", "info_weight", 1);
            int current_year = (Integer) ConfigHelper.getSharePref(this, "setting", "YEAR_ITEM", 2);
            int current_month = (Integer) ConfigHelper.getSharePref(this, "setting", "MONTH_ITEM", 2);
            int current_day = (Integer) ConfigHelper.getSharePref(this, "setting", "DAY_ITEM", 2);

            double d_height, d_weight;


            d_height = Double.parseDouble(S_height);

            d_weight = Double.parseDouble(S_weight);

            // isMale true writes 0x00; false writes 0x01.
            if (isMale)
                bytes[3] = 0x00;
            else
                bytes[3] = 0x01;

            String unit = (String) ConfigHelper.getSharePref(this, "setting", "heightunit", 1);

            // Unit 0 converts inches to centimeters and pounds to hundredths of a kilogram, both
            // truncated: 70 becomes 177 and 150 becomes 6803. Otherwise height is used as stored
            // and weight is multiplied by 100, so 70.5 becomes 7050.
            if ("0".equals(unit)) {
                d_height = ((int) (d_height * 2.54));
                d_weight = ((int) (d_weight * 0.4535924 * 100));
            } else {
                d_weight = ((int) (d_weight * 100));
            }

            // The scaled weight is clamped to 3000..27700 before it is stored and sent.
            if (d_weight < 3000 || d_weight > 27700) {
                if (d_weight < 3000) {
                    d_weight = 3000.0;
                } else if (d_weight > 27700) {
                    d_weight = 27700.0;
                }
            }

            Log.d(TAG, "height is " + d_height + "weight is " + d_weight);
            // The values actually sent are stored under the *_OLD_ITEM keys.
            ConfigHelper.setSharePref(this, "setting", "SEX_OLD_ITEM", isMale);
            ConfigHelper.setSharePref(this, "setting", "HEIGHT_OLD_ITEM", (int) d_height);
            ConfigHelper.setSharePref(this, "setting", "WEIGHT_OLD_ITEM", d_weight);

            // Out-of-range birth fields fall back to year 2014, month 1 and day 1.
            if (current_year < 1900)
                current_year = 2014;
            if (current_month < 1 || current_month > 12)
                current_month = 1;
            if (current_day < 1 || current_day > 31)
                current_day = 1;

            // Only bytes 3 and 2 of NumberUtils.intToByteArray are sent, in that order; the weight
            // below is split the same way.
            bytes[4] = NumberUtils.intToByteArray(current_year)[3];
            bytes[5] = NumberUtils.intToByteArray(current_year)[2];

            bytes[6] = (byte) current_month;
            bytes[7] = (byte) current_day;


            // Height is sent as one byte, so it must stay within 0 to 255 to arrive intact.
            bytes[8] = (byte) d_height;
            bytes[9] = NumberUtils.intToByteArray((int) d_weight)[3];
            bytes[10] = NumberUtils.intToByteArray((int) d_weight)[2];

            Log.d(TAG, NumberUtils.binaryToHexString(bytes));

        } catch (Exception ex) {

        }
        return bytes;
    }

    /**
     * Builds the time sync frame for order 3 from the phone's current local time; the command byte
     * depends on the type.
     */
    private byte[] SynTimeToZefit() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        byte[] bytes = new byte[11];
        bytes[0] = 0x6E;
        bytes[1] = 0x01;
        if (PublicData.mSelectDeviceType.equals("TX-7")) {
            System.out.println("==>>此时要用L28H的协议同步时间");
            bytes[2] = 0x0E;
        } else {
            System.out.println("==>>此时要用L28T+W01的协议同步时间");
            bytes[2] = 0x15;
        }
        // The year is written low byte first. Example: a year of 0x07E0 is sent as E0 then 07.
        bytes[3] = (byte) year;
        bytes[4] = (byte) (year >> 8);
        // Calendar.MONTH counts from 0, so 1 is added to send months 1 to 12.
        bytes[5] = (byte) (calendar.get(Calendar.MONTH) + 1);
        bytes[6] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        bytes[7] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        bytes[8] = (byte) calendar.get(Calendar.MINUTE);
        bytes[9] = (byte) calendar.get(Calendar.SECOND);
        bytes[10] = (byte) 0x8F;

        return bytes;
    }

    /**
     * Builds the frame for order 4: 29 bytes for TX-7, sent in packets by sendOrderToDevice, and a
     * short five-byte frame for the other types.
     */
    private byte[] CleanReminds() {
        byte[] bytes;
        if (PublicData.mSelectDeviceType.equals("TX-7")) {
            System.out.println("==>>此时要用L28H的协议删除手环提醒");
            bytes = new byte[29];
            bytes[0] = (byte) 0x6E;
            bytes[1] = 0x01;
            bytes[2] = 0x05;
            bytes[3] = 0x03;
            // The loop writes zeros to indexes 4 to 28; the closing byte must be set afterwards or
            // index 28 would be zero.
            for (int i = 0; i < 25; i++) {
                bytes[4 + i] = 0x00;
            }
            bytes[28] = (byte) 0x8F;
        } else {
            System.out.println("==>>此时要用L28T+W01的协议删除手环提醒");
            bytes = new byte[]{0x6E, 0x01, 0x21, 0x01, (byte) 0x8F};
        }

        return bytes;
    }


    /**
     * Reads each reply frame and advances the command chain: version, ID, server check, personal
     * data, time, reminders, step, calorie and distance goals, notifications, auto sleep, display
     * format, then BindRunnable. Frames are told apart by length and by index 2 or 3, with index 4
     * holding the status of a short acknowledgement.
     */
    private void parseBytesArray(byte[] bytes) {
        Log.d(TAG, "此时要返回的命令是：" + NumberUtils.bytes2HexString(bytes));
        if (bytes == null)
            return;

        // Replies are ignored while no chain is expected or while SynBlueToothDataService is auto
        // syncing.
        if (Needresponse && !SynBlueToothDataService.isInAutoSynMode) {
            // A six-byte 0x49 reply with status 0 ends the flow: order 201515300 disconnects, any
            // other order shows the success screen and stops reading replies.
            if (bytes.length == 6 && bytes[0] == (byte) 0x6E
                    && bytes[3] == 0x49 && bytes[4] == 0x0) {
                if (orderType == 201515300) {
                    mBluetoothLeService.disconnect();
                } else {
                    Set_DisplayStatus(1);
                    Needresponse = false;
                }

            } else if (bytes.length == 24 && bytes[0] == (byte) 0x6E && (bytes[2] == 0x04 || bytes[2] == 0x03)
                    && bytes[23] == (byte) 0x8F) {
                // 24-byte ID reply: indexes 3 to 22 become a 20-character Sn. Reconnects are
                // switched off and the connection closed before the server check, which reconnects
                // later through ContinueBinding.
                try {
                    Sn = new String(Arrays.copyOfRange(bytes, 3, bytes.length - 1), "US-ASCII");
                    Log.d(TAG, "SN :" + Sn + "长度" + Sn.length());
                    Toast.makeText(DeviceSearchingActivity.this, "D/N:" + Sn, Toast.LENGTH_SHORT).show();
                    retValue = 1;
                    CanContinueBind = false;
                    Log.d(TAG, "SN get success ,now check bind....");
                    NotReConnect = true;
                    if (mBluetoothLeService != null) mBluetoothLeService.close();
                    new Thread(CheckBindRunnable).start();


                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (bytes.length == 20 && bytes[0] == (byte) 0x6E
                    && bytes[1] == (byte) 0x01 && bytes[2] == 0x03) {
                // 20-byte ID reply: indexes 3 to 19 become a 17-character Sn; the rest follows the
                // same path as the 24-byte reply.
                try {
                    Sn = new String(Arrays.copyOfRange(bytes, 3, bytes.length), "US-ASCII");
                    Log.d(TAG, "SN :" + Sn + "长度" + Sn.length());
                    Toast.makeText(DeviceSearchingActivity.this, "D/N:" + Sn, Toast.LENGTH_SHORT).show();
                    retValue = 1;
                    CanContinueBind = false;
                    Log.d(TAG, "SN get success ,now check bind....");
                    NotReConnect = true;
                    if (mBluetoothLeService != null) mBluetoothLeService.close();
                    new Thread(CheckBindRunnable).start();

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (bytes.length == 24 && bytes[0] == (byte) 0x6E && (bytes[2] == 0x08 || bytes[2] == 0x05)
                    && bytes[23] == (byte) 0x8F) {
                // Hardware version reply; the chain continues by requesting the version with order
                // 0.
                try {
                    hardWareVersion = new String(Arrays.copyOfRange(bytes, 3, bytes.length - 1), "US-ASCII");
                    Log.d(TAG, "hardWareVersion :" + hardWareVersion);
                    orderType = 0;
                    sendOrderToDevice(orderType);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (bytes.length == 7 && bytes[0] == (byte) 0x6E && bytes[2] == 0x09) {

                // Seven-byte version reply stores main, sub and extra parts as signed byte values
                // both in the statics and in preferences, then requests the ID with order 1.
                firmWareMainVersion = bytes[3];
                firmWareSubVersion = bytes[4];
                firmWareExtraVersion = bytes[5];

                ConfigHelper.setSharePref(this, "setting", "CURRENT_VER_MAJOR_ITEM", (int) bytes[3]);
                ConfigHelper.setSharePref(this, "setting", "CURRENT_VER_MINOR_ITEM", (int) bytes[4]);
                ConfigHelper.setSharePref(this, "setting", "CURRENT_VER_EXTRA_ITEM", (int) bytes[5]);

                orderType = 1;
                sendOrderToDevice(orderType);
            } else if (bytes.length == 6 && bytes[0] == (byte) 0x6E && (bytes[2] == 0x09 || bytes[2] == 0x06)
                    && bytes[5] == (byte) 0x8F) {
                // Six-byte version reply carries only main and sub parts; the extra part keeps its
                // earlier value.
                firmWareMainVersion = bytes[3];
                firmWareSubVersion = bytes[4];

                ConfigHelper.setSharePref(this, "setting", "CURRENT_VER_MAJOR_ITEM", (int) bytes[3]);
                ConfigHelper.setSharePref(this, "setting", "CURRENT_VER_MINOR_ITEM", (int) bytes[4]);

                this.orderType = 1;
                sendOrderToDevice(orderType);
            } else if (bytes.length == 6 && bytes[0] == (byte) 0x6E && bytes[2] == 0x01) {
                if (retValue == 100) {
                    if (!reconnectFlag)
                        orderType = 1;
                    retValue = 1;
                } else if (bytes[4] == 0x0 && (bytes[3] == 0x15 || bytes[3] == 0x0E)) {
                    // Time sync acknowledged with status 0; only while order 3 is current does the
                    // chain move on to clearing reminders.
                    if (orderType == 3) {
                        orderType = 4;
                        sendOrderToDevice(orderType);
                    }
                } else if (bytes[4] == 0x01 && (bytes[3] == 0x12 || bytes[3] == 0x0B)) {
                    // Status 0x01 on the personal data acknowledgement switches to the failure
                    // screen, which also closes the dialog.
                    Set_DisplayStatus(2);
                } else if ((bytes[3] == 0x12 || bytes[3] == 0x0B)) {
                    // Status 0 shows a loading dialog and continues with the time sync; any other
                    // status except 0x01 disconnects the band.
                    if (bytes[4] == 0x00) {
                        if (mProgressDialog == null)
                            mProgressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true, true);
                        else
                            mProgressDialog.show();
                        mProgressDialog.setCanceledOnTouchOutside(false);
                        orderType = 3;
                        sendOrderToDevice(orderType);
                    } else if (mBluetoothLeService != null) {
                        mBluetoothLeService.disconnect();
                    }
                } else if (bytes[4] == 0x00 && bytes[3] == (byte) 0xB0) {
                    // An acknowledgement with command 0xB0 and status 0 goes straight to the ID
                    // request.
                    orderType = 1;
                    sendOrderToDevice(orderType);
                } else if ((PublicData.mSelectDeviceType.equals("TX_6") || PublicData.mSelectDeviceType.equals("TX_5")) && bytes[3] == (byte) 0x21)
                {
                    // For TX_6 and TX_5 a 0x21 reply is the reminder acknowledgement, caught
                    // before the later 0x21 notification branch. The chain moves from order 4 to
                    // order 6, not through order 5.
                    if (bytes[4] == 0x0) {
                        orderType = 6;
                        sendOrderToDevice(orderType);
                    }
                } else if (bytes[3] == (byte) 0x05) {
                    // TX-7 reminder acknowledgement; the chain also moves on to the step goal.
                    if (bytes[4] == 0x0) {
                        orderType = 6;
                        sendOrderToDevice(orderType);
                    }
                } else if (bytes[4] == 0x00 && (bytes[3] == 0x34 || bytes[3] == 0x23)) {

                    // Display format acknowledged: BindRunnable is started once per tap because
                    // isNeedBind is cleared here.
                    if (isNeedBind) {
                        Log.w(TAG, "--绑定线程11");
                        new Thread(BindRunnable).start();
                        isNeedBind = false;
                    }
                } else if (bytes[4] == 0x00 && (bytes[3] == 0x44)) {
                    // After command 0x44 the user name is sent with order 201515200.
                    orderType = 201515200;
                    sendOrderToDevice(orderType);
                } else if (bytes[4] == 0x00 && (bytes[3] == 0x47)) {
                    // The name acknowledgement starts BindRunnable without checking isNeedBind.
                    Log.w(TAG, "--绑定线程22");
                    new Thread(BindRunnable).start();
                } else if (bytes[4] == 0x00 && (bytes[3] == 0x34 || bytes[3] == 0x1A)) {
                    // A 0x34 acknowledgement with status 0 is taken by the display-format branch
                    // above, so only 0x1A reaches here; it jumps to the step goal.
                    Log.v(TAG, "此时要返回的命令是222：" + NumberUtils.bytes2HexString(bytes));
                    Log.w(TAG, "ft mile km 34 to 1A");
                    Log.d(TAG, "unit set successful");
                    orderType = 6;
                    sendOrderToDevice(orderType);

                } else if (bytes[4] == 0x00 && (bytes[3] == 0x0D || bytes[3] == 0x1E)) {
                    // Step, calorie and distance goals come back with the same codes, so setGoal
                    // counts which one was acknowledged: 0 step, 1 calorie, 2 distance, 3 active
                    // minutes. setGoal goes back to 0 at each device tap, so a retry in the same
                    // activity sends every goal again.
                    if (setGoal == 0) {
                        // Step goal done; calorie goal follows.
                        Log.d(TAG, "step goal set successful");
                        orderType = 7;
                        setGoal = 1;
                        sendOrderToDevice(orderType);
                    } else if (setGoal == 1) {
                        Log.d(TAG, "cal goal set successful");
                        orderType = 8;
                        setGoal = 2;
                        sendOrderToDevice(orderType);
                    } else if (setGoal == 2) {
                        // Distance goal done. TX-7 goes on to active minutes; for the other types
                        // orderType stays 8, the distance goal is sent once more and its
                        // acknowledgement reaches the setGoal 3 branch, which sends notifications.
                        Log.d(TAG, "Dis Goal set Successful");
                        setGoal = 3;
                        if (PublicData.mSelectDeviceType.equals("TX-7")) {
                            orderType = 201513003;
                        }
                        sendOrderToDevice(orderType);
                    } else if (setGoal == 3) {
                        Log.d(TAG, "Dis Min set Successful");

                        orderType = 9;
                        sendOrderToDevice(orderType);
                    }
                } else if (bytes[4] == 0x00 && bytes[3] == (byte) 0xA2) {
                    // For the 0xA2 acknowledgement the current orderType chooses the next order: 7
                    // goes to 8, 8 goes to 9 for TX_6 and TX_5 (TX-7 resends 8), and 201513003
                    // goes to 9.
                    if (orderType == 7) {
                        Log.d(TAG, "cal goal set successful");
                        orderType = orderType + 1;
                        sendOrderToDevice(orderType);
                    } else if (orderType == 8) {
                        Log.d(TAG, "dis goal set successful");

                        if (PublicData.mSelectDeviceType.equals("TX_6") || PublicData.mSelectDeviceType.equals("TX_5")) {
                            orderType = 9;
                        }

                        sendOrderToDevice(orderType);
                    } else if (orderType == 201513003) {
                        Log.d(TAG, "dis min set successful");

                        orderType = 9;
                        sendOrderToDevice(orderType);
                    }
                } else if (bytes[4] == 0x00 && (bytes[3] == (byte) 0xB4 || bytes[3] == 0x21)) {
                    // Notifications done; auto sleep settings follow.
                    Log.d(TAG, "Notification  set Successful");
                    orderType = 16;
                    sendOrderToDevice(orderType);
                } else if (bytes[4] == 0x00 && (bytes[3] == 0x36 || bytes[3] == 0x20)) {
                    // Auto sleep done; the display format is the last setting before binding.
                    Log.d(TAG, "AutoSleepTime set Successful");
                    Log.d(TAG, "now Proc ServerReg..");
                    orderType = 201513500;
                    sendOrderToDevice(orderType);

                } else if (bytes[4] == 0x00 && bytes[3] == 0x43) {
                    Log.d(TAG, "set AntiActivity Sucessful!");
                    // The order is increased but nothing is sent, so the chain waits for another
                    // event.
                    orderType++;
                }
            }
        } else {
            Log.d(TAG, "not needResponese");
        }
    }

    /**
     * Looks up all views and shows the initial search layout; it must run after setContentView and
     * after mUiHelper exists, since the font size uses it.
     */
    private void initView() {
        TextView title = (TextView) findViewById(com.lbb.common.R.id.title);//主题标题,在xml中配置
        btn_left = (ImageButton) findViewById(R.id.btn_left);//返回按钮,在xml中
        title.setText(R.string.device_searching);
        
        IsFindDevice = false;
        btn_next = (Button) findViewById(R.id.btn_next);
        layout_devlist = (FrameLayout) findViewById(R.id.layout_devlist);
        tv_tip = (TextView) findViewById(R.id.tv_tip);
        // The tip font is scaled from a 34 px size designed for a 1280 px screen.
        int fontSize = mUiHelper.getFontSizeByPic(34, 1280);
        tv_tip.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        tv_result = (TextView) findViewById(R.id.tv_result);
        img_result = (ImageView) findViewById(R.id.imgResult);

        comfirm_bind = (ImageView) findViewById(R.id.comfirm_bind);

        imageview_pedometer = (ImageView) findViewById(R.id.imageview_pedometer);

        tv_dev1 = (TextView) findViewById(R.id.tv_devlist_1);
        tv_dev2 = (TextView) findViewById(R.id.tv_devlist_2);
        tv_dev3 = (TextView) findViewById(R.id.tv_devlist_3);
        tv_dev4 = (TextView) findViewById(R.id.tv_devlist_4);

        layout_showpair = (RelativeLayout) findViewById(R.id.layout_showpair);
        layout_showpair.setVisibility(View.GONE);
        mLayout_bind_result = (RelativeLayout) findViewById(R.id.layout_bind_result);

        // State 0 writes into the rows, so the row views must be assigned first.
        Set_DisplayStatus(0);
        tv_dev1.setOnClickListener(clicklisten1);
        tv_dev2.setOnClickListener(clicklisten1);
        tv_dev3.setOnClickListener(clicklisten1);
        tv_dev4.setOnClickListener(clicklisten1);
    }

    /**
     * Removes the selection icon from all four rows.
     */
    private void clean_selectState() {
        tv_dev1.setCompoundDrawables(null, null, null, null);
        tv_dev2.setCompoundDrawables(null, null, null, null);
        tv_dev3.setCompoundDrawables(null, null, null, null);
        tv_dev4.setCompoundDrawables(null, null, null, null);
    }

    /**
     * Switches the screen between layouts: 0 search list, 1 success, 2 failure, 3 pair
     * confirmation, 4 search picture only. It clears mIsBindSuccess first, so only state 1 leaves
     * it true.
     */
    private void Set_DisplayStatus(int state) {
        mIsBindSuccess = false;
        switch (state) {
            case 0:
                layout_showpair.setVisibility(View.GONE);
                mLayout_bind_result.setVisibility(View.GONE);
                btn_next.setText(R.string.next);
                tv_result.setVisibility(View.GONE);
                img_result.setVisibility(View.GONE);

                Log.e(TAG, "当前绑定的9" + PublicData.mBindDeviceType + PublicData.mSelectDeviceType);

                if (PublicData.mSelectDeviceType.equals("TX_6")) {
                    imageview_pedometer.setImageResource(R.drawable.l_28t);
                } else if (PublicData.mSelectDeviceType.equals("TX-7")) {
                    imageview_pedometer.setImageResource(R.drawable.l_28h);
                } else if (PublicData.mSelectDeviceType.equals("TX_5")) {
                    imageview_pedometer.setImageResource(R.drawable.l_w01);
                }
                imageview_pedometer.setVisibility(View.VISIBLE);
                layout_devlist.setVisibility(View.VISIBLE);
                btn_next.setVisibility(View.VISIBLE);
                // State 0 also empties deviceList, so any call to it forgets the found devices.
                cleanDeviceList();
                break;

            case 1:

                layout_showpair.setVisibility(View.GONE);
                mLayout_bind_result.setVisibility(View.VISIBLE);
                mIsBindSuccess = true;
                btn_next.setText(R.string.completed);
                tv_tip.setVisibility(View.GONE);
                tv_result.setVisibility(View.VISIBLE);
                tv_result.setText(R.string.SuccessfulSetUp);
                imageview_pedometer.setVisibility(View.GONE);
                img_result.setVisibility(View.VISIBLE);
                layout_devlist.setVisibility(View.GONE);
                btn_next.setVisibility(View.VISIBLE);
                btn_left.setVisibility(View.INVISIBLE);

                Log.e(TAG, "当前绑定的1" + PublicData.mBindDeviceType + PublicData.mSelectDeviceType);

                // Success records the selected type in PublicData.mBindDeviceType; any type other
                // than TX_6 and TX-7 is stored as TX_5.
                if (PublicData.mSelectDeviceType.equals("TX_6")) {
                    img_result.setImageResource(R.drawable.pair_ok_28t);
                    PublicData.mBindDeviceType = "TX_6";
                } else if (PublicData.mSelectDeviceType.equals("TX-7")) {
                    img_result.setImageResource(R.drawable.pair_ok_l28h);
                    PublicData.mBindDeviceType = "TX-7";
                } else {
                    img_result.setImageResource(R.drawable.pair_ok);
                    PublicData.mBindDeviceType = "TX_5";
                }
                Log.e(TAG, "当前绑定的2" + PublicData.mBindDeviceType + PublicData.mSelectDeviceType);

                break;

            case 2:
                layout_showpair.setVisibility(View.GONE);
                mLayout_bind_result.setVisibility(View.VISIBLE);
                img_result.setVisibility(View.VISIBLE);
                btn_next.setText(R.string.again);
                tv_tip.setVisibility(View.INVISIBLE);
                tv_result.setVisibility(View.VISIBLE);
                tv_result.setText(R.string.SetUpFailed);
                imageview_pedometer.setVisibility(View.GONE);
                layout_devlist.setVisibility(View.GONE);
                btn_next.setVisibility(View.VISIBLE);

                Log.e(TAG, "当前绑定的3---绑定失败" + PublicData.mBindDeviceType + PublicData.mSelectDeviceType);
                // Failure always closes the progress dialog, including the one opened for the tap
                // or for the time sync.
                closeProgressDiag();

                if (PublicData.mSelectDeviceType.equals("TX_6")) {
                    img_result.setImageResource(R.drawable.pair_error_28t);
                } else if (PublicData.mSelectDeviceType.equals("TX-7")) {
                    img_result.setImageResource(R.drawable.l_28h);
                } else {
                    img_result.setImageResource(R.drawable.pair_error);
                }
                break;

            case 3:
                Log.e(TAG, "当前绑定的4" + PublicData.mBindDeviceType + PublicData.mSelectDeviceType);
                // For TX_6 state 3 changes nothing, so the dialog stays open and the search layout
                // stays visible.
                if (PublicData.mSelectDeviceType.equals("TX_6")) {
                    break;
                } else if (PublicData.mSelectDeviceType.equals("TX-7")) {
                    comfirm_bind.setImageResource(R.drawable.confirm_binding_l28h);
                } else if (PublicData.mSelectDeviceType.equals("TX_5"))
                    comfirm_bind.setImageResource(R.drawable.confirm_binding);


                closeProgressDiag();
                tv_tip.setVisibility(View.GONE);
                mLayout_bind_result.setVisibility(View.GONE);
                layout_devlist.setVisibility(View.GONE);
                imageview_pedometer.setVisibility(View.GONE);
                btn_next.setVisibility(View.GONE);
                layout_showpair.setVisibility(View.VISIBLE);
                break;

            // Resets visibility of the result views and the device picture without touching the
            // list, the tip or the next button.
            case 4:
                layout_showpair.setVisibility(View.GONE);
                mLayout_bind_result.setVisibility(View.GONE);
                tv_result.setVisibility(View.GONE);
                img_result.setVisibility(View.GONE);

                Log.e(TAG, "当前绑定的5" + PublicData.mBindDeviceType + PublicData.mSelectDeviceType);

                if (PublicData.mSelectDeviceType.equals("TX_6")) {
                    imageview_pedometer.setImageResource(R.drawable.l_28t);
                } else if (PublicData.mSelectDeviceType.equals("TX-7")) {
                    imageview_pedometer.setImageResource(R.drawable.l_28h);
                } else if (PublicData.mSelectDeviceType.equals("TX_5")) {
                    imageview_pedometer.setImageResource(R.drawable.l_w01);
                }
                break;

        }
    }

    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event) {
        // Back is always consumed here and handled like the return button.
        if (KeyCode == KeyEvent.KEYCODE_BACK) {
            btn_return_clicked(null);
            return true;
        } else {
            return super.onKeyDown(KeyCode, event);
        }
    }

    /**
     * After a successful bind this does nothing. During a scan it stops the scan and resets the
     * list; otherwise it closes the activity.
     */
    public void btn_return_clicked(View v) {
        if (!mIsBindSuccess) {
            if (mScanning == true) {
                scanLeDevice(false);
                closeProgressDiag();
                Set_DisplayStatus(0);
                if (mBluetoothLeService != null) {
                    Log.d(TAG, "return click, .Disconnect bluetooth connection...");
                    // Clearing these flags keeps a pending discovery from sending commands and
                    // makes later replies ignored.
                    Needresponse = false;
                    isNeedConnect = false;
                }
            } else {
                finish();
            }
        }
    }

    public void btn_searching_clicked(View v) {
    }

    @SuppressLint("NewApi")
    private void listBleDev(Context context) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET);
        List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
        for (BluetoothDevice device : devices) {
        }
    }

    /**
     * enable=true clears the list, prefills it from the connected or last paired band and matching
     * bonded devices, resets chain state, arms the 10 s list timeout and starts the LE scan;
     * enable=false only stops it.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            curBindStep = 1;
            cleanDeviceList();
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            // A band still connected through BluetoothLeService is listed first in row 1; if none
            // is connected the last paired band is used. isSameType needs a name of at least four
            // characters.
            if (BluetoothLeService.isConnected && BluetoothLeService.bluetoothdevice != null) {
                Logger.writeLog(TAG, "settext111******" + BluetoothLeService.bluetoothdevice.getName());
                if (isSameType(BluetoothLeService.bluetoothdevice.getName())) {
                    Log.v(TAG, BluetoothLeService.bluetoothdevice.getName().toString() + "要11111");
                    tv_dev1.setText(BluetoothLeService.bluetoothdevice.getName());
                    deviceList.add(BluetoothLeService.bluetoothdevice);
                }
            } else if (BluetoothLeService.lastpairedble != null) {
                Logger.writeLog(TAG, "settext222******" + BluetoothLeService.lastpairedble.getName());
                if (isSameType(BluetoothLeService.lastpairedble.getName())) {
                    Log.v(TAG, BluetoothLeService.lastpairedble.getName().toString() + "要2222");
                    deviceList.add(BluetoothLeService.lastpairedble);
                    tv_dev1.setText(BluetoothLeService.lastpairedble.getName());
                }
            }

            if (pairedDevices != null) {
                for (BluetoothDevice bledev : pairedDevices) {
                    // A bonded device is listed only if it has a long matching name, is not yet
                    // listed and is the device BluetoothLeService is connected to at the same
                    // address.
                    if (bledev.getName() != null && bledev.getName().length() > 8 && isSameType(bledev.getName())) {
                        if (!deviceList.contains(bledev)) {


                            Log.d(TAG, "get addr:" + bledev.getAddress() + " 2 addr:" + BluetoothLeService.mDeviceAddress);
                            if (BluetoothLeService.isConnected && bledev.getAddress().equals(BluetoothLeService.mDeviceAddress)) {
                                deviceList.add(bledev);
                                Logger.writeLog(TAG, "settext333******" + deviceList.size());
                                Log.v(TAG, bledev.getName() + "-->>deviceNameIs");
                                if ((bledev.getName() != null) && bledev.getName().toString().substring(0, 3).equals("TX_")) {
                                    deviceNameIs = "TX-" + bledev.getName().toString().substring(3, bledev.getName().toString().length());
                                }
                                if ((bledev.getName() != null) && bledev.getName().toString().substring(0, 5).equals("TX-73")) {
                                    deviceNameIs = "TX-72" + bledev.getName().toString().substring(5, bledev.getName().toString().length());
                                }
                                switch (deviceList.size()) {
                                    case 0:
                                        tv_dev1.setText("");
                                        tv_dev2.setText("");
                                        tv_dev3.setText("");
                                        tv_dev4.setText("");
                                        break;
                                    case 1:
                                        if (deviceNameIs != null) {
                                            tv_dev1.setText(deviceNameIs);
                                            deviceNameIs = null;
                                        } else {
                                            tv_dev1.setText(bledev.getName());
                                        }
                                        break;
                                    case 2:
                                        if (deviceNameIs != null) {
                                            tv_dev2.setText(deviceNameIs);
                                            deviceNameIs = null;
                                        } else {
                                            tv_dev2.setText(bledev.getName());
                                        }
                                        break;
                                    case 3:
                                        if (deviceNameIs != null) {
                                            tv_dev3.setText(deviceNameIs);
                                            deviceNameIs = null;
                                        } else {
                                            tv_dev3.setText(bledev.getName());
                                        }
                                        break;
                                    case 4:
                                        if (deviceNameIs != null) {
                                            tv_dev4.setText(deviceNameIs);
                                            deviceNameIs = null;
                                        } else {
                                            tv_dev4.setText(bledev.getName());
                                        }
                                        break;
                                }
                            }

                        }
                    }
                }
            }

            // Resets all chain flags so replies are ignored until a tap, and arms SCANLISTTIMEOUT
            // with a new randomCode; a tap later replaces that code so this timeout then has no
            // effect.
            randomCode = rand.nextInt(20000);
            AlreadyReturn = false;
            isNeedConnect = false;
            reconnectFlag = false;
            reconnectCount = 0;
            orderType = 0;
            NotReConnect = false;
            Needresponse = false;
            Message msg = Message.obtain();
            msg.arg1 = randomCode;
            msg.what = SCANLISTTIMEOUT;
            mHandler.sendMessageDelayed(msg, SCAN_DEVLIST_PERIOD);

            mScanning = true;
            // The same callback object must be passed to stopLeScan for the scan to stop.
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Empties deviceList and all four rows together, keeping the list index and row number in
     * step.
     */
    private void cleanDeviceList() {
        deviceList.clear();
        tv_dev1.setText("");
        tv_dev2.setText("");
        tv_dev3.setText("");
        tv_dev4.setText("");
    }

    /**
     * Compares the first four characters of the name, ignoring case, with the selected type; any
     * other type returns false. The name must be non-null and at least four characters long.
     * Example: tx_6abcd matches TX_6.
     */
    public boolean isSameType(String deviceName) {
        boolean typeIsSame = false;
        Log.e(TAG, "当前绑定的6" + PublicData.mBindDeviceType + PublicData.mSelectDeviceType);
        if (PublicData.mSelectDeviceType.equals("TX_6")) {
            typeIsSame = "TX_6".toUpperCase().equals(deviceName.toUpperCase().subSequence(0, 4));
        } else if (PublicData.mSelectDeviceType.equals("TX_5")) {
            typeIsSame = "TX_5".toUpperCase().equals(deviceName.toUpperCase().subSequence(0, 4));
        } else if (PublicData.mSelectDeviceType.equals("TX-7")) {
            typeIsSame = "TX-7".toUpperCase().equals(deviceName.toUpperCase().subSequence(0, 4));
        }
        Log.e(TAG, "当前绑定的7" + PublicData.mBindDeviceType + PublicData.mSelectDeviceType);
        return typeIsSame;
    }

    /**
     * Returns the version string from data.version when the reply has result, message and data
     * keys and result is 0; any other reply or a JSON error returns an empty string.
     */
    private String parseServerNewFW(String rst) {
        String server_newver = "";
        try {
            if (rst.indexOf("\"result\"") == -1 || rst.indexOf("\"message\"") == -1 || rst.indexOf("\"data\"") == -1) {
                return "";
            }

            JSONObject jsonObj = new JSONObject(rst);
            String result = jsonObj.getString("result");

            if ("0".equals(result)) {
                JSONObject jsonObject = jsonObj.getJSONObject("data");
                server_newver = jsonObject.getString("version");
                Log.d("TAG", "Check Server FW ver :" + server_newver);
            }
        } catch (JSONException e) {
        }
        return server_newver;
    }

    /**
     * Starts a search when no scan runs and no band is bound yet, checking network and Bluetooth
     * first; after a successful bind it opens MainActivity and closes this screen.
     */
    public void btn_next_clicked(View v) {
        if (!mScanning) {

            if (!IsFindDevice) {
                tv_tip.setVisibility(View.GONE);

                // The search needs a network because binding ends with server calls; without one
                // only a notice is shown.
                if (!mHttpUtil.isNetworkConnected()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.os_hint_title);
                    builder.setMessage(R.string.NetWorkError);

                    builder.setPositiveButton(getString(android.R.string.ok), null);

                    builder.show();
                } else {

                    // Initializes Bluetooth adapter.

                    final BluetoothManager bluetoothManager =
                            (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    // This local adapter shadows the field and is used only for the availability
                    // checks.
                    final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

                    // Ensures Bluetooth is available on the device and it is enabled. If not,
                    // displays a dialog requesting user permission to enable Bluetooth.
                    if (mBluetoothAdapter == null) {
                        Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                    } else if (!mBluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    } else {
                        // The scanning dialog is cancelable; any key on it stops the scan.
                        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Scanning), true, true);
                        mProgressDialog.setCanceledOnTouchOutside(false);
                        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                                 KeyEvent event) {
                                scanLeDevice(false);
                                return false;
                            }
                        });
                        Set_DisplayStatus(0);
                        DisMissH1 = false;
                        clean_selectState();
                        // The scan starts 1 s after the screen is reset to the empty list.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mBluetoothLeService != null) {
                                    Log.d(TAG, "before scan dev , disconnect...");
                                }
                                scanLeDevice(true);
                            }
                        }, 1000);
                    }
                }
            } else {
                // IsFindDevice is true only after BindingSuccess, so this branch runs after a
                // completed bind.
                Intent mIntent = new Intent(this, MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("dateType", "");
                mIntent.putExtras(bundle);
                startActivity(mIntent);
                finish();
            }
        }
    }

    /**
     * Dismisses the last dialog created, if any; it does not clear the reference.
     */
    private void closeProgressDiag() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Releases the service and the receiver together and clears the reference; mIsBind false then
     * makes mHandler drop every message until onStart binds again.
     */
    @Override
    public void onStop() {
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

    /**
     * Binds the service before the layout is set, prepares helpers and views, and creates
     * mHandler, which turns worker thread results and timeouts into UI changes and next steps.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindLeService();
        setContentView(R.layout.device_searching_view);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dbService = new DBService(this);
        mUiHelper = new UIHelper(DeviceSearchingActivity.this);
        // Pushes the service's last command time 30 s into the future.
        BluetoothLeService.lastSendCommandTime = System.currentTimeMillis() + 1000 * 30;
        // A fixed seed gives each instance the same randomCode sequence; codes only need to differ
        // from the previous one.
        rand = new Random(65);
        initView();
        mHttpUtil = new HttpUtil(this);

        isFirstCreate = true;
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        Needresponse = false;

        mHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                // Messages arriving while unbound are dropped, including results of HTTP threads
                // that finish after onStop.
                if (mIsBind == false)
                    return;
                switch (msg.what) {
                    // The server accepted the bind: the connection is closed, later events are
                    // ignored, and the bound type, MAC address and band ID are saved to
                    // preferences.
                    case BindingSuccess:

                        if (mBluetoothLeService != null) mBluetoothLeService.close();
                        NotReConnect = true;
                        Needresponse = false;
                        AlreadyReturn = true;
                        mScanning = false;
                        Log.i(TAG, "bindok......................");
                        System.out.println("当前绑定要存起来的" + mDeviceAddress + "--" + Sn);

                        closeProgressDiag();
                        PublicData.mBindDeviceType = PublicData.mSelectDeviceType;
                        ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "CURRENT_BIND_DEVICE_ITEM", PublicData.mBindDeviceType);
                        ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "MAC_KEY", mDeviceAddress);
                        ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "CURRENT_BIND_ID_ITEM", Sn);
                        startService(new Intent(DeviceSearchingActivity.this, service.MyPushMsgService.class)); // phone alerts
                        // The firmware upload runs on its own thread; its result does not change
                        // the success screen.
                        new Thread(UploadFwVerRunnable).start();

                        PublicData.BindingPedometer = true;
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Calendar cal1 = Calendar.getInstance();
                        String curDay = sdf.format(cal1.getTime());
                        // delete step cache of current day
                        dbService.delSportsCacheData(curDay, curDay);
                        Log.d(TAG, "bind  delete today data :" + curDay);

                        // Marks the bind done so the next button leaves for MainActivity, clears
                        // reminder notes and shows the success screen, which also blocks the back
                        // key.
                        IsFindDevice = true;
                        dbService.deleteRemindNotesTableData();
                        DisMissH1 = true;
                        Set_DisplayStatus(1);
                        break;
                    // The band is already bound to another account: a dialog shows its ID and can
                    // open a mail composer with the ID in the body, and the failure screen is
                    // shown behind it.
                    case Alreadybinding_FAIL:
                        if (mBluetoothLeService != null) mBluetoothLeService.close();
                        AlreadyReturn = true;
                        Needresponse = false;
                        Log.d(TAG, (String) msg.obj);
                        DisMissH1 = true;
                        closeProgressDiag();
                        AlertDialog.Builder ad = new AlertDialog.Builder(DeviceSearchingActivity.this);
                        ad.setMessage(getString(R.string.ZefitAlreadyBind) + "\n D/N:" + Sn);
                        ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        ad.setPositiveButton(R.string.contactsupport, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
                                intent.setData(Uri.parse("mailto:" + "support@vendor.example"));
                                intent.putExtra(Intent.EXTRA_SUBJECT, "[" + getString(com.lbb.common.R.string.app_name) + " Android APP]Help request");
                                intent.putExtra(Intent.EXTRA_TEXT, "DN:" + Sn);
                                startActivity(intent);
                            }
                        });
                        ad.setTitle(getString(com.lbb.common.R.string.app_name));
                        ad.setIcon(R.drawable.ic_launcher);
                        ad.show();
                        Set_DisplayStatus(2);
                        break;
                    // The server refused a second band of the same type; reconnects stay off and
                    // the failure screen is shown.
                    case SameTypeBinding_FAIL:
                        if (mBluetoothLeService != null) mBluetoothLeService.close();
                        NotReConnect = true;
                        AlreadyReturn = true;
                        closeProgressDiag();
                        Needresponse = false;
                        DialogUtil.commonDialog(DeviceSearchingActivity.this, getString(com.lbb.common.R.string.app_name), getString(R.string.NotAllowSameTypeBind));
                        Set_DisplayStatus(2);
                        break;
                    // Acts only if no newer timeout replaced it and no result arrived. Example: a
                    // tap draws code 5123 and sends it; if BindingSuccess sets AlreadyReturn
                    // first, this message does nothing 50 s later.
                    case BINDTIMEOUT:
                        if (randomCode == msg.arg1 && !AlreadyReturn) {
                            if (curBindStep == 2) {
                                NotReConnect = true;
                                Needresponse = false;
                                mScanning = false;
                                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                                closeProgressDiag();
                                if (!IsFindDevice)
                                    Set_DisplayStatus(2);
                            }
                        }
                        break;
                    // Ends the scan after 10 s only while still in step 1; the list keeps the
                    // devices found so far.
                    case SCANLISTTIMEOUT:
                        if (randomCode == msg.arg1 && !AlreadyReturn) {
                            if (curBindStep == 1) {
                                Needresponse = false;
                                mScanning = false;
                                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                                closeProgressDiag();
                            }
                        }
                        break;
                    // Runs after CheckNewFirmWare. Example: server version 1.05 parses to main 1
                    // and sub 5; a band at 1.03 is older and opens the update screen if
                    // is_showupdatefirm is set. An empty version yields 0.0, so binding continues.
                    case ContinueBinding:
                        Log.i(TAG, "Continue Bind......................");
                        int serverFWMainVer = 0, serverFWsubVer = 0;
                        String[] verlist = serverFWVer.split("\\.");
                        if (verlist != null && verlist.length > 1) {
                            serverFWMainVer = Integer.parseInt(verlist[0].trim());
                            serverFWsubVer = Integer.parseInt(verlist[1].trim());
                        }

                        if (((firmWareMainVersion < serverFWMainVer) || ((firmWareMainVersion == serverFWMainVer) && (firmWareSubVersion < serverFWsubVer)))
                                && is_showupdatefirm) {
                            is_showupdatefirm = false;
                            Intent intent = new Intent(DeviceSearchingActivity.this, UpdateFirmware.class);
                            DeviceSearchingActivity.this.startActivity(intent);
                        } else {
                            // Continuing reconnects to the same band; the services-discovered
                            // event then sees CanContinueBind and sends the personal data order 2.
                            CanContinueBind = true;
                            orderType = 2;
                            isNeedConnect = true;
                            NotReConnect = false;
                            if (mBluetoothLeService != null) {
                                mBluetoothLeService.NeedSynTime = false;
                                Needresponse = true;
                                mBluetoothLeService.SendTimeOut = true;
                                mBluetoothLeService.connect(mDeviceAddress);
                            }
                        }


                        break;
                    // Error codes -4 to 3 end the flow: -4 shows the network error text and every
                    // other code shows the server-not-responding text.
                    default:
                        if (mBluetoothLeService != null) mBluetoothLeService.close();
                        AlreadyReturn = true;
                        Needresponse = false;
                        closeProgressDiag();
                        Log.d(TAG, (String) msg.obj);
                        String tip2;
                        if (msg.what == -4) {
                            tip2 = getResources().getString(R.string.NetWorkError);
                        } else {
                            tip2 = getResources().getString(R.string.server_not_respond);
                        }
                        DialogUtil.commonDialog(DeviceSearchingActivity.this, getString(com.lbb.common.R.string.app_name), tip2);
                        break;
                }

            }

        };
    }

    /**
     * The first resume starts a search as if next were pressed; later resumes close any dialog and
     * set AlreadyReturn so timeouts armed before leaving have no effect.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (isFirstCreate) {
            isFirstCreate = false;
            btn_next_clicked(null);
        } else {
            closeProgressDiag();
            AlreadyReturn = true;
        }

    }


}
