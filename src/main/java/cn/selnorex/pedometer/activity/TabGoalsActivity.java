/*
 * Shows the step, distance, calorie and sleep goals and lets the user change them through wheel
 * popups or inline edit fields. Changed goals are written to a Bluetooth pedometer and then
 * uploaded to a server. A change sets synGoalMode and opens the SynClick prompt, and
 * connectBluetooth then connects and posts a timeout. mGattUpdateReceiver sends a version query on
 * service discovery, and parseBytesArray answers each device reply with the next goal command.
 * After the last acknowledgement SetGoalRunnable uploads on a worker thread, and mHandler stores
 * the goals and closes the progress dialog. Service binding and the receiver live between onResume
 * and onPause.
 */
package cn.selnorex.pedometer.activity;

import UI.SelectWheelPopupWindow;
import UI.SelectWheelPopupWindow2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.technaxx.activity.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

import service.BluetoothLeService;
import service.HttpResDataService;
import service.SynBlueToothDataService;

import utils.ConfigHelper;
import utils.DialogUtil;
import utils.HttpUtil;
import utils.Logger;
import utils.NumberUtils;
import utils.PropertiesUtil;
import utils.PublicData;

public class TabGoalsActivity extends Fragment {

	private static final String TAG = "TabGoalsActivity";
	private View rootView;
	private ImageButton btn_syn = null;
	private TextView top_title_time, top_title_battery;
	private TextView dis_unit;

	private TextView tv_save, tv_goal_bar_step_val, tv_goal_bar_distance_val,
			tv_goal_bar_calories_val, tv_goal_bar_sleep_val;

	private EditText et_goal_bar_step_val,et_goal_bar_distance_val,
	et_goal_bar_calories_val,et_goal_bar_sleep_val;
	
	private ImageButton btn_notes_edit, btn_notes_edit_ok;

	private RelativeLayout rl_step, rl_distance, rl_calories, rl_sleep;

	/**
	 * Cleared just before asking the user to enable Bluetooth, so the onResume that follows the
	 * system dialog keeps the goals on screen instead of reloading them from preferences. onResume
	 * sets it back to true afterwards.
	 */
	private boolean CanReLoadData = true;
	
	private SelectWheelPopupWindow wheelWindowMinutes;
	private SelectWheelPopupWindow2 wheelWindowStep, wheelWindowDistance;
	private SelectWheelPopupWindow2 wheelWindowCalories, wheelWindowSleep;
	
	private static final int REQUEST_ENABLE_BT = 5111;

	private String[] arrStep, arrDistance, arrCalories, arrMinutes, arrSleep;

	/**
	 * Indices into the arr* wheel arrays, not goal values. The value at the current index, e.g.
	 * arrStep[current_step_item], is what goes to the device, the server and, after a successful
	 * upload, the preferences.
	 */
	private Integer current_minutes_item, current_step_item, current_distance_item;
	private Integer current_calories_item, current_sleep_item;

	private String mDeviceAddress;
	
	/**
	 * Goal values as ReadGoalData reads them from preferences; the sync path works from the wheel
	 * indices instead.
	 */
	private int targetSteps, targetDistance, targetCalories,targetSleep,targetActiveMinutes;

	private int synGoalMode=0;      //设置目标修改指令  0：3组                        1：仅步数     2：仅卡路里   3;仅距离   4:仅时间
	
	private HttpUtil mHttpUtil;
	
	/**
	 * Set when the user confirms a sync and cleared once the upload starts or in onPause. While it
	 * is false, mGattUpdateReceiver ignores every broadcast, so device replies outside a
	 * user-started sync are not parsed.
	 */
	private boolean Needresponse=false;
	private Boolean isSynTimeFormatSuccess=false;
	private Boolean IsSyning=false;
	/**
	 * Disconnects counted during the current sync; connectBluetooth resets it to 0 before each
	 * attempt.
	 */
	private int reCount=0;
	private static int SENDBYTES=20160224;
	
	private static String deviceType;
	/**
	 * Command most recently sent: 0 version query, 1 steps, 2 calories, 3 distance, 4 minutes.
	 * parseBytesArray reads it to decide which goal an acknowledgement belongs to and what to send
	 * next.
	 */
	private int orderType = 0;
	private int retValue = 0;
	/**
	 * Filled from the version reply in parseBytesArray, which also writes them to preferences.
	 */
	private int firmWareSubVersion = 0;
	private int firmWareMainVersion = 0;
	private int firmWareExtraVersion = 0;
	private boolean mConnected = false;// bluetooth connected
	private boolean needConnect = false;
	/**
	 * True between bindLeService and onPause. mHandler drops every message while it is false, so
	 * results or timeouts arriving after the fragment pauses change nothing.
	 */
	private boolean mIsBind = false;// bluetooth service bind
	
	private ProgressDialog mProgressDialog = null;
    
    AlertDialog.Builder builder=null;

	/**
	 * The sync timeout, posted 20 s after connecting.
	 */
	private static final long SYNC_TIMEOUT_MS = 20000;
	
	private BluetoothGattService mGattPedometerService;
	private BluetoothLeService mBluetoothLeService=null;
	
	private Intent mIntent;
	
	/**
	 * Set once a result has been handled or the fragment resumes; a pending SYNGOAL_TIMEOUT that
	 * finds it true does nothing.
	 */
	private boolean AlreadyReturn=false;
	/**
	 * Message what codes that worker threads and the delayed timeout pass to mHandler.
	 */
	private final int SYNGOAL_TIMEOUT = 5601;
	private final int SYNGOAL_SUCCESS = 5602;
	private final int SYNGOAL_FAIL = 5603;
	private final int SYNSLEEPGOAL_SUCCESS = 5608;
	private final int CLOUD_SET_SUCCESS = 5606;
	private final int CLOUD_SET_FAIL =5607;
	private boolean IsSynsuccessed = false;
	private boolean IsTimeOut=false;
	/**
	 * RandCode is drawn from this generator and tags each timeout message, so mHandler can tell
	 * the latest one from earlier ones. The fixed seed makes the sequence repeat from one process
	 * to the next.
	 */
	private Random rand=new Random(25);
	private int RandCode=0;
	private boolean IsNeedSynCalDis=false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept, so when the fragment's view is re-created the same layout
		// with its listeners is returned. initView and the HttpUtil setup therefore run once per
		// fragment instance.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.goals_view, container, false);
			
