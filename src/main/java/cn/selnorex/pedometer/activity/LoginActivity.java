package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.technaxx.activity.R;

import org.json.JSONObject;

import service.HttpResDataService;

import utils.AppManager;
import utils.CommonUtil;
import utils.ConfigHelper;
import utils.DialogUtil;
import utils.HttpUtil;
import utils.PropertiesUtil;
import utils.PublicData;

/**
 * Logs in with e-mail and password. Started with a stored name and password (WelcomeActivity's
 * auto-login), it logs in at once. On success it stores the account and opens MainActivity.
 */
public class LoginActivity extends Activity {
	private static final String TAG = "LoginActivity";

	private EditText et_email;
	private EditText et_password;
	private Button btn_login_ok;
	private HttpUtil mHttpUtil;
	private ProgressDialog mProgressDialog;
	private Handler mHandler;
	private String mEmail = "";
	private String mPassword = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.activityStack.add(this);
		setContentView(R.layout.login_view);
		mHttpUtil = new HttpUtil(this);

		et_email = (EditText) findViewById(R.id.et_email);
		et_password = (EditText) findViewById(R.id.et_password);
		btn_login_ok = (Button) findViewById(R.id.btn_login_ok);
		btn_login_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (msg.what == 0) {
					saveLoginData(LoginActivity.this, (JSONObject) msg.obj, mPassword);
					Intent intent = new Intent(LoginActivity.this, MainActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("dateType", "");
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				} else {
					DialogUtil.commonDialog(LoginActivity.this, getString(com.lbb.common.R.string.app_name),
							(String) msg.obj);
				}
			}
		};

		String login_username = (String) ConfigHelper.getSharePref(this, "setting", "login_username_key", 1);
		String login_password = (String) ConfigHelper.getSharePref(this, "setting", "login_password_key", 1);
		et_email.setText(login_username);
		// Auto-login: WelcomeActivity opens this screen when a name and password are stored.
		if (!"".equals(login_username) && !"".equals(login_password)) {
			et_password.setText(login_password);
			login();
		}
	}

	private void login() {
		mEmail = et_email.getText().toString().trim();
		mPassword = et_password.getText().toString();
		String app = getString(com.lbb.common.R.string.app_name);
		if ("".equals(mEmail)) {
			DialogUtil.commonDialog(this, app, getString(R.string.reg_email_null));
		} else if (!CommonUtil.emailFormat(mEmail)) {
			DialogUtil.commonDialog(this, app, getString(R.string.reg_email_wrong));
		} else if ("".equals(mPassword)) {
			DialogUtil.commonDialog(this, app, getString(R.string.login_password_null));
		} else {
			mProgressDialog = DialogUtil.comProDialog(this, app, getString(R.string.login_loading));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
			new Thread(LoginRunnable).start();
		}
	}

	Runnable LoginRunnable = new Runnable() {
		@Override
		public void run() {
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(LoginActivity.this, R.raw.server);
			String url = pu.getPropsObj().getProperty("server.login");
			String params = "email=" + mEmail + "&password=" + mPassword;
			int respondStatus = mHttpUtil.httpReq("post", url, params);
			String respondBody = mHttpUtil.httpResponseResult;
			HttpResDataService httpResDataService = new HttpResDataService(getApplicationContext());
			int result = httpResDataService.commonParse(respondStatus, respondBody, "");
			Log.i(TAG, "------------->>>:" + result);
			String msg;
			switch (result) {
			case 0:
				try {
					mHandler.obtainMessage(0, new JSONObject(respondBody).getJSONObject("data")).sendToTarget();
				} catch (Exception e) {
					mHandler.obtainMessage(3, "JSONException!").sendToTarget();
				}
				return;
			case 1:
				msg = "4003".equals(httpResDataService.getResultCode()) ? getString(R.string.login_failed)
						: "[" + httpResDataService.getResultCode() + "]ERROR!";
				break;
			case -1:
				msg = getString(R.string.server_not_respond);
				break;
			default:
				msg = getString(R.string.NetWorkError);
				break;
			}
			mHandler.obtainMessage(result, msg).sendToTarget();
		}
	};

	/**
	 * Stores the account of a login or registration reply: the ids and e-mail the other screens send,
	 * the name and password of the auto-login, and the profile, bound band and goals it carries.
	 */
	static void saveLoginData(Context context, JSONObject data, String password) {
		String email = data.optString("email");
		ConfigHelper.setSharePref(context, "setting", "CURRENT_USERID_ITEM", data.optString("userId"));
		ConfigHelper.setSharePref(context, "setting", "CURRENT_REGID_ITEM", data.optString("accountId"));
		ConfigHelper.setSharePref(context, "setting", "CURRENT_EMAIL_ITEM1", email);
		ConfigHelper.setSharePref(context, "setting", "login_username_key", email);
		ConfigHelper.setSharePref(context, "setting", "login_password_key", password);

		if (!"".equals(data.optString("nickName"))) {
			ConfigHelper.setSharePref(context, "setting", "CURRENT_NAME_ITEM", data.optString("nickName"));
			ConfigHelper.setSharePref(context, "setting", "SEX_ITEM", "0".equals(data.optString("gender")));
			ConfigHelper.setSharePref(context, "setting", "img_face_key", data.optString("imgUrl"));
		}
		// birthDay "1988-1-31"
		String[] birthDay = data.optString("birthDay").split("-");
		if (birthDay.length == 3) {
			ConfigHelper.setSharePref(context, "setting", "YEAR_ITEM", Integer.parseInt(birthDay[0]));
			ConfigHelper.setSharePref(context, "setting", "MONTH_ITEM", Integer.parseInt(birthDay[1]));
			ConfigHelper.setSharePref(context, "setting", "DAY_ITEM", Integer.parseInt(birthDay[2]));
		}
		// The server's unit "1" is imperial, the local "0"; imperial heights are inches, weights lbs.
		if (!"".equals(data.optString("height")) && !"".equals(data.optString("heightUnit"))) {
			boolean imperial = "1".equals(data.optString("heightUnit"));
			double height = Double.parseDouble(data.optString("height"));
			ConfigHelper.setSharePref(context, "setting", "info_height", data.optString("height"));
			ConfigHelper.setSharePref(context, "setting", "heightunit", imperial ? "0" : "1");
			ConfigHelper.setSharePref(context, "setting", "HEIGHT_ITEM", (int) Math.round(imperial ? height * 2.54 : height));
		}
		if (!"".equals(data.optString("weight")) && !"".equals(data.optString("weightUnit"))) {
			boolean imperial = "1".equals(data.optString("weightUnit"));
			double weight = Double.parseDouble(data.optString("weight"));
			ConfigHelper.setSharePref(context, "setting", "info_weight", data.optString("weight"));
			ConfigHelper.setSharePref(context, "setting", "weightunit", imperial ? "0" : "1");
			ConfigHelper.setSharePref(context, "setting", "WEIGHT_ITEM", (int) Math.round(imperial ? weight / 2.2065 : weight));
		}

		String[][] goals = { { "stepsTarget", "total_target_steps_key" }, { "distanceTarget", "total_target_distance_key" },
				{ "activeTimeTarget", "total_target_active_minutes_key" }, { "caloriesTarget", "total_target_calories_key" },
				{ "sleepTarget", "total_target_sleep_key" } };
		for (String[] goal : goals) {
			if (!"".equals(data.optString(goal[0]))) {
				ConfigHelper.setSharePref(context, "setting", goal[1], Integer.parseInt(data.optString(goal[0])));
			}
		}

		// The band the server has bound to this account; the service finds its MAC by this id.
		String watchId = data.optString("watchId");
		if (!watchId.equals(ConfigHelper.GetBind_DN(context))) {
			ConfigHelper.setSharePref(context, "setting", "MAC_KEY", "");
		}
		ConfigHelper.setSharePref(context, "setting", "CURRENT_BIND_ID_ITEM", watchId);
		ConfigHelper.setSharePref(context, "setting", "CURRENT_BIND_DEVICE_ITEM", data.optString("watchType"));
		PublicData.mBindDeviceType = data.optString("watchType");
		if (!"".equals(PublicData.mBindDeviceType)) {
			PublicData.mSelectDeviceType = PublicData.mBindDeviceType; // the frame builders prefer the picked type
		}
		PublicData.BindingPedometer = !"".equals(watchId);
	}

	public void btn_return_clicked(View v) {
		// Back to the welcome screen without its auto-login.
		Intent intent = new Intent(this, WelcomeActivity.class);
		intent.putExtra("noautologin", 1);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			btn_return_clicked(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		AppManager.activityStack.remove(this);
		super.onDestroy();
	}
}
