/*
 * A Fragment that lets the user switch seven kinds of notification on or off for a bound
 * pedometer, and keeps the watch, a server and shared preferences in step. Toggling a checkbox
 * updates its flag, connects through BluetoothLeService and arms an 18-second timeout message.
 * When the service reports discovered services, the receiver sends a command holding all seven
 * flags as a bitmask. A success reply starts a background POST of the same flags. Only after that
 * POST succeeds does the handler save the toggled flag and show a success dialog; a failure or the
 * timeout flips the checkbox back. Randomcode ties each message to the current attempt, and
 * isAlreadyReturn lets only the first outcome act.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.technaxx.activity.R;

import java.util.List;
import java.util.Random;

import service.BluetoothLeService;
import service.HttpResDataService;

import utils.ConfigHelper;
import utils.HttpUtil;
import utils.Logger;
import utils.NumberUtils;
import utils.PropertiesUtil;
import utils.PublicData;

public class NotificationActivity extends Fragment {
    private final String TAG = "NotificationActivity";
    private View rootView;
    private BluetoothLeService mBluetoothLeService;
    private TextView tv_title;

    private TextView top_title_time;
    private TextView top_title_battery;
    private ImageButton btn_left1;
    private ImageButton btn_left2;
    private ScrollView sv_advanced, sv_timeformat, sv_lengthunits, sv_weightunits,
        sv_scrollpushView, sv_dateformat;

    private CheckBox noti_missed_btn, noti_call_btn, noti_sms_btn, noti_email_btn, noti_soc_btn,
        noti_cal_btn, noti_anti_btn;

    private boolean is_call_on = false, is_miscall_on = false, is_sms_on = false, is_email_on = false,
        is_soc_on = false, is_cal_on = false, is_antilost_on = false;

    /**
     * Holds the switch that was toggled last, from 1 (call) to 7 (anti-lost); 0 means none. The
     * handler uses it to pick the preference key to save, and setCheckBoxStatus uses it to pick
     * the box to revert. It is static, so all instances share it; onCreateView resets it to 0.
     */
    private static int curSynType = 0; // save the action type for select value
    private boolean isSetPush = false;
    // time format value
    final int SynTimeTypeOK = 4641;
    final int SYnTimeTypeError = 4642;
    final int SYnTimeTIMEOUT = 4643;
    // message event type
    final int SynPushTypeOK = 4644;
    final int SynPushTypeERROR = 4645;
    /**
     * SynNotiSW_TIMEOUT drives the failure path, whether the delay ran out or the device or server
     * refused. SynNotiSW_OK drives the success path.
     */
    final int SynNotiSW_TIMEOUT = 12838;
    final int SynNotiSW_OK = 12839;


    private ProgressDialog mProgressDialog;

    private AlertDialog.Builder builder;

    private String mDeviceAddress;
    private boolean isNeedConnect = false;// if click setting button first time, need connect and send
    // order
    private int orderType = 1; // 1 set no sw,
    private HttpUtil httpUtil; // util of http request
    private EditText reset_email;
    /**
     * setCheckBoxStatus clears this while it changes a box from code. When a device is bound, the
     * listener then returns before starting a second sync for that revert.
     */
    private boolean needHandler = true; // whether need handle this function when it is button
    // selected
    private ccListener ccklis = new ccListener();

    /**
     * Runs on every checked change, from the user or from code. It first records which switch
     * changed and its new value, then starts a sync only when a pedometer is bound and the service
     * is connected.
     */
    private class ccListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean act) {
            Log.d(TAG, "on checked.." + act);
            switch (buttonView.getId()) {
                case R.id.noti_call_btn:
                    curSynType = 1;
                    // Only the flag of the touched box changes here. getNotiSwBytes and
                    // getNofiSwstatus still read all seven flags, so each command carries the full
                    // state.
                    is_call_on = act ? true : false;
                    break;
                case R.id.noti_missed_btn:
                    curSynType = 2;
                    is_miscall_on = act ? true : false;
                    break;
                case R.id.btn_sleepsw:
                    curSynType = 3;
                    is_sms_on = act ? true : false;
                    break;
                case R.id.noti_email_btn:
                    curSynType = 4;
                    is_email_on = act ? true : false;
                    break;
                case R.id.noti_social_btn:
                    curSynType = 5;
                    is_soc_on = act ? true : false;
                    break;
                case R.id.noti_cal_btn:
                    curSynType = 6;
                    is_cal_on = act ? true : false;
                    break;
                case R.id.noti_anti_btn:
                    curSynType = 7;
                    is_antilost_on = act ? true : false;
                    break;
                default:
                    break;
            }

            Log.e(TAG, "mDeviceAddress" + mDeviceAddress);
            // The binding state is read again on each toggle, so binding or unbinding elsewhere
            // takes effect without recreating the view.
            PublicData.BindingPedometer = PublicData.isBindingPedometer(getActivity(), 3);
            if (PublicData.BindingPedometer && mBluetoothLeService != null) {
                mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", 1);
                Logger.i(TAG, "mac2=" + mDeviceAddress);

                Log.e(TAG, "mDeviceAddress" + mDeviceAddress);
                if (!needHandler) {
                    Log.d(TAG, "No need deal with this..");
                    return;
                }
                // The dialog is shown on the UI thread before the worker starts. The handler
                // closes it when the attempt ends.
                showProgressDiag(getActivity().getString(R.string.loading));
                // connect runs off the UI thread. The flags below must be set before connect,
                // because the receiver checks Needresponse and isNeedConnect when the
                // services-discovered broadcast arrives.
                new Thread() {
                    @Override
                    public void run() {
                        orderType = 1; // set notification
                        Needresponse = true;
                        isNeedConnect = true;
                        isAlreadyReturn = false;
                        BluetoothLeService.NeedSynTime = false;
                        //mac
                        mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", 1);
                        Logger.i(TAG, "mac3=" + mDeviceAddress);
                        mBluetoothLeService.connect(mDeviceAddress, getActivity(), false);
                        // Each attempt gets a new token, carried in arg1 of the delayed timeout.
                        // If a later message replaces Randomcode, this timeout no longer matches
                        // when it fires 18 s later and is ignored.
                        Randomcode = rand.nextInt(10000);
                        Message msg = Message.obtain();
                        msg.arg1 = Randomcode;
                        msg.what = SynNotiSW_TIMEOUT;
                        mhander.sendMessageDelayed(msg, MAXSYNTIME);
                    }
                }.start();
            } else { // if no device is bound, revert the switch
                // With no bound device, the box the user just flipped is flipped back, so the UI
                // keeps showing the saved state.
                setCheckBoxStatus(curSynType);
            }
        }
    }

    /**
     * Upper bound, in milliseconds, for one sync attempt: 18000 ms is 18 s from the toggle to the
     * fallback failure message.
     */
    private static final long MAXSYNTIME = 18000;


    /**
     * The binder yields the service instance that the listener and the send path use. It stays
     * null until binding completes, and then the listener only reverts boxes.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            Log.i(TAG, "DISCONNECT...");
        }
    };
    private boolean mIsBind;
    /**
     * The GATT receiver drops every broadcast while this is false. A toggle sets it, and onPause
     * clears it, so replies after leaving the screen are not handled.
     */
    private boolean Needresponse = false; // whether need response received command, this is for
    // locking
    private boolean isAlreadyReturn = false;
    private Boolean isSynTimeFormatSuccess = false; // is sync time format success

    // sync push data
    private Boolean isSynPushData = false;
    private Boolean IsSyning = false; // Synchronizing DATA

    /**
     * Token compared with msg.arg1 in the handler. For example, a toggle stores 1234 in the
     * delayed timeout; the upload then stores 5678 and sends OK with 5678; when the old timeout
     * fires, 1234 != 5678 and it is skipped.
     */
    private int Randomcode = 0;      // random code
    private boolean isNeedGetVersion = true;
    private Handler mhander = null;
    private Random rand = null;
    private int retValue = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "----------->Create_View");
        // The view is inflated and set up only once. Later calls return the same rootView with its
        // current checkbox states.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.notifications, container, false);
            String deviceTypes = (String) ConfigHelper.getSharePref(getActivity(), "setting",
                "CURRENT_BIND_DEVICE_ITEM", 1);
            Log.d(TAG, "==>>此时设置通知要用的协议未绑定--" + PublicData.mSelectDeviceType + "绑定--"
                + PublicData.mBindDeviceType + "----" + deviceTypes);

            // The bound device type read here decides which header getNotiSwBytes builds.
            PublicData.mBindDeviceType = deviceTypes;
            httpUtil = new HttpUtil(PublicData.appContext2);
            curSynType = 0;
            findView();
            init();

            // Seeded with 25, so the same token sequence repeats each time this runs. A token only
            // has to differ from the one held by a pending message.
            rand = new Random(25);

            // show notice view
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            final List<ResolveInfo> resList = getActivity().getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resList.size() > 0) {
                startActivity(intent);
            }

            // The handler is created on the thread running onCreateView, so messages that worker
            // threads post are handled there, where dialogs and checkboxes can be touched.
            mhander = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // After onPause clears mIsBind, late messages are dropped and cannot show
                    // dialogs over another screen.
                    if (!mIsBind) {
                        return;
                    }
                    switch (msg.what) {
                        // Failure path: close the progress dialog, flip the toggled box back, and
                        // tell the user the setting failed. The matching flag is not saved.
                        case SynNotiSW_TIMEOUT:
                            if (msg.arg1 == Randomcode) {
                                if (isAlreadyReturn)
                                    return;
                                isAlreadyReturn = true;
                                IsSyning = false;
                                isSynTimeFormatSuccess = false;
                                closeProgressDiag();
                                setCheckBoxStatus(curSynType);
                                builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.tips);
                                builder.setMessage(R.string.setting_failed);
                                builder.setPositiveButton(getString(android.R.string.ok), null);
                                builder.show();
                            }
                            break;

                        // Success path: the BLE link is closed, and only the flag named by
                        // curSynType is saved to preferences. The other six keep the values that
                        // init loaded.
                        case SynNotiSW_OK:
                            if (msg.arg1 == Randomcode) {
                                if (isAlreadyReturn)
                                    return;
                                if (mBluetoothLeService != null) {
                                    mBluetoothLeService.close();
                                }
                                isAlreadyReturn = true;
                                IsSyning = false;
                                isSynTimeFormatSuccess = true;
                                closeProgressDiag();

                                // sync success, just input the value to mysharepeferencewhere
                                Log.w(TAG, "curSynType=" + curSynType);
                                switch (curSynType) {
                                    case 1:
                                        Log.w(TAG, "curSynType=" + curSynType + is_call_on);
                                        ConfigHelper.setSharePref(getActivity(), "setting",
                                            "NOTI_CALLSW_ITEM_KEY", is_call_on);
                                        break;
                                    case 2:
                                        ConfigHelper.setSharePref(getActivity(), "setting",
                                            "NOTI_MISCALLSW_ITEM_KEY", is_miscall_on);
                                        break;
                                    case 3:
                                        ConfigHelper.setSharePref(getActivity(), "setting",
                                            "NOTI_SMSSW_ITEM_KEY", is_sms_on);
                                        break;
                                    case 4:
                                        ConfigHelper.setSharePref(getActivity(), "setting",
                                            "NOTI_EMAILSW_ITEM_KEY", is_email_on);
                                        break;
                                    case 5:
                                        ConfigHelper.setSharePref(getActivity(), "setting",
                                            "NOTI_SOCSW_ITEM_KEY", is_soc_on);
                                        break;
                                    case 6:
                                        ConfigHelper.setSharePref(getActivity(), "setting",
                                            "NOTI_CALSW_ITEM_KEY", is_cal_on);
                                        break;
                                    case 7:
                                        ConfigHelper.setSharePref(getActivity(), "setting",
                                            "NOTI_ANTILOST_SW_ITEM_KEY", is_antilost_on);
                                        break;
                                    default:
                                        break;
                                }

                                builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.tips);
                                builder.setMessage(R.string.success);
                                builder.setPositiveButton(getString(android.R.string.ok), null);
                                builder.show();
                            }
                            break;

                        default:
                            break;

                    }
                }
            };

            // MAC KEY
            mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", 1);
            Logger.i(TAG, "mac1=" + mDeviceAddress);

            setListeners();
        }
        return rootView;
    }
    /**
     * Inverts the checked state of the box for curSynType. The user's toggle already flipped it,
     * so a second flip restores the earlier state. The listener then runs again and resets the
     * matching is_* flag, which keeps the flags and boxes equal. Any value outside 1 to 7 does
     * nothing.
     */
    public void setCheckBoxStatus(int curSynType) {
        switch (curSynType) {
            case 1:
                needHandler = false;
                noti_call_btn.setChecked(noti_call_btn.isChecked() ? false : true);
                needHandler = true;
                break;
            case 2:
                needHandler = false;
                noti_missed_btn.setChecked(noti_missed_btn.isChecked() ? false : true);
                needHandler = true;
                break;
            case 3:
                needHandler = false;
                noti_sms_btn.setChecked(noti_sms_btn.isChecked() ? false : true);
                needHandler = true;
                break;
            case 4:
                needHandler = false;
                noti_email_btn.setChecked(noti_email_btn.isChecked() ? false : true);
                needHandler = true;
                break;
            case 5:
                needHandler = false;
                noti_soc_btn.setChecked(noti_soc_btn.isChecked() ? false : true);
                needHandler = true;
                break;
            case 6:
                needHandler = false;
                noti_cal_btn.setChecked(noti_cal_btn.isChecked() ? false : true);
                needHandler = true;
                break;
            case 7:
                needHandler = false;
                noti_anti_btn.setChecked(noti_anti_btn.isChecked() ? false : true);
                needHandler = true;
                break;
            default:
                break;
        }
    }
    /**
     * findview
     */
    private void findView() {
        tv_title = (TextView) rootView.findViewById(com.lbb.common.R.id.title);

        top_title_time = (TextView) rootView.findViewById(R.id.top_title_time);
        top_title_battery = (TextView) rootView.findViewById(R.id.top_title_battery);
        btn_left1 = (ImageButton) rootView.findViewById(R.id.btn_left1);
        btn_left2 = (ImageButton) rootView.findViewById(R.id.btn_left2);
        noti_missed_btn = (CheckBox) rootView.findViewById(R.id.noti_missed_btn);
        noti_call_btn = (CheckBox) rootView.findViewById(R.id.noti_call_btn);
        noti_sms_btn = (CheckBox) rootView.findViewById(R.id.btn_sleepsw);
        noti_email_btn = (CheckBox) rootView.findViewById(R.id.noti_email_btn);
        noti_soc_btn = (CheckBox) rootView.findViewById(R.id.noti_social_btn);
        noti_cal_btn = (CheckBox) rootView.findViewById(R.id.noti_cal_btn);
        noti_anti_btn = (CheckBox) rootView.findViewById(R.id.noti_anti_btn);

    }

    /**
     * Loads the seven flags from preferences, reading them as Boolean, and checks the boxes to
     * match. The boxes are set before setListeners attaches ccklis, so restoring saved state does
     * not start a sync.
     */
    private void init() {
        tv_title.setText(getString(R.string.notice_title));
        btn_left1.setVisibility(View.VISIBLE);
        btn_left2.setVisibility(View.GONE);

        is_call_on = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting", "NOTI_CALLSW_ITEM_KEY", 4);
        Log.i(TAG, "curSynType=" + is_call_on);
        is_miscall_on = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting",
            "NOTI_MISCALLSW_ITEM_KEY", 4);

        is_sms_on = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting", "NOTI_SMSSW_ITEM_KEY", 4);
        is_email_on = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting", "NOTI_EMAILSW_ITEM_KEY",
            4);

        is_soc_on = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting", "NOTI_SOCSW_ITEM_KEY", 4);
        is_cal_on = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting", "NOTI_CALSW_ITEM_KEY", 4);
        is_antilost_on = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting",
            "NOTI_ANTILOST_SW_ITEM_KEY", 4);

        noti_call_btn.setChecked(is_call_on);
        noti_missed_btn.setChecked(is_miscall_on);
        noti_sms_btn.setChecked(is_sms_on);
        noti_email_btn.setChecked(is_email_on);
        noti_soc_btn.setChecked(is_soc_on);
        noti_cal_btn.setChecked(is_cal_on);
        noti_anti_btn.setChecked(is_antilost_on);

        setListeners();
    }

    /**
     * add listener
     */
    public void setListeners() {
        // Attaches the shared ccklis to all seven checkboxes. ClickListener is attached to
        // btn_left2 only.
        btn_left2.setOnClickListener(new ClickListener());
        noti_call_btn.setOnCheckedChangeListener(ccklis);
        noti_missed_btn.setOnCheckedChangeListener(ccklis);
        noti_sms_btn.setOnCheckedChangeListener(ccklis);
        noti_email_btn.setOnCheckedChangeListener(ccklis);
        noti_soc_btn.setOnCheckedChangeListener(ccklis);
        noti_cal_btn.setOnCheckedChangeListener(ccklis);

        noti_anti_btn.setOnCheckedChangeListener(ccklis);
    }

    @Override
    public void onStart() {
        Log.d(TAG, "-------->Start");
        super.onStart();
    }

    /**
     * Needresponse is cleared first, so no broadcast that arrives while the fragment is torn down
     * is handled. Unbinding, unregistering and closing the link happen only if onResume bound
     * them, and each unbind pairs with one bind.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "-------->Pause");
        Needresponse = false;
        Log.d(TAG, "--NeedResponse is false");
        if (mIsBind) {
            Log.d(TAG, "STOP bind servcie / unreg recver");
            getActivity().unbindService(mServiceConnection);
            getActivity().unregisterReceiver(mGattUpdateReceiver);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }
            // Setting the service to null makes bindLeService bind and register again on the next
            // resume, and makes toggles only revert until the binding completes.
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
     * Each resume binds the service again and ends any attempt left from before the pause.
     * isAlreadyReturn is set to true, so a timeout still pending with the current token is ignored
     * once mIsBind is true again.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "-------->Resume");
        // re register the broadCastRecver Once it resume
        bindLeService();
        closeProgressDiag();
        isAlreadyReturn = true;
        IsSyning = false;
        super.onResume();
    }


    /**
     * Finishes the host activity.
     */
    public void btn_return1_clicked(View v) {
        Log.d(TAG, ">>>>>>>>>>>return1");
        this.getActivity().finish();
    }

    /**
     * button return clicked
     *
     * @param v
     */
    public void btn_return2_clicked(View v) {
        // show left button 1 only
        btn_left1.setVisibility(View.VISIBLE);
        btn_left2.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "STOP...................");

        super.onStop();
    }

    /**
     * mIsBind is set even when a service is already held, which lets handler messages through. The
     * bind and the receiver registration happen only when no service is held; onPause always
     * clears it first.
     */
    public void bindLeService() {
        mIsBind = true;
        if (mBluetoothLeService == null) {
            Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
            // change the flag to 1 , just bind and not start
            getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            getActivity().registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());

        }
    }

    // receives the GATT events of the bluetooth service
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Needresponse) {
                Log.d(TAG, "--Not Need Response");
                return;

            }
            String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);
            if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "Connected......................");
            } else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "DisConnected......................");
            } else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d(TAG, "DISCOVERD......................");
                Log.d(TAG, "<<<==isNeedConnect:" + isNeedConnect);
                // isNeedConnect is cleared before sending, so a second services-discovered event
                // for the same connection does not send the command again.
                if (isNeedConnect) {
                    isNeedConnect = false;
                    retValue = 0;
                    Log.d(TAG, "<<<==orderType:" + orderType);
                    sendOrderToDevice(orderType);
                }
            } else if ("cn.mfp.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
                byte[] valueBytes = intent
                    .getByteArrayExtra("cn.mfp.selnorex.pedometer.service.EXTRA_DATA");
                Logger.e(TAG, "获取到的数据2："
                    + NumberUtils.bytes2HexString(valueBytes));
                parseBytesArray(valueBytes);
            }
        }

    };

    /**
     * Builds the payload for the requested order, where only 1 (notification switches) yields
     * bytes, and writes it through the service. If the service is null, nothing is sent.
     */
    private void sendOrderToDevice(int order) {
        if (mBluetoothLeService != null) {
            byte[] btyes = null;
            switch (order) {
                case 1: // set noti
                    btyes = getNotiSwBytes();
                    break;
                default:
                    break;
            }
            mBluetoothLeService.sendDataToPedometer(btyes);
            Logger.w(TAG, "要发送开启通知的命令是=" + NumberUtils.bytes2HexString(btyes) + "长度"
                + btyes.length);

        }
    }

    // set noti switch body
    private byte[] getNotiSwBytes() {
        byte[] notibyte;
        if (PublicData.mBindDeviceType.equals("TX_6") || PublicData.mBindDeviceType.equals("TX_5")) {
            notibyte = new byte[]{0x6e, 0x01, (byte) 0xB4, 0x41, 0x00, 0x00, 0,
                (byte) 0x8f};
        } else {
            notibyte = new byte[]{0x6e, 0x01, 0x21, 0x41, 0x00, 0x00, 0, (byte) 0x8f};
        }

        Log.d(TAG, "getNOtiBytes  original data :" + is_call_on + is_miscall_on
            + is_sms_on + is_email_on + is_soc_on + is_cal_on + is_antilost_on);

        // Bits from low to high: call, missed call, SMS, email, social, calendar, anti-lost. For
        // example, with call and SMS on, value = 0x01 | 0x04 = 0x05; with all seven on it is 0x7F.
        byte value = 0;
        if (is_call_on) {
            value = 0x01;
        }
        if (is_miscall_on) {
            value |= 0x02;
        }
        if (is_sms_on) {
            value |= 0x04;
        }
        if (is_email_on) {
            value |= 0x08;
        }
        if (is_soc_on) {
            value |= 0x10;
        }
        if (is_cal_on) {
            value |= 0x20;
        }
        if (is_antilost_on) {
            value |= 0x40;
        }
        // Replaces the fourth template byte, so the 0x41 written in the array literal is never
        // sent.
        notibyte[3] = value;
        return notibyte;
    }

    /**
     * A reply is used only if it has 6 bytes, starts with 0x6e, then 0x01 0x01, and echoes one of
     * the two headers at index 3. Any other packet is ignored, and the pending timeout still ends
     * the attempt.
     */
    private void parseBytesArray(byte[] valueBytes) {
        Log.w(TAG, "要返回开启通知=" + NumberUtils.bytes2HexString(valueBytes) + "长度" + valueBytes.length);
        if (valueBytes.length == 6 && valueBytes[0] == (byte) 0x6e) {
            if (valueBytes[1] == 0x01 && valueBytes[2] == 0x01) {
                if (valueBytes[3] == (byte) 0xB4 || valueBytes[3] == (byte) 0x21) {
                    // A zero status byte means the device accepted the command. The server upload
                    // then runs on a new thread, because it does blocking network I/O.
                    if (valueBytes[4] == 0x00) { // successful
                        new Thread(SetNotiSwRunnable).start();
                    } else {
                        // On a non-zero status, a fresh token is drawn and the failure message is
                        // sent at once. The user sees the error without waiting 18 s, and the old
                        // delayed timeout no longer matches.
                        Message msg = Message.obtain();
                        Randomcode = rand.nextInt(10000);
                        msg.what = SynNotiSW_TIMEOUT;
                        msg.arg1 = Randomcode;
                        mhander.sendMessage(msg);
                    }
                }
            }
        }
    }

    /**
     * Uploads the flags that the device accepted. The server URL comes from the raw server
     * properties, with a default if the key is absent; the user id and bound device id come from
     * shared preferences. commonParse is checked against "200". Result 0 or 1 leads to the OK
     * message; any other result or any exception falls through to the failure message.
     */
    Runnable SetNotiSwRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "--Set NotiSwRunable---");
            PropertiesUtil pu = new PropertiesUtil();
            pu.initResRawPropFile(getActivity(), R.raw.server);
            String url = pu.getPropsObj().getProperty("server.set_notisw",
                "http://app.example/api/sport-info/target/");
            Log.d(TAG, "请求地址：" + url);
            String uid = (String) ConfigHelper.getCommonSharePref(getActivity(), "setting",
                "CURRENT_USERID_ITEM", 1);
            String watchId = ConfigHelper.GetBind_DN(getActivity());
            String status = getNofiSwstatus();
            String params = "userId=" + uid + "&watchId=" + watchId + "&status=" + status;
            Log.d(TAG, "请求Params：" + params);
            String method = "POST";
            int httpStatus = httpUtil.httpReq(method, url, params);
            String responseResult = httpUtil.httpResponseResult;
            Log.i(TAG, "请求返回的值" + responseResult);
            HttpResDataService mHttpResDataService = new HttpResDataService(getActivity());
            try {
                int resError = mHttpResDataService.commonParse(httpStatus, responseResult, "200");
                Log.i(TAG, "请求返回 ------------->>>:" + resError);
                switch (resError) {
                    case 0:
                    case 1:
                        Log.d(TAG, "upload setnoti successful  !  " + responseResult);
                        Message msg = Message.obtain();
                        // A new token is drawn before sending, so the 18-second timeout armed by
                        // the toggle no longer matches and cannot undo this success.
                        Randomcode = rand.nextInt(10000);
                        msg.what = SynNotiSW_OK;
                        msg.arg1 = Randomcode;
                        mhander.sendMessage(msg);
                        return;
                }
            } catch (Exception e) {

            }
            // Reached on any non-success result or exception. The failure message flips the box
            // back, and the preference keeps its old value.
            Message msg = Message.obtain();
            Randomcode = rand.nextInt(10000);
            msg.what = SynNotiSW_TIMEOUT;
            msg.arg1 = Randomcode;
            mhander.sendMessage(msg);
        }

        // Encodes the seven flags as '1' or '0', in the same order as the bitmask bits from low to
        // high. For example, call and SMS on gives "1010000".
        private String getNofiSwstatus() {
            StringBuilder status = new StringBuilder();
            if (is_call_on) {
                status.append("1");
            } else {
                status.append("0");
            }
            if (is_miscall_on) {
                status.append("1");
            } else {
                status.append("0");
            }
            if (is_sms_on) {
                status.append("1");
            } else {
                status.append("0");
            }
            if (is_email_on) {
                status.append("1");
            } else {
                status.append("0");
            }
            if (is_soc_on) {
                status.append("1");
            } else {
                status.append("0");
            }
            if (is_cal_on) {
                status.append("1");
            } else {
                status.append("0");
            }
            if (is_antilost_on) {
                status.append("1");
            } else {
                status.append("0");
            }
            return status.toString();
        }
    };

    /**
     * If the user declines the Bluetooth-enable request, a toast asks them to turn Bluetooth on.
     * Other results go to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "ONActivityReslutrequestcode:" + requestCode);
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {

            Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Request code paired with the Bluetooth-enable result checked in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1111;

    /**
     * Safe to call when no dialog was ever created; it only dismisses an existing one.
     */
    private void closeProgressDiag() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * One dialog instance is created once and reused after that. It is indeterminate and
     * cancelable, but touching outside it does not close it.
     */
    private void showProgressDiag(String loading) {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(getActivity(), null, loading, true, true);
        } else {
            mProgressDialog.show();
        }
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * btn_left1 returns to MainActivity on the settings item and finishes this activity with a
     * slide animation. btn_left2 restores the title and scroll-view visibility of the advanced
     * settings page.
     */
    class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_left1:
                    Log.d(TAG, "---------onclick return1");
                    Intent mIntent = new Intent(getActivity(), MainActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("dateType", "settings_item_key");
                    mIntent.putExtras(bundle);
                    getActivity().startActivity(mIntent);
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                    break;
                case R.id.btn_left2:
                    btn_left1.setVisibility(View.VISIBLE);
                    btn_left2.setVisibility(View.GONE);
                    tv_title.setText(getString(R.string.advanced_setting1));
                    sv_advanced.setVisibility(View.VISIBLE);
                    sv_timeformat.setVisibility(View.GONE);
                    sv_lengthunits.setVisibility(View.GONE);
                    sv_weightunits.setVisibility(View.GONE);
                    sv_scrollpushView.setVisibility(View.GONE);
                    sv_dateformat.setVisibility(View.GONE);
                    break;
            }

        }

    }
}
