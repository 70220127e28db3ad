/*
 * Shows one day of sleep: a date header, bed and wake-up times, a SleepRecordView chart, the total
 * time slept and the percentage of the sleep goal reached. onResume takes the day from GlobalApp.
 * showDayCalendar then moves and labels it and stores it back, and getSleepData clears the screen
 * and asks CloudDataService for that day. The reply arrives through mHandler, whose message 0 path
 * runs parseData and then updateInfo to compute the totals and draw. Tabs, buttons and vertical
 * swipes leave by relaunching MainActivity with a dateType extra, and a download-finished
 * broadcast triggers a fresh fetch.
 */
package cn.selnorex.pedometer.activity;

import UI.NewSleepPop;
import UI.SleepRecordView;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import application.GlobalApp;

import cn.technaxx.activity.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import model.AllRecordData;
import model.SleepData;
import model.SleepTime;
import model.SportsEveryDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import service.CloudDataService;
import service.DBService;
import service.DBService2;
import service.DataService;
import service.DownloadSleepDataService;

import utils.CommonUtil;
import utils.ConfigHelper;
import utils.DialogUtil;
import utils.EnglishDataUtils;
import utils.Logger;
import utils.PublicData;
import utils.TimesrUtils;
import utils.UIHelper;

/**
 * The host must be a MainActivity, because setListeners and onDestroy cast getActivity() to it to
 * add and remove the touch listener. Its Application must be a GlobalApp for the cast in
 * onCreateView.
 */
public class TabSportsNewSleepDayActivity extends Fragment {
    private SportsEveryDate mSportsEveryDate;
    /**
     * What parseData posts to mHandler when a reply body lacks any of the "result", "message" or
     * "data" keys.
     */
    private static final int HIDDEN_DIALOG = 999;
    private static final String TAG = "TabSportsNewSleepDayActivity";
    /**
     * Display density, set in init. It is public and static, so the last fragment to run init sets
     * it for every reader. initSleepView multiplies dp sizes by it, so 378 at density 3 gives 1134
     * px.
     */
    public static float scale = 1;
    private DBService dbService;
    private DBService2 dbService2;
    private SimpleDateFormat df1;
    private SimpleDateFormat df2;
    private SimpleDateFormat df3;
    private ImageButton btn_left,btn_share;
    private ImageButton imagebutton_sub;
    private ImageButton imagebutton_add;
    private ImageView common_preAndNext_up;
    private ImageView common_preAndNext_up_down;
    private ImageView common_preAndNext_down;
    private TextView tv_sleep_bedTime;
    private TextView tv_sleep_wakeuptime;
    private TextView title;
    private LinearLayout layout_top_title;
    private TextView tv_day;
    private TextView tv_week;
    private TextView tv_months;
    private Button btn_sleep_report,btn_sleep_set;
    /**
     * The day on screen. onResume takes it from the app, or makes a new one for now.
     * showDayCalendar moves it in place and passes it to app.setCalendar, and getCloudSleepData
     * derives the request window from it.
     */
    private Calendar calendar;
    private TextView textview_top;
    private TextView textview_bottom;
    private ImageView iv_next;
    private ImageView common_show_split01;
    private ImageView common_show_split02;
    private TextView textView1;
    private TextView textView2;
    private List<SleepData> mDatas = null;

    /**
     * Segments of the shown day, keyed as DataService builds them. null means there is nothing to
     * draw, and initSleepView then hides the bed and wake time row. showDayCalendar, getSleepData
     * and parseData clear it first, so one day's data never carries over to another.
     */
    private Map<String, List<SleepTime>> mMapOneDaySleepTime;
    private List<AllRecordData> mAllRecordDataList = new LinkedList<AllRecordData>();
    private int currentDaySetpsDay = 0;// 当天步数
    private int targetSleep;
    private TextView textview_slept_hours;
    private TextView textview_slept_mins;
    private int slept_hours, slept_mins;
    private TextView textview_sleep_goal, tv_sleep_goal;
    private int slept_goal;
    private TextView tv_day_light;
    private TextView tv_day_deep;
    private TextView tv_day_awake;
    /**
     * Sum of totalDuration over every night in the last parsed reply, reset by parseData.
     * updateInfo reads it as minutes, so 450 shows as 7 hours and 30 minutes.
     */
    private double totalTime;
    private int light_sleep_hours = 0;
    private int light_sleep_mins = 0;
    private int deep_sleep_hours = 0;
    private int deep_sleep_mins = 0;
    private int awake_times = 0;
    private int awake_hours = 0;
    private int awake_mins = 0;
    private int sleep_hours = 0;
    private int sleep_mins = 0;
    private int total_bed_hours = 0;
    private int total_bed_mins = 0;
    /**
     * Epoch milliseconds of the first detail of the first night in the last parsed reply;
     * initSleepView shows it as the bed time.
     */
    private long sleep_startbed_Time = 0l;
    /**
     * Epoch milliseconds that parseData takes from a night's last detail; initSleepView shows it
     * as the wake-up time.
     */
    private long sleep_wakeup_time = 0l;
    /**
     * View code; init sets "4401". The touch listener navigates only while it still equals "4401",
     * and each handler that leaves the screen sets its target code first.
     */
    private String commonShowType = "";
    private String reqUrl = "";
    private String reqParams = "";
    private String showTime = "";
    /**
     * The dialog from the latest showProgressDialog call; mHandler and mRecData dismiss whichever
     * one it holds.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Copy of the service's reply, refreshed in getCloudSleepData and again in mHandler's message
     * 0 path before parsing.
     */
    public String respondBody = "";

    private RelativeLayout sleeptime_layout;
    private NewSleepPop newSleepPop;

