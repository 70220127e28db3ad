/*
 * Settings screen for a paired pedometer band. It lets the user pick the band's clock layout, date
 * order, brightness, call and SMS alerts, preset sleep window and inactivity reminder, sends each
 * choice to the band over Bluetooth LE, and saves it in the "setting" preferences. Every sync
 * takes the same path: an entry method sets orderType and the flags, connects BluetoothLeService
 * and posts a 15-second timeout tagged with Randomcode; mGattUpdateReceiver sends the frame once
 * services are discovered; parseBytesArray matches the reply and posts a result code to mhander,
 * which saves the value, closes the link and shows a dialog. Sleep and reminder settings also go
 * to a server on a worker thread, and only that server reply counts as success. The entry methods,
 * the receiver and the handler share orderType, ATimeType, Randomcode and the flags, so each new
 * sync overwrites the state of the one before it.
 */
package cn.selnorex.pedometer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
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
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.technaxx.activity.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import service.BluetoothLeService;
import service.HttpResDataService;
import service.SynBlueToothDataService;

import utils.CommonUtil;
import utils.ConfigHelper;
import utils.DialogUtil;
import utils.HttpUtil;
import utils.Logger;
import utils.NumberUtils;
import utils.PropertiesUtil;
import utils.PublicData;

/**
 * Fragment that keeps nearly all of its state in fields, because one sync spans several callbacks.
 * Click listeners start a sync. The broadcast receiver and parseBytesArray move it forward on the
 * main thread. The two Runnables finish the server part on worker threads and report back only by
 * posting messages to mhander.
 */
public class AdvancedActivity extends Fragment {
	 /**
	  * Set by mServiceConnection once the bind started in onResume completes, and cleared in
	  * onPause. Every sync entry point skips connecting while it is null, and the result cases in
	  * mhander close its connection when a sync ends.
	  */
	 private BluetoothLeService mBluetoothLeService;
	 private BluetoothGattService mGattPedometerService;   
	    
    /**
     * Read once from CURRENT_BIND_DEVICE_ITEM in onCreateView. It is used only to choose the
     * protocol family stored in PublicData.mBindDeviceType.
     */
    private  String deviceTypes;//记录设备类型
    
    public static final String TAG="AdvancedActivity";
	
	/**
	 * Inflated on the first call only. Later onCreateView calls return the same view, so findView,
	 * init, the handler and the listeners are set up just once per fragment instance.
	 */
	private View rootView; 
	private Context mContext;
	private HttpUtil mHttpUtil;
	private EditText reset_email;
	private RelativeLayout layout_timeformat, layout_country, layout_dateform;
	private ScrollView sv_advanced, sv_timeformat,sv_lengthunits,sv_weightunits, sv_scrollpushView,sv_dateformat;
	private RelativeLayout layout_pushset;
	private ImageButton btn_left1, btn_left2;
	private ToggleButton tog_callpush, tog_smspush;
	/**
	 * Last saved call and SMS alert states, reloaded from preferences in onResume.
	 * IsNeedSynDevice_PushCall compares these saved values, not the toggles' new states, to decide
	 * whether a change must be sent to the band.
	 */
	private boolean is_callpush =  false;
	private boolean is_smspush = false;
	private boolean isSetPush = false;
	/**
	 * Result of IsNeedSynDevice_PushCall. A value of 0 means save without syncing, and 1 or 2
	 * means sync. In sendOrderToDevice case 4, a value of 1 sends data byte 9 and any other value
	 * sends 0.
	 */
	private int synPushType = 1;//同步推送模式
	/**
	 * Which toggle the pending push sync belongs to: 1 for calls, 2 for SMS. The push result cases
	 * use it to save, or flip back, only that toggle.
	 */
	private int gpush_type=1;
    private ImageView iv_timeformat_12, iv_timeformat_24 ,iv_timeformat_24_date,iv_timeformat_24_date_battery,iv_timeformat_24_vertical,iv_12_battery_vertical,iv_24_battery_vertical,
                      iv_timeformat_12_vertical,iv_timeformat_12_date,iv_timeformat_12_date_battery,iv_lengthunits1,iv_lengthunits2,iv_weightunits1,iv_weightunits2;
    
    private RelativeLayout layout_timeformat_12, layout_timeformat_24 , layout_timeformat_24_date,layout_timeformat_24_date_battery,layout_timeformat_24_vertical,
    layout_timeformat_12_vertical,layout_timeformat_12_date,layout_timeformat_12_date_battery;
	//是否12/24 是否显示日期 是否显示电量 是否竖屏显示的boolean变量
    private boolean is24H,isShowDate,isShowBattery,mIsvertical;
    private ImageView iv_datetype_dd,iv_datetype_mm,iv_datetype_yy;
    /**
     * Raised by set_inactivitysw around a programmatic setChecked, so the checkbox listener does
     * not open its confirmation dialog for a change the code made itself.
     */
    private boolean isSkip_inactivitysw=false;//屏蔽不活动提醒复选框函数
    /**
     * Same guard for the preset sleep switch. setAutoSleepSw raises it around setChecked so that
     * restoring a saved state does not prompt the user again.
     */
    private boolean skipSleepSw=false;//屏蔽预设睡眠功能函数
    /**
     * Set by setAutoSleepToDevice and cleared by the two sleep time pickers. parseBytesArray reads
     * it so that a rejected 0x36 or 0x20 reply becomes SynAutoSleepFAIL, with the switch restored,
     * rather than SYnTimeTypeError.
     */
    private boolean isSynAutoSleepSW=false;//是否正同步预设睡眠输入参数
    /**
     * The date order becomes part of the format byte: value 1 adds bit 0x08, value 2 adds bit
     * 0x10, and value 0 adds no bit.
     */
    private int showdateType=0;//0代表是dd 1代表mm,2代表yy
	private RelativeLayout layout_date_dd,layout_date_mm,layout_date_yy;

    /**
     * On first creation the order matters. findView must fill the view fields before init reads
     * and writes them, and mhander must exist before setListeners wires clicks that can start a
     * sync and post timeouts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	Log.d(TAG, "----------->Create_View");
        if (rootView == null) {
        	rootView = inflater.inflate(R.layout.advanced_view, container, false);
        	mHttpUtil=new HttpUtil(getActivity());
        	mContext=getActivity();
        	// Needs rootView to be inflated already, since every lookup searches it.
        	findView();
            init();
            
            //获取设备类型
            deviceTypes = (String) ConfigHelper.getSharePref(getActivity(),
    				"setting", "CURRENT_BIND_DEVICE_ITEM", 1);
            Log.w(TAG, deviceTypes+"当前用户保存的设备类型");
            // After this branch PublicData.mBindDeviceType is either "TX_6" or "L28H".
            // sendOrderToDevice reads it to choose the preset sleep command. Both tests read the
            // saved type: TX_6 and TX_5 share the L28T/W01 commands.
            if (!deviceTypes.equals("TX_6") && !deviceTypes.equals("TX_5"))//时间格式同步协议不同
            {
            	Log.d(TAG, "==>>此时同步要用L28H的协议");
            	PublicData.mBindDeviceType = "L28H";
            }else {
            	Log.d(TAG, "==>>此时同步要用L28T+W01的协议");
            	PublicData.mBindDeviceType = "TX_6";
            }
            
            // The MAC saved under MAC_KEY is the address each sync passes to
            // BluetoothLeService.connect. Every entry method reads it again just before
            // connecting, so a changed binding is picked up without recreating the view.
            mDeviceAddress =(String)ConfigHelper.getSharePref(getActivity(),   
    				"setting", "MAC_KEY", 1);
            Logger.i(TAG,"mac1="+mDeviceAddress);
            setupType=0;
            // Source of the codes that tag each sync's delayed timeout. Only equality with the
            // latest Randomcode matters, so a timeout left over from an earlier sync can be told
            // apart from the current one.
            rand=new Random(25);
            
            //定义处理信息队列
			mhander=new Handler()
			{

				// The handler was created on the main thread, so this runs there. It turns the
				// result codes posted by parseBytesArray, by the two server Runnables and by the
				// delayed timeouts into saved settings, closed links and result dialogs.
				@Override
				public void handleMessage(Message msg) {
					// mIsBind is false between onPause and the next onResume. Messages that arrive
					// then, pending timeouts included, are dropped, so nothing touches views or
					// preferences while the fragment is paused.
					if(mIsBind)
					{
						Log.d(TAG, "msg.what:"+msg.what);
						switch(msg.what)
						{
						
						   // Saves the layout under a key built from the four flags, which
						   // initTimeFormat reads back. Example: is24H true, date shown, battery
						   // shown and not vertical gives "24_d_b". Without a date the key is
						   // "12", "24", "12_v" or "24_v", whatever the battery flag says.
						   case SynTimeTypeOK://表示时间格式同步成功
							   isSynPushData=false;
							   if(!isShowDate)
							   {
								   if(mIsvertical)
								   {
									  if(is24H)
									  {
										  ConfigHelper.setSharePref(getActivity(), "setting","time_format_key", "24_v"); 
									  }
									  else {
										  ConfigHelper.setSharePref(getActivity(), "setting","time_format_key", "12_v"); 
									  }
								   }
								   else {
									  if(is24H)
									  {
										  ConfigHelper.setSharePref(getActivity(), "setting","time_format_key", "24"); 
									  }
									  else {
										  ConfigHelper.setSharePref(getActivity(), "setting","time_format_key", "12"); 
									  }
								   }
							   }
							   else 
							   {
								  if(is24H)
								  {
									  if(isShowBattery)
									  {
										  if(mIsvertical)
										  {
											  ConfigHelper.setSharePref(getActivity(), "setting","time_format_key", "24_d_b_v"); 
										  }
										  else {
											  ConfigHelper.setSharePref(getActivity(), "setting","time_format_key", "24_d_b"); 
										  }
									  }
									  else {
										  ConfigHelper.setSharePref(getActivity(), "setting","time_format_key", "24_d");
									  }
								  }
								  else {
									  if(isShowBattery)
									  {
										  if(mIsvertical)
										  {
											  ConfigHelper.setSharePref(getActivity(), "setting","time_format_key", "12_d_b_v"); 
										  }
										  else {
											  ConfigHelper.setSharePref(getActivity(), "setting","time_format_key", "12_d_b"); 
										  }
									  }
									  else {
										  ConfigHelper.setSharePref(getActivity(), "setting","time_format_key", "12_d");
									  }
								  }
								  // The date order is saved only for layouts that show the date,
								  // as 0, 1 or 2.
								  ConfigHelper.setSharePref(getActivity(), "setting","DATE_TYPE_ITEM_KEY", showdateType); 
							   }
								
							   // Closing the link and setting isAlreadyReturn turn this sync's
							   // still-pending timeout into a no-op when it fires.
							   if(mBluetoothLeService!=null)
							    {
							        mBluetoothLeService.close();
							     }
							   isAlreadyReturn = true;
							   IsSyning=false;
							   isSynTimeFormatSuccess=true;
				    		 closeProgressDiag();
		 				      // Any earlier dialog is dismissed first, so only one result dialog
		 				      // is on screen at a time. Every result case below repeats this
		 				      // pattern.
		 				      if (alertDialog != null) {
		 				        alertDialog.dismiss();
		 				        alertDialog = null;
		 					}
		 				      builder=new AlertDialog.Builder(getActivity());
							      builder.setTitle(R.string.tips);
							      builder.setMessage(R.string.success);
							      builder.setPositiveButton(getString(android.R.string.ok), null);
							      alertDialog = builder.create();
							      alertDialog.show();
							   break;
							   
						   // Error replies carry no Randomcode, so this case runs whenever one
						   // arrives while bound. parseBytesArray also posts it when the
						   // brightness frame is rejected, and when a sleep frame is rejected
						   // outside an auto sleep sync.
						   case SYnTimeTypeError:
							   isSynPushData=false;
							   if(mBluetoothLeService!=null)
					            {
					            mBluetoothLeService.close();
					            }
							   isAlreadyReturn = true;
					            IsSyning=false;
					            isSynTimeFormatSuccess=false;  //同步失败
					            closeProgressDiag(); 
							      if (alertDialog != null) {
								        alertDialog.dismiss();
								        alertDialog = null;
									}
							      builder=new AlertDialog.Builder(getActivity());
							      builder.setTitle(R.string.tips);
							      builder.setMessage(R.string.setting_failed);
							      builder.setPositiveButton(getString(android.R.string.ok), null);
							      alertDialog = builder.create();
							      alertDialog.show();
							      
							      // Puts the selection marks and flags back to the last saved
							      // layout, undoing the tap that started this sync.
							      initTimeFormat();
							      
							      break;
						   case SynTimeTIMEOUT:
							   // Runs only if this timeout belongs to the latest sync (arg1 equals
							   // Randomcode) and no result has already ended it. A timeout queued
							   // by an earlier or finished sync is ignored. synBrightness and
							   // synSleepTime also post this code as their timeout.
							   if(msg.arg1==Randomcode && !isAlreadyReturn)  //防止主动退出后还去关闭和提示
							   {
								   isSynPushData=false; 
						    	   if(mBluetoothLeService!=null)
						            {
						            mBluetoothLeService.close();
						            }
						            IsSyning=false; 
						            isSynTimeFormatSuccess=false;  //超时同步失败
						            closeProgressDiag();
								      if (alertDialog != null) {
									        alertDialog.dismiss();
									        alertDialog = null;
										}
								      builder=new AlertDialog.Builder(getActivity());
								      builder.setTitle(R.string.tips);
								      builder.setMessage(R.string.setting_failed);
								      builder.setPositiveButton(getString(android.R.string.ok), null);
								      alertDialog = builder.create();
								      alertDialog.show();
								      
							            initTimeFormat();
							        
							           }
							      break;
							      
						   // The band accepted the alert mode. The toggle's current state becomes
						   // the saved state for the alert type in gpush_type, and
						   // IsNeedSynDevice_PushCall compares against that saved state next time.
						   case SynPushTypeOK:
							   
							   isSynPushData=false; 
							   if(gpush_type==1)
							   {
								  // Only the toggle whose tap started the sync is saved. The other
								  // keeps its earlier saved value.
								  is_callpush=tog_callpush.isChecked();
								  ConfigHelper.setSharePref(getActivity(),
						    				"setting", "is_call_push", is_callpush);
							   }
							   else 
							   {
								   is_smspush=tog_smspush.isChecked();
								   ConfigHelper.setSharePref(getActivity(),
							    				"setting", "is_sms_push", is_smspush);
							   }
							   
							   if(mBluetoothLeService!=null)
					            {
					            mBluetoothLeService.close();
					            }
							   isAlreadyReturn = true;
					            IsSyning=false;
					            isSynTimeFormatSuccess=true;
					            closeProgressDiag();
							      if (alertDialog != null) {
								        alertDialog.dismiss();
								        alertDialog = null;
									}
							      builder=new AlertDialog.Builder(getActivity());
							      builder.setTitle(R.string.tips);
							      builder.setMessage(R.string.success);
							      builder.setPositiveButton(getString(android.R.string.ok), null);
							      alertDialog = builder.create();
							      alertDialog.show();
						     
							      break;
							      
						   // Flips the toggle back, undoing the user's tap. setChecked does not
						   // call the toggle's OnClickListener, so this cannot start another sync.
						   case SynPushTypeERROR:
							   isSynPushData=false; 
							   if(gpush_type==1)
							   {
								   tog_callpush.setChecked(!tog_callpush.isChecked());
							   }
							   else 
							   {
								   tog_smspush.setChecked(!tog_smspush.isChecked());
							   }
							   
							   if(mBluetoothLeService!=null)
					            {
					            mBluetoothLeService.close();
					            }
							   isAlreadyReturn = true;
					            IsSyning=false;
					            isSynTimeFormatSuccess=false;  //同步失败
					            closeProgressDiag();
							      if (alertDialog != null) {
								        alertDialog.dismiss();
								        alertDialog = null;
									}
							      builder=new AlertDialog.Builder(getActivity());
							      builder.setTitle(R.string.tips);
							      builder.setMessage(R.string.setting_failed);
							      builder.setPositiveButton(getString(android.R.string.ok), null);
							      alertDialog = builder.create();
							      alertDialog.show();
						     
							      break;
						   // Guarded like the other timeouts. When it applies, it flips the toggle
						   // back just as the error case does, but it leaves isAlreadyReturn as it
						   // was.
						   case SynPushTypeTIMEOUT:
							   if(msg.arg1==Randomcode  && !isAlreadyReturn)
							   {
								   isSynPushData=false;
							        
								   if(gpush_type==1)
									   {
										  tog_callpush.setChecked(tog_callpush.isChecked()?false:true);
									   }
									   else 
									   {
										  tog_smspush.setChecked(tog_smspush.isChecked()?false:true);
									   }
								   
								   if(mBluetoothLeService!=null)
							            {
							            mBluetoothLeService.close();
							            }
								   
							            IsSyning=false;
							            isSynTimeFormatSuccess=false;  //超时同步失败
							            closeProgressDiag();
								      if (alertDialog != null) {
									        alertDialog.dismiss();
									        alertDialog = null;
										}
								      builder=new AlertDialog.Builder(getActivity());
								      builder.setTitle(R.string.tips);
								      builder.setMessage(R.string.setting_failed);
								      builder.setPositiveButton(getString(android.R.string.ok), null);
								      alertDialog = builder.create();
								      alertDialog.show();
							      
							           }
							      break;
						  // brinessValue was set by synBrightness before connecting. Only now are
						  // the level images redrawn and the level saved, so a failed sync leaves
						  // BRIGHTNESS_ITEM_KEY unchanged.
						  case SynBrightnessOK:
							  isSynPushData=false; 
							  if(mBluetoothLeService!=null)
				            {
				            mBluetoothLeService.close();
				            }
							  isAlreadyReturn = true;
					            IsSyning=false;
					            isSynTimeFormatSuccess=true;
					            setBrightnessStaus(brinessValue);
					            ConfigHelper.setSharePref(getActivity(),
							    				"setting", "BRIGHTNESS_ITEM_KEY", brinessValue);
					            closeProgressDiag();
							      if (alertDialog != null) {
								        alertDialog.dismiss();
								        alertDialog = null;
									}
							      builder=new AlertDialog.Builder(getActivity());
							      builder.setTitle(R.string.tips);
							      builder.setMessage(R.string.success);
							      builder.setPositiveButton(getString(android.R.string.ok), null);
							      alertDialog = builder.create();
							      alertDialog.show();
						     
							      
							      break;
							      
						  // Posted only by SetSleepTimeRunnable, after the server accepted a
						  // window the band had already accepted. The window and the switch state
						  // reach preferences only at this point.
						  case SYNSleepTime_SUCCESS:
							  isSynPushData=false;
							  if(mBluetoothLeService!=null)
					            {
					            mBluetoothLeService.close();
					            }
							  isAlreadyReturn = true;
					            IsSyning=false;
					            isSynTimeFormatSuccess=true;
							  tv_awakeTime.setText(String.format("%02d", sleep_awakeTimeH) + ":"
						        		+String.format("%02d", sleep_awakeTimeM));
						        tv_bedTime.setText(String.format("%02d", sleep_bedTimeH) + ":"
						        		+String.format("%02d", sleep_bedTimeM));
						        
						        // These four keys and AUTOSLEEP_SW_ITEM_KEY are what
						        // initPresetSleepStatus and setAutoSleepSw load when the page is
						        // shown again.
						        ConfigHelper.setSharePref(getActivity(), "setting", "SLEEP_AWAKETIMEH_KEY", sleep_awakeTimeH);
						        ConfigHelper.setSharePref(getActivity(), "setting", "SLEEP_AWAKETIMEM_KEY", sleep_awakeTimeM);
						        ConfigHelper.setSharePref(getActivity(), "setting", "SLEEP_BEDTIMEH_KEY", sleep_bedTimeH);
						        ConfigHelper.setSharePref(getActivity(), "setting", "SLEEP_BEDTIMEM_KEY", sleep_bedTimeM);
						        
						        ConfigHelper.setSharePref(getActivity(), "setting", "AUTOSLEEP_SW_ITEM_KEY",cbxSleepSW.isChecked());
						        
						        closeProgressDiag();
							      if (alertDialog != null) {
								        alertDialog.dismiss();
								        alertDialog = null;
									}
							      builder=new AlertDialog.Builder(getActivity());
							      builder.setTitle(R.string.tips);
							      builder.setMessage(R.string.success);
							      builder.setPositiveButton(getString(android.R.string.ok), null);
							      alertDialog = builder.create();
							      alertDialog.show();
							      
							      
							      break;
							      
						  // Posted with Randomcode, by parseBytesArray for a rejected sleep frame
						  // and by SetSleepTimeRunnable for a server failure. The guard therefore
						  // passes only for the current sync.
						  case SynAutoSleepFAIL:
							  if(msg.arg1==Randomcode  && !isAlreadyReturn)
							   {
							        if(mBluetoothLeService!=null)
						            {
						            mBluetoothLeService.close();
						            }
							        IsSyning=false;
						            isAlreadyReturn = true;
							        // Resets the switch from the saved value through
							        // setAutoSleepSw, so the checkbox listener does not ask again.
							        // The picked times stay in memory as edited.
							        setAutoSleepSw((Boolean)ConfigHelper.getSharePref(getActivity(),
							    				"setting", "AUTOSLEEP_SW_ITEM_KEY", 4));
							        closeProgressDiag();
								      if (alertDialog != null) {
									        alertDialog.dismiss();
									        alertDialog = null;
										}
								      builder=new AlertDialog.Builder(getActivity());
								      builder.setTitle(R.string.tips);
								      builder.setMessage(R.string.setting_failed);
								      builder.setPositiveButton(getString(android.R.string.ok), null);
								      alertDialog = builder.create();
								      alertDialog.show();
							      
							           }
							      break;
							      
						  // The band accepted the sleep frame, but the sync is not finished. The
						  // link, the progress dialog and the timeout stay open until the server
						  // call posts SYNSleepTime_SUCCESS or SynAutoSleepFAIL. If the server
						  // takes longer than MAXSYNTIME, SynAutoSleepTIMEOUT fires first. The
						  // request runs on a new thread so the main thread is not blocked.
						  case SynAutoSleepToDevOK:
							  //确定同步参数到服务器
							   new Thread(SetSleepTimeRunnable).start();
							      break;
							      
						  // Same outcome as SynAutoSleepFAIL, reached when neither the band nor
						  // the server answered within MAXSYNTIME.
						  case SynAutoSleepTIMEOUT:
							  if(msg.arg1==Randomcode && !isAlreadyReturn)
							   {
							        if(mBluetoothLeService!=null)
						            {
						            mBluetoothLeService.close();
						            }
							        IsSyning=false;
						            isAlreadyReturn = true;
							        setAutoSleepSw((Boolean)ConfigHelper.getSharePref(getActivity(),
							    				"setting", "AUTOSLEEP_SW_ITEM_KEY", 4));
							        closeProgressDiag();
								      if (alertDialog != null) {
									        alertDialog.dismiss();
									        alertDialog = null;
										}
								      builder=new AlertDialog.Builder(getActivity());
								      builder.setTitle(R.string.tips);
								      builder.setMessage(R.string.setting_failed);
								      builder.setPositiveButton(getString(android.R.string.ok), null);
								      alertDialog = builder.create();
								      alertDialog.show();
							      
							           }
							      break;
							      
						  // Posted with Randomcode for a rejected 0x43 reply or a failed server
						  // call. Nothing is reloaded here, so the form keeps the user's unsaved
						  // edits for another try.
						  case SynInactivityERROR:
							  if(msg.arg1==Randomcode && !isAlreadyReturn)
							   {
							        if(mBluetoothLeService!=null)
						            {
						            mBluetoothLeService.close();
						            }
							        IsSyning=false;
						            isAlreadyReturn = true;
							        closeProgressDiag();
								      if (alertDialog != null) {
									        alertDialog.dismiss();
									        alertDialog = null;
										}
								      builder=new AlertDialog.Builder(getActivity());
								      builder.setTitle(R.string.tips);
								      builder.setMessage(R.string.setting_failed);
								      builder.setPositiveButton(getString(android.R.string.ok), null);
								      alertDialog = builder.create();
								      alertDialog.show();
							      
							           }
							      break;
							      
						  // Reached when the reminder sync got no band reply and no server result
						  // within MAXSYNTIME.
						  case SynInactivityTIMEOUT:
							  if(msg.arg1==Randomcode  && !isAlreadyReturn)
							   {
							        if(mBluetoothLeService!=null)
						            {
						            mBluetoothLeService.close();
						            }
							       IsSyning=false;
						            isAlreadyReturn = true;
							        closeProgressDiag();
								      if (alertDialog != null) {
									        alertDialog.dismiss();
									        alertDialog = null;
										}
								      builder=new AlertDialog.Builder(getActivity());
								      builder.setTitle(R.string.tips);
								      builder.setMessage(R.string.setting_failed);
								      builder.setPositiveButton(getString(android.R.string.ok), null);
								      alertDialog = builder.create();
								      alertDialog.show();
							      
							           }
							      break;
							      
						  // Posted by SetInactivityTimeRunnable after the server accepted what the
						  // band had already accepted. The link is not closed in this case.
						  case SynInactivityOK:
							  //保存不活动提醒参数
							      isAlreadyReturn = true;
							      IsSyning=false;
							      
							      // These five values are exactly what initInActivityStatus
							      // reloads. inactivity_weeks was rebuilt from the day toggles
							      // when the frame was sent.
							      ConfigHelper.setSharePref(getActivity(), "setting", "INACTIVITY_SW_KEY",cbx_inactivitysw.isChecked());
							      ConfigHelper.setSharePref(getActivity(), "setting", "INACTIVITY_INTERVAL_KEY",inactivity_interval);
							      ConfigHelper.setSharePref(getActivity(), "setting", "INACTIVITY_START_KEY",inactivity_start);
							      ConfigHelper.setSharePref(getActivity(), "setting", "INACTIVITY_END_KEY",inactivity_end);
							      ConfigHelper.setSharePref(getActivity(), "setting", "INACTIVITY_WEEKS_KEY",inactivity_weeks );
							      
							      closeProgressDiag();
							      if (alertDialog != null) {
								        alertDialog.dismiss();
								        alertDialog = null;
									}
							      builder=new AlertDialog.Builder(getActivity());
							      builder.setTitle(R.string.tips);
							      builder.setMessage(R.string.success);
							      builder.setPositiveButton(getString(android.R.string.ok), null);
							      alertDialog = builder.create();
							      alertDialog.show(); 
							      // Locks the reminder controls after a successful save. Opening
							      // the page again through layout_inactivity unlocks them.
							      setClickAble(false);
							      
	                               break;
						  }
					  
					}
				}
				
			};
			
			mDeviceAddress =(String)ConfigHelper.getSharePref(getActivity(),   
    				"setting", "MAC_KEY", 1);
			Logger.i(TAG,"mac2="+mDeviceAddress);
			// Wired last, so every click target and mhander are ready before any tap can reach
			// them.
			setListeners();
        }
        
        return rootView;
    	
    }
    
    /**
     * Records that a layout with a date was tapped (setupType 1). The back button in ClickListener
     * then returns to the time format page through timeFormatClick instead of the main list.
     */
    private void initDateTypes()
    {
    	setupType=1;
    	btn_left2.setVisibility(View.VISIBLE);
		btn_left1.setVisibility(View.GONE);
		setTitleName(getString(R.string.adseting_clocktype_title));
		sv_advanced.setVisibility(View.GONE);
		sv_timeformat.setVisibility(View.VISIBLE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.GONE);
		sv_scrollpushView.setVisibility(View.GONE);
		sv_dateformat.setVisibility(View.GONE);
    }
    
    
    
