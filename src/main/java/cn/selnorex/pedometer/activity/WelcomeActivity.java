/*
 * Entry screen with register and login buttons. On create it applies the saved language, loads
 * PublicData list data and starts MyPushMsgService when a pedometer is bound. The first time the
 * stored user name reads "Frist", it shows a privacy dialog and overwrites the name so the dialog
 * does not repeat. initView wires the buttons and sizes their text by label length. When a login
 * username and password are both saved and the caller did not pass noautologin=1, it goes straight
 * to LoginActivity and finishes.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import cn.technaxx.activity.R;

import utils.AESEncrypty;
import utils.AppManager;
import utils.ConfigHelper;
import utils.DialogUtil;
import utils.PublicData;
import utils.SharedUtils;

public class WelcomeActivity extends Activity {
	
	private static final String TAG = "WelcomeActivity";
	
	private Button btn_reg;
	private Button btn_login;
	private Intent mIntent;
	private int noautoLogin = 0;
	
	private static String KEY_HEX = "REPLACE_WITH_AES_KEY_HEX";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		AppManager.activityStack.add(this);
		
		// set language force
		PublicData.setCurrentLang(this);
		
		PublicData.InitDragListData(getApplicationContext());
		// The phone alerts run whenever a band is bound.
		if (PublicData.isBindingPedometer(this, false)) startService(new Intent(this, service.MyPushMsgService.class));

		
		setContentView(R.layout.welcome);

		if (SharedUtils.getUserName(this).equals("Frist")) {
			Log.e(TAG, "Fitst In APP");
			SharedUtils.wirteUserName(this, "NotIsFirstIn");
			DialogUtil
					.commonDialog(
							this,
							getString(R.string.privatePolicy),
							getString(R.string.privateDetail), getString(R.string.Accept));
		} else {
			Log.e(TAG, "Fitst In APP NO NO");
		}

		// getExtras() returns null when there are no extras; the resulting exception is swallowed,
		// leaving noautoLogin at 0 so auto-login stays on.
		try {
			if (getIntent() != null)
				noautoLogin = getIntent().getExtras().getInt("noautologin", 0);
		} catch (Exception e) {
		}

		
		initView();
		
		 
		DisplayMetrics metrics = new DisplayMetrics();
		 
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		 
		int heightPixel = metrics.heightPixels;
		 
		int widthPixel = metrics.widthPixels;
		 
		Log.d(TAG, "h="+heightPixel + "  width="+widthPixel
				+ " density:"+metrics.density+" densty dpi:"+metrics.densityDpi + " densty scale :"+metrics.scaledDensity);
	}

	private void initView() {
		
		AESEncrypty aes = new AESEncrypty(KEY_HEX);
		
		String passwd = "123456";
		
		String ret = aes.encrypt(passwd);
		
		Log.d(TAG, "AES:"+ret);
		
		String passwd2 = "654321";
		ret = aes.encrypt(passwd2);
		Log.d(TAG, "AES:"+ret);
		
		btn_reg = (Button) findViewById(R.id.btn_reg);
		btn_login = (Button) findViewById(R.id.btn_login);

		btn_reg.setOnClickListener(new ClickListener());
		btn_login.setOnClickListener(new ClickListener());

		
		// Text size steps down with label length: over 16 characters gets 14, 13 to 16 gets 17,
		// and anything shorter gets 20; a 14-character label gets 17.
		if(btn_reg.length()>16)
		{
			btn_reg.setTextSize(14);
		}else if(btn_reg.length()>12)
		{
			btn_reg.setTextSize(17);
		}else{
			btn_reg.setTextSize(20);
		}
		
		if(btn_login.length()>16)
		{
			btn_login.setTextSize(14);
		}else if(btn_login.length()>12)
		{
			btn_login.setTextSize(17);
		}else{
			btn_login.setTextSize(20);
		}

		String login_username = (String) ConfigHelper.getSharePref(this,
				"setting", "login_username_key", 1);
		String login_password = (String) ConfigHelper.getSharePref(this,
				"setting", "login_password_key", 1);
		// Both stored strings must be non-empty, and noautologin=1 from the caller keeps this
		// screen open instead.
		if (!"".equals(login_username) && !"".equals(login_password) && noautoLogin != 1) {
			Intent intent = new Intent();
			intent.setClass(WelcomeActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
	}

	public void btn_return_clicked(View v){
		finish();
	}
	
	@Override
	protected void onDestroy() {
		AppManager.activityStack.remove(WelcomeActivity.this);
		super.onDestroy();
	}

	class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_reg:
				mIntent = new Intent(WelcomeActivity.this, RegActivity.class);
				startActivity(mIntent);
				break;
			case R.id.btn_login:
				// Login replaces this screen, while registration leaves it on the back stack to
				// return to.
				mIntent = new Intent(WelcomeActivity.this, LoginActivity.class);
				startActivity(mIntent);
				finish();
				break;
			default:
				break;
			}
		}

	}
}