    private GlobalApp app;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // fragment. The filter comes from DownloadSleepDataService, and mRecData reacts to its
        // download-ok and download-fail actions.
        getActivity().registerReceiver(mRecData, DownloadSleepDataService.makeGattUpdateIntentFilter());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // app stays null when there is no activity; every later use of it checks for null first.
        if (getActivity() != null) {
            app = ((GlobalApp) getActivity().getApplication());
        }
        // The view is inflated and wired once per fragment instance, and later calls return the
        // cached rootView. Because of this, listeners (including the one registered with
        // MainActivity) are not added twice, and the colon suffixes in init are not appended
        // again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.sleeps_view_new_day, container, false);
            StartSleepActivity.isInSleepMode = false;
            findView();
            init();
            setListeners();
        }
        return rootView;
    }

    private void printTime() {
    }

    /**
     * Builds mMapOneDaySleepTime from the local sleep cache rather than the cloud. It reads cached
     * records for the shown day and the day before and groups them into days with
     * DataService.getOneDaySleepTimeListByDate2. Only the days whose first "datetime" entry ends
     * on the shown day are kept, merged by CommonUtil.myAddPieceSleepData.
     */
    private void getDataFromLocal() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();  
        c.setTime(calendar.getTime()); 
        // Setting the GMT+8 zone changes the calendar's fields, not its instant, so localSeconds
        // is the shown moment in epoch seconds.
        c.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        long localSeconds =  c.getTimeInMillis()/1000;
        String endDate = sdf.format(c.getTime()); 
        // One day earlier, so the preceding day's records are read too; pieces are later kept by
        // their end time, not their start.
        c.add(Calendar.DATE,-1);
        String startDate = sdf.format(c.getTime());
        Log.d(TAG, "get local data region"+startDate + "  ,"+endDate);
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // One-element array used as an out parameter that getSleepCacheDataList fills. When it
        // holds 2000, only the progress dialog is shown and no map is built.
        int[] statusCode = new int[1];
        List<SleepData> cacheList = dbService.getSleepCacheDataList(startDate,endDate,statusCode);
        if(statusCode[0] == 2000){
            showProgressDialog();
        }
        else{
            Log.d(TAG, "return value: "+statusCode[0]);
            for(SleepData ss: cacheList){
                Log.d(TAG, "get time from db   time :"
                        +timeFormat.format(new Date(ss.sleep_time_stamp))+" type: "
                        +ss.sleep_type);
            }
            
            List<HashMap<String, List<SleepTime>>>listDayResult= DataService.getOneDaySleepTimeListByDate2(cacheList);
            if(listDayResult != null)
                Log.d(TAG, "listDay size :"+listDayResult.size());
            // Cleared before the loop so the map holds only the pieces matched below, and stays
            // null when none match.
            mMapOneDaySleepTime = null;
            if(listDayResult == null)
                Log.d(TAG, "GetDayResult is Null");
            else{
                for(HashMap<String,List<SleepTime>> dayData : listDayResult){
                    if(dayData.get("datetime") != null){
                        // endTime is in milliseconds and is divided by 1000 so it can be compared
                        // with localSeconds.
                        long utcSeconds = dayData.get("datetime").get(0).endTime / 1000;
                        if(CommonUtil.isSameDay(localSeconds, utcSeconds)){
                            // Created lazily, so the map is non-null only if at least one piece
                            // matched; several matching pieces are merged into it.
                            if(mMapOneDaySleepTime == null){
                                mMapOneDaySleepTime = new HashMap<String, List<SleepTime>>();
                            }
                            CommonUtil.myAddPieceSleepData(mMapOneDaySleepTime, dayData);
                            Log.d(TAG," In same day : UTC"+utcSeconds+",local"+localSeconds);
                        }else
                            Log.d(TAG,"Not in same day : UTC"+utcSeconds+",local"+localSeconds);
                    }
                }
            }
        }
    }

    /**
     * Clears the shown day, blanks the three totals labels, opens the progress dialog and requests
     * the day in calendar from the cloud. Nothing is drawn here; the chart and totals come later
     * from mHandler's message 0 path. Callers therefore move calendar with showDayCalendar before
     * calling this.
     */
    private void getSleepData() {
        // The shown day is cleared first, so a fetch that fails leaves none of another day.
        mMapOneDaySleepTime = null;
        // initSleepView decides on the field, not on its argument. With the field just cleared, it
        // empties the chart and hides the bed and wake-up row.
        initSleepView(null);
        textview_slept_hours.setText("");
        textview_slept_mins.setText("");
        textview_sleep_goal.setText("");
        showProgressDialog();
        // getCloudSleepData hands getActivity() to CloudDataService, so the request is skipped
        // once the fragment is detached. showProgressDialog makes the same check, so no dialog is
        // opened in that case either.
        if (this.getActivity() != null) {
            getCloudSleepData(calendar);
        }
    }

    private View rootView;

    private LinearLayout sleepLayout;
    private int screenWidth;
    private int screenHeight;

    /**
     * get componets.
     */
    private void findView() {
        // This title comes from the com.lbb.common resources, not from this app's R.
        title = (TextView) rootView.findViewById(com.lbb.common.R.id.title);
        btn_left = (ImageButton) rootView.findViewById(R.id.btn_left);
        btn_share = (ImageButton) rootView.findViewById(R.id.btn_right_share);
        UIHelper  mUiHelper =new UIHelper(getActivity());
        LinearLayout sleep_layout=(LinearLayout) rootView.findViewById(R.id.sleep_layout);
        // The chart container's height is set from the design value 315 through
        // UIHelper.computeHeightScale, before any chart is added to it.
        sleep_layout.getLayoutParams().height=mUiHelper.computeHeightScale(315);
        layout_top_title = (LinearLayout) rootView.findViewById(R.id.layout_top_title);
        tv_day = (TextView) rootView.findViewById(R.id.tv_day);
        tv_week = (TextView) rootView.findViewById(R.id.tv_week);
        tv_months = (TextView) rootView.findViewById(R.id.tv_months);
        btn_sleep_report = (Button) rootView.findViewById(R.id.btn_sleep_report);
        btn_sleep_set = (Button) rootView.findViewById(R.id.btn_sleep_set);
        textview_top = (TextView) rootView.findViewById(R.id.textview_top);
        textview_bottom = (TextView) rootView.findViewById(R.id.textview_bottom);
        imagebutton_sub = (ImageButton) rootView.findViewById(R.id.imagebutton_sub);
        imagebutton_add = (ImageButton) rootView.findViewById(R.id.imagebutton_add);
        common_preAndNext_up = (ImageView) rootView.findViewById(R.id.common_preAndNext_up);
        common_preAndNext_up_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_up_down);
        common_preAndNext_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_down);
        sleepLayout = (LinearLayout) rootView.findViewById(R.id.sleep_layout);
        textview_slept_hours = (TextView) rootView.findViewById(R.id.textview_slept_hours);
        textview_slept_mins = (TextView) rootView.findViewById(R.id.textview_slept_mins);
        textview_sleep_goal = (TextView) rootView.findViewById(R.id.textview_sleep_goal);
        tv_sleep_goal = (TextView) rootView.findViewById(R.id.tv_sleep_goal2);
        tv_day_light = (TextView) rootView.findViewById(R.id.tv_day_light);
        tv_day_deep = (TextView) rootView.findViewById(R.id.tv_day_deep);
        tv_day_awake = (TextView) rootView.findViewById(R.id.tv_day_awake);
        iv_next = (ImageView) rootView.findViewById(R.id.iv_next);
        textView1 = (TextView) rootView.findViewById(R.id.textView1);
        textView2 = (TextView) rootView.findViewById(R.id.textView2);
        tv_sleep_wakeuptime = (TextView) rootView.findViewById(R.id.sleep_wakeuptime);
        tv_sleep_bedTime = (TextView) rootView.findViewById(R.id.sleep_bedtime);
        sleeptime_layout = (RelativeLayout) rootView.findViewById(R.id.sleeptime2_layout);
        // Shown at start; initSleepView hides it whenever the day has no data.
        sleeptime_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Initialization.
     */
    private void init() {
        // Hides the plain title, shows the day, week and month tabs, and highlights the day tab.
        title.setVisibility(View.GONE);
        layout_top_title.setVisibility(View.VISIBLE);
        tv_day.setBackgroundResource(R.drawable.top_day_off_pressed);
        textview_top.setVisibility(View.VISIBLE);
        // Upper-cases the layout text and appends a colon. Since init runs once per rootView, the
        // colon is added only once.
        textView1.setText(textView1.getText().toString().toUpperCase() + ":");
        textView2.setText(textView2.getText().toString().toUpperCase() + ":");
        // The day view's code; the touch listener acts only while this value is set.
        commonShowType = "4401";

        DisplayMetrics dm = new DisplayMetrics();
        dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        Log.d(TAG, ">>width:" + screenWidth + "|height:" + screenHeight);
        // Stored in the static scale that initSleepView uses to turn dp sizes into pixels.
        scale = dm.density;

        df1 = new SimpleDateFormat("E,MM-dd-yyyy");
        // df2 lets showDayCalendar compare the shown day with today as plain strings, and df3
        // gives the weekday name; both use the default locale.
        df2 = new SimpleDateFormat("MM-dd-yyyy");
        df3 = new SimpleDateFormat("EEEE");
        common_preAndNext_up_down.setVisibility(View.GONE);
        common_preAndNext_up.setVisibility(View.GONE);
        common_preAndNext_down.setVisibility(View.GONE);
        // Database helpers bound to the host activity, used by the cache and database loading
        // paths.
        dbService = new DBService(getActivity());
        dbService2 = new DBService2(getActivity());

    }

    /**
     * Sends every button and tab click to clickLister, which dispatches on the view id, and the
     * date label to dateClick. The touch listener goes to the host MainActivity and is removed
     * again in onDestroy.
     */
    public void setListeners() {
        btn_left.setOnClickListener(clickLister);// 注册事件监听
        btn_share.setOnClickListener(clickLister);
        imagebutton_sub.setOnClickListener(clickLister);// 注册事件监听
        imagebutton_add.setOnClickListener(clickLister);// 注册事件监听
        iv_next.setOnClickListener(clickLister);// 注册事件监听
        btn_sleep_report.setOnClickListener(clickLister);
        btn_sleep_set.setOnClickListener(clickLister);
        tv_week.setOnClickListener(clickLister);
        tv_months.setOnClickListener(clickLister);
        textview_top.setOnClickListener(dateClick);
        ((MainActivity) getActivity()).registerMyTouchListener(mTouchListener);
    }

    /**
     * 日期选择监听.
     */
    private View.OnClickListener dateClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.textview_top:
                // A copy, so opening the picker on the shown day does not move calendar itself.
                Calendar cal = Calendar.getInstance();
                cal.setTime(calendar.getTime());
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Acts only while the picker view is still shown, so a callback after the
                        // dialog has gone changes nothing.
                        if (view.isShown()) {
                            SimpleDateFormat pickFormat = new SimpleDateFormat("yyyyMMdd");
                            pickFormat.setTimeZone(TimeZone.getDefault());
                            Date pickedDate = null;
                            try {
                                // monthOfYear is zero-based, hence the +1. With month index 0 and
                                // day 5, the string ends in "0105" and parses as yyyyMMdd in the
                                // default zone.
                                pickedDate = pickFormat.parse(year + String.format("%02d", monthOfYear + 1)
                                        + String.format("%02d", dayOfMonth));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // 所选日期相对今天的天数, counted in local days (getUnixDate counts UTC days)
                            long zone = TimeZone.getDefault().getRawOffset() / 1000L;
                            int offsetToToday = (int) (TimesrUtils.getUnixDate(pickedDate.getTime() / 1000L + zone)
                                    - TimesrUtils.getUnixDate(System.currentTimeMillis() / 1000L + zone));
                            // A day after today is refused with a toast, and calendar and the
                            // screen stay as they are.
                            if (offsetToToday > 0) {
                                Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
                            } else {
                                // The step is measured from the shown day, not from today. If the
                                // shown day is 5 days back and the picked one 2 days back, offset
                                // is -2 - (-5) = 3, and showDayCalendar moves forward three days.
                                int offset = (int) (TimesrUtils.getUnixDate(pickedDate.getTime() / 1000L + zone)
                                        - TimesrUtils.getUnixDate(calendar.getTimeInMillis() / 1000L + zone));
                                showDayCalendar(offset);
                                getSleepData();
                            }
                        }
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).show();
                break;
            default:
                break;
            }
        }
    };

    /**
     * listener.
     */
    View.OnClickListener clickLister = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            // 左侧返回按钮
            case R.id.btn_left:
                // Back goes to MainActivity with an empty dateType and finishes the current host
                // activity.
                Intent mIntent = new Intent(getActivity(), MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("dateType", "");// 4402代表周 4403表示月
                mIntent.putExtras(bundle);
                getActivity().startActivity(mIntent);
                getActivity().finish();
                break;
            //右侧分享按钮
            case R.id.btn_right_share:
                CommonUtil.showShareView(getActivity());
                break;
            // previous day
            case R.id.imagebutton_sub:
                // There is no earliest day, so moving back always fetches.
                showDayCalendar(-1);
                getSleepData();
                break;
            // next day
            case R.id.imagebutton_add:
                // Only fetches when the step did not go past today; otherwise
                // showDayCalendar has already moved back and shown a toast.
                if (showDayCalendar(1))
                    getSleepData();
                break;
            case R.id.btn_sleep_report:
                // Before relaunching, the shown day is copied into the app so the next
                // MainActivity screen opens on it; dateType "440101" selects that screen. iv_next
                // and an upward swipe do the same.
                commonShowType = "440101";
                Log.d(TAG, ">>睡眠从天详细切换显示到睡眠天汇总：" + commonShowType);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String curDay = sdf.format(calendar.getTime());
                if (app != null) {
                    app.setCalendar(calendar);
                    app.setCurDate(calendar.getTime());
                    app.setCurDateStr(curDay);
                }
                Intent sleepReportIntent = new Intent(getActivity(), MainActivity.class);
                Bundle sleepReportBundle = new Bundle();
                sleepReportBundle.putString("dateType", "440101");// 4402代表周 4403表示月 440101日-从天
                sleepReportIntent.putExtras(sleepReportBundle);
                getActivity().startActivity(sleepReportIntent);
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);

                break;
            // sleep options popup
            case R.id.btn_sleep_set:
                // Rebuilds the sleep options popup and shows it.
                setSleep(v);
                break;
            // 上拉显示出详细图表
            case R.id.iv_next:
                commonShowType = "440101";
                Log.d(TAG, ">>睡眠从天汇总上滑显示到睡眠天的详细：" + commonShowType);
                SimpleDateFormat next_sdf = new SimpleDateFormat("yyyy-MM-dd");
                String next_curDay = next_sdf.format(calendar.getTime());
                if (app != null) {
                    app.setCalendar(calendar);
                    app.setCurDate(calendar.getTime());
                    app.setCurDateStr(next_curDay);
                }
                Intent mIntent_next = new Intent(getActivity(), MainActivity.class);
                Bundle bundle_next = new Bundle();
                bundle_next.putString("dateType", "440101");// 4402代表周 4403表示月 440101日-从天
                mIntent_next.putExtras(bundle_next);
                getActivity().startActivity(mIntent_next);
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                break;
            case R.id.tv_week:
                // Same hand-over to the app as the report button, but with dateType "4402".
                commonShowType = "4402";
                Log.d(TAG, ">>睡眠从天详细切换显示到睡眠周：" + commonShowType);
                SimpleDateFormat weekFormat = new SimpleDateFormat("yyyy-MM-dd");
                String weekDay = weekFormat.format(calendar.getTime());
                if (app != null) {
                    app.setCalendar(calendar);
                    app.setCurDate(calendar.getTime());
                    app.setCurDateStr(weekDay);
                }
                Intent weekIntent = new Intent(getActivity(), MainActivity.class);
                Bundle weekBundle = new Bundle();
                weekBundle.putString("dateType", "4402");// 4402代表周 4403表示月
                weekIntent.putExtras(weekBundle);
                getActivity().startActivity(weekIntent);
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                break;
            case R.id.tv_months:
                // Unlike the other tabs, this case does not copy the day into the app. The app
                // already holds calendar from the last showDayCalendar call, which copies it
                // whenever app is set.
                commonShowType = "4403";
                Log.d(TAG, ">>睡眠从天详细切换显示到睡眠月：" + commonShowType);
                Intent monthsIntent = new Intent(getActivity(), MainActivity.class);
                Bundle monthsBundle = new Bundle();
                monthsBundle.putString("dateType", "4403");// 4402代表周 4403表示月
                monthsIntent.putExtras(monthsBundle);
                getActivity().startActivity(monthsIntent);
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                break;
            default:
                break;
            }
        }
    };

    // 记录手指触屏的位置 监听其的上下左右滑动
    private float x1 = 0;
    private float x2 = 0;
    private float y1 = 0;
    private float y2 = 0;

    /**
     * 触屏监听.
     */
    private MainActivity.MyTouchListener mTouchListener = new MainActivity.MyTouchListener() {

        // ACTION_DOWN stores the start point and ACTION_UP the end point, and the raw pixel
        // difference then picks the gesture. Vertical moves are checked first, so a swipe of 250
        // px up and 300 px left counts as upward.
        @Override
        public void onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                x1 = event.getX();
                y1 = event.getY();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                x2 = event.getX();
                y2 = event.getY();
                Log.d(TAG, ">>>>y1:" + y1 + "|y2:" + y2);
                // Upward swipe: with y1 = 900 and y2 = 650, the difference 250 passes the 200 px
                // threshold and the "440101" screen opens, as with the report button.
                if (y1 - y2 > 200) {
                    // 向上滑
                    if ("4401".equals(commonShowType)) {
                        commonShowType = "440101";
                        Log.d(TAG, ">>睡眠从天汇总上滑显示到睡眠天的详细：" + commonShowType);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String curDay = sdf.format(calendar.getTime());
                        if (app != null) {
                            app.setCalendar(calendar);
                            app.setCurDate(calendar.getTime());
                            app.setCurDateStr(curDay);
                        }

                        Intent mIntent = new Intent(getActivity(), MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("dateType", "440101");// 4402代表周 4403表示月 440101日-从天
                        mIntent.putExtras(bundle);
                        getActivity().startActivity(mIntent);
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                    }
                } else if (y2 - y1 > 200) {
                    // 向下滑
                    if ("4401".equals(commonShowType)) {
                        // Downward swipe: stores the day in the app and returns to MainActivity
                        // with an empty dateType, like the back button but with a sideways
                        // animation.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String curDay = sdf.format(calendar.getTime());
                        if (app != null) {
                            app.setCalendar(calendar);
                            app.setCurDate(calendar.getTime());
                            app.setCurDateStr(curDay);
                        }
                        Intent mIntent = new Intent(getActivity(), MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("dateType", "");// 4402代表周 4403表示月
                        mIntent.putExtras(bundle);
                        getActivity().startActivity(mIntent);
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                    }

                } else if (x1 - x2 > 50) {
                    // 向左滑：不处理
                } else if (x2 - x1 > 50) {
                    // 向右滑：不处理
                }
            }
        }
    };

    /**
     * 广播监听.
     */
    private final BroadcastReceiver mRecData = new BroadcastReceiver() {
        // Download-ok closes any open dialog and fetches the shown day again; download-fail only
        // closes it and shows a toast.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);
            if ("cn.selnorex.pedometer.service.DOWNLOADSLEEP_DATA_OK".equals(action)) {
                // 下载睡眠数据完成
                if (mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }
                // getSleepData clears the screen and opens its own progress dialog, which is why
                // the old one is dismissed first.
                getSleepData();
            } else if ("cn.selnorex.pedometer.service.DOWNLOADSLEEP_DATA_FAIL".equals(action)) {
                // 下载睡眠数据失败
                if (mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(getActivity(), R.string.download_sportdata_fail, Toast.LENGTH_LONG).show();
            }

        }
    };

    /**
     * Replaced by each getCloudSleepData call; mHandler's message 0 path reads respondBody from
     * whichever instance this field holds at that moment.
     */
    private CloudDataService cloudDataService;

    // 用Handler处理服务器传递的消息，根据消息做不同的处理
    public Handler mHandler = new Handler() {
        // Message 0 is the only path that parses and draws. Every other listed code logs msg.obj,
        // which must therefore be a String, and closes the progress dialog.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                Log.d(TAG, (String) msg.obj);
                // The body is taken from the service field, not from the message.
                respondBody = cloudDataService.respondBody;
                Log.d(TAG, ">>结果：" + respondBody);
                // Order matters: parseData fills mMapOneDaySleepTime, totalTime and the bed and
                // wake-up times that updateInfo then reads to compute the totals and draw.
                parseData(respondBody);
                showRealAndGoalData();
                updateInfo();
                if (mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }
                break;
            case 1:
                Log.d(TAG, (String) msg.obj);
                if (mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }
                break;
            case 2:
                Log.d(TAG, (String) msg.obj);
                if (mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }
                break;
            case 3:
                Log.d(TAG, (String) msg.obj);
                if (mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }
                break;
            case 4:
                Log.d(TAG, (String) msg.obj);
                if (mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }
                break;
            case -1:
                Log.d(TAG, (String) msg.obj);
                if (mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }
                break;
            case -2:
                Log.d(TAG, (String) msg.obj);
                if (mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }
                break;
            case -3:
                Log.d(TAG, (String) msg.obj);
                if (mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }
                break;
            case -4:
                Log.d(TAG, (String) msg.obj);
                if (mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 从数据库取得数据显示.
     */
    private class CommonThreadGetDBData extends Thread {
        /**
         * Database variant of the day load. It reads the shown day's records, groups them and
         * computes every total on this worker thread, then updates the views on the UI thread. It
         * writes the same fields as updateInfo, but shows the total_bed hours and minutes rather
         * than totalTime.
         */
        public synchronized void run() {
            Log.d(TAG, ">>进入CommonThreadGetDBData：");
            List<SleepData> mSleepDataList = dbService.getSleepDataList(calendar);
            mMapOneDaySleepTime = DataService.getOneDaySleepTimeListlocal(mSleepDataList);
            long intLightSleep = DataService.totalLightSleep(mMapOneDaySleepTime) / 1000;
            long intDeepSleep = DataService.totalDeepSleep(mMapOneDaySleepTime) / 1000;
            long intAwakeDayTime = DataService.totalAwakeTime(mMapOneDaySleepTime) / 1000;
            long intSleepDayTime = DataService.totalSleepTime(mMapOneDaySleepTime) / 1000;
            // DataService totals are in milliseconds and are divided to seconds above. For
            // example, 27000 s gives 27000 / 3600 = 7 hours and 27000 / 60 % 60 = 30 minutes.
            slept_hours = (int) (intLightSleep + intDeepSleep + intAwakeDayTime + intSleepDayTime) / 3600;
            slept_mins = (int) (intLightSleep + intDeepSleep + intSleepDayTime + intAwakeDayTime) / 60 % 60;
            awake_times = DataService.awakeTimes(mMapOneDaySleepTime);
            // A stored value below 1 falls back to 8 hours; the default used for the read is 2.
            int goalHours = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_sleep_key",
                    2);
            if (goalHours < 1) {
                goalHours = 8;
            }

            // Percent of goal, counting light and deep sleep only. 25200 s (7 h) gives 25200 * 100
            // / 60 = 42000; divided by 8 * 60 = 480 that is 87.5, which Math.rint rounds to the
            // even 88.
            slept_goal = (int) Math.rint(((intLightSleep + intDeepSleep) * 100.0f / 60.0f) / (goalHours * 60));
            light_sleep_hours = (int) intLightSleep / 3600;
            light_sleep_mins = ((int) intLightSleep / 60) % 60;
            deep_sleep_hours = (int) intDeepSleep / 3600;
            deep_sleep_mins = ((int) intDeepSleep / 60) % 60;
            awake_hours = (int) intAwakeDayTime / 3600;
            awake_mins = ((int) intAwakeDayTime / 60) % 60;
            total_bed_hours = (int) (intLightSleep + intDeepSleep + intAwakeDayTime + intSleepDayTime) / 3600;
            total_bed_mins = (int) (intLightSleep + intDeepSleep + intAwakeDayTime + intSleepDayTime) / 60 % 60;

            // Skips the UI update once the fragment is detached.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        showRealAndGoalData();
                        Log.d(TAG, ">>>>>>>>>>>>>>>>>>======commonShowType>" + commonShowType);
                        if ("4401".equals(commonShowType)) {
                        }
                        initSleepView(mMapOneDaySleepTime);
                        textview_slept_hours.setText("" + total_bed_hours);
                        textview_slept_mins.setText("" + total_bed_mins);
                        textview_sleep_goal.setText(slept_goal + "%");
                    }
                });
            }
        }
    }

    /**
     * Clears the chart container, then either hides the bed and wake-up row or fills it and adds a
     * new SleepRecordView for the given segments. The field mMapOneDaySleepTime decides whether to
     * draw, while the chart draws the argument; every caller passes that field or null.
     */
    private void initSleepView(Map<String, List<SleepTime>> datas) {
        sleepLayout.removeAllViews();
        if (mMapOneDaySleepTime == null) {

            sleeptime_layout.setVisibility(View.GONE);
        } else {
            Calendar cal=Calendar.getInstance();
            // Bed and wake-up times are read in the GMT+8 zone, not the device zone; an instant at
            // 23:05 there shows as "23h05" followed by the minutes suffix string.
            cal.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            cal.setTimeInMillis(sleep_startbed_Time);
            tv_sleep_bedTime.setText(String.format("%02d", cal.get(Calendar.HOUR_OF_DAY))+"h"+String.format("%02d", cal.get(Calendar.MINUTE))+getString(R.string.sleeps_hint_mins));
            cal.setTimeInMillis(sleep_wakeup_time);
            tv_sleep_wakeuptime.setText(String.format("%02d", cal.get(Calendar.HOUR_OF_DAY))+"h"+String.format("%02d", cal.get(Calendar.MINUTE))+getString(R.string.sleeps_hint_mins));
            sleeptime_layout.setVisibility(View.VISIBLE);
            SleepRecordView view = new SleepRecordView(rootView.getContext());
            // Width is the screen minus 40 dp and height is 378 dp; at 1080 px wide and density 3,
            // that is 960 x 1134 px.
            view.setLayoutParams(new ViewGroup.LayoutParams((int) (screenWidth - 40 * scale), (int) (378 * scale)));
            view.setContentSize((int) (screenWidth - 40 * scale),(int) (378 * scale));
            view.setData(datas);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                }
            });
            sleepLayout.addView(view);
        }
    }

    @Override
    public void onResume() {
        Logger.w(TAG, "onResume()-->");
        targetSleep = 8;// 获取目标睡眠
        // Stored goal hours, read with a default of 2; only values above 0 replace the 8 set
        // above.
        int shpSleep = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_sleep_key", 2);
        if (shpSleep > 0) {
            targetSleep = shpSleep;
        }
        Log.d(TAG, "<<==Global App:" + app);
        if (app != null) {
            Log.d(TAG, "<<==Global App is not null");
            // The app may hold no calendar yet, in which case today is used.
            calendar = app.getCalendar();
            if (calendar == null)
                calendar = Calendar.getInstance();
        } else {
            Log.d(TAG, "<<==Global App is null");
            calendar = Calendar.getInstance();
        }

        title.setText(R.string.sports_title);

        textview_top.setText(getString(R.string.today) + " , ");
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        String language = conf.locale.getLanguage();
        Log.d(TAG, "--------language2:" + language);
        if (("en").equals(language)) {
            String week = new SimpleDateFormat("EEEE").format(calendar.getTime());
            String month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(calendar.getTime());
            String day = new SimpleDateFormat("dd").format(calendar.getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
            if (month != null) {
                month = EnglishDataUtils.EnglishMonth(month);
            }
            // English ordinal suffix from the day number. Days 1, 21 and 31 take st; 2 and 22 take
            // nd; 3 and 23 take rd. Every other day, including 11, 12 and 13, takes th, so "22"
            // shows as 22nd.
            switch (Integer.parseInt(day)) {
            case 1:
            case 21:
            case 31:
                textview_bottom.setText(week + ", " + month + " " + day + "st" + " " + year + "");
                break;
            case 2:
            case 22:
                textview_bottom.setText(week + ", " + month + " " + day + "nd" + " " + year + "");
                break;
            case 3:
            case 23:
                textview_bottom.setText(week + ", " + month + " " + day + "rd" + " " + year + "");
                break;
            default:
                textview_bottom.setText(week + ", " + month + " " + day + "th" + " " + year + "");
                break;
            }
            // The three phase labels are set only here; the date labels are set again by
            // showDayCalendar(0) below.
            tv_day_light.setText(getString(R.string.light_sleep).toUpperCase());
            tv_day_deep.setText(getString(R.string.deep_sleep).toUpperCase());
            tv_day_awake.setText(getString(R.string.awake_times).toUpperCase());

        } else if (("zh").equals(language)) {
            String month = new SimpleDateFormat("MM").format(calendar.getTime());
            String day = new SimpleDateFormat("dd").format(calendar.getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar.getTime());

            textview_bottom.setText(year + "年" + month + "月" + day + "日");

            tv_day_light.setText(getString(R.string.light_sleep));
            tv_day_deep.setText(getString(R.string.deep_sleep));
            tv_day_awake.setText(getString(R.string.awake_times));
        } else {
            String week = new SimpleDateFormat("EEEE").format(calendar.getTime());
            String month = new SimpleDateFormat("MMMM").format(calendar.getTime());
            String day = new SimpleDateFormat("dd").format(calendar.getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
            if (month != null) {
                month = EnglishDataUtils.EnglishMonth(month);
            }
            textview_bottom.setText(week + " " + day + " " + month + " " + year + "");
            tv_day_light.setText(getString(R.string.light_sleep));
            tv_day_deep.setText(getString(R.string.deep_sleep));
            tv_day_awake.setText(getString(R.string.awake_times));
        }

        // showDayCalendar(0) clears the map, labels the day and stores it in the app before
        // getSleepData fetches it.
        showDayCalendar(0);
        getSleepData();

        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.w(TAG, "onPause()-->");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onActivityCreated and with the touch listener added in
        // setListeners.
        getActivity().unregisterReceiver(mRecData);
        ((MainActivity) getActivity()).unRegisterMyTouchListener(mTouchListener);
        super.onDestroy();
    }

    /**
     * Showing this calendar's data.
     * 
     * @param addDay
     * @return
     */
    public boolean showDayCalendar(int addDay) {
        boolean isWithinLimiteDays = true;// 记录所选日期是否没有超过今天
        mMapOneDaySleepTime = null;
        Log.d(TAG, "----showDayCalendar(int addDay)  addDay" + addDay);
        calendar.add(Calendar.DATE, addDay);
        // The start of the day is compared, so today counts whatever time of day calendar holds.
        if (TimesrUtils.getTimesMorning(calendar) * 1000L > (new Date().getTime())) {
            isWithinLimiteDays = false;
            Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
            // Refused step: calendar moves back one day. From today with addDay 1, tomorrow's
            // morning lies after now, so calendar returns to today, the app is updated and false
            // is returned.
            calendar.add(Calendar.DATE, -1);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String curDay = sdf.format(calendar.getTime());
            if (app != null) {
                app.setCalendar(calendar);
                app.setCurDate(calendar.getTime());
                app.setCurDateStr(curDay);
            }
        } else {
            String today = "";
            String curDate = "";

            // Today and the shown day are compared as MM-dd-yyyy strings, so only the date counts,
            // not the time.
            today = df2.format(new Date());
            curDate = df2.format(calendar.getTime());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String curDay = sdf.format(calendar.getTime());
            if (app != null) {
                app.setCalendar(calendar);
                app.setCurDate(calendar.getTime());
                app.setCurDateStr(curDay);
            }

            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            String language = conf.locale.getLanguage();
            Log.d(TAG, "--------language1:" + language);
            // Today's header starts with the today string; any other day starts with its weekday
            // name from df3.
            if (today.equals(curDate)) {
                textview_top.setText(getString(R.string.today) + ", ");
                if (("en").equals(language)) {
                    String week = new SimpleDateFormat("EEEE").format(calendar.getTime());
                    String month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(calendar.getTime());
                    String day = new SimpleDateFormat("dd").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                    if (month != null) {
                        month = EnglishDataUtils.EnglishMonth(month);
                    }
                    switch (Integer.parseInt(day)) {
                    case 1:
                    case 21:
                    case 31:
                        textview_bottom.setText(month + " " + day + "st" + " " + year + "");
                        break;
                    case 2:
                    case 22:
                        textview_bottom.setText(month + " " + day + "nd" + " " + year + "");
                        break;
                    case 3:
                    case 23:
                        textview_bottom.setText(month + " " + day + "rd" + " " + year + "");
                        break;
                    default:
                        textview_bottom.setText(month + " " + day + "th" + " " + year + "");
                        break;
                    }
                } else if (("zh").equals(language)) {
                    String month = new SimpleDateFormat("MM").format(calendar.getTime());
                    String day = new SimpleDateFormat("dd").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                    textview_bottom.setText(year + "年" + month + "月" + day + "日");
                } else if (("ja").equals(language)) {
                    String week = df3.format(calendar.getTime());
                    String month = new SimpleDateFormat("M").format(calendar.getTime());
                    String day = new SimpleDateFormat("d").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                    textview_bottom.setText(year + "年" + month + "月" + day + "日 " + week);
                } else {
                    String week = new SimpleDateFormat("EEEE").format(calendar.getTime());
                    String month = new SimpleDateFormat("MMMM").format(calendar.getTime());
                    String day = new SimpleDateFormat("dd").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                    if (month != null) {
                        month = EnglishDataUtils.EnglishMonth(month);
                    }
                    textview_bottom.setText(week + " " + day + " " + month + " " + year + "");
                }
            } else {
                textview_top.setText(df3.format(calendar.getTime()) + ", ");
                if (("en").equals(language)) {
                    String month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(calendar.getTime());
                    String day = new SimpleDateFormat("dd").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                    if (month != null) {
                        month = EnglishDataUtils.EnglishMonth(month);
                    }
                    switch (Integer.parseInt(day)) {
                    case 1:
                    case 21:
                    case 31:
                        textview_bottom.setText(month + " " + day + "st" + " " + year + "");
                        break;
                    case 2:
                    case 22:
                        textview_bottom.setText(month + " " + day + "nd" + " " + year + "");
                        break;
                    case 3:
                    case 23:
                        textview_bottom.setText(month + " " + day + "rd" + " " + year + "");
                        break;
                    default:
                        textview_bottom.setText(month + " " + day + "th" + " " + year + "");
                        break;
                    }
                } else if (("zh").equals(language)) {
                    String month = new SimpleDateFormat("MM").format(calendar.getTime());
                    String day = new SimpleDateFormat("dd").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                    textview_bottom.setText(year + "年" + month + "月" + day + "日");
                } else if (("ja").equals(language)) {
                    String week = df3.format(calendar.getTime());
                    String month = new SimpleDateFormat("M").format(calendar.getTime());
                    String day = new SimpleDateFormat("d").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                    textview_bottom.setText(year + "年" + month + "月" + day + "日");
                } else {
                    String month = new SimpleDateFormat("MMMM").format(calendar.getTime());
                    String day = new SimpleDateFormat("dd").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                    if (month != null) {
                        month = EnglishDataUtils.EnglishMonth(month);
                    }
                    textview_bottom.setText(day + " " + month + " " + year + "");
                }
            }
        }
        return isWithinLimiteDays;
    }

    public void showRealAndGoalData() {
        if (!"".equals(commonShowType) && commonShowType.length() >= 4) {
            String showType = commonShowType.substring(2, 4);
            String ki = commonShowType.substring(0, 2);
        }
    }

    /**
     * 获取云端的睡眠信息.
     * @param calendar
     */
    public void getCloudSleepData(Calendar calendar) {
        // Requests the cloud records for one day of calendar, from the start of that day to 24
        // hours later, in epoch milliseconds. When PublicData.mIsNeedAdd8Hour is set, both bounds
        // are moved by the device zone's raw offset, which excludes daylight saving; at UTC+2 that
        // adds 7,200,000 ms. The reply is handled through mHandler.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.format(calendar.getTime());
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getRawOffset();
        Calendar c = Calendar.getInstance();
        c.setTime(calendar.getTime());
        long startTime = PublicData.mIsNeedAdd8Hour ? (TimesrUtils.getTimesMorning(c) * 1000L + offset) : (TimesrUtils
                .getTimesMorning(c) * 1000L);
        long endTime = PublicData.mIsNeedAdd8Hour ? ((TimesrUtils.getTimesMorning(c) + 24 * 60 * 60) * 1000L + offset)
                : ((TimesrUtils.getTimesMorning(c) + 24 * 60 * 60) * 1000L);
        Log.d(TAG, "PublicData.mIsNeedAdd8Hour =>" + PublicData.mIsNeedAdd8Hour + "\t TimesrUtils.getTimesMorning(c) * 1000L=>"+TimesrUtils.getTimesMorning(c) * 1000L+"\toffSet =>" + offset);
        // A new service for each request, given mHandler so that its reply reaches handleMessage.
        cloudDataService = new CloudDataService(getActivity(), mHandler);
        cloudDataService.setData();
        // 得到响应值
        cloudDataService.getCloudSleepRecordData(startTime, endTime);
        respondBody = cloudDataService.respondBody;
        Log.d(TAG, ">>respondBody:" + respondBody);
    }

    /**
     * Builds a new dialog on each call and keeps it in mProgressDialog for later dismissal;
     * nothing is shown once the fragment is detached.
     */
    public void showProgressDialog() {
        if (getActivity() != null) {
            String title = getString(com.lbb.common.R.string.app_name);
            String message = getString(R.string.login_loading);
            mProgressDialog = DialogUtil.comProDialog(getActivity(), title, message);
            if(getActivity()!=null)
            	mProgressDialog.show();   
        }
    }

    /**
     * 解析返回的数据.
     * 
     * @param respondBody
     */
    private void parseData(String respondBody) {
        // Turns the cloud reply into mMapOneDaySleepTime, totalTime and the bed and wake-up times.
        // Each detail's id, status and startTime become one SleepData, and all nights are grouped
        // together by DataService.getOneDaySleepTimeList2.
        try {
            mMapOneDaySleepTime = null;
            // totalTime is reset along with the map, so a reply with no nights shows 0 hours and 0
            // minutes.
            totalTime = 0;
            // A plain text check for the three keys before parsing; a body missing any of them is
            // not parsed, and HIDDEN_DIALOG is posted instead.
            if (respondBody.indexOf("\"result\"") != -1 && respondBody.indexOf("\"message\"") != -1
                    && respondBody.indexOf("\"data\"") != -1) {
                JSONObject jsonObj = new JSONObject(respondBody);// 定义json对象
                String result = jsonObj.getString("result");// 得到信息状态值
                // Only result "0" is read; any other result leaves the map null and totalTime at
                // 0.
                if ("0".equals(result)) {
                    JSONArray jsonArray = jsonObj.getJSONArray("data"); // 得到data的值
                    Log.d(TAG, ">>jsonArray Length:" + jsonArray.length());
                    Log.d(TAG, "sleep respondBodydata : " + respondBody);
                    mDatas = new ArrayList<SleepData>();
                    if (jsonArray == null || "".equals(jsonArray) || jsonArray.length() <= 0) {

                    } else {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            // Each entry is one night ending on this day; the totals label shows
                            // the sum of their totalDuration.
                            totalTime += json.getDouble("totalDuration");
                            JSONArray detailArray = json.getJSONArray("details");

                            if (detailArray == null || "".equals(detailArray) || detailArray.length() <= 0) {

                            } else {
                                for (int j = 0; j < detailArray.length(); j++) {
                                    JSONObject detail = detailArray.getJSONObject(j);
                                    int id = detail.getInt("id");
                                    int sleep_type = detail.getInt("status");
                                    long sleep_time_stamp = detail.getLong("startTime");
                                    
                                    // The bed time comes from the first detail of the first night.
                                    if (i == 0 && j == 0) {
                                        sleep_startbed_Time = sleep_time_stamp;
                                    }else if(j == detailArray.length() - 1){
                                        sleep_wakeup_time = sleep_time_stamp;
                                    }
                                    SleepData mData = new SleepData(id, sleep_type, sleep_time_stamp);
                                    Logger.i(TAG, "getSleepDataList->mData=" + mData);
                                    mDatas.add(mData);
                                }
                            }
                        }
                        // Built once, after every night has been read; an exception before this
                        // line leaves the map null.
                        mMapOneDaySleepTime = DataService.getOneDaySleepTimeList2(mDatas);
                    }
                }
            } else {
                Log.d(TAG, "==>>HIDDEN_DIALOG!");
                mHandler.obtainMessage(HIDDEN_DIALOG, "HIDDEN_DIALOG").sendToTarget();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Update this day's data.
     */
    public void updateInfo() {
        // Computes the totals from mMapOneDaySleepTime, then draws the chart and writes the
        // labels. DataService returns milliseconds, which are divided to seconds here.
        long intLightSleep = DataService.totalLightSleep(mMapOneDaySleepTime) / 1000;
        long intDeepSleep = DataService.totalDeepSleep(mMapOneDaySleepTime) / 1000;
        long intAwakeDayTime = DataService.totalAwakeTime(mMapOneDaySleepTime) / 1000;
        long enterSleep = DataService.EnterSleepTime(mMapOneDaySleepTime) / 1000;
        Log.d(TAG, "-----------3222:" + intLightSleep + "|" + intDeepSleep);
        // slept_hours and slept_mins add DataService.EnterSleepTime, while the total_bed values
        // below add totalSleepTime instead.
        slept_hours = (int) (intLightSleep + intDeepSleep + intAwakeDayTime + enterSleep) / 3600;
        slept_mins = (int) (intLightSleep + intDeepSleep + enterSleep + intAwakeDayTime) / 60 % 60;
        awake_times = DataService.awakeTimes(mMapOneDaySleepTime);
        int goalHours;
        try {
            // A failing read falls back to 8 hours, as does a value below 1.
            goalHours = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_sleep_key", 2);
        } catch (Exception e) {
            goalHours = 8;
            e.printStackTrace();
        }
        if (goalHours < 1) {
            goalHours = 8;
        }
        // Same formula as the database path: 25200 s of light and deep sleep against an 8-hour
        // goal gives 88 (percent).
        slept_goal = (int) (Math.rint(((intLightSleep + intDeepSleep) * 100.0f / 60.0f) / (goalHours * 60)));
        light_sleep_hours = (int) intLightSleep / 3600;
        light_sleep_mins = ((int) intLightSleep / 60) % 60;
        deep_sleep_hours = (int) intDeepSleep / 3600;
        deep_sleep_mins = ((int) intDeepSleep / 60) % 60;
        awake_hours = (int) intAwakeDayTime / 3600;
        awake_mins = ((int) intAwakeDayTime / 60) % 60;
        long intSleepDayTime = DataService.totalSleepTime(mMapOneDaySleepTime) / 1000;
        total_bed_hours = (int) (intLightSleep + intDeepSleep + intAwakeDayTime + intSleepDayTime) / 3600;
        total_bed_mins = (int) (intLightSleep + intDeepSleep + intAwakeDayTime + intSleepDayTime) / 60 % 60;
        // The hours and minutes labels below come from totalTime, not from the segment totals
        // computed above.
        initSleepView(mMapOneDaySleepTime);
        // totalTime is split into whole hours and remaining minutes: 95 gives "1" and "35".
        textview_slept_hours.setText("" + (int) (totalTime / 60.0));
        textview_slept_mins.setText((int)totalTime%60+"");
        textview_sleep_goal.setText(slept_goal + "%");
    }

    /**
     * setting Sleep view.
     * 
     * @param view
     */
    public void setSleep(View view) {
        // Drops any popup still held and builds a new one on every call, then shows it at the
        // bottom centre of the host's R.id.main view.
        if (newSleepPop != null) {
            newSleepPop.dismiss();
            newSleepPop = null;
        }
        if (newSleepPop == null) {
            newSleepPop = new NewSleepPop(getActivity(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                    case R.id.sleepWheelStart:
                        System.out.println(">>>11");
                        // Starting is refused with an alert while sport data is syncing.
                        if (PublicData.isSynningSportData) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.tips);
                            builder.setMessage(R.string.setting_failed);
                            builder.setPositiveButton(getString(android.R.string.ok), null);
                            builder.show();
                            break;
                        }
                        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(
                                Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                        // A device without Bluetooth gets a toast and stays on this screen.
                        if (mBluetoothAdapter == null) {
                            Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT)
							.show();
                            break;
                        }
                        
                        // With Bluetooth off, the system enable request is started and the popup
                        // stays open; the start button must be tapped again once Bluetooth is on.
                        if (!mBluetoothAdapter.isEnabled()) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivity(enableBtIntent);
                            break;
                        }
                        // All checks passed: StartSleepActivity opens on top without finishing the
                        // host, and the popup closes.
                        Intent mIntent = new Intent(getActivity(), StartSleepActivity.class);
                        getActivity().startActivity(mIntent);
                        getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                        newSleepPop.dismiss();
                        break;
                    case R.id.sleepWheelAdd:
                        System.out.println(">>>22");
                        Intent addIntent = new Intent(getActivity(), MainActivity.class);
                        Bundle addBundle = new Bundle();
                        // Opens the "4404" screen in a relaunched MainActivity and finishes the
                        // current host activity.
                        addBundle.putString("dateType", "4404");
                        addIntent.putExtras(addBundle);
                        getActivity().startActivity(addIntent);
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                        newSleepPop.dismiss();
                        break;
                    case R.id.sleepWheelCancel:
                        System.out.println(">>>33");
                        newSleepPop.dismiss();
                        break;
                    default:
                        newSleepPop.dismiss();
                        break;
                    }
                }
            });
        }
        newSleepPop.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

}
