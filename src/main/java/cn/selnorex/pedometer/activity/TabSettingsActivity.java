/*
 * Shows the settings list and opens the screen for each row. onCreateView inflates the layout and
 * makes the fragment the click listener of every row in ROWS. onClick picks the target by view id:
 * some rows swap a fragment in through MainActivity.showFragment, and the others start a separate
 * activity. The host activity must be a MainActivity, because onClick casts getActivity() to it.
 */
package cn.selnorex.pedometer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.technaxx.activity.R;
import utils.PublicData;

/**
 * The settings list: one row a settings screen.
 */
public class TabSettingsActivity extends Fragment implements View.OnClickListener {

	/**
	 * Each id here must exist in settings_view, or findViewById returns null and onCreateView
	 * throws. An id must also have a case in onClick, or its row does nothing.
	 */
	private static final int[] ROWS = { R.id.settings_profile, R.id.settings_notifications, R.id.settings_advanced,
			R.id.settings_timeformat, R.id.settings_band, R.id.settings_reset, R.id.settings_about, R.id.settings_web };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.settings_view, container, false);
		for (int id : ROWS) {
			rootView.findViewById(id).setOnClickListener(this);
		}
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// Rows that swap fragments need the host's showFragment, and the rows that start
		// activities use it as the Intent context.
		MainActivity main = (MainActivity) getActivity();
		switch (v.getId()) {
		case R.id.settings_profile:
			main.showFragment(new BaseSettingActivity());
			break;
		case R.id.settings_notifications:
			main.showFragment(new NotificationActivity());
			break;
		case R.id.settings_advanced:
			main.showFragment(new AdvancedActivity());
			break;
		case R.id.settings_timeformat:
			main.showFragment(new TimeFormatActivity());
			break;
		case R.id.settings_band:
			// With no band bound, the pairing screens open with the model choice (TurnOnZefit).
			if (PublicData.isBindingPedometer(main, 3)) {
				// The band row opens SetUpDeviceActivity only when the PublicData check passes;
				// otherwise nothing is started from here.
				startActivity(new Intent(main, SetUpDeviceActivity.class));
			}
			break;
		case R.id.settings_reset:
			startActivity(new Intent(main, ReSetDeviceActivity.class));
			break;
		case R.id.settings_about:
			main.showFragment(new AboutAppActivity());
			break;
		case R.id.settings_web:
			startActivity(new Intent(main, ShowWebActivity.class));
			break;
		}
	}
}