    	private TextView tv_title,tv_sleepsw;
    	private TextView top_title_time,top_title_battery;
    	
    private CheckBox cbxSleepSW;
    
    private ImageView img_bri01,img_bri02,img_bri03;
    
    private RelativeLayout layout_sleep_bedtime,layout_sleep_awakeTime;
        
	//界面逻辑相关变量
	private AlertDialog.Builder builder=null;
	/**
	 * The single confirmation or result dialog currently shown. Every code path that shows a new
	 * dialog dismisses the previous one through this field first.
	 */
	private AlertDialog alertDialog=null;
	/**
	 * Created on the first sync and reused afterwards. closeProgressDiag only dismisses it, so
	 * later syncs show the same instance again.
	 */
	private ProgressDialog mProgressDialog=null;
	
		//睡眠设置界面
		private ScrollView sv_sleepSet;
		
		/**
		 * Preset sleep window as hours and minutes. These are static, so they outlive this
		 * fragment instance. initPresetSleepStatus loads them, the pickers change them, case 9 of
		 * sendOrderToDevice sends them and SYNSleepTime_SUCCESS saves them.
		 */
		private static int sleep_awakeTimeH;
		private static int sleep_awakeTimeM;
		private static int sleep_bedTimeH;
		private static int sleep_bedTimeM;
		
		private TextView tv_awakeTime, tv_bedTime,tv_save;
		
		private TimePickerDialog tmPicker;
		
		private RelativeLayout layout_sleepsetup;
		
		//亮度设置
		private static int brinessValue=0;
    
	   //不活动时间提醒界面
	   private RelativeLayout layout_inactivity, layout_inactivity_interval, layout_inactivity_start, layout_inactivity_end;
	   private ScrollView sv_inactivity;
	   private CheckBox cbx_inactivitysw;
	    private TextView tv_interval, tv_start, tv_end;
	    /**
	     * Its adapter is set once in init. Its selection listener is the only place
	     * inactivity_interval changes apart from initInActivityStatus.
	     */
	    private Spinner inActInterSpn=null;
	    private ArrayAdapter<String> inActInterAdapter;
	    private List<String> inActInterList=null;
	    private ToggleButton togglebutton_time1,togglebutton_time2, togglebutton_time3, togglebutton_time4,
        togglebutton_time5,togglebutton_time6, togglebutton_time7;
	    
	    	private boolean isInactivitySwON=false;//不活动设置主开关
	    	/**
	    	 * Reminder interval in minutes, derived from the spinner as (position+1)*15, so 15 to
	    	 * 240. Values up to 240 fit in the frame's single interval byte.
	    	 */
	    	private int inactivity_interval=0;
	    	/**
	    	 * Start and end are minutes after midnight. Example: 600 is shown as 10:00 and sent as
	    	 * hour 10, minute 0.
	    	 */
	    	private int inactivity_start=0;
	    	private int inactivity_end=0;
	    	/**
	    	 * Seven '0' or '1' characters, one per day toggle, in order from togglebutton_time1 to
	    	 * togglebutton_time7. Rebuilt by sendOrderToDevice case 10 and sent to the server as
	    	 * the repeat value.
	    	 */
	    	private String inactivity_weeks="0000000";
	    	
	    	/**
	    	 * 1 on the reminder page, 2 on the preset sleep page. The save button reads it to
	    	 * decide which sync to run.
	    	 */
	    	private int setPageMode=0;//记录当前所在设置界面
    
