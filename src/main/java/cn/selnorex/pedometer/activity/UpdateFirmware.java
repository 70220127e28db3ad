package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.technaxx.activity.R;

/**
 * Opened by DeviceSearchingActivity when the server offers a newer firmware than the band has:
 * tells the user that an update is due. The update itself is not done by this app.
 */
public class UpdateFirmware extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.band_update_firmware_view);
	}

	public void btn_return_clicked(View v) {
		finish();
	}
}
