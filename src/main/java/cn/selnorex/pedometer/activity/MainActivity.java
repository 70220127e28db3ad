package cn.selnorex.pedometer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import cn.technaxx.activity.R;
import service.DownloadSleepDataService;

/**
 * Hosts the app's sections as fragments: the one the Bundle extra "dateType" names, and the tab
 * bar's steps, sleep, goals and settings.
 */
public class MainActivity extends FragmentActivity {

	private static final String TAG = "MainActivity";

	/** Set by a sync that brought new records; the sleep upload then runs once. */
	public static boolean isNeedUploadSleep = false;

	public interface MyTouchListener {
		void onTouchEvent(MotionEvent event);
	}

	private final ArrayList<MyTouchListener> myTouchListeners = new ArrayList<MyTouchListener>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		String dateType = getIntent().getExtras() == null ? "" : getIntent().getExtras().getString("dateType", "");
		Log.d(TAG, "dateType=" + dateType);
		showFragment(fragmentFor(dateType));

		View.OnClickListener tabs = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.tab_steps:
					showFragment(fragmentFor(""));
					break;
				case R.id.tab_sleep:
					showFragment(fragmentFor("4401"));
					break;
				case R.id.tab_goals:
					showFragment(new TabGoalsActivity());
					break;
				case R.id.tab_settings:
					showFragment(fragmentFor("settings_item_key"));
					break;
				}
			}
		};
		findViewById(R.id.tab_steps).setOnClickListener(tabs);
		findViewById(R.id.tab_sleep).setOnClickListener(tabs);
		findViewById(R.id.tab_goals).setOnClickListener(tabs);
		findViewById(R.id.tab_settings).setOnClickListener(tabs);
	}

	private Fragment fragmentFor(String dateType) {
		switch (dateType) {
		case "4401":
			return new TabSportsNewSleepDayActivity();
		case "440101":
			return new TabSportsNewSleepReportActivity();
		case "4402":
			return new TabSportsNewSleepWeekActivity();
		case "4403":
			return new TabSportsNewSleepMonthActivity();
		case "4404":
			return new TabSportsNewSleepAddActivity();
		case "settings_item_key":
			return new TabSettingsActivity();
		case "remind_item_key":
			return new NotificationActivity();
		case "AboutBack":
			return new AboutAppActivity();
		case "GoTOimpressum":
			return new AboutImpressum();
		case "GoTOdateensch":
			return new AboutDateensch();
		default:
			return new TabSportsNewStepWeekActivity();
		}
	}

	public void showFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isNeedUploadSleep) {
			isNeedUploadSleep = false;
			startService(new Intent(this, DownloadSleepDataService.class));
		}
	}

	public void registerMyTouchListener(MyTouchListener listener) {
		myTouchListeners.add(listener);
	}

	public void unRegisterMyTouchListener(MyTouchListener listener) {
		myTouchListeners.remove(listener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		for (MyTouchListener listener : new ArrayList<MyTouchListener>(myTouchListeners)) {
			listener.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/** A result asked for with getActivity().startActivityForResult goes on to the fragment shown. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
		if ((requestCode >> 16) == 0 && fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** A layout's android:onClick in a fragment reaches the activity: it goes on to the fragment shown. */
	private void forwardClick(String method, View view) {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
		try {
			fragment.getClass().getMethod(method, View.class).invoke(fragment, view);
		} catch (Exception e) {
			throw new IllegalStateException(method + " in " + fragment, e);
		}
	}

	public void btn_return_clicked(View v) { forwardClick("btn_return_clicked", v); }
	public void btn_return1_clicked(View v) { forwardClick("btn_return1_clicked", v); }
	public void layout_lengthunits_clicked(View v) { forwardClick("layout_lengthunits_clicked", v); }
	public void layout_weightunits_clicked(View v) { forwardClick("layout_weightunits_clicked", v); }
	public void layout_lengthunits1_clicked(View v) { forwardClick("layout_lengthunits1_clicked", v); }
	public void layout_lengthunits2_clicked(View v) { forwardClick("layout_lengthunits2_clicked", v); }
	public void layout_weightunits1_clicked(View v) { forwardClick("layout_weightunits1_clicked", v); }
	public void layout_weightunits2_clicked(View v) { forwardClick("layout_weightunits2_clicked", v); }
}
