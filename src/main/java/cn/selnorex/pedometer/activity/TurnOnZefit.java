/*
 * Shows a device-model picker in which three images behave like a radio group. Each click shows
 * its own image, hides the other two and writes a model code into the shared
 * PublicData.mSelectDeviceType, which is set to "TX_6" on create. Next opens SetUpDeviceActivity,
 * while Back and the back key return to MainActivity with a "dateType" extra chosen from
 * PublicData.Is2ActivityIndex. The activity adds itself to AppManager.activityStack on create and
 * removes itself on destroy.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.technaxx.activity.R;

import utils.AppManager;
import utils.PublicData;

public class TurnOnZefit extends Activity {

	private static final String TAG = "SetUpDeviceActivity";
	private ImageView iv_l28t;
	private ImageView iv_w01;
	private ImageView iv_l28h;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.turnon_zefit_view);
		AppManager.activityStack.add(this);
		initView();
		PublicData.mSelectDeviceType = "TX_6";
	}

	private void initView() {

		TextView title = (TextView) findViewById(com.lbb.common.R.id.title);
		title.setText(R.string.device_searching);
		
		Resources res = getResources(); 
		Configuration conf = res.getConfiguration(); 
		String language = conf.locale.getLanguage();
		    Log.d(TAG, "--------language:"+language);
		// Only an English locale replaces the title with the _en string; every other language
		// keeps device_searching.
		if ("en".equals(language)) {
			title.setText(getString(R.string.device_searching_en));
		} 
		iv_l28t = (ImageView) findViewById(R.id.iv_l28t);
		iv_w01 = (ImageView) findViewById(R.id.iv_w01);
		iv_l28h = (ImageView) findViewById(R.id.iv_l28h);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through btn_return_clicked, so the key and the button both open
		// MainActivity instead of simply closing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			btn_return_clicked(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void iv_l28t_clicked(View v) {
		iv_l28t.setVisibility(View.VISIBLE);
		iv_w01.setVisibility(View.GONE);
		iv_l28h.setVisibility(View.GONE);
		PublicData.mSelectDeviceType = "TX_6";
	}

	public void iv_w01_clicked(View v) {
		iv_l28t.setVisibility(View.GONE);
		iv_w01.setVisibility(View.VISIBLE);
		iv_l28h.setVisibility(View.GONE);
		PublicData.mSelectDeviceType = "TX_5";
	}

	public void iv_l28h_clicked(View v) {
		iv_l28t.setVisibility(View.GONE);
		iv_w01.setVisibility(View.GONE);
		iv_l28h.setVisibility(View.VISIBLE);
		PublicData.mSelectDeviceType = "TX-7";
	}

	public void btn_return_clicked(View v) {
			Intent mIntent = new Intent(TurnOnZefit.this, MainActivity.class);
			Bundle bundle = new Bundle();
			// Index 3 maps to "settings_item_key", 2 to "remind_item_key" and anything else to an
			// empty string. The index is then set to 3, so the next return goes to the settings
			// item unless something changes it.
			if (PublicData.Is2ActivityIndex == 3) {
				bundle.putString("dateType", "settings_item_key");
			} else if (PublicData.Is2ActivityIndex == 2) {
				bundle.putString("dateType", "remind_item_key");
			} else {
				bundle.putString("dateType", "");
			}
			mIntent.putExtras(bundle);
			startActivity(mIntent);
			PublicData.Is2ActivityIndex = 3;
			finish();

	}

	public void btn_next_clicked(View v) {
		Intent mIntent = new Intent(TurnOnZefit.this, SetUpDeviceActivity.class);
		startActivity(mIntent);
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onDestroy() {
		AppManager.activityStack.remove(TurnOnZefit.this);
		super.onDestroy();
	}

}
