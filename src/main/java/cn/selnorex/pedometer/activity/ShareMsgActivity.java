/*
 * An activity that inflates the sharesocview layout. showProgressDialog builds a progress dialog
 * through DialogUtil, titled with the shared app name and showing a loading message, and displays
 * it so that a touch outside does not dismiss it.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.technaxx.activity.R;

import utils.DialogUtil;

public class ShareMsgActivity extends Activity {
	/**
	 * Uses the runtime class name, so a subclass logs under its own name.
	 */
	private String TAG = this.getClass().getName();
	private TextView share_text;
	private TextView title_text;
	private TextView msg_lenght_text;

	private Button back;
	private ImageView share_img;
	private ProgressDialog mProgressDialog = null;
	private String shareName;
	private String path;
	private int textLength;
	private EditText share_msg_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharesocview);

	}

	public void showProgressDialog() {

		Log.d("showprogress", "=====<<showProgressDialog>>1=====");
		Log.d(TAG, "=====<<showProgressDialog>>=====");
		String title = getString(com.lbb.common.R.string.app_name);
		String message = getString(R.string.login_loading);
		// Each call creates a new dialog and overwrites mProgressDialog, leaving only the latest
		// one referenced.
		mProgressDialog = DialogUtil.comProDialog(this, title, message);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}
}