    // Code to manage Service lifecycle.
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binding is local, so the binder is cast to BluetoothLeService.LocalBinder to
            // reach the service object directly.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            Log.i(TAG, "onServiceConnected()-->mBluetoothLeService="+String.valueOf(mBluetoothLeService));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the reference when the service is lost, so the entry methods stop connecting
            // through a dead object.
            mBluetoothLeService = null;
            Log.i(TAG, "DISCONNECT..."); 
        }
    };
    
    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device. This can be a result of read  write operations.
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // The receiver is registered without a handler, so this runs on the main thread, the same
        // thread as mhander. The two never interleave.
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Broadcasts are ignored unless one of this fragment's syncs has set Needresponse.
        	// They are also ignored while SynBlueToothDataService runs its automatic sync, so that
        	// traffic is not taken for replies here.
        	if (!Needresponse || SynBlueToothDataService.isInAutoSynMode) {//如果不需要本地应答，直接退出
        		Log.d(TAG, "--Not Need Response");
        		return;
        	}
        	
            final String action = intent.getAction();
            Logger.i(TAG,"BroadcastReceiver.action="+action);
            if("cn.mfp.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action))
            {
            	Log.d(TAG, "Connected......................");
                mConnected = true;
            }
            else if("cn.mfp.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action))
            {
            	Log.d(TAG, "DisConnected......................");
            	mConnected = false;
            }
            else if("cn.mfp.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
            {
            	Log.d(TAG, "DISCOVERD......................");
            	Log.d(TAG, "<<<==isNeedConnect:"+isNeedConnect);
            	// Only a sync started on this screen sends a command once services are discovered.
            	if(isNeedConnect)
				{
        	        // ATimeType, the value last passed to setTimeFormat, picks the format order:
        	        // 12→2, 24→3, 13→19 through 19→25, and 20→32. Each of those orders builds the
        	        // same getTimeorderBytes frame from the flags. Any other ATimeType leaves
        	        // orderType as the entry method set it. That covers the 0 set by the other
        	        // syncs and the 2, 3 and 4 set by the date order taps.
        	        retValue=0;
        	        boolean isSetTimeFormat=true;
				if(ATimeType==12)
				{
					orderType=2;
				}
				else if(ATimeType==24)
				{
					orderType=3;
				}
				else if(ATimeType==13)
				{
					orderType=19;
				}
				else if(ATimeType==14)
				{
					orderType=20;
				}
				else if(ATimeType==15)
				{
					orderType=21;
				}
				else if(ATimeType==16)
				{
					orderType=22;
				}
				else if(ATimeType==17)
				{
					orderType=23;
				}
				else if(ATimeType==18)
				{
					orderType=24;
				}
				else if(ATimeType==19)
				{
					orderType=25;
				}
				else if(ATimeType==20)
				{
					orderType=32;
				}
				else 
				{
					isSetTimeFormat=false;
				}
				
				// A push sync overrides whatever the time type chose.
				if(isSynPushData)
				{
					orderType=4;
				}
						
				Log.d(TAG, "<<<==orderType:"+orderType);
						
				// retValue 0 lets parseBytesArray forward the first 0x15 time reply without
				// checking its status byte. That applies only when orderType is 2. Example:
				// ATimeType 24 gives orderType 3 and retValue 1, so the format order follows only
				// a 0x15 reply whose status byte is 0.
				if(orderType==2)
				{
					retValue=0;
				}
				else 
				{
					retValue=1;
				}
				
						
				// A layout change sends the phone's clock time first (order 1), and
				// parseBytesArray sends the format frame when the 0x15 reply arrives. Every other
				// sync sends its own frame straight away.
				if(isSetTimeFormat)
				{
					sendOrderToDevice(1);//先同步时间
				}
				else 
				{
					sendOrderToDevice(orderType); 
				}
				 Logger.e(TAG, "isSetTimeFormat  "+isSetTimeFormat+"    "+orderType+"   "+ATimeType);
			  }
            }
            else if("cn.mfp.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action))
            {
            	// The raw reply bytes from the band. parseBytesArray does all matching on them.
            	byte[] data =intent.getByteArrayExtra("cn.mfp.selnorex.pedometer.service.EXTRA_DATA") ;      
            	Logger.e(TAG, "获取到的数据2："+NumberUtils.bytes2HexString(data));
            	parseBytesArray(data);
            	
            }
        }
    };
    
    
    
    /**
     * Runs on the worker thread started by the SynAutoSleepToDevOK case, after the band accepted
     * the window. It touches no views beyond reading the switch, and it reports back only by
     * posting to mhander.
     */
    Runnable SetSleepTimeRunnable=new Runnable() {
		
			public void run() {
				Log.d(TAG, "--SetSleepTimeRunable---");
				PropertiesUtil pu=new PropertiesUtil();
				// The URL comes from the server.set_sleeptime key of the raw server properties,
				// with the literal string as the fallback when the key is absent.
				pu.initResRawPropFile(getActivity(),R.raw.server );
				String iurl=pu.getPropsObj().getProperty("server.set_sleeptime", "http://app-server.example/api/sport-info/target/set");
				String httpTypes="post";
				
				String uid = (String)ConfigHelper.getCommonSharePref(getActivity(),   
	    				"setting", "CURRENT_USERID_ITEM", 1);
				String watchId = ConfigHelper.GetBind_DN(getActivity());
				Log.d(TAG, "请求地址："+iurl);
				String params="";
				String statusStr="0";
				// status is "1" while the switch is on and "0" otherwise, matching what case 9
				// sent to the band.
				if(cbxSleepSW.isChecked())
				{
					statusStr="1";
				}
				// Times are zero-padded. Example: bed 23:05, awake 07:00 with the switch on gives
				// startTime=23:05&endTime=07:00&status=1.
				params="userId="+uid+"&watchId="+watchId+"&startTime="+String.format("%02d", sleep_bedTimeH) + ":"+String.format("%02d", sleep_bedTimeM)
						+"&endTime="+String.format("%02d", sleep_awakeTimeH) + ":"+String.format("%02d", sleep_awakeTimeM)+"&status="+statusStr;
				
				Log.d(TAG, "请求Params："+params);
				// httpReq returns a result code, and the response body is read afterwards from
				// httpResponseResult on the same HttpUtil.
				int intResult=mHttpUtil.httpReq(httpTypes, iurl, params);
				String httpResult=mHttpUtil.httpResponseResult;
				HttpResDataService hDS=new HttpResDataService(getActivity().getApplicationContext());
				// commonParse turns the request code and body into a single code, with "200"
				// passed as the expected value. Here 0 and 1 both count as success and anything
				// else as failure.
				int retCode =hDS.commonParse(intResult,httpResult,"200");
				
				Log.i(TAG, "------------->>>:"+retCode);
				switch(retCode)
				{
				case 0: 
					mhander.obtainMessage(SYNSleepTime_SUCCESS, "BingOK!").sendToTarget();
					break;  
					
				case 1:  
					mhander.obtainMessage(SYNSleepTime_SUCCESS, "BingOK!").sendToTarget();
					break; 
					
				default: 
					// The failure carries Randomcode so that the handler's guard accepts it as
					// belonging to the current sync.
					mhander.obtainMessage(SynAutoSleepFAIL, Randomcode, 0, "BingNO!").sendToTarget();
					break; 
				}
			}
	};
		
		/**
		 * Started by parseBytesArray once the band accepts the 0x43 frame. Here only code 0 counts
		 * as success.
		 */
		Runnable SetInactivityTimeRunnable=new Runnable() {
		
			public void run() {
				Log.d(TAG, "--SetInactivityTimeRunnable---");
				PropertiesUtil pu=new PropertiesUtil();
				pu.initResRawPropFile(getActivity(),R.raw.server );
				String iurl=pu.getPropsObj().getProperty("server.set_stay_remind", "http://app-server.example/api/sport-info/target/set");
				String httpTypes="post";
				
				String uid = (String)ConfigHelper.getCommonSharePref(getActivity(),   
	    				"setting", "CURRENT_USERID_ITEM", 1);
				String watchId = ConfigHelper.GetBind_DN(getActivity());
				Log.d(TAG, "请求地址："+iurl);
				String params="";
				String statusStr="0";
				// status follows the reminder checkbox at send time, the same bit 0x80 that case
				// 10 put into the frame.
				if(cbx_inactivitysw.isChecked())
				{
					statusStr="1";
				}
				// Example: start 600 and end 1200 minutes become startTime=10:00 and
				// endTime=20:00. interval and repeat are the values sendOrderToDevice case 10 last
				// used.
				params="userId="+uid+"&watchId="+watchId+"&startTime="+String.format("%02d", inactivity_start/60) + ":"+String.format("%02d", inactivity_start%60)
						+"&endTime="+String.format("%02d", inactivity_end/60) + ":"+String.format("%02d", inactivity_end%60)
						+"&interval="+inactivity_interval+"&repeat="+inactivity_weeks+"&status="+statusStr;
				
				Log.d(TAG, "请求Params："+params);
				int intResult=mHttpUtil.httpReq(httpTypes, iurl, params);
				String httpResult=mHttpUtil.httpResponseResult;
				HttpResDataService hDS=new HttpResDataService(getActivity().getApplicationContext());
				int retCode =hDS.commonParse(intResult,httpResult,"200");
				
				Log.i(TAG, "------------->>>:"+retCode);
				// Success and failure both go through mhander, because views and dialogs may only
				// be touched on the main thread.
				switch(retCode)
				{
				case 0: 
					mhander.obtainMessage(SynInactivityOK, "BingOK!").sendToTarget();
					break;  
					
				default: 
					mhander.obtainMessage(SynInactivityERROR, Randomcode, 0, "BingNO!").sendToTarget();
					break; 
				}
			}
	};
    
    /*
     * 全局变量：各种标志变量
     */
	private int orderType = 1;
	/**
	 * retValue is 0 while the first 0x15 reply for a 12-hour layout still has to be forwarded, and
	 * 1 otherwise. The receiver sets it before sending and parseBytesArray raises it.
	 */
	private int retValue=0;
	/**
	 * Static TimeType of the latest setTimeFormat call. The other entry points reset it to 0, so
	 * the receiver does not treat their sync as a layout change.
	 */
	private static int ATimeType=0;
	private String mDeviceAddress; 
	/**
	 * Created on the main thread in onCreateView. The worker Runnables reach the UI only through
	 * it.
	 */
	private Handler mhander=null;
	
	private Random rand=null;
	/**
	 * Tag of the current sync, drawn from 0 to 9999 each time a connection is started. Timeouts
	 * and tagged failures count only when their arg1 matches it.
	 */
	private int Randomcode =0 ;
	/**
	 * Gate for mGattUpdateReceiver. Confirmed syncs set it true, and onPause sets it false.
	 */
	private boolean Needresponse =false;
	
	
	/**
	 * True from bindLeService until onPause. It gates the handler and tells onPause whether there
	 * is a binding and a receiver to undo.
	 */
	private boolean mIsBind=false;
    
	
	
	//同步时间的情况的返回 
	final int SynTimeTypeOK=4641;
	final int SYnTimeTypeError=4642;
	final int SynTimeTIMEOUT=4643;
	
	
	/**
	 * Result codes for mhander. They only need to differ from each other and from the other codes
	 * in this group.
	 */
	final int SynInactivityTIMEOUT=4661;
	final int SynInactivityERROR=4662;
	final int SynInactivityOK=4663;
	
	final int SynPushTypeOK=4644;
	final int SynPushTypeERROR=4645;
	final int SynPushTypeTIMEOUT=4646;
	
	final int SynBrightnessOK=4648;
	final int SYNSleepTime_SUCCESS=4649;
	
	final int SynAutoSleepTIMEOUT=4657;
	
	final int SynAutoSleepFAIL=4659;
	/**
	 * Marks the midpoint of a sleep sync: the band has accepted, the server call is still pending.
	 */
	final int SynAutoSleepToDevOK=4658;

	private Boolean isSynTimeFormatSuccess = false;//false表示同步时间格式有问题，true则OK
	//手环界面部分参数
	private  int setupType=0;
	//定义是否同步推送类型
	private Boolean isSynPushData=false;
	/**
	 * Set when a sync connects and cleared by the result cases and by onResume. Only
	 * syn_pushtoDevice refuses to start while it is set.
	 */
	private Boolean IsSyning=false;//是否正在同步
    
    /**
     * Follows the GATT connected and disconnected broadcasts, and only while Needresponse lets
     * them through.
     */
    private boolean mConnected = false;
    
    
    /**
     * Filled from the version reply in parseBytesArray, which also saves the two values as
     * CURRENT_VER_MAJOR_ITEM and CURRENT_VER_MINOR_ITEM.
     */
    private int firmWareMainVersion = 0;
 	private int firmWareSubVersion = 0;
 	
 	
	@Override
	public void onStart() {
		Log.d(TAG, "-------->Start");
		super.onStart();
	}
	
	
	@Override
	public void onPause() {
		Log.d(TAG, "-------->Pause");
		// Cleared first, so no broadcast is acted on while the binding is torn down.
		Needresponse =false;
		// Unbinding and unregistering happen only if bindLeService ran. Unregistering a receiver
		// that was never registered throws.
		if (mIsBind) {
			Log.d(TAG, "STOP bind servcie / unreg recver");
			// 解除通知服务绑定
			getActivity().unbindService(mServiceConnection);
			// 解除前台广播接收器
			getActivity().unregisterReceiver(mGattUpdateReceiver);
			if (mBluetoothLeService != null) {
				mBluetoothLeService.close();
			}
			// Cleared here as well as in onServiceDisconnected, because an explicit unbind does
			// not call onServiceDisconnected.
			mBluetoothLeService = null;
			mIsBind = false;
		}
		
		Log.d(TAG, "--NeedResponse is false");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "----------->Destroy");
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	
	private boolean needSynUnit = false;
	/**
	 * Starts true, so the first order would be replaced by the version request. Each entry point
	 * clears it before connecting, and the version reply clears it too.
	 */
	private boolean isNeedGetVersion = true;//第一次连上设备时，都要去获取版本号，其他时候不用
	/**
	 * Set by each entry point so that the services-discovered broadcast sends that sync's command.
	 * Broadcasts from other connections are filtered out by Needresponse.
	 */
	private boolean isNeedConnect=false;//在连接成功后，是否需要向设备发送命令
	/**
	 * False while a sync waits for its result. The result cases and onResume set it, so a late
	 * timeout for that sync is ignored.
	 */
	private boolean isAlreadyReturn = false;//是否已经返回了的标志位
	/**
	 * Binding here and unbinding in onPause tie the service and the receiver to the time the
	 * fragment is visible. Push toggles are reloaded because another screen may have changed the
	 * saved states.
	 */
	@Override
	public void onResume() {
		Log.d(TAG, "-------->Resume");
		bindLeService();
		
		is_callpush=(Boolean)ConfigHelper.getSharePref(getActivity(),
				"setting", "is_call_push", 4);
		is_smspush=(Boolean)ConfigHelper.getSharePref(getActivity(),
				"setting", "is_sms_push", 4);
		Log.d(TAG, "<<<==is_push:"+is_callpush);
	    tog_callpush.setChecked(is_callpush);
	    tog_smspush.setChecked(is_smspush);
	    closeProgressDiag();
	    // A sync cut off by a pause counts as finished. Its progress dialog is closed, and its
	    // timeout does nothing if it still fires.
	    isAlreadyReturn = true;
        IsSyning = false;
		
		super.onResume();
	}
    
	/*
	 * 按钮相应方法
	 */
    public void btn_return1_clicked(View view) {
    	Log.d(TAG, ">>>>>>>>>>>return1");
    	getActivity().finish();
    	
    }
    
    /**
     * Returns to the main list by hiding the sub pages named here.
     */
    public void btn_return2_clicked(View view) {
    	btn_left1.setVisibility(View.VISIBLE);
		btn_left2.setVisibility(View.GONE);
		sv_advanced.setVisibility(View.VISIBLE);
		sv_timeformat.setVisibility(View.GONE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.GONE);
		sv_sleepSet.setVisibility(View.GONE);
    	
    }
    
    /**
     * Country selection is a separate activity, and nothing is synced to the band from here.
     */
    public void layout_country_clicked(View view) {
    	Intent intent = new Intent();
		intent.setClass(getActivity(), CountryActivity.class);
		startActivity(intent);
    }
    
    /**
     * Shows only the time format page and leaves its marks as they are; timeFormatClick is the
     * variant that also redraws them.
     */
    public void layout_timeformat_clicked(View view) {
    	setTitleName(getString(R.string.adseting_clocktype_title));
		btn_left1.setVisibility(View.GONE);
		btn_left2.setVisibility(View.VISIBLE);
		sv_scrollpushView.setVisibility(View.GONE);
		sv_advanced.setVisibility(View.GONE);
		sv_timeformat.setVisibility(View.VISIBLE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.GONE);
    }
    
    /**
     * Shows the call and SMS alert page and hides the others named here.
     */
    public void layout_pushset_clicked(View view){
    	tv_title.setText(getString(R.string.push_callAndSms2));
    	
		btn_left1.setVisibility(View.GONE);
		btn_left2.setVisibility(View.VISIBLE);
		sv_advanced.setVisibility(View.GONE);
		sv_timeformat.setVisibility(View.GONE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.GONE);
		sv_scrollpushView.setVisibility(View.VISIBLE);
    	
    }
    /*
     * 长度单位按钮的相应单击方法
     */
    public void layout_lengthunits_clicked(View view){
    	// Nothing is synced on opening; the choice itself is handled by the unit row methods.
    	btn_left1.setVisibility(View.GONE);
		btn_left2.setVisibility(View.VISIBLE);
		sv_advanced.setVisibility(View.GONE);
		sv_timeformat.setVisibility(View.GONE);
		sv_lengthunits.setVisibility(View.VISIBLE);
		sv_weightunits.setVisibility(View.GONE);
    	
    }
    /*
     * 公斤/磅按钮的相应单击方法
     */
    public void layout_weightunits_clicked(View view){
    	btn_left1.setVisibility(View.GONE);
		btn_left2.setVisibility(View.VISIBLE);
		sv_advanced.setVisibility(View.GONE);
		sv_timeformat.setVisibility(View.GONE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.VISIBLE);
    	
    }
    /*
     * 时钟类型12小时按钮的相应单击方法
     */
    public void layout_timeformat_12_clicked(View view){
    	// Moves only the 12/24 marks; nothing is saved or synced here.
    	Log.d(TAG, "-------------layout_timeformat_12_clicked");
    	iv_timeformat_12.setVisibility(View.VISIBLE);
    	iv_timeformat_24.setVisibility(View.GONE);
    	
    }
    /*
     * 时钟类型24小时按钮的相应单击方法
     */
    public void layout_timeformat_24_clicked(View view){
    	Log.d(TAG, "-------------layout_timeformat_24_clicked");
    	iv_timeformat_12.setVisibility(View.GONE);
    	iv_timeformat_24.setVisibility(View.VISIBLE);
    }
    /*
     * 长度单位Km按钮的相应单击方法
     */
    public void layout_lengthunits1_clicked(View view){
    	Log.d(TAG, "-------------layout_lengthunits1_clicked");
    	iv_lengthunits1.setVisibility(View.VISIBLE);
    	iv_lengthunits2.setVisibility(View.GONE);
    	// The three keys and the label are written together, so the flags never disagree.
    	// getTimeorderBytes reads a heightunit value in which "0" selects miles. This method
    	// passes "1" to BaseSettingActivity.setUnit, and the miles method passes "0".
    	ConfigHelper.setSharePref(getActivity(),
   			 "setting","is_cent_kilometers_key", true);
   	 ConfigHelper.setSharePref(getActivity(),
   			 "setting","is_feetmiles_key", false);
   	ConfigHelper.setSharePref(getActivity(),
   			 "setting","length_unit_key", getString(R.string.cent_kilometers));
    	// The unit reaches the band only with the next time format sync, which reads heightunit
    	// when it builds the frame.
    	BaseSettingActivity.setUnit(getActivity(), "heightunit", "1");
    }
    /*
     * 长度单位miles按钮的相应单击方法
     */
    public void layout_lengthunits2_clicked(View view){
    	Log.d(TAG, "-------------layout_lengthunits2_clicked");
    	iv_lengthunits1.setVisibility(View.GONE);
    	iv_lengthunits2.setVisibility(View.VISIBLE);
    	ConfigHelper.setSharePref(getActivity(),
  			 "setting","is_cent_kilometers_key", false);
  	 ConfigHelper.setSharePref(getActivity(),
  			 "setting","is_feetmiles_key", true);
  	ConfigHelper.setSharePref(getActivity(),
  			 "setting","length_unit_key",  getString(R.string.feetmiles));
    	BaseSettingActivity.setUnit(getActivity(), "heightunit", "0");
    }
    /*
     * 公斤单位按钮的相应单击方法
     */
    public void layout_weightunits1_clicked(View view){
    	Log.d(TAG, "-------------layout_weightunits1_clicked");
    	iv_weightunits1.setVisibility(View.VISIBLE);
    	iv_weightunits2.setVisibility(View.GONE);
    	// Weight units are saved only. No frame built in this class includes them.
    	ConfigHelper.setSharePref(getActivity(),
   			 "setting","is_kilograms_key", true);
   	 ConfigHelper.setSharePref(getActivity(),
   			 "setting","is_pounds_key", false);
   	 ConfigHelper.setSharePref(getActivity(),
   			 "setting","weight_unit_key", getString(R.string.kilograms));
    	BaseSettingActivity.setUnit(getActivity(), "weightunit", "1");
    }
    /*
     * 磅单位按钮的相应单击方法
     */
    public void layout_weightunits2_clicked(View view){
    	Log.d(TAG, "-------------layout_weightunits2_clicked");
    	iv_weightunits1.setVisibility(View.GONE);
    	iv_weightunits2.setVisibility(View.VISIBLE);
    	ConfigHelper.setSharePref(getActivity(),
  			 "setting","is_kilograms_key", false);
  	 ConfigHelper.setSharePref(getActivity(),
  			 "setting","is_pounds_key", true);
  	ConfigHelper.setSharePref(getActivity(),
  			 "setting","weight_unit_key", getString(R.string.pounds));
    	BaseSettingActivity.setUnit(getActivity(), "weightunit", "0");
    }
    
    //校验邮箱输入
    private boolean check(){
    	// Returns true only when the email field is non-empty and CommonUtil.emailFormat accepts
    	// it. Otherwise a dialog says which of the two checks failed.
    	boolean isValid=false;
    	if("".equals(reset_email.getText().toString()))
    	{
    		DialogUtil.commonDialog(getActivity(), getString(com.lbb.common.R.string.app_name),
    				getString(R.string.reg_email_null));
    	}
    	else if(!CommonUtil.emailFormat(reset_email.getText().toString()))
    	{
    		DialogUtil.commonDialog(getActivity(), getString(com.lbb.common.R.string.app_name),
    				getString(R.string.reg_email_wrong));
    	}
    	else 
    	{
    		isValid=true;
    	}
    	return isValid;
    }
    
    //设置标题 文字过长时缩小字号
    private void setTitleName(String sti)
    {
    	tv_title.setText(sti);
    	// Titles longer than 12 characters drop from size 22 to 16 so they fit. Example: a
    	// 13-character title gets 16.
    	if(sti.length()>12)
    	{
    		tv_title.setTextSize(16.0f);
    	}
    	else 
    	{
    		tv_title.setTextSize(22.0f);
    	}
    }
    
    //只显示选中的时间格式标记
    public void showSelectImageView(ImageView iv)
    {
    	// Hides every layout mark, then shows the given one, so at most one mark is visible. A
    	// null argument leaves them all hidden.
    	iv_timeformat_12.setVisibility(View.GONE);
    	iv_timeformat_24.setVisibility(View.GONE);
    	iv_timeformat_12_vertical.setVisibility(View.GONE);
    	iv_timeformat_24_vertical.setVisibility(View.GONE);
    	iv_timeformat_24_date.setVisibility(View.GONE);
    	iv_timeformat_24_date_battery.setVisibility(View.GONE);
    	iv_timeformat_12_date.setVisibility(View.GONE);
    	iv_timeformat_12_date_battery.setVisibility(View.GONE);
    	// These two marks are touched only when they have been set.
    	if(iv_12_battery_vertical!=null)
    	{
    		iv_12_battery_vertical.setVisibility(View.GONE);
    	}
    	if(iv_24_battery_vertical!=null)
    	{
    		iv_24_battery_vertical.setVisibility(View.GONE);
    	}
    	if(iv!=null)
    	{
    		iv.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * One listener class for every clickable row and button. setListeners makes a new instance per
     * view, and the class holds no state of its own, so the instances behave the same.
     */
    class ClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Intent mIntent;
			            switch (v.getId()) {
			            
			            case R.id.btn_left1:
			            	Log.d(TAG, "---------onclick return1");
                            
							mIntent = new Intent(getActivity(),MainActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("dateType", "settings_item_key");
							mIntent.putExtras(bundle);
							getActivity().startActivity(mIntent);
							getActivity().finish();
			      			getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			               break;
			               
			            case R.id.btn_left2:
			            	Log.d(TAG, "left2 click...");
			            	// After a layout with a date was tapped (setupType 1), back returns to
			            	// the time format page once and resets setupType. Otherwise it returns
			            	// to the main list.
			            	if(setupType==1)
		           		 {
		           			timeFormatClick();
		           			setupType=0;
		           		 }
			            	else 
			            	{
			            		// Hides every sub page and the save button, so the main list is
			            		// the only page left showing.
			            		btn_left1.setVisibility(View.VISIBLE);
		                    	btn_left2.setVisibility(View.GONE);
		                    	setTitleName(getString(R.string.advanced_setting1));
		                    	sv_advanced.setVisibility(View.VISIBLE);
		                    	sv_timeformat.setVisibility(View.GONE);
		                    	sv_lengthunits.setVisibility(View.GONE);
		                    	sv_weightunits.setVisibility(View.GONE);
		                    	sv_scrollpushView.setVisibility(View.GONE);
		                    	sv_dateformat.setVisibility(View.GONE);
		                    	sv_sleepSet.setVisibility(View.GONE);
		                    	sv_inactivity.setVisibility(View.GONE);
		                    	tv_save.setVisibility(View.INVISIBLE);
			            	}
			            	
			                break;
			             
			            // Asks for confirmation, then syncs the page recorded in setPageMode. On
			            // any other page, choosing yes does nothing.
			            case R.id.tv_save:
			            	//保存按键
			            	Log.d(TAG, "now setpageMode :"+setPageMode);
			            	if (alertDialog != null) {
						        alertDialog.dismiss();
						        alertDialog = null;
								}
							  AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
						      builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() { 
						    	  @SuppressLint("NewApi")
								@Override
								public void onClick(DialogInterface dialog, int id) {
						    		  if(setPageMode ==1)
						    		  {
						    			  Syn_InactivityToDevice();
						    		  }
						    		  else if(setPageMode ==2)
						    		  {
						    			  setAutoSleepToDevice(cbxSleepSW.isChecked());
						    		  }
							         }
						      });
						      builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() { 
						         public void onClick(DialogInterface dialog, int id) {
						          
						         }
						      });
						      builder.setMessage(getString(R.string.synPedometer)).setTitle(getString(R.string.tips));
						      alertDialog = builder.create();
						      alertDialog.show();
			            	break;
			            	
			            case R.id.layout_date_dd:
			            	// The date order taps pass 3, 2 and 4 to setTimeFormat. None of them
			            	// is in the receiver's ATimeType table, so the format frame goes out
			            	// directly with the current flags and showdateType, without sending
			            	// the clock time first.
			            	iv_datetype_dd.setVisibility(View.VISIBLE);
			            	iv_datetype_mm.setVisibility(View.INVISIBLE);
			            	iv_datetype_yy.setVisibility(View.INVISIBLE);
				            showdateType=0;
				            setTimeFormat(3);
			            	break;
			            	
			            case R.id.layout_date_mm:
			            	iv_datetype_dd.setVisibility(View.INVISIBLE);
			            	iv_datetype_mm.setVisibility(View.VISIBLE);
			            	iv_datetype_yy.setVisibility(View.INVISIBLE);
				             showdateType=1;
				             setTimeFormat(2);
			            	break;
			            	
			            case R.id.layout_date_yy:
			            	iv_datetype_dd.setVisibility(View.INVISIBLE);
			            	iv_datetype_mm.setVisibility(View.INVISIBLE);
			            	iv_datetype_yy.setVisibility(View.VISIBLE);
				             showdateType=2;
				             setTimeFormat(4);
			            	break;
			            	
			            case R.id.layout_sleep_bedtime:
			            	// The pickers open only while preset sleep is switched on. With the
			            	// switch off, the tap is ignored.
			            	boolean showTimePicker=cbxSleepSW.isChecked();
		            		if(!showTimePicker)
		            		{
		            			return ;
		            		}
			            	// The listener reads the dialog's private mTimePicker field by
			            	// reflection and takes its current hour and minute. If that fails, it
			            	// falls back to the callback values. The picked time is kept in memory
			            	// only until the save button syncs it.
			            	tmPicker =new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
								
								@Override
								public void onTimeSet(TimePicker view, int hourOfDay,
										int minute) {
									int realHourOfDay = hourOfDay;
							    	int realMinute = minute;
							    	Log.d(TAG, "======================>");
							    	try { 
							    	Field mTimePicker; 
							    	mTimePicker = tmPicker.getClass().getDeclaredField( 
							    	"mTimePicker"); 
							    	mTimePicker.setAccessible( true); 
							    	TimePicker timePicker = (TimePicker) mTimePicker.get(tmPicker); 
							    	timePicker.requestFocus(); 
							    	realHourOfDay = timePicker.getCurrentHour(); 
							    	realMinute = timePicker.getCurrentMinute(); 
							    	Log.d(TAG," realHourOfDay=>" + timePicker.getCurrentHour() + " realMinute=>" + timePicker.getCurrentMinute()); 

							    	} catch (Exception e) { 
							    	Log.e(TAG, e.toString()); 
							    	} 

							    	// Values are applied only while the picker view is shown.
							    	// Callbacks delivered otherwise change nothing.
							    	if (view.isShown()) {
							    		// setAutoSleepToDevice sets the flag again before any
							    		// sleep frame is sent.
							    		isSynAutoSleepSW=false;
							    		Log.d(TAG, "isSynAutoSleepSW :"+isSynAutoSleepSW);
							    		sleep_bedTimeH = realHourOfDay;
							    		sleep_bedTimeM = realMinute;
							    		tv_bedTime.setText(String.format("%02d", sleep_bedTimeH) + ":"
							        		+String.format("%02d", sleep_bedTimeM));
							    	}
									
								}
							}, sleep_bedTimeH, sleep_bedTimeM, true); 
			            	tmPicker.show();
			            	break;
			            	
			            case R.id.layout_sleep_wakeuptime:
			            	
			            	// Same rule as the bedtime row: the wake-up picker opens only while
			            	// the switch is on.
			            	boolean showTimePicker2=cbxSleepSW.isChecked();
			            	if(!showTimePicker2)
				            {
				            	return ;
				            }
			            	
			            				tmPicker =new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
								
								@Override
								public void onTimeSet(TimePicker view, int hourOfDay,
										int minute) {
									int realHourOfDay = hourOfDay;
							    	int realMinute = minute;
							    	Log.d(TAG, "======================>");
							    	try { 
							    	Field mTimePicker; 
							    	mTimePicker = tmPicker.getClass().getDeclaredField( 
							    	"mTimePicker"); 
							    	mTimePicker.setAccessible( true); 
							    	TimePicker timePicker = (TimePicker) mTimePicker.get(tmPicker); 
							    	timePicker.requestFocus(); 
							    	realHourOfDay = timePicker.getCurrentHour(); 
							    	realMinute = timePicker.getCurrentMinute(); 
							    	Log.d(TAG," realHourOfDay=>" + timePicker.getCurrentHour() + " realMinute=>" + timePicker.getCurrentMinute()); 

							    	} catch (Exception e) { 
							    	Log.e(TAG, e.toString()); 
							    	} 

							    	if (view.isShown()) {
							    		isSynAutoSleepSW=false;
							    		Log.d(TAG, "isSynAutoSleepSW :"+isSynAutoSleepSW);
							    		sleep_awakeTimeH = realHourOfDay;
							    		sleep_awakeTimeM = realMinute;
							    		tv_awakeTime.setText(String.format("%02d", sleep_awakeTimeH) + ":"
							        		+String.format("%02d", sleep_awakeTimeM));
							    	}
									
								}
							}, sleep_awakeTimeH, sleep_awakeTimeM, true); 
			            	tmPicker.show();
			            	break;
			            	
			            	case R.id.layout_country:
			            		// Leaves this screen for the country activity; nothing is synced
			            		// here.
			            		isSetPush=false;
								Intent intent = new Intent();
								intent.setClass(getActivity(), CountryActivity.class);
								startActivity(intent);
			                
			                break;
									    
			                // Shows the date format page on its own. Nothing is synced until a
			                // date order row is tapped.
			                case R.id.layout_dateform: 
			                	isSetPush=false;
			                	setTitleName(getString(R.string.timeformat));
				         		btn_left1.setVisibility(View.GONE);
				         		btn_left2.setVisibility(View.VISIBLE);
				         		sv_advanced.setVisibility(View.GONE);
				         		sv_timeformat.setVisibility(View.GONE);
				         		sv_lengthunits.setVisibility(View.GONE);
				         		sv_weightunits.setVisibility(View.GONE);
				         		sv_scrollpushView.setVisibility(View.GONE);
				         		sv_dateformat.setVisibility(View.VISIBLE);
				         		
				         		sv_inactivity.setVisibility(View.GONE);
				                break;
				                
								// Brightness levels 1 to 3 each start a sync right away. There is
								// no confirmation dialog.
								case R.id.img_bri01:
									synBrightness(1);
								break;
								case R.id.img_bri02:
									synBrightness(2);
									break;
								case R.id.img_bri03:
									synBrightness(3);
									break;
			                
			                case R.id.layout_timeformat:
			                	
			                	timeFormatClick();
			                	break;
			                // Opening the page unlocks the controls that were locked after the
			                // last successful save.
			                case R.id.layout_inactivity:
			                	tv_save.setText(getResources().getString(R.string.reminder_save));
			                	setClickAble(true);
			                	btn_left1.setVisibility(View.GONE);
	                            btn_left2.setVisibility(View.VISIBLE);
	                            sv_advanced.setVisibility(View.GONE);
	                            sv_timeformat.setVisibility(View.GONE);
	                            sv_lengthunits.setVisibility(View.GONE);
	                            sv_weightunits.setVisibility(View.GONE);
	                            sv_dateformat.setVisibility(View.GONE);
	                            sv_sleepSet.setVisibility(View.GONE);
	                            sv_inactivity.setVisibility(View.VISIBLE);
	                            tv_save.setVisibility(View.VISIBLE);
	                            setPageMode=1;
	                            // Reloads every reminder value from preferences, which throws away
	                            // any unsaved edits from an earlier visit.
	                            initInActivityStatus();
	                            
	                            
	                            break;
			                    
			                // Reloads only the switch from preferences. The times keep their
			                // in-memory values, which may still hold unsaved picker edits.
			                case R.id.layout_presetsleep:
				            		setTitleName(getString(R.string.adseting_presetsleep_title));
		                            btn_left1.setVisibility(View.GONE);
		                            btn_left2.setVisibility(View.VISIBLE);
		                            sv_advanced.setVisibility(View.GONE);
		                            sv_timeformat.setVisibility(View.GONE);
		                            sv_lengthunits.setVisibility(View.GONE);
		                            sv_weightunits.setVisibility(View.GONE);
		                            sv_dateformat.setVisibility(View.GONE);
		                            sv_sleepSet.setVisibility(View.VISIBLE);
		                            sv_inactivity.setVisibility(View.GONE);
		                            tv_save.setVisibility(View.VISIBLE);
		                            setPageMode=2;
		                            setAutoSleepSw((Boolean)ConfigHelper.getSharePref(getActivity(),
							    				"setting", "AUTOSLEEP_SW_ITEM_KEY", 4));
				            		break;
				            		
			                case R.id.layout_pushset:
			                	
			                	tv_title.setText(getString(R.string.push_callAndSms2));
		                    	
		        				btn_left1.setVisibility(View.GONE);
		        				btn_left2.setVisibility(View.VISIBLE);
		        				sv_advanced.setVisibility(View.GONE);
		        				sv_timeformat.setVisibility(View.GONE);
		        				sv_lengthunits.setVisibility(View.GONE);
		        				sv_weightunits.setVisibility(View.GONE);
		        				sv_scrollpushView.setVisibility(View.VISIBLE);
		        				sv_dateformat.setVisibility(View.GONE);
			                
			                break;
			                
			                case R.id.layout_inactivity_interval:
			                	// The whole row forwards the tap to the spinner, so tapping
			                	// anywhere on it opens the interval list.
			                	inActInterSpn.performClick();
			                	
			                	break;  
			                	
			                case R.id.layout_inactivity_start:
			                	// The picker opens at the stored start, split back into hours and
			                	// minutes. It opens even while the reminder is off.
			                	tmPicker =new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
									
									@Override
									public void onTimeSet(TimePicker view, int hourOfDay,
											int minute) {
										int realHourOfDay = hourOfDay;
								    	int realMinute = minute;
								    	Log.d(TAG, "======================>");
								    	try { 
								    	Field mTimePicker; 
								    	mTimePicker = tmPicker.getClass().getDeclaredField( 
								    	"mTimePicker"); 
								    	mTimePicker.setAccessible( true); 
								    	TimePicker timePicker = (TimePicker) mTimePicker.get(tmPicker); 
								    	timePicker.requestFocus(); 
								    	realHourOfDay = timePicker.getCurrentHour(); 
								    	realMinute = timePicker.getCurrentMinute(); 
								    	Log.d(TAG," realHourOfDay=>" + timePicker.getCurrentHour() + " realMinute=>" + timePicker.getCurrentMinute()); 

								    	} catch (Exception e) { 
								    	Log.e(TAG, e.toString()); 
								    	} 

								    	if (view.isShown()) {
								    		// Stored as minutes after midnight. Example: 21:30
								    		// becomes 21*60+30 = 1290.
								    		inactivity_start = realHourOfDay*60 + realMinute;
								    		tv_start.setText(String.format("%02d", inactivity_start/60) + ":"
									        		+String.format("%02d", inactivity_start%60));
								    	}
										
									}
								}, inactivity_start/60, inactivity_start%60, true); 
				            	tmPicker.show();
				            	break;
				            	
			                case R.id.layout_inactivity_end:
                                tmPicker =new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
									
									@Override
									public void onTimeSet(TimePicker view, int hourOfDay,
											int minute) {
										int realHourOfDay = hourOfDay;
								    	int realMinute = minute;
								    	Log.d(TAG, "======================>");
								    	try { 
								    	Field mTimePicker; 
								    	mTimePicker = tmPicker.getClass().getDeclaredField( 
								    	"mTimePicker"); 
								    	mTimePicker.setAccessible( true); 
								    	TimePicker timePicker = (TimePicker) mTimePicker.get(tmPicker); 
								    	timePicker.requestFocus(); 
								    	realHourOfDay = timePicker.getCurrentHour(); 
								    	realMinute = timePicker.getCurrentMinute(); 
								    	Log.d(TAG," realHourOfDay=>" + timePicker.getCurrentHour() + " realMinute=>" + timePicker.getCurrentMinute()); 

								    	} catch (Exception e) { 
								    	Log.e(TAG, e.toString()); 
								    	} 

								    	if (view.isShown()) {
								    		// Same encoding as the start time, so the band frame
								    		// and the server string split it back with /60 and
								    		// %60.
								    		inactivity_end = realHourOfDay*60 + realMinute;
								    		tv_end.setText(String.format("%02d", inactivity_end/60) + ":"
									        		+String.format("%02d", inactivity_end%60));
								    	}
										
									}
								}, inactivity_end/60, inactivity_end%60, true); 
				            	tmPicker.show();
				            	break;
				            	
			                // The toggle has already flipped by the time onClick runs.
			                // set_callPush decides whether to sync that new state or just save it.
			                case R.id.togCall:
			                	Log.d(TAG, "<<==enter tb_push");
			                	set_callPush(1);
			                	break;
			                	
			                // Same path as the call toggle, tagged 2 so the result cases act on
			                // the SMS toggle.
			                case R.id.togSMS:
			                	set_callPush(2);
			                	break;
			                	
							// Each layout tap sets all four flags before calling setTimeFormat,
							// because getTimeorderBytes and the SynTimeTypeOK case read them. The
							// number passed becomes ATimeType.
							case R.id.layout_timeformat_24:
								isSetPush=false;
								showSelectImageView(iv_timeformat_24);
								is24H=true;isShowDate=false;isShowBattery=false;mIsvertical=false;
								showdateType=0;
								setTimeFormat(24);
				                break;
				                
							case R.id.layout_timeformat_12:
								isSetPush=false;
								showSelectImageView(iv_timeformat_12);
								is24H=false;isShowDate=false;isShowBattery=false;mIsvertical=false;
								showdateType=0;
								setTimeFormat(12);
				                break;
				                
							// Layouts that show the date keep the current showdateType, so the
							// date order chosen earlier is sent with them.
							case R.id.layout_timeformat_24_date:
								isSetPush=false;
							    showSelectImageView(iv_timeformat_24_date);
							    // Also marks setupType 1, so the back button returns to the time
							    // format page.
							    initDateTypes();
								is24H=true;isShowDate=true;isShowBattery=false;mIsvertical=false;
								setTimeFormat(15);
				                break;
				                
							case R.id.layout_timeformat_12_date:
								isSetPush=false;
								showSelectImageView(iv_timeformat_12_date);
								initDateTypes();
								is24H=false;isShowDate=true;isShowBattery=false;mIsvertical=false;
								setTimeFormat(18);
				                break;
				                
							case R.id.layout_timeformat_24_date_battery:
								isSetPush=false;
								showSelectImageView(iv_timeformat_24_date_battery);
								initDateTypes();
								is24H=true;isShowDate=true;isShowBattery=true; mIsvertical=false;
								setTimeFormat(16);
				                break;
				                
							case R.id.layout_timeformat_12_date_battery:
								isSetPush=false;
								showSelectImageView(iv_timeformat_12_date_battery);
								initDateTypes();
								is24H=false;isShowDate=true;isShowBattery=true;mIsvertical=false;
								setTimeFormat(17);
				                break;
				                
							case R.id.layout_timeformat_24_vertical:
								isSetPush=false;
								showSelectImageView(iv_timeformat_24_vertical);
								initDateTypes();
								is24H=true;mIsvertical=true;isShowDate=false;isShowBattery=false;
								setTimeFormat(14);
				                break;
				                
							case R.id.layout_timeformat_12_vertical:
								isSetPush=false;
								showSelectImageView(iv_timeformat_12_vertical);
								initDateTypes();
								is24H=false;mIsvertical=true;isShowDate=false;isShowBattery=false;
								setTimeFormat(13);
				                break;
			                
			                
			            }   
		}
		
		/**
		 * Shows the time format page and redraws its marks from the saved layout, so an
		 * unconfirmed tap is not left displayed.
		 */
		private void timeFormatClick()
		{
			isSetPush=false;
         	setTitleName(getString(R.string.adseting_clocktype_title));
    		btn_left1.setVisibility(View.GONE);
    		btn_left2.setVisibility(View.VISIBLE);
    		sv_advanced.setVisibility(View.GONE);
    		sv_timeformat.setVisibility(View.VISIBLE);
    		sv_lengthunits.setVisibility(View.GONE);
    		sv_weightunits.setVisibility(View.GONE);
    		sv_scrollpushView.setVisibility(View.GONE);
    		sv_dateformat.setVisibility(View.GONE);
    		// The flags are reset too, not only the marks, so the next sync uses the saved layout.
    		initTimeFormat();
		}
    	
    }
	/**
	 * Find all views
	 *
	 */
	private void findView(){
		// Every lookup searches rootView, so this must run after inflation in onCreateView. An id
		// missing from the layout leaves its field null.
		tv_title = (TextView) rootView.findViewById(com.lbb.common.R.id.title);
		tv_sleepsw=(TextView) rootView.findViewById(R.id.tv_sleepsw);
		cbxSleepSW=(CheckBox) rootView.findViewById(R.id.btn_sleepsw);
		
		top_title_time=(TextView) rootView.findViewById(R.id.top_title_time);
		top_title_battery=(TextView) rootView.findViewById(R.id.top_title_battery);
		
		img_bri01=(ImageView) rootView.findViewById(R.id.img_bri01);
		img_bri02=(ImageView) rootView.findViewById(R.id.img_bri02);
		img_bri03=(ImageView) rootView.findViewById(R.id.img_bri03);
		
		tv_awakeTime = (TextView) rootView.findViewById(R.id.tv_awakeTime);
		tv_bedTime = (TextView) rootView.findViewById(R.id.tv_bedtime);
        layout_sleep_bedtime=(RelativeLayout)rootView.findViewById(R.id.layout_sleep_bedtime);
        layout_sleep_awakeTime = (RelativeLayout)rootView.findViewById(R.id.layout_sleep_wakeuptime);
		sv_sleepSet = (ScrollView) rootView.findViewById(R.id.sv_sleepSet);
		
		btn_left1 = (ImageButton) rootView.findViewById(R.id.btn_left1);
		btn_left2 = (ImageButton) rootView.findViewById(R.id.btn_left2);
		
		sv_advanced = (ScrollView) rootView.findViewById(R.id.sv_advanced);
		sv_lengthunits = (ScrollView) rootView.findViewById(R.id.sv_lengthunits);
		sv_weightunits = (ScrollView) rootView.findViewById(R.id.sv_weightunits);
		sv_scrollpushView = (ScrollView) rootView.findViewById(R.id.scroll_pushView);
		layout_pushset=(RelativeLayout) rootView.findViewById(R.id.layout_pushset);
		layout_country = (RelativeLayout) rootView.findViewById(R.id.layout_country);
        									
        //time and date formats layout
        sv_timeformat = (ScrollView) rootView.findViewById(R.id.sv_timeformat);
        sv_dateformat = (ScrollView) rootView.findViewById(R.id.sv_DateForm);
        layout_timeformat = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat);
        layout_dateform = (RelativeLayout) rootView.findViewById(R.id.layout_dateform);

        layout_timeformat_12 = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_12);
        layout_timeformat_24 = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_24);
        layout_timeformat_24_date = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_24_date);
        layout_timeformat_24_date_battery = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_24_date_battery);
        layout_timeformat_24_vertical = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_24_vertical);
        layout_timeformat_12_vertical = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_12_vertical);
        layout_timeformat_12_date = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_12_date);
        layout_timeformat_12_date_battery = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_12_date_battery);
        
        // call and sms push set
        tog_callpush =(ToggleButton)rootView.findViewById(R.id.togCall);
        tog_smspush = (ToggleButton)rootView.findViewById(R.id.togSMS);
        
        //time and date format selection image
        iv_timeformat_12 = (ImageView) rootView.findViewById(R.id.iv_timeformat_12);
        iv_timeformat_24 = (ImageView) rootView.findViewById(R.id.iv_timeformat_24);
        iv_timeformat_24_date = (ImageView) rootView.findViewById(R.id.iv_timeformat_24_date);
        iv_timeformat_24_date_battery = (ImageView) rootView.findViewById(R.id.iv_timeformat_24_date_battery);
        iv_timeformat_24_vertical = (ImageView) rootView.findViewById(R.id.iv_timeformat_24_vertical);
        iv_timeformat_12_vertical = (ImageView) rootView.findViewById(R.id.iv_timeformat_12_vertical);
        iv_timeformat_12_date = (ImageView) rootView.findViewById(R.id.iv_timeformat_12_date);
        iv_timeformat_12_date_battery = (ImageView) rootView.findViewById(R.id.iv_timeformat_12_date_battery);
        //length and weight units layout
        iv_lengthunits1 = (ImageView) rootView.findViewById(R.id.iv_lengthunits1);
        iv_lengthunits2 = (ImageView) rootView.findViewById(R.id.iv_lengthunits2);
        iv_weightunits1 = (ImageView) rootView.findViewById(R.id.iv_weightunits1);
        iv_weightunits2 = (ImageView) rootView.findViewById(R.id.iv_weightunits2);
        
        //date type ：dd mm yy
        iv_datetype_dd=(ImageView) rootView.findViewById(R.id.imgdd);
        iv_datetype_mm=(ImageView) rootView.findViewById(R.id.imgmm);
        iv_datetype_yy=(ImageView) rootView.findViewById(R.id.imgyy);
         
        layout_date_dd=(RelativeLayout) rootView.findViewById(R.id.layout_date_dd);
        layout_date_mm=(RelativeLayout) rootView.findViewById(R.id.layout_date_mm);
        layout_date_yy=(RelativeLayout) rootView.findViewById(R.id.layout_date_yy);
        
        //预设睡眠
        layout_sleepsetup=(RelativeLayout)rootView.findViewById(R.id.layout_presetsleep);
	    
        //不活动时间提醒
	    layout_inactivity = (RelativeLayout)rootView.findViewById(R.id.layout_inactivity);
        sv_inactivity = (ScrollView)rootView.findViewById(R.id.sv_inactivity);
        cbx_inactivitysw=(CheckBox) rootView.findViewById(R.id.cbx_inactivitysw);
        layout_inactivity_interval = (RelativeLayout)rootView.findViewById(R.id.layout_inactivity_interval);
        layout_inactivity_start = (RelativeLayout)rootView.findViewById(R.id.layout_inactivity_start);
        layout_inactivity_end = (RelativeLayout)rootView.findViewById(R.id.layout_inactivity_end);
        
        tv_interval = (TextView) rootView.findViewById(R.id.tv_interval);
        tv_start = (TextView) rootView.findViewById(R.id.tv_start);
        tv_end = (TextView) rootView.findViewById(R.id.tv_end);
        
        //不活动时间提醒拓展
        togglebutton_time1=(ToggleButton)rootView.findViewById(R.id.togglebutton_time1);
	    togglebutton_time2=(ToggleButton)rootView.findViewById(R.id.togglebutton_time2);
	    togglebutton_time3=(ToggleButton)rootView.findViewById(R.id.togglebutton_time3);
	    togglebutton_time4=(ToggleButton)rootView.findViewById(R.id.togglebutton_time4);
	    togglebutton_time5=(ToggleButton)rootView.findViewById(R.id.togglebutton_time5);
	    togglebutton_time6=(ToggleButton)rootView.findViewById(R.id.togglebutton_time6);
	    togglebutton_time7=(ToggleButton)rootView.findViewById(R.id.togglebutton_time7);
	    
	    inActInterSpn = (Spinner)rootView.findViewById(R.id.intervalSpn);
	    tv_save=(TextView)rootView.findViewById(R.id.tv_save);
	}
    
	//显示当前亮度情况
	private void setBrightnessStaus(int brightness)
	{
		// Levels 1, 2 and 3 step the middle and right images between their drawables. The left
		// image is the same for all three. Any other level leaves the images as they are.
		switch(brightness)
		{
		case 1: img_bri01.setImageResource(R.drawable.briness_lf);
				img_bri02.setImageResource(R.drawable.briness_me);
				img_bri03.setImageResource(R.drawable.briness_re);
			break;
		case 2:img_bri01.setImageResource(R.drawable.briness_lf);
				img_bri02.setImageResource(R.drawable.briness_mf);
				img_bri03.setImageResource(R.drawable.briness_re);
			break;
		case 3:img_bri01.setImageResource(R.drawable.briness_lf);
				img_bri02.setImageResource(R.drawable.briness_mf);
				img_bri03.setImageResource(R.drawable.briness_rf);
			break;
		default:
		      break;
		}
	}
	
	/**
	 * Runs once from onCreateView. The preset sleep page is set up first, so the fragment opens on
	 * it with setPageMode 2. Then come the interval spinner and the saved brightness.
	 */
	private void init(){
		initPresetSleepStatus();//初始化预设睡眠
		// The interval spinner gets its adapter once, here. Setting a new adapter later would
		// select position 0 and silently reset the chosen interval to 15 minutes.
		//初始化不活动时间提醒间隔下拉框
		inActInterList=getIntervalData();
		// The list and the adapter share getIntervalData's order, so a spinner position maps
		// straight to minutes.
		inActInterAdapter=new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, inActInterList);
		inActInterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		inActInterSpn.setAdapter(inActInterAdapter);
		// The saved level is drawn only when it is positive. A value of 0 leaves the images as the
		// layout defines them.
		brinessValue=(Integer)ConfigHelper.getSharePref(getActivity(),
				"setting", "BRIGHTNESS_ITEM_KEY", 2);
		if(brinessValue>0)
		{
			setBrightnessStaus(brinessValue);
		}
	}
	
	/**
	 * Restores the selection marks and flags from "time_format_key". An empty or unknown value
	 * changes neither the marks nor the flags. It leaves the interval spinner alone.
	 */
	private void initTimeFormat(){
		// The saved key is one of the strings written by the SynTimeTypeOK case, so the two must
		// be kept in step.
		String time_format = (String)ConfigHelper.getSharePref(getActivity(),
				"setting", "time_format_key", 1);
		// A null value is folded into "", which then matches no branch below.
		if(time_format ==null ||time_format.equals("")){
			time_format="";
		}
		Log.d(TAG, "timeformat read :"+time_format);
		// The date order is reloaded whatever the layout key holds, including an empty one.
		showdateType=(Integer)ConfigHelper.getSharePref(getActivity(), "setting", "DATE_TYPE_ITEM_KEY", 2);  
		if("12".equals(time_format)){
			showSelectImageView(iv_timeformat_12);
			is24H=false;isShowDate=false;isShowBattery=false;mIsvertical=false;
		}else if("24".equals(time_format)){
			showSelectImageView(iv_timeformat_24);
			is24H=true;isShowDate=false;isShowBattery=false;mIsvertical=false;
		}else if("24_d".equals(time_format)){
			showSelectImageView(iv_timeformat_24_date);
			is24H=true;isShowDate=true;isShowBattery=false;mIsvertical=false;
		}else if("24_d_b".equals(time_format)){
			showSelectImageView(iv_timeformat_24_date_battery);
			is24H=true;isShowDate=true;isShowBattery=true;mIsvertical=false;
		}else if("12_v".equals(time_format)){
			showSelectImageView(iv_timeformat_12_vertical);
			is24H=false;isShowDate=false;isShowBattery=false;mIsvertical=true;
		}else if("24_v".equals(time_format)){
			showSelectImageView(iv_timeformat_24_vertical);
			is24H=true;isShowDate=false;isShowBattery=false;mIsvertical=true;
		}else if("12_d_b_v".equals(time_format)){
			showSelectImageView(iv_12_battery_vertical);
			is24H=true;isShowDate=false;isShowBattery=false;mIsvertical=true;
		}else if("24_d_b_v".equals(time_format)){
			showSelectImageView(iv_24_battery_vertical);
			is24H=true;isShowDate=false;isShowBattery=false;mIsvertical=true;
		}else if("12_d".equals(time_format)){
			showSelectImageView(iv_timeformat_12_date);
			is24H=false;isShowDate=true;isShowBattery=false;mIsvertical=false;
		}else if("12_d_b".equals(time_format)){
			showSelectImageView(iv_timeformat_12_date_battery);
			is24H=false;isShowDate=true;isShowBattery=true;mIsvertical=false;
		}
	}
	
	//返回间隔下拉框数据源
	private List<String> getIntervalData()
	{
		// Sixteen entries in 15-minute steps. Position p stands for (p+1)*15 minutes, so position
		// 5, "1h 30 min", is 90.
		List<String> list1=new ArrayList<String>();
		list1.add("15 minutes");list1.add("30 minutes");list1.add("45 minutes");
		list1.add("1 hour");list1.add("1h 15 min");list1.add("1h 30 min");list1.add("1h 45 min");
		list1.add("2 hours");list1.add("2h 15 min");list1.add("2h 30 min");list1.add("2h 45 min");
		list1.add("3  hours");list1.add("3h 15 min");list1.add("3h 30 min");list1.add("3h 45 min");
		list1.add("4  hours");
		return list1;
		
	}

    /**
	 *  Set all Listeners
	 **/ 
	public void setListeners()
	{
		// Each view gets its own ClickListener instance. They all dispatch on the view id.
		btn_left2 .setOnClickListener(new ClickListener());
		layout_country.setOnClickListener(new ClickListener());
        layout_timeformat.setOnClickListener(new ClickListener());
        layout_dateform .setOnClickListener(new ClickListener());
        
        layout_pushset.setOnClickListener(new ClickListener());
        //selector for call and sms set
        tog_callpush.setOnClickListener(new ClickListener());
        tog_smspush.setOnClickListener(new ClickListener());
        
        //time & date format selectors
        layout_timeformat_12.setOnClickListener(new ClickListener());
        layout_timeformat_24.setOnClickListener(new ClickListener());
        layout_timeformat_24_date.setOnClickListener(new ClickListener());
        layout_timeformat_24_date_battery.setOnClickListener(new ClickListener());
        layout_timeformat_24_vertical.setOnClickListener(new ClickListener());
        layout_timeformat_12_vertical.setOnClickListener(new ClickListener());
        layout_timeformat_12_date.setOnClickListener(new ClickListener());
        layout_timeformat_12_date_battery.setOnClickListener(new ClickListener());
        layout_date_dd.setOnClickListener(new ClickListener());
        layout_date_mm.setOnClickListener(new ClickListener());
        layout_date_yy.setOnClickListener(new ClickListener());
        
        img_bri01.setOnClickListener(new ClickListener());
        img_bri02.setOnClickListener(new ClickListener());
        img_bri03.setOnClickListener(new ClickListener());
        layout_sleep_awakeTime.setOnClickListener(new ClickListener());
        layout_sleep_bedtime.setOnClickListener(new ClickListener());
          
          //预设睡眠
          layout_sleepsetup.setOnClickListener(new ClickListener());
          //不活动时间提醒
          layout_inactivity.setOnClickListener(new ClickListener());
          layout_inactivity_end.setOnClickListener(new ClickListener());
          layout_inactivity_interval.setOnClickListener(new ClickListener());
          layout_inactivity_start.setOnClickListener(new ClickListener());
          tv_save.setOnClickListener(new ClickListener());
	      
	      // Only unchecking asks for confirmation and syncs at once. Yes sends the reminder off;
	      // no puts the check back without re-entering this listener. Checking the box waits for
	      // the save button.
	      cbx_inactivitysw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Programmatic changes made through set_inactivitysw skip the dialog.
				if(!isSkip_inactivitysw)
				{
					if(!isChecked){
						if (alertDialog != null) {
					        alertDialog.dismiss();
					        alertDialog = null;
						}
					AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
				      builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				    	  @SuppressLint("NewApi")
						  @Override
						public void onClick(DialogInterface dialog, int id) {
				             Syn_InactivityToDevice();
					         }
				      });
				      builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
				         public void onClick(DialogInterface dialog, int id) {
				           set_inactivitysw(!cbx_inactivitysw.isChecked());
				         }
				      });
				      builder.setMessage(getString(R.string.synPedometer)).setTitle(getString(R.string.tips));
				      alertDialog = builder.create();
				      alertDialog.show();
					}
				}
			}
		});
	      // Each selection, including the one setSelection makes in initInActivityStatus, sets
	      // inactivity_interval to (position+1)*15. Example: position 3 gives 60.
	      inActInterSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view,
						int position, long id) {
					//根据下拉框位置换算间隔分钟数
					inactivity_interval=(position+1)*15;
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
					
					
				}
			});
	      
	      // Mirrors the reminder checkbox: only unchecking prompts and syncs at once, and checking
	      // waits for the save button.
	      cbxSleepSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!skipSleepSw)
					{
						if(!isChecked){
							if (alertDialog != null) {
						        alertDialog.dismiss();
						        alertDialog = null;
							}
						AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
					      builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
							  @Override
							public void onClick(DialogInterface dialog, int id) {
					             setAutoSleepToDevice(cbxSleepSW.isChecked());
						         }
					      });
					      builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
					         public void onClick(DialogInterface dialog,  int id) {
					           // Restores the check through setAutoSleepSw, whose skipSleepSw
					           // guard stops this listener from prompting again.
					           setAutoSleepSw(!cbxSleepSW.isChecked()); 
					         }
					      });
					      builder.setMessage(getString(R.string.synPedometer)).setTitle(getString(R.string.tips));
					      alertDialog = builder.create();
					      alertDialog.show();
						}
					}
				}
			});
	
	}
	
	/**
	 * Raises isSkip_inactivitysw only for the duration of setChecked, so the listener sees the
	 * change but takes no action.
	 */
	private void set_inactivitysw(boolean theSW)
	{
		isSkip_inactivitysw=true;
		cbx_inactivitysw.setChecked(theSW);
		isSkip_inactivitysw=false;
	}
	
	@Override
	public void onStop() {
		Log.d(TAG, "STOP...................");
		super.onStop();
	}
	
	
    /**
     * mIsBind is set before binding, so the handler accepts messages at once, and onPause undoes
     * both calls even if the service has not connected yet.
     */
    public void bindLeService(){
    	mIsBind=true;
    	Log.d(TAG, "bind le Service");
    	Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
        getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // The filter comes from BluetoothLeService.makeGattUpdateIntentFilter, which supplies the
        // actions that onReceive compares against.
        getActivity().registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
    	
    }
    
   
    //同步所有参数的返回结果问题
  	private void parseBytesArray(byte[] value)
	{
		 
		   // Replies are six bytes and start with 0x6e. When the third byte is 0x01, the fourth
		   // byte names the command answered, matching the opcode at index 2 of the frame sent,
		   // and the fifth is 0 on success. When the third byte is 9 and the last is 0x8f, it is a
		   // version reply.
		   Log.e(TAG, "要《《高级设置返回的响应值"+NumberUtils.bytes2HexString(value));
		   if(value.length == 6 && value[0] == 0x6e && value[2] == 0x01){//找第三位为01的
			   // Time sync reply. If retValue is 0 (12-hour layout), the format order goes out
			   // whatever the status byte says, and retValue becomes 1. Otherwise the next branch
			   // sends it only when the status byte is 0. A failing 0x15 reply matches none of the
			   // branches, and the timeout ends the sync.
			   if(retValue==0  &&  value[3]==0x15 )//判断同步时间
			   {
				   retValue = 1;
				   sendOrderToDevice(orderType); 
			   }
			   else if(value[4]==0x00  && value[3]==0x15  )
			   {
				   // orderType is worked out again from ATimeType with the same table as the
				   // receiver, so the format order follows the layout that was tapped.
				   if(ATimeType==12)
				   {
					   orderType=2;
				   }
				   else if(ATimeType==24)
				   {
					   orderType=3;
				   }
				   else if(ATimeType==13)
				   {
					   orderType=19;
				   }
				   else if(ATimeType==14)
				   {
					   orderType=20;
				   }
				   else if(ATimeType==15)
				   {
					   orderType=21;
				   }
				   else if(ATimeType==16)
				   {
					   orderType=22;
				   }
				   else if(ATimeType==17)
				   {
					   orderType=23;
				   }
				   else if(ATimeType==18)
				   {
					   orderType=24;
				   }
				   else if(ATimeType==19)
				   {
					   orderType=25;
				   }
				   else if(ATimeType==20)
				   {
					   orderType=32;
				   }
				   Logger.e(TAG, "parseBytesArray时间同步成功  ："+orderType);
				   sendOrderToDevice(orderType); 
			   }
			   else if(value[3] == 0x35)
			   {
				   // A status byte of 0 is success. Any other value, for this opcode and the ones
				   // below, counts as failure.
				   if(value[4]==0x00)
				   {
					   mhander.sendEmptyMessage(SynTimeTypeOK);
				   }
				   else 
				   {
					   mhander.sendEmptyMessage(SYnTimeTypeError);
				   }
			   }
			   else if(value[3] == 0x36 || value[3] == 0x20)
			   {
				   // Success here only means the band accepted the sleep frame; the handler then
				   // starts the server call. A failure is reported as SynAutoSleepFAIL only during
				   // an auto sleep sync, because that case restores the switch.
				   if(value[4]==0x00)
				   {
					   Log.d(TAG, "isSynAutoSleepSw:"+isSynAutoSleepSW);
					   //同步到服务器 此时并不是真的同步成功
					   mhander.sendEmptyMessage(SynAutoSleepToDevOK);
				   }
				 else 
				   {
					   //如果是真的同步请求 则显示错误
					   if(isSynAutoSleepSW)
					   {
					       mhander.obtainMessage(SynAutoSleepFAIL, Randomcode, 0).sendToTarget();
					   }
					   else 
					   {
						   mhander.sendEmptyMessage(SYnTimeTypeError);
					   }
				   }
			   }
			   else if(value[3] == 0x37)
			   {
				   if(value[4]==0x00)
				   {
					   mhander.sendEmptyMessage(SynBrightnessOK);
				   }
				   else 
				   {
					   mhander.sendEmptyMessage(SYnTimeTypeError);
				   }
			   }
			   else if(value[3] == 0x34)
			   {
				   // Reply to the 0x34 format frame built by getTimeorderBytes when the device
				   // type is not "TX-7".
				   if(value[4]==0x00)
				   {
					   mhander.sendEmptyMessage(SynTimeTypeOK);
				   }
				   else 
				   {
					   mhander.sendEmptyMessage(SYnTimeTypeError);
				   }
			   }
			   else if(value[3] == (byte)0xB0)
			   {
				   // Reply to the push frame, whose opcode -80 is 0xB0 as a signed byte.
				   mhander.sendEmptyMessage(value[4]==0x00 ? SynPushTypeOK : SynPushTypeERROR);
			   }
			   else if(value[3] == 0x43)
			   {
				   // Success starts the server call on a new thread. The handler's SynInactivityOK
				   // case saves the values only after the server accepts as well.
				   if(value[4]==0x00)
				   {
					   //设备设置成功，再同步到服务器
					   new Thread(SetInactivityTimeRunnable).start();
				   }
				   else 
				   {
					   mhander.obtainMessage(SynInactivityERROR, Randomcode, 0).sendToTarget();
				   }
			   }
		   }else if(value.length == 6 && value[0] == 0x6e && value[2] == 9 && value[5] == -113){
	        	// The version is saved, and the time format order is sent next.
	        	firmWareMainVersion = value[3];
	            firmWareSubVersion = value[4];
	        	ConfigHelper.setSharePref(getActivity(), "setting","CURRENT_VER_MAJOR_ITEM", (int)value[3]);
	           	ConfigHelper.setSharePref(getActivity(), "setting","CURRENT_VER_MINOR_ITEM", (int)value[4]);
	           	
	           	// Cleared before sending, so the order below is not replaced by another version
	           	// request.
	           	isNeedGetVersion = false;
	           	Log.d(TAG, "FireVersion is "+firmWareMainVersion+":"+firmWareSubVersion);
	           	orderType=2;
	           	
	           	if(firmWareMainVersion<2 && firmWareSubVersion<16){
	                  if (orderType > 3) {
	                  }
	            }
	            sendOrderToDevice(orderType);
	        }
	}
   
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d(TAG, "ONActivityReslutrequestcode:"+requestCode);
    	// RESULT_CANCELED means Bluetooth was not switched on.
    	if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			// Shown only when the enable request came back with RESULT_CANCELED.
			Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT)
					   .show();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
    }
    
	/**
	 * Request code shared by every startActivityForResult call that asks to enable Bluetooth.
	 */
	private final static int REQUEST_ENABLE_BT = 1111;
	   
			    	
			/**
			 * Builds the clock sync frame from the phone's current local time, read once when
			 * called.
			 */
			private  byte[] SynTimeToZefit()
			{
				Calendar calendar = Calendar.getInstance();
			    int year = calendar.get(Calendar.YEAR);
			    // Frame layout: 0x6e, 1, opcode 0x15, year low byte then high byte, month (+1
			    // because Calendar.MONTH counts from 0), day, hour, minute, second, then 0x8f,
			    // written as -113.
			    byte[] mytime = {110, 01, 0x15, (byte)year, (byte)(year >> 0x08), (byte)(calendar.get(Calendar.MONTH) + 1),
		        (byte)calendar.get(Calendar.DATE), (byte)calendar.get(Calendar.HOUR_OF_DAY), (byte)calendar.get(Calendar.MINUTE), (byte)calendar.get(Calendar.SECOND), -113};
				return mytime;
			}
			
			/**
			 *  向设备发送命令
			 **/ 
			private void sendOrderToDevice(int OrderType)
			{
				// Nothing is sent while the service is not bound.
				if(mBluetoothLeService!=null)
				{
					byte[] myorder=null;
					switch(OrderType)
					{
					// The version request frame. The isNeedGetVersion override below sends the
					// same bytes.
					case 0:
					    myorder = new byte[]{110, 01, 03, 03, -113};
						break;
						
					case 1 ://同步时间
						myorder = SynTimeToZefit();
						break;
						
					case 4 ://推送设置
						// Data byte 9 is sent when synPushType is 1 and 0 otherwise. The reply's
						// opcode 0xB0 is matched in parseBytesArray.
						if(synPushType==1)
						{
							myorder = new byte[]{110, 01, -80, 9, -113};
						}
						else 
						{
							myorder = new byte[]{110, 01, -80, 0, -113};
						}
			            break;
			            
					// Every format order number builds the same frame. Only the four flags and
					// showdateType decide its content.
					case 2: case 3: case 19: case 20: case 21: case 22: case 23: case 24: case 25: case 32://时间格式
						myorder = getTimeorderBytes(getActivity(), is24H, isShowDate, isShowBattery, showdateType);
						break;
						
					case 5 :
						myorder = new byte[]{110, 01, -79, 2, -113};
			            break;
			            
					case 6 :
						myorder = new byte[]{110, 01, -78,   49,51,56,48,48,49,51,56,48,48,48,0,0,0,0, -113};
						break;
					
						case 8://亮度
							// brinessValue 1 to 3 is sent as 0 to 2.
							myorder=new byte[]{0x6e,1,0x37,(byte)(brinessValue-1),(byte)0x8f};
							break;
							
							case 9://预设睡眠
								// Example with a saved device type of "TX_6": bed 22:30, awake
								// 06:45 gives {0x6e,1,0x36,22,30,6,45,0x8f}. Any other saved type
								// uses opcode 0x20. The reply to either opcode is handled in the
								// same branch of parseBytesArray.
								boolean isOpen=cbxSleepSW.isChecked();
								if(isOpen){
									
									// PublicData.mBindDeviceType was set in onCreateView to "TX_6"
									// or "L28H", which selects the opcode here.
									if(!PublicData.mBindDeviceType.equals("TX_6") && !PublicData.mBindDeviceType.equals("TX_5"))
									{
										
										//预设睡眠 6e,01,0x20,入睡时,入睡分,起床时,起床分,8f
										myorder=new byte[]{110,01,0x20,(byte)sleep_bedTimeH,(byte)sleep_bedTimeM,(byte)sleep_awakeTimeH,(byte)sleep_awakeTimeM,(byte)0x8f};
										
									}else {
										
										//预设睡眠 6e,01,0x36,入睡时,入睡分,起床时,起床分,8f
										myorder=new byte[]{110,01,0x36,(byte)sleep_bedTimeH,(byte)sleep_bedTimeM,(byte)sleep_awakeTimeH,(byte)sleep_awakeTimeM,(byte)0x8f};
										
									}
									
								}
								else {
									
									// With the switch off, all four time bytes are sent as zero,
									// and the opcode is chosen in the same way.
									if(!PublicData.mBindDeviceType.equals("TX_6") && !PublicData.mBindDeviceType.equals("TX_5"))
									{
										myorder=new byte[]{110,01,0x20,0,0,0,0,(byte)0x8f};
										
									}else {
										myorder=new byte[]{110,01,0x36,0,0,0,0,(byte)0x8f};
										
									}
									
								}
								
							break;
							
						case 10:
							// Bit 0x80 carries the on/off state, and bits 0x01 to 0x40 carry day
							// toggles 1 to 7. Example: switch on with toggles 1 and 7 gives
							// 0x80|0x01|0x40 = 0xC1 and inactivity_weeks "1000001".
							isInactivitySwON=cbx_inactivitysw.isChecked();
							int inactivity_v1=0;
							StringBuilder sb_week=new StringBuilder();
							if(isInactivitySwON)
							{
								inactivity_v1=inactivity_v1|0x80;
							}
							
							// The same checks both set the day bit and build the weeks string, so
							// the band and the server always get the same days.
							if(togglebutton_time1.isChecked())
							{
								inactivity_v1=inactivity_v1|0x01;
								sb_week.append('1');
							}
							else 
							{
								sb_week.append('0');
							}
							
							if(togglebutton_time2.isChecked())
							{
								sb_week.append('1');
								inactivity_v1=inactivity_v1|0x02;
							}
							else 
							{
								sb_week.append('0');
							}
							
							if(togglebutton_time3.isChecked())
							{
								sb_week.append('1');
								inactivity_v1=inactivity_v1|0x04;
							}
							else 
							{
								sb_week.append('0');
							}
							
							if(togglebutton_time4.isChecked())
							{
								sb_week.append('1');
								inactivity_v1=inactivity_v1|0x08;
							}
							else 
							{
								sb_week.append('0');
							}
							
							if(togglebutton_time5.isChecked())
							{
								sb_week.append('1');
								inactivity_v1=inactivity_v1|0x10;
							}
							else 
							{
								sb_week.append('0');
							}
							
							if(togglebutton_time6.isChecked())
							{
								sb_week.append('1');
								inactivity_v1=inactivity_v1|0x20;
							}
							else 
							{
								sb_week.append('0');
							}
							
							if(togglebutton_time7.isChecked())
							{
								sb_week.append('1');
								inactivity_v1=inactivity_v1|0x40;
							}
							else 
							{
								sb_week.append('0');
							}
							// Saved to preferences only by the SynInactivityOK case after the
							// server accepts.
							inactivity_weeks=sb_week.toString();
							Log.d(TAG, "inactivity v1 :"+inactivity_v1);
							//6E,01,0x43,01,开关及星期,interval,start_hour,start_minute,end_hour,end_minute,100,0,8F
							myorder=new byte[]{0x6e,1,0x43,
									(byte)1,(byte)inactivity_v1,(byte)inactivity_interval,(byte)(inactivity_start/60), (byte)(inactivity_start%60),
									(byte)(inactivity_end/60), (byte)(inactivity_end%60),100,0,(byte)0x8f};
							break;
					}
					// While isNeedGetVersion is true, every order is replaced by the same frame as
					// case 0, whatever OrderType was asked for. The reply is matched in
					// parseBytesArray, which clears the flag. Every sync entry point clears the flag
					// before connecting.
					if(isNeedGetVersion)
					{
						myorder = new byte[]{110, 01, 03, 03, -113};//如果是第一次连上手表 则需要先发下获取版本
					}
					mBluetoothLeService.sendDataToPedometer(myorder);
					Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(myorder)+"  "+OrderType);
				}
			}
			
			/**
			 * Same format byte as getTimeorderBytes, but the unit is passed in rather than read
			 * from preferences, and the opcode is always 0x34.
			 */
			public  static byte[] getTimeorderBytesWithUnit(Context mContext,boolean is24H,boolean isShowDate,
					boolean isShowBattery,
					int showdateType,boolean isKm)
			{
				byte  atime=0;
			    if(!is24H){
			    	atime=(byte)(atime|0x01);
			    }
			    //切换公里(cm)and英里单位
			    if(!isKm){
			    	atime=(byte)(atime|0x02);
			    }
			    if(isShowDate){
			    	atime=(byte)(atime|0x04);
			    }
			    if(isShowBattery){
			    	atime=(byte)(atime|0x20);
			    }
				// showdateType 0 adds nothing, 1 adds 0x08 and 2 adds 0x10. Any other value adds
				// nothing.
				switch(showdateType){
		    		case 0://dd
					   break;
					   
		    		case 1://mm
					     atime=(byte)(atime|0x08);
					   break;
					   
		    		case 2://yy
		    		    atime=(byte)(atime|0x10);
	    		       break;
		    	}
		    	
		    byte[] mytime = new byte[]{110, 01, 0x34, atime, -113};
		    return mytime;
			}
			/**
			 *  时间格式命令，单位从设置中读取
			 * @return
			 */
			public  static byte[] getTimeorderBytes(Context mContext,boolean is24H,boolean isShowDate,
					boolean isShowBattery,
					int showdateType)
			{
				//解析单位
				boolean isKm=true;
				// A saved "0" selects miles. A null or empty value, or any other value, keeps
				// kilometres.
				String heightUnit=(String) ConfigHelper.getSharePref(mContext,   
	    				"setting", "heightunit", 1);
				Log.w(TAG, "当前单位"+heightUnit);
				if(heightUnit!=null && heightUnit.length()>0)
				{
				 if("0".equals(heightUnit))
				   isKm=false;  //如果是英里
				 else 
				   isKm=true;
				}
				
			    // Example: 12-hour, miles, date shown, battery shown and date order 1 gives
			    // 0x01|0x02|0x04|0x20|0x08 = 0x2F.
			    byte  atime=0;
			    if(!is24H){
			    	atime=(byte)(atime|0x01);
			    }
			    //切换公里(cm)and英里单位
			    if(!isKm){
			    	atime=(byte)(atime|0x02);
			    }
			    if(isShowDate){
			    	atime=(byte)(atime|0x04);
			    }
			    if(isShowBattery){
			    	atime=(byte)(atime|0x20);
			    }
				switch(showdateType){
		    		case 0://dd
					   break;
					   
		    		case 1://mm
					     atime=(byte)(atime|0x08);
					   break;
					   
		    		case 2://yy
		    		    atime=(byte)(atime|0x10);
	    		       break;
		    	}
		    byte[] mytime = null;
		    
		    // The opcode depends on PublicData.mSelectDeviceType: "TX-7" gets 0x1a and every other
		    // type gets 0x34.
		    if(PublicData.mSelectDeviceType.equals("TX-7")){
		    	System.out.println("==>>此时要用L28H的协议设置单位");
		    	mytime = new byte[]{110, 01, 0x1a, atime, -113};
		    }else {
		    	System.out.println("==>>此时要用L28T+W01的协议设置单位");
		    	mytime = new byte[]{110, 01, 0x34, atime, -113};
		    }
		    
		    return mytime;
		}			
		
		/**
		 *  推送同步到设备
		 */
		private void syn_pushtoDevice()
		{
			// Sends the call and SMS alert state.
			Log.d(TAG, "now begin syn push");
			// Refuses to start while another sync is marked running. The other entry points do not
			// check this flag.
			if(IsSyning)
		    {
		    	Log.d(TAG, "--already Syning..");
		    	return;
		    }
		    	
			// The dialog is shown before the service check, so it appears even when no connection
			// can be started. It is closed by a result, a timeout or onResume.
			if (mProgressDialog == null) {
		    	mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.syndata),
		    			true, true);
		    } else {
		    	mProgressDialog.show();
		    }
		    mProgressDialog.setCanceledOnTouchOutside(false);
		    
		    // The flags are set before connect, because the services-discovered broadcast reads
		    // them.
		    if(mBluetoothLeService!=null)
		    {
		    	
		    	orderType=4;
		    	isNeedGetVersion = false;
		    	isSynPushData=true;
		    	isSynTimeFormatSuccess=false;
		    	
		    	isNeedConnect=true;
		    	isAlreadyReturn = false;//一开始的状态 还没关闭界面
		    	
		    	// ATimeType 0 keeps the receiver from treating this as a layout change.
		    	ATimeType=0;
		    	
		    	mDeviceAddress =(String)ConfigHelper.getSharePref(getActivity(),   
	    				"setting", "MAC_KEY", 1);
		    	Logger.i(TAG,"mac6="+mDeviceAddress);
				BluetoothLeService.NeedSynTime=false;
				mBluetoothLeService.connect(mDeviceAddress);  
				IsSyning=true;
				
				// A new code per sync makes timeouts from earlier syncs fail the handler's
				// Randomcode check.
				Randomcode=rand.nextInt(10000);
			}
		    //发送超时信息
		    Message msg=Message.obtain();
	    	// The timeout is posted even when the service is null, and it carries whatever
	    	// Randomcode was drawn last.
	    	msg.arg1=Randomcode;
	    	msg.what=SynPushTypeTIMEOUT;
	    	mhander.sendMessageDelayed(msg,MAXSYNTIME); //发送设置超时信息
		
		}
		
		/**
		 * Time allowed for a sync in milliseconds: 15 seconds from the connect request to the
		 * result.
		 */
		private static final long MAXSYNTIME=15000;
		
		private void Syn_InactivityToDevice()
		{
			// At least one day has to be selected. Otherwise a toast is shown and nothing is sent.
			if(!togglebutton_time1.isChecked() && !togglebutton_time2.isChecked()
					&& !togglebutton_time3.isChecked() && !togglebutton_time4.isChecked()
					&& !togglebutton_time5.isChecked() && !togglebutton_time6.isChecked()
					&& !togglebutton_time7.isChecked())
			{
				//至少要选一天
				Toast.makeText(getActivity(), R.string.select_day_no,Toast.LENGTH_SHORT).show();
				return;
			}
			if (mProgressDialog == null) {
		    	mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.syndata),
		    			true, true);
		    } else {
		    	mProgressDialog.show();
		    }
		    mProgressDialog.setCanceledOnTouchOutside(false);
		    
		    // orderType 10 makes sendOrderToDevice build the reminder frame from the current form
		    // values.
		    if(mBluetoothLeService!=null)
		    {
		    	isNeedGetVersion = false;
		    	isSynTimeFormatSuccess=true;
	    		orderType=10;
	    		
	    		// ATimeType 0 sends the reminder frame directly, with no clock sync first.
	    		ATimeType=0;
	    		
	    		isNeedConnect=true;
	    		Needresponse =true;
	    		isAlreadyReturn = false;
				mDeviceAddress =(String)ConfigHelper.getSharePref(getActivity(),   
	    				"setting", "MAC_KEY", 1);
				Logger.i(TAG,"mac5="+mDeviceAddress);
				BluetoothLeService.NeedSynTime=false;
				mBluetoothLeService.connect(mDeviceAddress);  
				IsSyning=true;
				Randomcode=rand.nextInt(10000);
			}
		    
			//发送超时信息
			Message msg=Message.obtain();
	    	msg.arg1=Randomcode;
	    	msg.what=SynInactivityTIMEOUT;
	    	mhander.sendMessageDelayed(msg,MAXSYNTIME); //发送设置超时信息
		}
			
		private void Syn_TimeFormatToDevice(final int TimeType)
		{
			Log.d(TAG, "now begin Syn_time");
			if (mProgressDialog == null) {
		    	mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.syndata),
		    			true, true);
		    } else {
		    	mProgressDialog.show();
		    }
		    mProgressDialog.setCanceledOnTouchOutside(false);
		    
			if(mBluetoothLeService!=null)
			{
				
	    		isNeedGetVersion = false;
	    		isSynTimeFormatSuccess=true;
	    		// orderType 2 is the fallback format order. The receiver replaces it from
	    		// ATimeType for layout taps and keeps it for date order taps. ATimeType itself is
	    		// not reset here.
	    		orderType=2;
	    		isNeedConnect=true;
	    		isAlreadyReturn = false;//一开始的状态 还没关闭界面
	    		
	    		mDeviceAddress =(String)ConfigHelper.getSharePref(getActivity(),   
	    				"setting", "MAC_KEY", 1);
				Logger.i(TAG,"mac4="+mDeviceAddress);
				BluetoothLeService.NeedSynTime=false;
				mBluetoothLeService.connect(mDeviceAddress);  
				
				IsSyning=true;
				
				Randomcode=rand.nextInt(10000);
	    	
			}
			//发送超时信息
		    Message msg=Message.obtain();
	    	// The timeout carries the code just drawn, so the SynTimeTIMEOUT case accepts it only
	    	// for this sync.
	    	msg.arg1=Randomcode;
	    	msg.what=SynTimeTIMEOUT;
	    	mhander.sendMessageDelayed(msg,MAXSYNTIME); //发送设置超时信息
		}
	
	private int IsNeedSynDevice_PushCall(int SetType)
    {
   	 // Both saved alerts on gives 0, so the change is only saved. Both off gives 1, so it is
   	 // synced with data byte 9. Exactly one on gives 2 when the tapped toggle is the one that was
   	 // on (sync, data byte 0) and 0 otherwise.
   	 if(is_callpush&&is_smspush)
   	 { 
   		synPushType=0;  
   	 }
   	 else if(!is_callpush&&!is_smspush)
   	 {
   		synPushType=1;  
   	 }
   	 else 
   	 {
   		if(is_callpush&&SetType==1)
   		{
   			synPushType=2; 
   		}
   		else if(is_smspush&&SetType==2)
   		{
   			synPushType=2; 
   		}
       	else
       	{
       		synPushType=0;
       	} 
   	 }
   	 
   	 return synPushType;
    }
    
	/**
	 * 设置呼叫提醒
	 * @param PushType 1为call push,2为sms push
	 */
	private void set_callPush(final int PushType)
	{
		   gpush_type=PushType;
		   // A positive result means the band must be told. Otherwise the tap is simply saved.
		   if(IsNeedSynDevice_PushCall(PushType)>0)
		   {
				   if (alertDialog != null) {
				        alertDialog.dismiss();
				        alertDialog = null;
					}
				      AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
				      builder.setTitle(getString(R.string.tips));
				      builder.setMessage(getString(R.string.synPedometer));
				      builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() { 
				    	  @SuppressLint("NewApi")
						@Override
						public void onClick(DialogInterface dialog, int which) {
				    		
				    		   // Needresponse is set only after the user confirms, so broadcasts
				    		   // are ignored while the dialog is open.
				    		   Needresponse =true;
				    		   
					    	   BluetoothManager bluetoothManager =
							    		              (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
							    			    BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
							    			    // Checks if Bluetooth is supported on the device.
							    			    if (mBluetoothAdapter == null) {
							    			        Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
							    			        //恢复推送开关显示
							    			        if(PushType==1)
							    			   	{
							    			   		 tog_callpush.setChecked(tog_callpush.isChecked()?false:true);
							    			   	}
							    			   	else 
							    			   	{
							    			   		tog_smspush.setChecked(tog_smspush.isChecked()?false:true);
							    			   	}
							    			        return;
							    			    }
							    			    
							    			    // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
							    			    // fire an intent to display a dialog asking the user to grant permission to enable it.
							    			    if (!mBluetoothAdapter.isEnabled()) {
							    			            // The toggle is flipped back when Bluetooth is off,
							    			            // so the user has to tap again after enabling it.
							    			            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							    			            getActivity().startActivity(enableBtIntent);
							    			            
							    			            if(PushType==1)
									    			   	{
							    			            	tog_callpush.setChecked(tog_callpush.isChecked()?false:true);
									    			   	}
									    			   	else 
									    			   	{
									    			   		tog_smspush.setChecked(tog_smspush.isChecked()?false:true);
									    			   	}
							    			    } 
							    			    else
							    			    {
							    			    	syn_pushtoDevice();
							    			    }
				    		  
					         }
				      });
				      
				      // Declining flips the toggle back, so the display matches the saved state
				      // again.
				      builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() { 
				         public void onClick(DialogInterface dialog, int which) {
				        	 	if(PushType==1)
						    	{
						            tog_callpush.setChecked(tog_callpush.isChecked()?false:true);
						    	}
						    	else 
						    	{
						    		tog_smspush.setChecked(tog_smspush.isChecked()?false:true);
						    	}
				        	}
				      });
				      // The dialog cannot be cancelled, so it always ends with a sync or a revert
				      // and the toggle never stays out of step.
				      builder.setCancelable(false);
				      alertDialog = builder.create();
				      alertDialog.show();
		   }
		   
		      else 
		    {
		    	// No sync is needed, so the toggle's new state is saved straight away.
		    	if(PushType==1)
		    	{
		    		is_callpush=tog_callpush.isChecked();
		    	ConfigHelper.setSharePref(getActivity(),
		    				"setting", "is_call_push", is_callpush);
		    	}
		    	else 
		    	{
		    		is_smspush=tog_smspush.isChecked();
		    		ConfigHelper.setSharePref(getActivity(),
		    				"setting", "is_sms_push", is_smspush);
		    	}
		    }
		   
		   
	}
	
    /**
     * 同步亮度
     * @param briness
     */
    private void synBrightness(final int briness)
    {
    	
    	// The level is stored before Bluetooth is checked. Only a successful reply saves it to
    	// preferences.
    	brinessValue=briness;
    	
		    	///检查手机是否支持蓝牙 和是否开启
		    			    BluetoothManager bluetoothManager =
		    		              (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		    			    BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		    			    // Checks if Bluetooth is supported on the device.
		    			    if (mBluetoothAdapter == null) {
		    			        Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
		    			        return;
		    			    }

		    			    // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
		    			    // fire an intent to display a dialog asking the user to grant permission to enable it.
		    			    if (!mBluetoothAdapter.isEnabled()) {
		    			            // The enable request is started through the activity with
		    			            // REQUEST_ENABLE_BT. No sync starts until the user taps a
		    			            // level again.
		    			            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    			            getActivity().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		    			    } 
		    	else {
		    		
		    		if (mProgressDialog == null) {
		    	    	mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.syndata),
		    	    			true, true);
		    	    } else {
		    	    	mProgressDialog.show();
		    	    }
		    	    mProgressDialog.setCanceledOnTouchOutside(false);
		    	    
		    		// The flags are set before connect so that the receiver sends order 8.
		    		if(mBluetoothLeService!=null)
		    		{
		    			orderType=8;
		    			isNeedGetVersion = false;
		    			isSynTimeFormatSuccess=true;
		    			isNeedConnect=true;
		    			Needresponse =true;
		    			isAlreadyReturn = false;//一开始的状态 还没关闭界面
		    			
		    			ATimeType=0;
		    			
		    		mDeviceAddress =(String)ConfigHelper.getSharePref(getActivity(),   
		    				"setting", "MAC_KEY", 1);
		    		Logger.i(TAG,"mac7="+mDeviceAddress);
		    		BluetoothLeService.NeedSynTime=false;
		    		mBluetoothLeService.connect(mDeviceAddress);  
		    		
		    		IsSyning=true;
		    		Randomcode=rand.nextInt(10000);
		    			}
		    		//发送超时信息
				    Message msg=Message.obtain();
			    	// This timeout uses the SynTimeTIMEOUT code, so on expiry the time format
			    	// marks are reloaded.
			    	msg.arg1=Randomcode;
			    	msg.what=SynTimeTIMEOUT;
			    	mhander.sendMessageDelayed(msg,MAXSYNTIME); //发送设置超时信息
		    		
		    		
		            }
		    	
		    			
    }
    
    /**
     * Checks Bluetooth, then connects with orderType 9 so that the receiver sends the preset sleep
     * frame. Unlike setAutoSleepToDevice, it does not set isSynAutoSleepSW and uses the
     * SynTimeTIMEOUT code for its timeout.
     */
    private void synSleepTime()
    {
        ///检查手机是否支持蓝牙 和是否开启
    			    BluetoothManager bluetoothManager =
    		              (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
    			    BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
    			    // Checks if Bluetooth is supported on the device.
    			    if (mBluetoothAdapter == null) {
    			        Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
    			        return;
    			    }

    			    // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
    			    // fire an intent to display a dialog asking the user to grant permission to enable it.
    			    if (!mBluetoothAdapter.isEnabled()) {
    			            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    			            getActivity().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    			    } 
    	else {
    		
    		if (mProgressDialog == null) {
    	    	mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.syndata),
    	    			true, true);
    	    } else {
    	    	mProgressDialog.show();
    	    }
    	    mProgressDialog.setCanceledOnTouchOutside(false);
    	    
    		if(mBluetoothLeService!=null)
    		{
    			// Order 9 reads the switch and the static sleep times at send time.
    			orderType=9;
    			isNeedGetVersion = false;
    			isSynTimeFormatSuccess=true;
    			isNeedConnect=true;
    			Needresponse =true;
    			isAlreadyReturn = false;//一开始的状态 还没关闭界面
    			
    			ATimeType=0;
    			
    		mDeviceAddress =(String)ConfigHelper.getSharePref(getActivity(),   
    				"setting", "MAC_KEY", 1);
    		Logger.i(TAG,"mac8="+mDeviceAddress);
    		BluetoothLeService.NeedSynTime=false;
    		mBluetoothLeService.connect(mDeviceAddress);  
    		
    		IsSyning=true;
    		Randomcode=rand.nextInt(10000);
    			}
    		//发送超时信息
		    Message msg=Message.obtain();
	    	msg.arg1=Randomcode;
	    	msg.what=SynTimeTIMEOUT;
	    	mhander.sendMessageDelayed(msg,MAXSYNTIME); //发送设置超时信息
    		
    		
            }
    }
    
    /**
     * 设置时间格式
     * @param TimeType
     */
	private void setTimeFormat(final int TimeType){
		// ATimeType is set before the dialog, so both the receiver and parseBytesArray's 0x15
		// branch see the tapped layout.
		ATimeType=TimeType;
       Log.d(TAG, "timetype :"+ATimeType);
		int MinorVer=(Integer)ConfigHelper.getSharePref(getActivity(),
				"setting", "CURRENT_VER_MINOR_ITEM", 2);
		Log.d(TAG, "MinorVer:"+MinorVer);
		// Cleared on every call.
		needSynUnit = false;
		
		if (alertDialog != null) {
	        alertDialog.dismiss();
	        alertDialog = null;
		}
      AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
      builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() { 
    	  @SuppressLint("NewApi")
		@Override
		public void onClick(DialogInterface dialog, int id) {
    		  
    		  // Set on confirmation, before the Bluetooth checks, so replies are processed for the
    		  // sync started below.
    		  Needresponse =true;//为true时才处理蓝牙广播
    		  BluetoothManager bluetoothManager =
		              (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			    BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
			    // Checks if Bluetooth is supported on the device.
			    if (mBluetoothAdapter == null) {
			        Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			        return;
			    }

			    // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
			    // fire an intent to display a dialog asking the user to grant permission to enable it.
			    if (!mBluetoothAdapter.isEnabled()) {
			            // When Bluetooth is off, the user is asked to enable it. The tap is not
			            // retried afterwards, and the marks stay on the new choice.
			            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			            getActivity().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			    } 
	else {
			 // ATimeType was already stored above. The parameter passed along is not needed
			 // downstream.
			 Syn_TimeFormatToDevice(ATimeType);
	   }
			
		}
      });
      builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() { 
         public void onClick(DialogInterface dialog, int id) {
        	 // Declining puts the marks and flags back to the saved layout.
        	 initTimeFormat();
         }
      });
      builder.setMessage(getString(R.string.synPedometer)).setTitle(getString(R.string.tips));
      alertDialog = builder.create();
      alertDialog.show();
	}
	
	/**
	 * Only dismisses, so mProgressDialog stays set and is shown again by the next sync.
	 */
	private void closeProgressDiag() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Same reuse pattern as the sync dialogs, but with the loading text.
	 */
	private void showProressDiag() {
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading),
					true, true);
		} else {
			mProgressDialog.show();
		}
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	//同步预设睡眠
    private void setAutoSleepToDevice(final boolean isEnable){
    	// Does nothing unless PublicData.isBindingPedometer reports true. In that case there is no
    	// dialog, no connection and no timeout.
    	PublicData.BindingPedometer=PublicData.isBindingPedometer(getActivity(), 3);
    	if(PublicData.BindingPedometer)
    		{
    		// Set before connecting, so a rejected sleep reply is reported as SynAutoSleepFAIL and
    		// the switch is restored.
    		isSynAutoSleepSW=true;  //是正同步预设睡眠参数
    		Log.d(TAG, "is synAutoSleepSw :"+isSynAutoSleepSW);
    		Log.d(TAG, "now begin Syn autosleep parameter.");
    	    if (mProgressDialog == null) {
    	    	mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.syndata),true, true);
    	    } else {
    	    	mProgressDialog.show();
    	    }
    	    mProgressDialog.setCanceledOnTouchOutside(false);
    	    // orderType 9 sends the switch state and the in-memory times. Both switch directions
    	    // use this same path.
    	    if(mBluetoothLeService!=null)
    	    {
    			isNeedGetVersion = false;
        		isSynTimeFormatSuccess=true;
        		orderType=9;
        		isNeedConnect=true;
        		Needresponse =true;
        		isAlreadyReturn = false;//一开始的状态 还没关闭界面
        		
        		ATimeType=0;
    			mDeviceAddress =(String)ConfigHelper.getSharePref(getActivity(),   
        				"setting", "MAC_KEY", 1);
    			Logger.i(TAG,"mac3="+mDeviceAddress);
    			BluetoothLeService.NeedSynTime=false;
    			mBluetoothLeService.connect(mDeviceAddress);  
    			IsSyning=true;
    			Randomcode=rand.nextInt(10000);
    	    }
    	    //发送超时信息
	        Message msg=Message.obtain();
    	    msg.arg1=Randomcode;
    	    // A dedicated timeout code, so on expiry the switch is reset from preferences.
    	    msg.what=SynAutoSleepTIMEOUT;
    	    mhander.sendMessageDelayed(msg,MAXSYNTIME); //发送设置超时信息
    		}
    	
    }
    
	//修改对应UI界面
    private void setAutoSleepSw(boolean isAutoSleep){
    	// skipSleepSw is raised only while the checked state changes, so the listener ignores it.
    	skipSleepSw =true;
		if(isAutoSleep)
 		{
			cbxSleepSW.setChecked(true);
 		}
 		else 
 		{
 			cbxSleepSW.setChecked(false);
 		}
		skipSleepSw =false;
		// Long switch labels, over 20 characters, get size 14 so they fit; shorter ones get 18.
		if(tv_sleepsw.getText().length()>20)
		{
			tv_sleepsw.setTextSize(14);
		}
		else 
		{
			tv_sleepsw.setTextSize(18);
		}
    }
    
    //初始化预设睡眠功能项
    private void initPresetSleepStatus(){
    	// Called from init, so the fragment opens on the preset sleep page with the save button
    	// showing.
    	setTitleName(getString(R.string.adseting_presetsleep_title));
    	setPageMode=2;
        btn_left1.setVisibility(View.GONE);
        btn_left2.setVisibility(View.VISIBLE);
        tv_save.setVisibility(View.VISIBLE);
        sv_advanced.setVisibility(View.GONE);
        sv_timeformat.setVisibility(View.GONE);
        sv_lengthunits.setVisibility(View.GONE);
        sv_weightunits.setVisibility(View.GONE);
        sv_dateformat.setVisibility(View.GONE);
        sv_sleepSet.setVisibility(View.VISIBLE);
        sv_inactivity.setVisibility(View.GONE);
        // The switch comes from AUTOSLEEP_SW_ITEM_KEY, the value the success case saves.
        setAutoSleepSw((Boolean)ConfigHelper.getSharePref(getActivity(),
	    				"setting", "AUTOSLEEP_SW_ITEM_KEY", 4));
		// Any exception while reading the four values, such as a failed cast or unboxing a missing
		// value, falls back to a 23:00 bedtime and a 07:00 wake-up.
		try
		{
		sleep_bedTimeH=(Integer)ConfigHelper.getSharePref(getActivity(), "setting", "SLEEP_BEDTIMEH_KEY", 2);
		sleep_bedTimeM=(Integer)ConfigHelper.getSharePref(getActivity(), "setting", "SLEEP_BEDTIMEM_KEY", 2);
		sleep_awakeTimeH=(Integer)ConfigHelper.getSharePref(getActivity(), "setting", "SLEEP_AWAKETIMEH_KEY", 2);
		sleep_awakeTimeM=(Integer)ConfigHelper.getSharePref(getActivity(), "setting", "SLEEP_AWAKETIMEM_KEY", 2);
    	}catch(Exception e)
		{
    		sleep_bedTimeH=23;
    		sleep_bedTimeM=0;
    		sleep_awakeTimeH=7;
    		sleep_awakeTimeM=0;
		}
		// The same defaults apply when any stored part is negative.
		if(sleep_bedTimeH<0||sleep_bedTimeM<0||sleep_awakeTimeH<0||sleep_awakeTimeM<0)
    			{
    		sleep_bedTimeH=23;
    		sleep_bedTimeM=0;
    		sleep_awakeTimeH=7;
    		sleep_awakeTimeM=0;
    			}
		tv_awakeTime.setText(String.format("%02d", sleep_awakeTimeH) + ":"
        		+String.format("%02d", sleep_awakeTimeM));
        tv_bedTime.setText(String.format("%02d", sleep_bedTimeH) + ":"
        		+String.format("%02d", sleep_bedTimeM));
    	
    }
    //初始化不活动状态
    private void initInActivityStatus()
    {
    	// Values are read through PublicData.appContext2 rather than the activity, using the same
    	// "setting" keys the SynInactivityOK case writes.
    	isInactivitySwON=(Boolean)ConfigHelper.getSharePref(PublicData.appContext2, 
                "setting", "INACTIVITY_SW_KEY", 4);
    	set_inactivitysw(isInactivitySwON);
    	// Intervals below 15 are raised to 15, so the spinner position below is never negative.
    	inactivity_interval=(Integer)ConfigHelper.getSharePref(PublicData.appContext2, 
                "setting", "INACTIVITY_INTERVAL_KEY", 2);
    	if(inactivity_interval<15)
    		inactivity_interval=15; 
    	// Position is interval/15 - 1. Example: 90 gives position 5. A value that is not a
    	// multiple of 15 falls to the step below.
    	inActInterSpn.setSelection((inactivity_interval/15)-1);
    	
    	inactivity_start=(Integer)ConfigHelper.getSharePref(PublicData.appContext2, 
                "setting", "INACTIVITY_START_KEY", 2);
    	// Unset or zero times default to 600 (10:00) for the start and 1200 (20:00) for the end.
    	if(inactivity_start<1)
    		inactivity_start=600; 
    	tv_start.setText(String.format("%02d", inactivity_start/60) + ":"
        		+String.format("%02d", inactivity_start%60));
    	
    	inactivity_end=(Integer)ConfigHelper.getSharePref(PublicData.appContext2, 
                "setting", "INACTIVITY_END_KEY", 2);
    	if(inactivity_end<1)
    		inactivity_end=1200; 
    	tv_end.setText(String.format("%02d", inactivity_end/60) + ":"
        		+String.format("%02d", inactivity_end%60));
    	
    	inactivity_weeks=(String)ConfigHelper.getSharePref(PublicData.appContext2, 
                "setting", "INACTIVITY_WEEKS_KEY", 1);
    	// Anything but exactly seven characters is replaced by "0000000", so the charAt calls
    	// below stay in range.
    	if(inactivity_weeks==null || inactivity_weeks.length()!=7)
    	{
    		inactivity_weeks="0000000";
    	}
    	
    	// Character i sets day toggle i+1, mirroring the order in which sendOrderToDevice case 10
    	// builds the string.
    	if(inactivity_weeks.charAt(0)=='1'){
    		togglebutton_time1.setChecked(true);
    	}
    	else {
    		togglebutton_time1.setChecked(false);
    	}
    	
    	if(inactivity_weeks.charAt(1)=='1'){
    		togglebutton_time2.setChecked(true);
    	}
    	else {
    		togglebutton_time2.setChecked(false);
    	}
    	
    	if(inactivity_weeks.charAt(2)=='1'){
    		togglebutton_time3.setChecked(true);
    	}
    	else {
    		togglebutton_time3.setChecked(false);
    	}
    	
    	if(inactivity_weeks.charAt(3)=='1'){
    		togglebutton_time4.setChecked(true);
    	}
    	else {
    		togglebutton_time4.setChecked(false);
    	}
    	
    	if(inactivity_weeks.charAt(4)=='1'){
    		togglebutton_time5.setChecked(true);
    	}
    	else {
    		togglebutton_time5.setChecked(false);
    	}
    	
    	if(inactivity_weeks.charAt(5)=='1'){
    		togglebutton_time6.setChecked(true);
    	}
    	else {
    		togglebutton_time6.setChecked(false);
    	}
    	
    	if(inactivity_weeks.charAt(6)=='1'){
    		togglebutton_time7.setChecked(true);
    	}
    	else {
    		togglebutton_time7.setChecked(false);
    	}
    	
    }

	/**
	 * Turns every reminder editing control on or off together. The save path locks them after
	 * success, and opening the page unlocks them.
	 */
	public void setClickAble(boolean canClick)
	{
		if(canClick)
		{
			cbx_inactivitysw.setClickable(true);
			layout_inactivity_interval.setClickable(true);
			layout_inactivity_start.setClickable(true);
			layout_inactivity_end.setClickable(true);
			inActInterSpn.setClickable(true);
			
			togglebutton_time1.setClickable(true);
			togglebutton_time2.setClickable(true);
			togglebutton_time3.setClickable(true);
			togglebutton_time4.setClickable(true);
			togglebutton_time5.setClickable(true);
			togglebutton_time6.setClickable(true);
			togglebutton_time7.setClickable(true);
		}
		else 
		{
			cbx_inactivitysw.setClickable(false);
			layout_inactivity_interval.setClickable(false);
			layout_inactivity_start.setClickable(false);
			layout_inactivity_end.setClickable(false);
			inActInterSpn.setClickable(false);
			
			togglebutton_time1.setClickable(false);
			togglebutton_time2.setClickable(false);
			togglebutton_time3.setClickable(false);
			togglebutton_time4.setClickable(false);
			togglebutton_time5.setClickable(false);
			togglebutton_time6.setClickable(false);
			togglebutton_time7.setClickable(false);
		}
	}
	
}
