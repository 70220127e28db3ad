/*
 * Makes sure Bluetooth is on before the device search opens. onCreate runs the same check as the
 * Next button at once. With no adapter it shows a toast. When Bluetooth is off it asks the system
 * to turn it on, and an accepted request runs the check again. When Bluetooth is on it starts
 * DeviceSearchingActivity and closes itself. While it lives, the activity is listed in
 * AppManager.activityStack.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.technaxx.activity.R;

import utils.AppManager;

/**
 * Between SetUpDeviceActivity's Bind and DeviceSearchingActivity: asks for Bluetooth to be turned
 * on when it is off, then opens the search.
 */
public class TurnOnBluetoothActivity extends Activity {

	/**
	 * Lets onActivityResult tell the system's enable reply apart from other results.
	 */
	private static final int REQUEST_ENABLE_BT = 4111;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.band_turn_on_bluetooth_view);
		AppManager.activityStack.add(this);
		// The view argument is not read, so null is passed to run the check on open.
		btn_next_clicked(null);
	}

	/** Opens the search when Bluetooth is on, otherwise asks the system to turn it on. */
	public void btn_next_clicked(View v) {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// A missing manager and a missing adapter are both treated as Bluetooth not supported.
		BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
		if (adapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
		} else if (!adapter.isEnabled()) {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		} else {
			startActivity(new Intent(this, DeviceSearchingActivity.class));
			// Finishing here keeps Back from the search from returning to this screen.
			finish();
		}
	}

	public void btn_return_clicked(View v) {
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ENABLE_BT) {
			if (resultCode == Activity.RESULT_OK) {
				btn_next_clicked(null);
			} else {
				// On a refused request the screen stays open, and Next can ask again.
				Toast.makeText(this, R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Keeps the activity stack from holding this activity after it is gone.
		AppManager.activityStack.remove(this);
		super.onDestroy();
	}
}
