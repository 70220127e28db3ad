/*
 * Checks the notification switches on the settings screen. A tap syncs the switch with the Band,
 * stores it on the server and in preferences, and the state shows again when the page is rebuilt;
 * a silent band or an unbound band puts the switch back. setUp starts AppServerStub, logs a user
 * in and binds a band, and tearDown stops the server. tap() records the latest dialog before
 * clicking so that waitForMessage returns the message of that click. Pages are opened through
 * SettingsAdvancedTest.openSettings.
 */
package cn.selnorex.pedometer.activity;

import static cn.selnorex.pedometer.activity.GoalsTabTest.bindBand;
import static cn.selnorex.pedometer.activity.GoalsTabTest.waitForMessage;
import static cn.selnorex.pedometer.activity.SettingsAdvancedTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;

import band.Band;
import cn.technaxx.activity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AppServerStub;
import utils.ConfigHelper;

/** The notification switches, with a stand-in band bound and the server stand-in running. */
@RunWith(RobolectricTestRunner.class)
public class SettingsNotificationTest {

	/**
	 * Registers the user in setUp and looks up the user's server record in the first test.
	 */
	static final String EMAIL = "nora@example.com";

	private Context app;
	private Band band;

	@Before
	public void setUp() throws Exception {
		AppServerStub.start();
		app = RuntimeEnvironment.getApplication();
		AppServerStub.register(EMAIL, "secret12");
		LoginActivity.saveLoginData(app, AppServerStub.userData(EMAIL), "secret12");
		band = bindBand(app);
	}

	@After
	public void tearDown() {
		AppServerStub.stop();
	}

	/** Taps a switch and returns the message shown when its sync ends. */
	static String tap(MainActivity main, int id) throws InterruptedException {
		// Without this earlier dialog, waitForMessage could return the message of a previous tap.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		main.findViewById(id).performClick();
		return waitForMessage(before);
	}

	private boolean checked(MainActivity main, int id) {
		return ((CheckBox) main.findViewById(id)).isChecked();
	}

	@Test
	public void twoSwitchesReachBandAndServerAndShowAgain() throws Exception {
		MainActivity main = openSettings(R.id.settings_notifications);
		assertEquals(app.getString(R.string.success), tap(main, R.id.noti_call_btn));
		assertEquals(app.getString(R.string.success), tap(main, R.id.btn_sleepsw)); // the SMS switch

		// The band's bits show exactly the two switches turned on: call as 0x01 and SMS as 0x04.
		assertEquals(0x01 | 0x04, band.notifyBits);
		// The server's status string has 1s in the first and third places, matching bits 0x01 and
		// 0x04.
		assertEquals("1010000", AppServerStub.userData(EMAIL).getJSONObject("notice").getString("status"));
		// A new MainActivity rebuilds the page, so the checked states below are read back from
		// stored values, not left from the taps.
		main = openSettings(R.id.settings_notifications);
		assertEquals(true, checked(main, R.id.noti_call_btn));
		assertEquals(true, checked(main, R.id.btn_sleepsw));
		assertEquals(false, checked(main, R.id.noti_email_btn));
	}

	@Test
	public void aSilentBandPutsTheSwitchBack() throws Exception {
		band.silent = true;
		MainActivity main = openSettings(R.id.settings_notifications);
		assertEquals(app.getString(R.string.setting_failed), tap(main, R.id.noti_email_btn));

		// After the failure the checkbox, the stored preference and the band all stay where they
		// were; notifyBits keeps -1 because no frame was applied.
		assertEquals(false, checked(main, R.id.noti_email_btn));
		assertEquals(false, ConfigHelper.getSharePref(app, "setting", "NOTI_EMAILSW_ITEM_KEY", 4));
		assertEquals(-1, band.notifyBits);
	}

	@Test
	public void withNoBandBoundTheSwitchGoesBackOnce() {
		// An empty bind id means no band is bound, so the tap cannot sync.
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", "");
		MainActivity main = openSettings(R.id.settings_notifications);
		main.findViewById(R.id.noti_call_btn).performClick();

		// The switch goes back, and the app starts TurnOnZefit instead of syncing.
		assertEquals(false, checked(main, R.id.noti_call_btn));
		assertEquals(TurnOnZefit.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
