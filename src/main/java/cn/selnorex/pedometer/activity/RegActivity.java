package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.technaxx.activity.R;

import org.json.JSONObject;

import service.HttpResDataService;

import utils.AppManager;
import utils.CommonUtil;
import utils.DialogUtil;
import utils.HttpUtil;
import utils.PropertiesUtil;

/**
 * Registers a new account with e-mail and password. On success the account is stored as at login
 * and SetUpDeviceActivity opens with result=REG to pair a band.
 */
public class RegActivity extends Activity {
	private static final String TAG = "RegActivity";

	private EditText et_email;
	private EditText et_password;
	private EditText et_repeat_password;
	private Button btn_reg_ok;
	private HttpUtil mHttpUtil;
	private ProgressDialog mProgressDialog;
	private Handler mHandler;
	private String mEmail = "";
	private String mPassword = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.activityStack.add(this);
		setContentView(R.layout.reg_view);
		mHttpUtil = new HttpUtil(this);

		et_email = (EditText) findViewById(R.id.et_email);
		et_password = (EditText) findViewById(R.id.et_password);
		et_repeat_password = (EditText) findViewById(R.id.et_repeat_password);
		btn_reg_ok = (Button) findViewById(R.id.btn_reg_ok);
		btn_reg_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (check()) {
					mEmail = et_email.getText().toString().trim();
					mPassword = et_password.getText().toString();
					mProgressDialog = DialogUtil.comProDialog(RegActivity.this,
							getString(com.lbb.common.R.string.app_name), getString(R.string.login_loading));
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.show();
					new Thread(RegRunnable).start();
				}
			}
		});

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (msg.what == 0) {
					LoginActivity.saveLoginData(RegActivity.this, (JSONObject) msg.obj, mPassword);
					Intent intent = new Intent(RegActivity.this, SetUpDeviceActivity.class);
					intent.putExtra("result", "REG");
					startActivity(intent);
					finish();
				} else {
					DialogUtil.commonDialog(RegActivity.this, getString(com.lbb.common.R.string.app_name),
							(String) msg.obj);
				}
			}
		};
	}

	private boolean check() {
		String app = getString(com.lbb.common.R.string.app_name);
		String email = et_email.getText().toString().trim();
		String password = et_password.getText().toString();
		String repeated = et_repeat_password.getText().toString();
		boolean isPass = false;
		if ("".equals(email)) {
			DialogUtil.commonDialog(this, app, getString(R.string.reg_email_null));
		} else if (!CommonUtil.emailFormat(email)) {
			DialogUtil.commonDialog(this, app, getString(R.string.reg_email_wrong));
		} else if ("".equals(password)) {
			DialogUtil.commonDialog(this, app, getString(R.string.inputnewpassword));
		} else if ("".equals(repeated)) {
			DialogUtil.commonDialog(this, app, getString(R.string.inputrepeatedpassword));
		} else if (!password.equals(repeated)) {
			DialogUtil.commonDialog(this, app, getString(R.string.notconformity));
		} else if (password.length() < 6 || password.length() > 16) {
			DialogUtil.commonDialog(this, app, getString(R.string.password_length));
		} else {
			isPass = true;
		}
		return isPass;
	}

	Runnable RegRunnable = new Runnable() {
		@Override
		public void run() {
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(RegActivity.this, R.raw.server);
			String url = pu.getPropsObj().getProperty("server.register");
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
				String resultCode = httpResDataService.getResultCode();
				if ("4001".equals(resultCode)) { // e-mail already registered
					msg = getString(R.string.login_username_exist);
				} else if ("9999".equals(resultCode)) {
					msg = getString(R.string.program_exception);
				} else {
					msg = "[" + resultCode + "]ERROR!";
				}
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

	public void btn_return_clicked(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		AppManager.activityStack.remove(this);
		super.onDestroy();
	}
}