			Log.d(TAG, "==>>此时设置目标要用的协议未绑定"+PublicData.mSelectDeviceType+"绑定--"+PublicData.mBindDeviceType);
			// connectBluetooth and the reconnect path read the MAC again before each connect, so a
			// later change in preferences is picked up there.
			mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting",
					"MAC_KEY", 1);
			Logger.i(TAG, "mac="+mDeviceAddress);
			initView();
			mHttpUtil=new HttpUtil(getActivity());
		}

		return rootView;

	}

	/**
	 * Finds the views and wires the sync and edit buttons and the four goal rows to their
	 * listeners. It then loads the stored goals and fills the wheel value arrays that
	 * ReadGoalData's indices point into.
	 */
	private void initView() {
		TextView title = (TextView) rootView.findViewById(com.lbb.common.R.id.title);
		title.setText(R.string.goals_title);
		
		String str= getString(R.string.goals_title);		 
		// Keeps only the first letter upper case, so for example GOALS becomes Goals; this
		// replaces the text set just above.
		title.setText(str.substring(0,1).toUpperCase()+str.substring(1).toLowerCase());
		
		String hUnit;
        dis_unit=(TextView)rootView.findViewById(R.id.dis_unit);
        
        hUnit = (String)ConfigHelper.getSharePref(PublicData.appContext2, "setting", "heightunit", 1);
        // A heightunit of "0" selects the imperial label. sendOrderToDevice reads the same setting
        // to convert distance to meters.
        if("0".equals(hUnit))
            dis_unit.setText(getResources().getString(R.string.feetmiles));
        else
            dis_unit.setText(getResources().getString(R.string.km));
        
		top_title_time = (TextView) rootView.findViewById(R.id.top_title_time);
		top_title_battery = (TextView) rootView.findViewById(R.id.top_title_battery);
    	btn_notes_edit = (ImageButton) rootView.findViewById(R.id.btn_notes_edit);
		btn_notes_edit_ok = (ImageButton) rootView.findViewById(R.id.btn_notes_edit_ok);

		rl_step = (RelativeLayout) rootView.findViewById(R.id.rl_step);
		rl_distance = (RelativeLayout) rootView.findViewById(R.id.rl_distance);
		rl_calories = (RelativeLayout) rootView.findViewById(R.id.rl_calories);
		rl_sleep = (RelativeLayout) rootView.findViewById(R.id.rl_sleep);

		tv_goal_bar_step_val = (TextView) rootView.findViewById(R.id.goal_bar_step_val);
		tv_goal_bar_distance_val = (TextView) rootView.findViewById(R.id.goal_bar_distance_val);
		tv_goal_bar_calories_val = (TextView) rootView.findViewById(R.id.goal_bar_calories_val);
		tv_goal_bar_sleep_val = (TextView) rootView.findViewById(R.id.goal_bar_sleep_val);

		et_goal_bar_step_val = (EditText) rootView.findViewById(R.id.et_goal_bar_step_val);
		et_goal_bar_distance_val = (EditText) rootView.findViewById(R.id.et_goal_bar_distance_val);
		et_goal_bar_calories_val = (EditText) rootView.findViewById(R.id.et_goal_bar_calories_val);
		et_goal_bar_sleep_val = (EditText) rootView.findViewById(R.id.et_goal_bar_sleep_val);
		
    	btn_syn=(ImageButton)rootView.findViewById(R.id.btn_right_bluetooth);
		// The bluetooth button and the save label both start a sync of all goals (mode 0), which
		// writes steps, then calories, then distance.
		btn_syn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				synGoalMode=0;
				SynClick.onClick(null);
			}
		});

	    tv_save=(TextView)rootView.findViewById(R.id.tv_save);
	    // Labels of five characters or more get a smaller 15 sp text.
	    if (tv_save.getText().toString().length()>=5) {
	    	tv_save.setTextSize(15);
		}
	    
	    tv_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				synGoalMode=0;
				SynClick.onClick(null);
			}
		});

		btn_notes_edit.setOnClickListener(clickListener);
		btn_notes_edit_ok.setOnClickListener(clickListener);
		
		rl_step.setOnClickListener(clickListener);
		rl_distance.setOnClickListener(clickListener);
		rl_calories.setOnClickListener(clickListener);
		rl_sleep.setOnClickListener(clickListener);
		
		ReadGoalData();

        // Each wheel holds i*step+step, so index i maps back to the goal (i+1)*step. That gives
        // steps 1000 to 100000, distance 1 to 500, minutes 15 to 510, calories 50 to 5000 and
        // sleep 1 to 24, and ReadGoalData's clamps match these lengths.
        arrStep = new String[100];
        int step = 1000;
        for (int i = 0; i < arrStep.length; i++) {
            arrStep[i] = (step * i) + step + "";
        }
        arrDistance = new String[500];
        int distance = 1;
        for (int i = 0; i < arrDistance.length; i++) {
            arrDistance[i] = (distance * i) + distance + "";
        }
        
        arrMinutes = new String[34];
        int minutes = 15;
        for (int i = 0; i < arrMinutes.length; i++) {
            arrMinutes[i] = (minutes * i) + minutes + "";
        }
        arrCalories = new String[100];
        int calories = 50;
        for (int i = 0; i < arrCalories.length; i++) {
            arrCalories[i] = (calories * i) + calories + "";
        }
        arrSleep = new String[24];
        int sleep = 1;
        for (int i = 0; i < arrSleep.length; i++) {
            arrSleep[i] = (sleep * i) + sleep + "";
        }

	}

	
    /**
     * Loads stored goals or defaults and turns each one into a wheel index as value / step - 1,
     * kept within the wheel built in initView (100 steps, 500 distances, 34 durations, 100
     * calories, 24 sleep hours).
     * For example, 7000 steps gives 6, distance 5 gives 4, 60 minutes gives 3, 350 calories gives
     * 6 and 8 hours of sleep gives 7. Each else branch sets the index of its default.
     */
    private void ReadGoalData() {
    	targetSteps = 7000;
        int total_step = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_steps_key", 2);
        if (total_step > 0) {
            targetSteps = total_step;
            current_step_item = (targetSteps / 1000) - 1;
            if(current_step_item<0) current_step_item=0;
            if(current_step_item>99) current_step_item=99;
        } else {
            current_step_item = 6;
        }
        
        targetDistance = 5;
        int shpDistance = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_distance_key", 2);
        if (shpDistance > 0) {
            targetDistance = shpDistance;
            current_distance_item = (targetDistance / 1)-1;
            if(current_distance_item<0) current_distance_item=0;
            if(current_distance_item>499) current_distance_item=499;
        } else {
            current_distance_item = 4;
        }
        
        targetActiveMinutes = 60;
        int shpActiveMinutes = (Integer) ConfigHelper.getSharePref(getActivity(), "setting","total_target_active_minutes_key", 2);
        if (shpActiveMinutes > 15) {
        	targetActiveMinutes = shpActiveMinutes;
            current_minutes_item = (targetActiveMinutes / 15)-1;
            if(current_minutes_item<0) 
            	current_minutes_item=0;
            if(current_minutes_item>33) current_minutes_item=33;
        } else {
            current_minutes_item = 3;
        }
        
        targetCalories = 350;
        int shpCalories = (Integer) ConfigHelper.getSharePref(getActivity(), "setting","total_target_calories_key", 2);
        if (shpCalories > 0) {
        	targetCalories = shpCalories;
            current_calories_item = (targetCalories / 50)-1;
            if(current_calories_item<0) current_calories_item=0;
            if(current_calories_item>99) current_calories_item=99;
        } else {
            current_calories_item = 6;
        }
        
        targetSleep = 8;
        int shpSleep = (Integer) ConfigHelper.getSharePref(getActivity(), "setting","total_target_sleep_key", 2);
        if (shpSleep > 0) {
        	targetSleep = shpSleep;
            current_sleep_item = (targetSleep / 1)-1;
            if(current_sleep_item<0) current_sleep_item=0;
            if(current_sleep_item>23) current_sleep_item=23;
        } else {
            current_sleep_item = 7;
        }

        tv_goal_bar_step_val.setText(targetSteps + "");
        tv_goal_bar_distance_val.setText(targetDistance + "");
        tv_goal_bar_calories_val.setText(targetCalories + "");
        tv_goal_bar_sleep_val.setText(targetSleep + "");

        et_goal_bar_step_val.setText(targetSteps + "");
        et_goal_bar_distance_val.setText(targetDistance + "");
        et_goal_bar_calories_val.setText(targetCalories + "");
        et_goal_bar_sleep_val.setText(targetSleep + "");
    }
	
	/**
	 * Handles the edit toggle and the four goal rows. mCurrentItem is shared by all four wheels,
	 * and each row tap resets it to that goal's stored index. Pressing Save without scrolling
	 * therefore keeps the old value instead of taking another wheel's last position.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		int mCurrentItem=0;
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			// Edit mode swaps each goal label for its EditText, which ReadGoalData has already
			// filled with the same value.
			case R.id.btn_notes_edit:
				btn_notes_edit.setVisibility(View.GONE);
				btn_notes_edit_ok.setVisibility(View.VISIBLE);
				
				tv_goal_bar_step_val.setVisibility(View.GONE);
				tv_goal_bar_distance_val.setVisibility(View.GONE);
				tv_goal_bar_calories_val.setVisibility(View.GONE);
				tv_goal_bar_sleep_val.setVisibility(View.GONE);
				
				et_goal_bar_step_val.setVisibility(View.VISIBLE);
				et_goal_bar_distance_val.setVisibility(View.VISIBLE);
				et_goal_bar_calories_val.setVisibility(View.VISIBLE);
				et_goal_bar_sleep_val.setVisibility(View.VISIBLE);
				
				break;
			case R.id.btn_notes_edit_ok:
				btn_notes_edit.setVisibility(View.VISIBLE);
				btn_notes_edit_ok.setVisibility(View.GONE);
				
				// A field left empty keeps the goal shown before.
				if (et_goal_bar_step_val.length() == 0) et_goal_bar_step_val.setText(tv_goal_bar_step_val.getText());
				if (et_goal_bar_distance_val.length() == 0) et_goal_bar_distance_val.setText(tv_goal_bar_distance_val.getText());
				if (et_goal_bar_calories_val.length() == 0) et_goal_bar_calories_val.setText(tv_goal_bar_calories_val.getText());
				if (et_goal_bar_sleep_val.length() == 0) et_goal_bar_sleep_val.setText(tv_goal_bar_sleep_val.getText());
				tv_goal_bar_step_val.setText(et_goal_bar_step_val.getText().toString());
				tv_goal_bar_distance_val.setText(et_goal_bar_distance_val.getText().toString());
				tv_goal_bar_calories_val.setText(et_goal_bar_calories_val.getText().toString());
				tv_goal_bar_sleep_val.setText(et_goal_bar_sleep_val.getText().toString());
				
				// These values go only to preferences, not to the wheel indices or the device.
				ConfigHelper.setSharePref(getActivity(), "setting","total_target_steps_key", Integer.valueOf(et_goal_bar_step_val.getText().toString()));
				ConfigHelper.setSharePref(getActivity(), "setting","total_target_distance_key", Integer.valueOf(et_goal_bar_distance_val.getText().toString()));
				ConfigHelper.setSharePref(getActivity(), "setting","total_target_calories_key", Integer.valueOf(et_goal_bar_calories_val.getText().toString()));
				ConfigHelper.setSharePref(getActivity(), "setting","total_target_sleep_key", Integer.valueOf(et_goal_bar_sleep_val.getText().toString()));

				tv_goal_bar_step_val.setVisibility(View.VISIBLE);
				tv_goal_bar_distance_val.setVisibility(View.VISIBLE);
				tv_goal_bar_calories_val.setVisibility(View.VISIBLE);
				tv_goal_bar_sleep_val.setVisibility(View.VISIBLE);
				
				et_goal_bar_step_val.setVisibility(View.GONE);
				et_goal_bar_distance_val.setVisibility(View.GONE);
				et_goal_bar_calories_val.setVisibility(View.GONE);
				et_goal_bar_sleep_val.setVisibility(View.GONE);
				
				break;
			case R.id.rl_step:
				mCurrentItem=current_step_item;
		    	// Each popup is built once and reused. Later taps only show it again, with the
		    	// wheel where the last Save or Cancel left it.
		    	if (wheelWindowStep==null) {					
					wheelWindowStep = new SelectWheelPopupWindow2(getActivity(),arrStep,8,
							current_step_item, new OnWheelScrollListener() {

								@Override
								public void onScrollingStarted(WheelView wheel) {
									
								}
								
								@Override
								public void onScrollingFinished(WheelView wheel) {
									mCurrentItem=wheel.getCurrentItem();
								}
							},null,
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									switch (view.getId()) {
									case R.id.WheelCancel:	
										// Cancel moves the wheel back to the saved index, so the
										// next opening shows the current goal and not the
										// abandoned scroll position.
										wheelWindowStep.setWheelCurrentItem(current_step_item);
										wheelWindowStep.dismiss();
										break;
									case R.id.WheelSave:		
										// Save commits the index and label before the sync prompt,
										// so a declined sync still leaves the new value shown and
										// in current_step_item. Preferences change only after a
										// successful upload.
										current_step_item = mCurrentItem;
										tv_goal_bar_step_val.setText(arrStep[current_step_item]);		
										
										wheelWindowStep.dismiss();
										synGoalMode=1;
										SynClick.onClick(null);
										break;
									}
								}
							});
				}
				wheelWindowStep.showAtLocation(getActivity()
						.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

				break;
			case R.id.rl_distance:
				mCurrentItem=current_distance_item;
                if (wheelWindowDistance==null) {
                	wheelWindowDistance = new SelectWheelPopupWindow2(getActivity(),arrDistance,8,
    						current_distance_item, new OnWheelScrollListener() {

    							@Override
    							public void onScrollingStarted(WheelView wheel) {
    								
    							}
    							
    							@Override
    							public void onScrollingFinished(WheelView wheel) {
    								mCurrentItem=wheel.getCurrentItem();
    							}
    						},null,
    						new View.OnClickListener() {
    							@Override
    							public void onClick(View view) {
    								switch (view.getId()) {
    								case R.id.WheelCancel:	
    									wheelWindowDistance.setWheelCurrentItem(current_distance_item);
    									wheelWindowDistance.dismiss();
    									break;
    								case R.id.WheelSave:			
    									current_distance_item = mCurrentItem;
    									tv_goal_bar_distance_val.setText(arrDistance[current_distance_item]);
    									
    									wheelWindowDistance.dismiss();
    									// Mode 3 makes the version reply start with the distance
    									// command, and its acknowledgement leads straight to the
    									// upload.
    									synGoalMode=3;
    									SynClick.onClick(null);
    									break;
    								}
    							}
    						});
				}
                wheelWindowDistance.showAtLocation(getActivity()
    					.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                
				break;
			case R.id.rl_calories:
				mCurrentItem=current_calories_item;
				if (wheelWindowCalories==null) {
					
					wheelWindowCalories = new SelectWheelPopupWindow2(getActivity(),arrCalories,8,
							current_calories_item, new OnWheelScrollListener() {

								@Override
								public void onScrollingStarted(WheelView wheel) {
									
								}
								
								@Override
								public void onScrollingFinished(WheelView wheel) {
									mCurrentItem=wheel.getCurrentItem();
								}
							},null,
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									switch (view.getId()) {
									case R.id.WheelCancel:	
										wheelWindowCalories.setWheelCurrentItem(current_calories_item);
										wheelWindowCalories.dismiss();
										break;
									case R.id.WheelSave:	
										current_calories_item = mCurrentItem;
										tv_goal_bar_calories_val.setText(arrCalories[current_calories_item]);
										
										wheelWindowCalories.dismiss();
										// Mode 2 writes only the calorie command before the
										// upload.
										synGoalMode=2;
										SynClick.onClick(null);
										break;
									}
								}
							});
				}
				wheelWindowCalories.showAtLocation(getActivity()
						.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

				break;
			case R.id.rl_sleep:
				mCurrentItem=current_sleep_item;
                if (wheelWindowSleep==null) {
                	wheelWindowSleep = new SelectWheelPopupWindow2(getActivity(), arrSleep, 8,
    						current_sleep_item, new OnWheelScrollListener() {

    							@Override
    							public void onScrollingStarted(WheelView wheel) {
    								
    							}
    							
    							@Override
    							public void onScrollingFinished(WheelView wheel) {
    								mCurrentItem=wheel.getCurrentItem();
    							}
    						}, null,
    						new View.OnClickListener() {
    							@Override
    							public void onClick(View view) {
    								switch (view.getId()) {
    								case R.id.WheelCancel:	
    									wheelWindowSleep.setWheelCurrentItem(current_sleep_item);
    									wheelWindowSleep.dismiss();
    									break;
    								case R.id.WheelSave:
    									current_sleep_item = mCurrentItem;
    									tv_goal_bar_sleep_val.setText(arrSleep[current_sleep_item]);
    									
    									wheelWindowSleep.dismiss();
    	    							// Sleep goals go to the server only, with no confirmation
    	    							// prompt and no Bluetooth step; SetSleepGoalRunnable
    	    							// reports back through mHandler.
    	    							ShowProgressDiag();
    	    							new Thread(SetSleepGoalRunnable).start();
    									break;
    								}
    							}
    						});
				}
                wheelWindowSleep.showAtLocation(getActivity()
    					.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                
				break;
			}
		}
	};
	
	/**
	 * Dismiss listener that opens the sync prompt with whatever synGoalMode is already set.
	 */
	private PopupWindow.OnDismissListener ls1 = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			SynClick.onClick(null);
		}
	};
	
	       /**
	        * step_clicked passes this listener to its wheel, so closing that popup by any means
	        * asks to sync the step goal alone.
	        */
	       private PopupWindow.OnDismissListener lsStep = new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
		
					synGoalMode=1;
					SynClick.onClick(null);
					
				}
			};
			
			
			private PopupWindow.OnDismissListener lsCal = new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					
					synGoalMode=2;
					SynClick.onClick(null);
				}
			};
			
			private PopupWindow.OnDismissListener lsDis = new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					
					
					synGoalMode=3;
					SynClick.onClick(null);
				
				}
			};
	  /**
	   * Uploads the sleep goal on dismiss, the same way the sleep wheel's Save does.
	   */
	  private PopupWindow.OnDismissListener lsSleep = new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					ShowProgressDiag();
					new Thread(SetSleepGoalRunnable).start();
		
				}
			};
	
	/**
	 * Runs on a worker thread after the device has accepted the last goal command. It posts all
	 * five goals, taken from the wheel arrays at the current indices, to the server URL read from
	 * the raw server properties plus the user id. For example, indices 6, 4, 3, 6 and 7 send 7000,
	 * 5, 60, 350 and 8.
	 */
	Runnable SetGoalRunnable=new Runnable() {
		
		@Override
		public void run() {
			
			Log.d(TAG, "--SetGoalRunable---");
			
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(PublicData.appContext2, R.raw.server);
			String url=pu.getPropsObj().getProperty("server.goal.set", "http://app.goals.example/api/sport-info/target/set");
			String method="post"; 
			String uid=(String) ConfigHelper.getCommonSharePref(PublicData.appContext2, "setting", "CURRENT_USERID_ITEM", 1);
			url+="/"+uid;
			Log.d(TAG, "请求地址："+url);

			String params="personId="+uid+"&stepsTarget="+arrStep[current_step_item]+
					"&distanceTarget="+arrDistance[current_distance_item]+
					"&activeTimeTarget="+arrMinutes[current_minutes_item]+
					"&caloriesTarget="+arrCalories[current_calories_item]+
					"&sleepTarget="+arrSleep[current_sleep_item];
			
			Log.d(TAG, "请求Params："+params);
			int respondStatus = mHttpUtil.httpReq(method, url, params);
			String respondBody = mHttpUtil.httpResponseResult;

			HttpResDataService httpService = new HttpResDataService(PublicData.appContext2);
			// A commonParse result of 0 counts as success; any other value posts SYNGOAL_FAIL.
			int i=httpService.commonParse(respondStatus, respondBody,"7" );

			Log.i(TAG, "------------->>>:"+i);
			switch (i) {
			case 0:
				mHandler.obtainMessage(SYNGOAL_SUCCESS, "BingOK!").sendToTarget();
				break;
			default:
				mHandler.obtainMessage(SYNGOAL_FAIL, "BingNO!").sendToTarget();
				break;

			}
		
			
		}
	};

	
	
	/**
	 * Sends only the sleep goal, as a single target parameter. On success mHandler stores just the
	 * sleep key and leaves Bluetooth alone.
	 */
	Runnable SetSleepGoalRunnable=new Runnable() {
		
		@Override
		public void run() {
			
			Log.d(TAG, "--SetSleepGoalRunable---");
			
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(PublicData.appContext2, R.raw.server);
			String url=pu.getPropsObj().getProperty("server.upload_sleepgoal", "http://app.goals.example/api/sport-info/target/set");
			String method="post"; 
			String uid=(String) ConfigHelper.getCommonSharePref(PublicData.appContext2, "setting", "CURRENT_USERID_ITEM", 1);
			url+="/"+uid;
			Log.d(TAG, "请求地址："+url);

			String params="personId="+uid+"&target="+arrSleep[current_sleep_item];
			Log.d(TAG, "请求Params："+params);

			int respondStatus = mHttpUtil.httpReq(method, url, params);
			String respondBody = mHttpUtil.httpResponseResult;

			HttpResDataService httpService = new HttpResDataService(PublicData.appContext2);
			int i=httpService.commonParse(respondStatus, respondBody,"200" );

			Log.i(TAG, "------------->>>:"+i);
			switch (i) {
			case 0:
				mHandler.obtainMessage(SYNSLEEPGOAL_SUCCESS, "BingOK!").sendToTarget();
				break;
			default:
				mHandler.obtainMessage(SYNGOAL_FAIL, "BingNO!").sendToTarget();
				break;

			}
		
			
		}
	};
	
	
	/**
	 * Called from every onResume, and onPause undoes both the binding and the receiver
	 * registration. mBluetoothLeService stays null until onServiceConnected runs. A sync started
	 * before then connects nothing and is ended by its timeout.
	 */
	public void bindLeService(){
		mIsBind = true;
		Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
		getActivity().bindService(gattServiceIntent, mServiceConnection,
		 			Context.BIND_AUTO_CREATE);
		
		// bluetooth broadcast receiver
		getActivity().registerReceiver(mGattUpdateReceiver,
				BluetoothLeService.makeGattUpdateIntentFilter());

	}
	

	/**
	 * byte[] SynTimeToZefit():
	 * 
	 * @return 返回同步时间数组
	 * 
	 * byte[0] ：起始字节，0x6e byte[1] ：ID号，固定为0x01 byte[2] ：命令码,固定为0x15
	 * byte[3]-byte[4]：年（低字节、高字节） byte[5]-byte[9]：月、日、时、分、秒 byte[10] ：结束字节 固定为 0x8f
	 */
	private byte[] SynTimeToZefit() {
		// 获取当前时间
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH counts from zero, hence the +1. The year is split into its low byte and
		// then its high byte.
		int years = calendar.get(Calendar.YEAR);

		// 封装时间字节数组
		byte[] timeBytes = {
				110, // 起始字节
				1, // ID 号
				21, // 命令码
				(byte) years, // 年的第0位
				(byte) (years >> 8), // 年的第1位
				(byte) (calendar.get(Calendar.MONTH) + 1), // 月
				(byte) calendar.get(Calendar.DAY_OF_MONTH),// 日
				(byte) calendar.get(Calendar.HOUR_OF_DAY), // 小时
				(byte) calendar.get(Calendar.MINUTE), // 分钟
				(byte) calendar.get(Calendar.SECOND),// 秒
				(byte) 0x8f // 结束字节
		};

		return timeBytes;
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The service is reached through its LocalBinder. Until this runs, and after
			// onServiceDisconnected, mBluetoothLeService is null and sendOrderToDevice writes
			// nothing.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService="
					+ String.valueOf(mBluetoothLeService));

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			Log.i(TAG, "SERVICE DISCONNECT...");
		}
	};
    
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored outside a user-started sync, and also while
            // SynBlueToothDataService is in automatic sync mode, so replies meant for that sync
            // are not parsed here.
            if(!Needresponse||SynBlueToothDataService.isInAutoSynMode//这个点屏蔽掉自动同步
            		) return;
			String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				Log.d(TAG, "Connected......................");
				mConnected = true;
			} else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.d(TAG, "DisConnected......................");
				if (mBluetoothLeService != null&&Needresponse) {
					// reCount rises before the test, so the first two disconnects of a sync
					// reconnect and later ones are left alone. The MAC is re-read from preferences on each
					// retry.
					reCount++;
					if(reCount<3){
					Log.d(TAG, "ReConnected......................");
					needConnect = true;
                    mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting",
							"MAC_KEY", 1);

                    Logger.i(TAG, "mac2="+mDeviceAddress);
					mBluetoothLeService.connect(mDeviceAddress);
					}

				}
			} else if ("cn.mfp.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				Log.d(TAG, "DISCOVERD......................");

				// needConnect is set only by connectBluetooth and the reconnect path, so each
				// connection sends the version query that starts the goal exchange once. Clearing
				// it keeps a repeated discovery broadcast from restarting the exchange.
				if (needConnect) {
					needConnect = false;
					retValue = 0;
					orderType = 0;
					sendOrderToDevice(orderType);
				}
			} else if ("cn.mfp.selnorex.pedometer.service.ACTION_DATA_AVAILABLE"
					.equals(action)) {

				// Each notification from the device is parsed as one whole reply, and
				// parseBytesArray decides the next command from it.
				byte[] data = intent
						.getByteArrayExtra("cn.mfp.selnorex.pedometer.service.EXTRA_DATA");
				Logger.e(TAG, "获取到的数据2："+NumberUtils.bytes2HexString(data)+"ordertype:"+orderType);
				parseBytesArray(data);
				

			}
		}
	};

	
	public BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

				// 取得当前电量（current）和最大电量（max）
				int current = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int max = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

				// Level as a share of the scale: level 45 of scale 100 gives 45 and level 3 of
				// scale 5 gives 60. The same broadcast also refreshes the clock label.
				int percent = current*100 / max;
				
				Log.d(TAG,"===电量："+percent+ "%");
				top_title_battery.setText(percent + "%");

				SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
				String date = sDateFormat.format(new Date());
				top_title_time.setText(date);
			}
		}

	};
	
    
	/**
	 * Builds the command for orderType and writes it only when the service is bound. Case 0 is the
	 * firmware version query, and cases 1 to 4 carry the goal at the current wheel index. The
	 * frame layout depends on the PublicData device types, chosen inside the Get*Bytes helpers.
	 */
	private void sendOrderToDevice(int orderType) {
		if (mBluetoothLeService != null) {

			deviceType = (String) ConfigHelper.getSharePref(getActivity(), "setting", "CURRENT_BIND_DEVICE_ITEM", 1);
		}
		if(PublicData.mBindDeviceType.equals("TX-7"))
			Log.d(TAG, "==>>此时设置目标要用L28H的协议"+deviceType);
		else
			Log.d(TAG, "==>>此时设置目标要用L28T+W01的协议"+deviceType);
		
		byte[] bytes = null;
		switch (orderType) {
		case 0:
			// TX_6 and TX_5 get command byte 3 for the version query, and every other type gets 2.
			if (PublicData.mBindDeviceType.equals("TX_6")||PublicData.mBindDeviceType.equals("TX_5")) {
			    System.out.println("==>>此时要用L28T+W01的协议获取软件版本");
				bytes = new byte[] { 110, 1, 3, 3, -113 };
			} else {
			    System.out.println("==>>此时要用L28H的协议获取软件版本");
				// Zefit FirmWare Version Command orderType: 0
				bytes = new byte[] { 110, 1, 2, 3, -113 };
			}
			
			break;
		case 1:
			System.out.println("设置目标----Step Goal");
			
			int s=Integer.valueOf(arrStep[current_step_item]);
			// The top wheel value 100000 is sent as 99999; every value up to 99000 goes unchanged.
			if(s>99000) s=99999;
			bytes=GetStepsBytes(s);
			
			break;
		case 2:
			System.out.println("设置目标----Calorie Goal");
			bytes=GetCalorieBytes(Integer.valueOf(arrCalories[current_calories_item]));
			break;
		case 3:
			System.out.println("设置目标---0x03");
			String unit = (String)ConfigHelper.getSharePref(PublicData.appContext2, "setting", "heightunit", 1);
            // Distance goes to the device in meters. With heightunit "0" the wheel value is miles
            // times 1609.344, truncated, so 5 gives 8046; otherwise it is kilometres times 1000,
            // so 5 gives 5000.
            double meters =Integer.valueOf(arrDistance[current_distance_item])*1609.344;
			if(unit.equals("0")) //英制转成米
			  bytes=GetDistanceBytes((int)meters);
			else
             bytes=GetDistanceBytes(Integer.valueOf(arrDistance[current_distance_item])*1000);
			break;
		case 4:
			System.out.println("设置目标---Activity miniues");
			// The minutes command always carries 1, not the active-minutes wheel value.
			bytes=GetMinuteBytes(1);
			break;		
		}
		if (mBluetoothLeService != null) {

			// Blocks the calling thread for 200 ms before every write; when reached from the
			// receiver, that is the main thread.
			SystemClock.sleep(200);

			mBluetoothLeService.sendDataToPedometer(bytes);
			Logger.w(TAG, "设置目标要发送的命令是="+NumberUtils.bytes2HexString(bytes));
		}
	}
	
	/**
	 * After the three assignments, deviceType is mSelectDeviceType unless that is empty, in which
	 * case it is mBindDeviceType. TX_6 and TX_5 get command byte -94 and others get 30, with byte
	 * 3 set to 1 for calories. Bytes 4 to 7 take elements 3, 2, 1 and 0 of
	 * NumberUtils.intToByteArray in that order. deviceType is static, so this also changes what
	 * sendOrderToDevice logs next.
	 */
	public static byte[] GetCalorieBytes(int Calories){
		Log.i(TAG, PublicData.mSelectDeviceType+"--要设置卡路里--"+PublicData.mBindDeviceType);
		 if(PublicData.mSelectDeviceType.equals(""))
			  deviceType=PublicData.mBindDeviceType;
		 else
			  deviceType=PublicData.mSelectDeviceType;
		 
		 if(PublicData.mBindDeviceType.equals(""))
			  deviceType=PublicData.mSelectDeviceType;
		 else
			  deviceType=PublicData.mBindDeviceType;
		 
		 if(!PublicData.mSelectDeviceType.equals("")&&!PublicData.mBindDeviceType.equals(""))
			  deviceType=PublicData.mSelectDeviceType;
		byte[] bytes;
		if (deviceType.equals("TX_6")||deviceType.equals("TX_5")) {  //检查连接设备型号
			System.out.println("TabGoalsActivity要28T-W01--设置卡路里");
			bytes = new byte[] { 110, 1, -94, 1, 0, 0, 0, 0, -113 }; // TX_6 设置目标卡路里
			bytes[4] = NumberUtils.intToByteArray(Calories)[3];
			bytes[5] = NumberUtils.intToByteArray(Calories)[2];
			bytes[6] = NumberUtils.intToByteArray(Calories)[1];
			bytes[7] = NumberUtils.intToByteArray(Calories)[0];
		} else {
			System.out.println("TabGoalsActivity要28H--设置卡路里");
			bytes = new byte[] { 110, 1, 30, 1, 0, 0, 0, 0, -113 }; // 设置目标是卡路里
			bytes[4] = NumberUtils.intToByteArray(Calories)[3];
			bytes[5] = NumberUtils.intToByteArray(Calories)[2];
			bytes[6] = NumberUtils.intToByteArray(Calories)[1];
			bytes[7] = NumberUtils.intToByteArray(Calories)[0];
		}
		
	    return bytes;
	}


	/**
	 * Same device-type choice and value layout as GetCalorieBytes, with byte 3 set to 2. The value
	 * arrives already in meters, because sendOrderToDevice converts it.
	 */
	public  static byte[] GetDistanceBytes( int Distance){
		Log.i(TAG, PublicData.mSelectDeviceType+"要设置距离"+PublicData.mBindDeviceType);
		 if(PublicData.mSelectDeviceType.equals(""))
			  deviceType=PublicData.mBindDeviceType;
		 else
			  deviceType=PublicData.mSelectDeviceType;
		 
		 if(PublicData.mBindDeviceType.equals(""))
			  deviceType=PublicData.mSelectDeviceType;
		 else
			  deviceType=PublicData.mBindDeviceType;
		 
		 if(!PublicData.mSelectDeviceType.equals("")&&!PublicData.mBindDeviceType.equals(""))
			  deviceType=PublicData.mSelectDeviceType;
			byte[] bytes;
			if (deviceType.equals("TX_6")||deviceType.equals("TX_5")) {
				System.out.println("TabGoalsActivity要28T-W01--设置距离");
				bytes = new byte[] {
						110, 1, -94, 2, 0, 0, 0, 0, -113 }; // 设置目标距离
			} else {
				System.out.println("TabGoalsActivity要28H--设置距离");
				bytes = new byte[] { 110, 1, 30, 2, 0, 0, 0, 0, -113 }; // 设置目标距离
			}
				bytes[4] = NumberUtils.intToByteArray(Distance)[3];
				bytes[5] = NumberUtils.intToByteArray(Distance)[2];
				bytes[6] = NumberUtils.intToByteArray(Distance)[1];
				bytes[7] = NumberUtils.intToByteArray(Distance)[0];

	    return bytes;
	}

	/**
	 * Same device-type choice as GetCalorieBytes, but the frames differ in shape. TX_6 and TX_5
	 * get an 8-byte frame with command 13 and the value in bytes 3 to 6. Others get a 9-byte frame
	 * with command 30, byte 3 set to 0 and the value in bytes 4 to 7. parseBytesArray recognises
	 * either acknowledgement by a bytes[3] of 13 or 30.
	 */
	public static byte[] GetStepsBytes( int Steps){
		Log.i(TAG, PublicData.mSelectDeviceType+"要设置步数"+PublicData.mBindDeviceType);
		 if(PublicData.mSelectDeviceType.equals(""))
			  deviceType=PublicData.mBindDeviceType;
		 else
			  deviceType=PublicData.mSelectDeviceType;
		 
		 if(PublicData.mBindDeviceType.equals(""))
			  deviceType=PublicData.mSelectDeviceType;
		 else
			  deviceType=PublicData.mBindDeviceType;
		 
		 if(!PublicData.mSelectDeviceType.equals("")&&!PublicData.mBindDeviceType.equals(""))
			  deviceType=PublicData.mSelectDeviceType;
			byte[] bytes;
			if (deviceType.equals("TX_6")||deviceType.equals("TX_5")) {
				System.out.println("TabGoalsActivity要28T-W01--设置步数");
				bytes = new byte[] { 110, 1, 13, 0, 0, 0, 0, -113 }; // TX_6 设置目标步数
				bytes[3] = NumberUtils.intToByteArray(Steps)[3];
				bytes[4] = NumberUtils.intToByteArray(Steps)[2];
				bytes[5] = NumberUtils.intToByteArray(Steps)[1];
				bytes[6] = NumberUtils.intToByteArray(Steps)[0];
			} else { 
				System.out.println("TabGoalsActivity要28H--设置步数");
				bytes = new byte[] { 110, 1, 30, 0, 0, 0, 0, 0, -113 }; // 设置目标是步数
				bytes[4] = NumberUtils.intToByteArray(Steps)[3];
				bytes[5] = NumberUtils.intToByteArray(Steps)[2];
				bytes[6] = NumberUtils.intToByteArray(Steps)[1];
				bytes[7] = NumberUtils.intToByteArray(Steps)[0];
			}
	    return bytes;
	}
	
	
	/**
	 * Without a third check here, deviceType ends as mBindDeviceType unless that is empty, then
	 * mSelectDeviceType. The 30-command frame is chosen only when mSelectDeviceType is "TX-7".
	 */
	public static byte[] GetMinuteBytes(int mins){
		byte[] bytes = null;
		Log.i(TAG, PublicData.mSelectDeviceType+"要设置时长"+PublicData.mBindDeviceType);
		 if(PublicData.mSelectDeviceType.equals(""))
			  deviceType=PublicData.mBindDeviceType;
		 else
			  deviceType=PublicData.mSelectDeviceType;
		 
		 if(PublicData.mBindDeviceType.equals(""))
			  deviceType=PublicData.mSelectDeviceType;
		 else
			  deviceType=PublicData.mBindDeviceType;
		 
		 
			if (deviceType.equals("TX_6")||deviceType.equals("TX_5")) {
				System.out.println("TabGoalsActivity要28T-W01--设置时长");
				bytes = new byte[] { 110, 1, -94, 3, 0, 0, 0,0, -113 }; }// 设置目标时长
			   else    if(PublicData.mSelectDeviceType.equals("TX-7"))
			    {
				   
					System.out.println("TabGoalsActivity要28H--设置时长");
					bytes = new byte[] { 110, 1, 30, 3, 0, 0, 0, 0, -113 };
			    } // 设置目标时长
	
			bytes[4] = NumberUtils.intToByteArray(mins)[3];
			bytes[5] = NumberUtils.intToByteArray(mins)[2];
			bytes[6] = NumberUtils.intToByteArray(mins)[1];
			bytes[7] = NumberUtils.intToByteArray(mins)[0];
	    return bytes;
	}
	
	
	/**
	 * Runs on the main thread and receives the worker-thread results and the delayed timeout.
	 * Unless a timeout is discarded, each message closes the progress dialog and shows a result
	 * dialog.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (mIsBind) {
				Log.d(TAG,"MSG is "+msg.what);
				switch (msg.what) {
				case SYNGOAL_SUCCESS:
					    if(mBluetoothLeService!=null)
					    	  mBluetoothLeService.close();
					    AlreadyReturn=true;
						IsSynsuccessed = true;
						//保存目标
						ConfigHelper.setSharePref(getActivity(), "setting","total_target_steps_key", Integer.valueOf(arrStep[current_step_item]));
						ConfigHelper.setSharePref(getActivity(), "setting","total_target_distance_key", Integer.valueOf(arrDistance[current_distance_item]));
						ConfigHelper.setSharePref(getActivity(), "setting","total_target_calories_key", Integer.valueOf(arrCalories[current_calories_item]));
						ConfigHelper.setSharePref(getActivity(), "setting","total_target_sleep_key", Integer.valueOf(arrSleep[current_sleep_item]));
						ConfigHelper.setSharePref(getActivity(), "setting","total_target_active_minutes_key", Integer.valueOf(arrMinutes[current_minutes_item]));
					    CloseProgressDiag();
                        DialogUtil.commonDialog(getActivity(), getString(com.lbb.common.R.string.app_name), getString(R.string.success));
						  break;
					case SYNGOAL_FAIL:
					    if(mBluetoothLeService!=null)
						   mBluetoothLeService.close();
					    
					    AlreadyReturn=true;
					    IsSynsuccessed = false;
					    CloseProgressDiag();
					    DialogUtil.commonDialog(getActivity(), getString(com.lbb.common.R.string.app_name), getString(R.string.setting_failed));
		
					break;  
					case SYNSLEEPGOAL_SUCCESS:
					    AlreadyReturn=true;
						IsSynsuccessed = true;
						//保存目标
						ConfigHelper.setSharePref(getActivity(), "setting","total_target_sleep_key", Integer.valueOf(arrSleep[current_sleep_item]));
					    CloseProgressDiag();
                        DialogUtil.commonDialog(getActivity(), getString(com.lbb.common.R.string.app_name), getString(R.string.success));
				     break;
					case SYNGOAL_TIMEOUT:
						// Only the timeout tagged with the RandCode of the latest connectBluetooth
						// counts, and one left from an earlier attempt is ignored. So is any
						// timeout after a result or a resume has set AlreadyReturn.
						if(RandCode!=msg.arg2) return;
                        if(AlreadyReturn||IsSynsuccessed) return;
                        if(mBluetoothLeService!=null)
        			       mBluetoothLeService.close();
                        
					    IsSynsuccessed = false;
					    CloseProgressDiag();
					    DialogUtil.commonDialog(getActivity(), getString(com.lbb.common.R.string.app_name), getString(R.string.setting_failed));
					break;
				}

			}
		}

	};
	
	/**
	 * Asks for confirmation before syncing. Callers set synGoalMode first, because parseBytesArray
	 * reads it to pick the commands.
	 */
	private View.OnClickListener SynClick=new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
			
		    DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Nothing happens on yes unless isBindingPedometer reports a bound pedometer;
					// the result is also kept in PublicData.BindingPedometer.
					PublicData.BindingPedometer=PublicData.isBindingPedometer(getActivity(),3);
					
					if (PublicData.BindingPedometer) {
						
					// Needresponse is set before the adapter checks, so it stays true when
					// Bluetooth is missing or off until onPause or an upload clears it.
					Needresponse=true;
					 final BluetoothManager bluetoothManager = (BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
				        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
				        if (mBluetoothAdapter == null) {
				        	Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported,
	    				            Toast.LENGTH_SHORT).show();
	    		        	return;
				        }
				        
				        if (!mBluetoothAdapter.isEnabled()) {
				    		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				    		CanReLoadData = false;
							getActivity().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

				    	} else {
							// orderType 0 marks the version query as the current step; the query
							// itself is sent when the discovery broadcast arrives.
							orderType = 0;
							
							connectBluetooth();
				    	}										
			    	}
				}
			};
			
		    builder.setPositiveButton(getString(android.R.string.yes), listener);
			builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});

			builder.setMessage(getString(R.string.synPedometer)).setTitle(getString(R.string.tips));

			builder.create().show();
		}
	};

	/**
	 * Connects on a worker thread and posts a timeout SYNC_TIMEOUT_MS (20 s) later. needConnect makes
	 * service discovery send the version query, and the result flags are reset first so the new
	 * timeout can fire.
	 */
	private void connectBluetooth() {
		ShowProgressDiag();
			new Thread(){ 
				  public void run() {	  
					  super.run();
				      try {
				      	IsSynsuccessed=false;
				      	AlreadyReturn=false;
				      	reCount=0;
				  		needConnect = true;
				  		mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting",
				  				"MAC_KEY", 1);
				  		Logger.i(TAG, "mac3="+mDeviceAddress);
				  		Log.d(TAG,"maddr is :"+mDeviceAddress);
				  		// With no bound service, result is false and nothing connects, but the
				  		// timeout below is still posted, so the progress dialog closes after 20 s.
				  		boolean result=mBluetoothLeService!=null&&mBluetoothLeService.connect(mDeviceAddress);
				  		Log.d(TAG,"mBluetoothLeService.connect(mDeviceAddress)--》clicked--》"+result);
				  		 // A fresh code for each attempt, which mHandler compares with msg.arg2.
				  		 RandCode=rand.nextInt(10000);
				  		Message msg=Message.obtain();
				  		msg.arg2=RandCode;
				  		msg.what=SYNGOAL_TIMEOUT;
				  		IsTimeOut=false;

				  		mHandler.sendMessageDelayed(msg, SYNC_TIMEOUT_MS);
				  		
				      }
				      catch(Exception e)
					  {

					  }
				      

			           
				  }
			  }.start();
				  

	}

	@Override
	public void onPause() {
		// Needresponse is cleared first, so the receiver acts on nothing during teardown. Closing
		// and nulling the service and clearing mIsBind turn later handler messages into no-ops.
		Needresponse=false;
		Log.d(TAG, "===onPause()");
		if (mIsBind) {
			Log.d(TAG, "STOP bind servcie / unreg recver");
			getActivity().unbindService(mServiceConnection);
			getActivity().unregisterReceiver(mGattUpdateReceiver);

			if(mBluetoothLeService!=null)
		    	  mBluetoothLeService.close();
			
			mBluetoothLeService = null;
			mIsBind = false;
		}

		super.onPause();

	}

	@Override
	public void onStop() {
		Log.d(TAG, "STOP...................");

		super.onStop();
	}

	@Override
	public void onDestroy() {
		Logger.w(TAG, "onDestroy()-->");
		super.onDestroy();
	}
	

	@Override
	public void onResume() {
		Log.d(TAG, "===onResume()");
		
        // Binds on every resume, matched by the unbind in onPause.
        bindLeService();
		
		// Goals are reloaded from preferences except right after the Bluetooth enable request, so
		// wheel edits made before that request are kept.
		if (CanReLoadData) {
			ReadGoalData();	
		}
		CanReLoadData=true;
		CloseProgressDiag();
		// Marks any earlier sync as finished, so a timeout still pending from before the pause is
		// ignored.
		AlreadyReturn=true;
		super.onResume();

	}

	/**
	 * Opens the step wheel from a view click. It shares wheelWindowStep with the rl_step row, so
	 * whichever path builds the popup first fixes its listeners. When built here, scrolling writes
	 * current_step_item at once and Save and Cancel do nothing. Closing the popup runs lsStep,
	 * which syncs the step goal.
	 */
	public void step_clicked(View view) {

		if (wheelWindowStep==null) {

			wheelWindowStep = new SelectWheelPopupWindow2(getActivity(),arrStep,8,
					current_step_item, new OnWheelScrollListener() {

						@Override
						public void onScrollingStarted(WheelView wheel) {

						}
						@Override
						public void onScrollingFinished(WheelView wheel) {
							current_step_item = wheel.getCurrentItem();
							
						}
					},
					lsStep,
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							switch (view.getId()) {
							case R.id.WheelCancel:
								break;
							case R.id.WheelSave:
								break;
							}
						}
					});
		}

		wheelWindowStep.showAtLocation(getActivity().findViewById(R.id.main),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// The user declined to turn Bluetooth on.
		if(requestCode==REQUEST_ENABLE_BT&&resultCode==Activity.RESULT_CANCELED){
			Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
		}
		else
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    
	private void GetCloudGoals()
	{
         ShowProgressDiag();
	}
	/**
	 * One dialog is created and reused. The final true of ProgressDialog.show lets the back key
	 * cancel it, while touches outside do not.
	 */
	private void  ShowProgressDiag()
	{
		if(mProgressDialog==null){
			mProgressDialog=ProgressDialog.show(getActivity(), null, getString(R.string.syndata), true,true);
		}
		else mProgressDialog.show();
		mProgressDialog.setCanceledOnTouchOutside(false);
	}
	private void CloseProgressDiag()
	{
		if(mProgressDialog != null)
			mProgressDialog.dismiss();
	}
	List<Map<String, Object>> list=null; 
	
	/**
	 * void parseBytesArray(byte[] bytes): 解析手环返回的命令
	 * 
	 * @param bytes
	 *            命令数据
	 */
	private void parseBytesArray(byte[] bytes) {
		
		Logger.d(TAG, "设置目标要返回解析的命令"+NumberUtils.bytes2HexString(bytes));
		
		// An acknowledgement is 6 bytes with 110 first and 1 at index 2. bytes[3] matches the
		// command byte that was sent, and a bytes[4] of 0 means success. A non-zero bytes[4] sends
		// nothing further, leaving the 20 s timeout to end the sync.
		if((bytes.length==6)&&(bytes[0]==110)&&(bytes[2]==1)){//设置目标成功返回(0x6e 0x01 0x01 0x0D(or0x1E or0xA2)0x00 0x8f)
		    // 13 is the command byte of the TX_6/TX_5 step frame, so this reply acknowledges a
		    // step goal whatever orderType holds.
		    if((bytes[4] == 0)&&(bytes[3] == 13)) //目标步数设置成功
		    {
		    	 if(synGoalMode==1)
		    	 {
			    	 Log.d(TAG, "start A new Thread ......");
			    	 // Needresponse is cleared before each upload, so later broadcasts trigger
			    	 // nothing, including the disconnect that follows when mHandler closes the
			    	 // service.
			    	 Needresponse=false;
			    	 new Thread(SetGoalRunnable).start();
		    	 }
		    	 else {
		    		 	// Only a main version below 2 together with a sub version below 6 clears
		    		 	// IsNeedSynCalDis: 1.5 clears it, while 1.6 and 2.0 set it.
		    		 	if(firmWareMainVersion<2&&firmWareSubVersion<6){
			    		IsNeedSynCalDis=false;}
			    	 else
			    		IsNeedSynCalDis=true;	 
			    	 orderType = 2;
			    	 sendOrderToDevice(orderType);
				}

		    	Log.d(TAG,"step2");
			}
		    	else if((bytes[4] == 0)&&((bytes[3] == -94)||(bytes[3] == 30))) //目标设置成功，继续下一项或上传
		    	{
		    		// The 9-byte frames share one command byte across goals, so orderType tells
		    		// which goal was written. Mode 0 runs steps, calories, distance and then the
		    		// upload. Modes 1 to 4 start at their own command from the version reply and
		    		// upload after its acknowledgement.
		    		Log.d(TAG,"now ......");
		    		if(orderType==1)
		    		{
		    			 if(synGoalMode==1)
		    			 {
		    				 Log.d(TAG, "start A new Thread ......");
					    	 Needresponse=false;
					    	 new Thread(SetGoalRunnable).start();
		    			 }
		    			 else
		    			 {
		    				 if(firmWareMainVersion<2&&firmWareSubVersion<6){
				    		       IsNeedSynCalDis=false;}
				    	     else
				    		    IsNeedSynCalDis=true;
			    		
						    	 orderType = 2;
						    	 sendOrderToDevice(orderType);
		    			 }
		    		Log.d(TAG,"step2");	 
		    		}
		    		else if(orderType==2)
		    		{
		    			if(synGoalMode==2) {
		    				Needresponse=false;
					    	 new Thread(SetGoalRunnable).start();
		    			}
		    			else {
		    				orderType = 3;
					    	sendOrderToDevice(orderType);
		    			}
		    		}
		    		else if(orderType==3)
				   {
		    			Log.d(TAG, "start A new Thread ......");
		    			if(synGoalMode==4){
		    				orderType = 4;
		    				sendOrderToDevice(orderType);
		    			}
		    			else{
		    				Needresponse=false; 
		    				new Thread(SetGoalRunnable).start();  //上传目标
		    			}	    	
				   }
		    		else if(orderType==4){
		    			Needresponse=false; 
		    			new Thread(SetGoalRunnable).start();
		    		}
		    	}
		    else if((bytes[4] == 0)&&(bytes[3] == -93)) //来解析出目标时长，发服务器
	    	{
		    	 // A -93 acknowledgement goes straight to the upload, whatever orderType holds.
		    	 Log.d(TAG, "start A new Thread ......");
		    	 Needresponse=false;
				 new Thread(SetGoalRunnable).start();  //上传目标
	    	}
		    else if(bytes[4] != 0)
		    {
		    	
		    }
		}
		else if((bytes.length == 7)||
				((bytes.length == 6)&&(bytes[0] == 110)&&(bytes[2] == 9))) //版本兼容：因为有的新版本的没加手表的状态标识位,所以长做了兼容
		{//来解析出固件版本号,成功返回:(0x6e 0x01 0x07 ？1 ？2 ？3 0x8f)(？1:大版本号,？2:小版本,？3:补丁版本)		
			// This version reply is any 7-byte reply, or a 6-byte one with 110 first and 9 at
			// index 2. bytes[3] to bytes[5] become the main, sub and extra version and are stored
			// in preferences as well.
			firmWareMainVersion = Integer.valueOf(bytes[3]);
			firmWareSubVersion = Integer.valueOf(bytes[4]);
			firmWareExtraVersion = Integer.valueOf(bytes[5]);
			
			ConfigHelper.setSharePref(getActivity(), "setting", "CURRENT_VER_MAJOR_ITEM", (int) bytes[3]);
			ConfigHelper.setSharePref(getActivity(), "setting", "CURRENT_VER_MINOR_ITEM", (int) bytes[4]);
			ConfigHelper.setSharePref(getActivity(), "setting", "CURRENT_VER_EXTRA_ITEM", (int) bytes[5]);
			
			// The version reply starts the goal writes, and the mode picks the first command.
			// Modes 0 and 1 start with steps, and any other unlisted mode also falls back to
			// steps.
			switch (synGoalMode) {
			case 0:
			case 1:
				orderType=1;
				break;
			case 2:
				orderType=2;
				break;
			case 3:
				orderType=3;
				break;
			case 4: 
				orderType=4;
				break;
			default:
				orderType=1;
				break;
			}
			sendOrderToDevice(orderType); //发送目标
		}
		else if((bytes.length == 6)&&(bytes[0] == 110)&&(bytes[2] == 6)&&(bytes[5] ==-113))//TXT的硬件版本版本返回格式为:ESC ID 0x06 ｛2｝ ｛1｝ ｛0｝，依次为补丁版本号，小版本，大版本
		{
		   // In this 6-byte form ending in -113 with 6 at index 2, only the main and sub version
		   // are taken, from bytes[3] and bytes[4], and they are stored through the application
		   // context.
		   firmWareMainVersion =Integer.valueOf(bytes[3]);
		   firmWareSubVersion = Integer.valueOf(bytes[4]);
		   ConfigHelper.setSharePref(PublicData.appContext2, "setting", "CURRENT_VER_MAJOR_ITEM", (int) bytes[3]);
		   ConfigHelper.setSharePref(PublicData.appContext2, "setting", "CURRENT_VER_MINOR_ITEM", (int) bytes[4]);
		   
		   switch (synGoalMode) {
			case 0:
			case 1:
				orderType=1;
				break;
			case 2:
				orderType=2;
				break;
			case 3:
				orderType=3;
				break;
			case 4: 
				orderType=4;
				break;
			default:
				orderType=1;
				break;
			}
		   
		   sendOrderToDevice(orderType); //发送目标
		}
	}
}
