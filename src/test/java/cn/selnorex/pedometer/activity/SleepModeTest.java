/*
 * Drives sleep mode from the day screen through StartSleepActivity and checks three things: the
 * frames the band receives, its inSleepMode flag, and the sleep start time kept under
 * LAST_SLEEP_TIME_KEY. setUp clears the static link state, installs the band, turns the Bluetooth
 * adapter on and stores the band's address under MAC_KEY so the app links to that band. The tests
 * cover starting then waking, resuming a sleep that is already running from its stored start, and
 * a band that never answers.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import band.Band;
import cn.technaxx.activity.R;
import service.BluetoothLeService;
import service.SynBlueToothDataService;
import utils.ConfigHelper;
import utils.PublicData;

@RunWith(RobolectricTestRunner.class)
public class SleepModeTest {

	private Band band;

	@Before
	public void setUp() {
		// Runs before the band is installed so no earlier test's connection flag or address
		// carries over into this band's link.
		resetLink();
		band = Band.install("TX_6");
		shadowOf(((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE))
				.getAdapter()).setEnabled(true);
		ConfigHelper.setSharePref(RuntimeEnvironment.getApplication(), "setting", "MAC_KEY", band.address);
	}

	/** The link's state is kept in statics, which other tests may have left set. */
	static void resetLink() {
		BluetoothLeService.isConnected = false;
		BluetoothLeService.mDeviceAddress = "";
		BluetoothLeService.SendTimeOut = false;
		PublicData.isSynningSportData = false;
		SynBlueToothDataService.isInAutoSynMode = false;
	}

	private static long lastSleepTime() {
		// Type code 3 reads the preference as a long; the tests treat a value above 0 as sleep
		// started and 0 as cleared after waking.
		return (Long) ConfigHelper.getSharePref(RuntimeEnvironment.getApplication(), "setting", "LAST_SLEEP_TIME_KEY", 3);
	}

	@Test
	public void startThenWakeTellsTheBand() throws Exception {
		// The sleep day's popup starts sleep mode.
		MainActivity day = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				MainActivity.class).putExtra("dateType", "4401")).setup().get();
		day.findViewById(R.id.btn_sleep_set).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.sleepWheelStart).performClick();
		Intent start = shadowOf(day).getNextStartedActivity();
		assertEquals(StartSleepActivity.class.getName(), start.getComponent().getClassName());
		StartSleepActivity a = Robolectric.buildActivity(StartSleepActivity.class, start).setup().get();
		SleepDayTest.runUntil(() -> lastSleepTime() > 0);
		assertTrue(band.inSleepMode);
		// This is the start frame; the wake frame checked below differs from it only in its fourth
		// byte.
		assertArrayEquals(new byte[] { 0x6E, 0x01, 0x36, 0x20, 0, 0, 0, (byte) 0x8F }, band.lastFrame(0x36));
		a.findViewById(R.id.btn_awake).performClick();
		SleepDayTest.runUntil(() -> a.isFinishing());
		assertTrue(!band.inSleepMode);
		assertArrayEquals(new byte[] { 0x6E, 0x01, 0x36, 0x40, 0, 0, 0, (byte) 0x8F }, band.lastFrame(0x36));
		assertEquals(0L, lastSleepTime());
	}

	@Test
	public void alreadySleepingCountsFromTheStoredStart() throws Exception {
		band.inSleepMode = true;
		ConfigHelper.setSharePref(RuntimeEnvironment.getApplication(), "setting", "LAST_SLEEP_TIME_KEY",
				System.currentTimeMillis() - (2 * 60 + 5) * 60 * 1000L);
		StartSleepActivity a = Robolectric.buildActivity(StartSleepActivity.class).setup().get();
		final TextView hours = (TextView) a.findViewById(R.id.sleep_hour);
		final TextView mins = (TextView) a.findViewById(R.id.sleep_min);
		// The hour field is not filled at once, so it is polled; the minutes are then checked a
		// single time.
		SleepDayTest.runUntil(() -> "2".equals(hours.getText().toString()));
		assertEquals("5", mins.getText().toString());
	}

	@Test
	public void silentBandGivesTheMessage() throws Exception {
		band.silent = true;
		Robolectric.buildActivity(StartSleepActivity.class).setup();
		// Sixteen seconds of looper time lets the screen wait out the band's silence and show its
		// failure dialog.
		ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Setting failed.", shadowOf(dialog).getMessage());
		// The band must stay out of sleep mode when setting fails.
		assertTrue(!band.inSleepMode);
	}
}
