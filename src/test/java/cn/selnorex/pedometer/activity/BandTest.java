/*
 * Robolectric tests of choosing, pairing, binding, unbinding, resetting and syncing a band, using
 * a simulated Band from band.Band together with AppServerStub. setUp clears the BluetoothLeService
 * and PublicData statics and registers a user, then writes that user's profile and goals into the
 * "setting" preferences. Most tests start a screen, tap through it, and then step the main looper
 * with runUntil until the band or the preferences show the result. Many assertions compare the
 * band's fields with those preference values: 9000 steps, 400 calories, born 1990, 180 cm, 75 kg.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import band.Band;
import cn.technaxx.activity.R;
import server.AppServerStub;
import service.BluetoothLeService;
import utils.ConfigHelper;
import utils.HttpUtil;
import utils.PublicData;

@RunWith(RobolectricTestRunner.class)
public class BandTest {

	private String userId;

	@Before
	public void setUp() throws Exception {
		// These statics outlive a single test in the same process, so each test starts with no
		// connection, no known address and no bound type.
		BluetoothLeService.isConnected = false;
		BluetoothLeService.mDeviceAddress = "";
		BluetoothLeService.NeedSynTime = true;
		PublicData.mBindDeviceType = "";
		// Bluetooth is on by default; only the Bluetooth-off test turns it off.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		AppServerStub.start();
		userId = AppServerStub.register("first@example.com", "secret1");
		// ConfigHelper stores each value by its runtime type, so Integer goals go in as ints,
		// SEX_ITEM as a boolean and the height and weight as strings.
		pref("CURRENT_USERID_ITEM", userId);
		pref("SEX_ITEM", true);
		pref("info_height", "180");
		pref("info_weight", "75");
		pref("heightunit", "1");
		pref("YEAR_ITEM", 1990);
		pref("MONTH_ITEM", 5);
		pref("DAY_ITEM", 17);
		pref("total_target_steps_key", 9000);
		pref("total_target_calories_key", 400);
	}

	@After
	public void tearDown() {
		AppServerStub.stop();
	}

	/**
	 * Both overloads use the "setting" file; the reader asks for type 1, so it returns "" for a
	 * key that was never written.
	 */
	private static void pref(String key, Object value) {
		ConfigHelper.setSharePref(RuntimeEnvironment.getApplication(), "setting", key, value);
	}

	private static String pref(String key) {
		return (String) ConfigHelper.getSharePref(RuntimeEnvironment.getApplication(), "setting", key, 1);
	}

	/** Lets the main looper run (band replies, app timers) until done, in 10 ms steps of its clock (at most 60 s). */
	private static void runUntil(BooleanSupplier done) throws InterruptedException {
		// 6000 steps of 10 ms of looper time make at most 60 s; the 2 ms real sleep gives the
		// worker threads making HTTP calls time to finish.
		for (int step = 0; !done.getAsBoolean(); step++) {
			assertTrue("timed out", step < 6000);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(2);
		}
	}

	private static void serverBind(String user, String serial, String type) {
		// Binds a serial on the server directly, bypassing the app, to set up conflicts such as a
		// band already owned by another account.
		new HttpUtil(RuntimeEnvironment.getApplication()).httpReq("post",
				"http://127.0.0.1:" + AppServerStub.PORT + "/sport/api/device_bind",
				"userId=" + user + "&watchId=" + serial + "&watchType=" + type + "&isDefault=1&watchTime=2015-01-01");
	}

	private static String nextStarted(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		// Returns the started class name, or the action for an intent with no component, or null;
		// reading pops the intent from the queue.
		return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
	}

	/** Scans with DeviceSearchingActivity for the picked model and taps the band in the list. */
	private static DeviceSearchingActivity searchAndTap(Band band) throws InterruptedException {
		final DeviceSearchingActivity a = Robolectric.buildActivity(DeviceSearchingActivity.class).setup().get();
		final TextView first = (TextView) a.findViewById(R.id.tv_devlist_1);
		runUntil(() -> first.getText().length() > 0);
		// The list shows "TX_" as "TX-", so "TX_6" is listed as "TX-6", while "TX-7" is unchanged.
		assertEquals(band.name.replace("TX_", "TX-"), first.getText().toString());
		first.performClick();
		return a;
	}

	@Test
	public void turnOnZefitPicksEachModel() {
		TurnOnZefit a = Robolectric.buildActivity(TurnOnZefit.class).setup().get();
		// Each pick sets the selected type and shows only its own mark: w01 gives "TX_5", l28h
		// "TX-7" and l28t "TX_6".
		a.findViewById(R.id.band_pick_w01).performClick();
		assertEquals("TX_5", PublicData.mSelectDeviceType);
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_w01).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.iv_l28t).getVisibility());
		a.findViewById(R.id.band_pick_l28h).performClick();
		assertEquals("TX-7", PublicData.mSelectDeviceType);
		a.findViewById(R.id.band_pick_l28t).performClick();
		assertEquals("TX_6", PublicData.mSelectDeviceType);
		a.findViewById(R.id.btn_next).performClick();
		assertEquals(SetUpDeviceActivity.class.getName(), nextStarted(a));
	}

	/** Settings → Band with no band bound, the model picked; after the bind, a restart and a goal sync. */
	private void bindModel(String model, int pick) throws Exception {
		Band band = Band.install(model);
		// Settings → Band with nothing bound must open TurnOnZefit, the first pairing screen.
		MainActivity main = MainActivityTest.open("settings_item_key");
		main.findViewById(R.id.settings_band).performClick();
		assertEquals(TurnOnZefit.class.getName(), nextStarted(main));
		Robolectric.buildActivity(TurnOnZefit.class).setup().get().findViewById(pick).performClick();
		final DeviceSearchingActivity a = searchAndTap(band);
		// The bind is done once the serial is stored; the type and MAC are checked right after.
		runUntil(() -> !"".equals(pref("CURRENT_BIND_ID_ITEM")));
		assertEquals(band.serial, pref("CURRENT_BIND_ID_ITEM"));
		assertEquals(model, pref("CURRENT_BIND_DEVICE_ITEM"));
		assertEquals(band.address, pref("MAC_KEY"));
		// The band holds the user's profile and goals.
		assertEquals(0, band.sex);
		assertEquals(1990, band.birthYear);
		assertEquals(180, band.heightCm);
		assertEquals(7500, band.weight100);
		assertEquals(9000, band.stepGoal);
		assertEquals(400, band.calorieGoal);
		assertTrue(band.sleepWindow != null && band.notifyBits >= 0 && band.displayBits >= 0);
		a.findViewById(R.id.btn_next).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted(a));
		// Waits until the stub has received the firmware version "1.05", which the test takes as
		// the band's reported version.
		runUntil(() -> "1.05".equals(AppServerStub.newestFirmware())); // the band's version reached the server

		// A restart on another phone: the statics and the MAC start over, the login restores the
		// bound band, and the service finds it by its serial.
		PublicData.mSelectDeviceType = "TX_6";
		pref("MAC_KEY", "");
		// Restores the account from the stub's record, as a login would, so the bound serial comes
		// back from the server while the MAC stays empty.
		LoginActivity.saveLoginData(RuntimeEnvironment.getApplication(), AppServerStub.userData("first@example.com"), "secret1");
		BluetoothLeService.isConnected = false;
		// -1 makes the final wait prove that the goals were sent again after the restart, not left
		// over from the bind.
		band.stepGoal = -1;
		main = MainActivityTest.open("");
		main.findViewById(R.id.tab_goals).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.tv_save).performClick();
		// Confirms the save dialog; the service then has to find the band by its serial, with no
		// stored MAC.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runUntil(() -> band.stepGoal == 9000);
	}

	@Test
	public void bindsTx6() throws Exception {
		bindModel("TX_6", R.id.band_pick_l28t);
	}

	@Test
	public void bindsTx7() throws Exception {
		bindModel("TX-7", R.id.band_pick_l28h);
	}

	@Test
	public void bindsTx5() throws Exception {
		bindModel("TX_5", R.id.band_pick_w01);
	}

	@Test
	public void aConnectionThatFailsWithStatus133IsTriedAgain() throws Exception {
		Band band = Band.install("TX_6");
		// The first connect attempt fails (status 133 by the test name); isConnected only becomes
		// true if the service tries again.
		band.failedConnects = 1;
		Band.serve(BluetoothLeService.class).connect(band.address, RuntimeEnvironment.getApplication(), false);
		runUntil(() -> BluetoothLeService.isConnected);
	}

	@Test
	public void bandOfAnotherAccountIsRefused() throws Exception {
		Band band = Band.install("TX_6");
		String other = AppServerStub.register("second@example.com", "secret2");
		// The serial already belongs to the second account on the server, so the bind for the
		// first user must be refused.
		serverBind(other, band.serial, "TX_6");
		PublicData.mSelectDeviceType = "TX_6";
		searchAndTap(band);
		// Waits until the progress dialog has been replaced by the result message.
		runUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// startsWith, because more text may follow the refusal string.
		assertTrue(message, message.startsWith(RuntimeEnvironment.getApplication().getString(R.string.ZefitAlreadyBind)));
		assertEquals("", pref("CURRENT_BIND_ID_ITEM"));
		assertNull(band.lastFrame(0x12)); // nothing of the user's reached the band
	}

	@Test
	public void secondBandOfTheSameTypeIsRefused() throws Exception {
		// The user already owns a TX_6 under another serial, so a second band of the same type is
		// refused.
		serverBind(userId, "TX60000000000000000001", "TX_6");
		Band band = Band.install("TX_6");
		PublicData.mSelectDeviceType = "TX_6";
		searchAndTap(band);
		runUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.NotAllowSameTypeBind),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("", pref("CURRENT_BIND_ID_ITEM"));
	}

	@Test
	public void unbindRefusedByTheServerKeepsTheBinding() throws Exception {
		// Stored locally but not bound to this account on the server, so the server refuses the
		// unbind.
		pref("CURRENT_BIND_ID_ITEM", "TX60000000000000000001"); // not bound to this account on the server
		SetUpDeviceActivity a = Robolectric.buildActivity(SetUpDeviceActivity.class).setup().get();
		a.findViewById(R.id.bt_remove).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The confirm dialog is kept so the wait ends only when a newer dialog, the result,
		// replaces it.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		assertEquals(a.getString(R.string.setting_failed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("TX60000000000000000001", pref("CURRENT_BIND_ID_ITEM"));
	}

	@Test
	public void unbindClearsTheBindingAndOpensTurnOnZefit() throws Exception {
		Band band = Band.install("TX_6");
		serverBind(userId, band.serial, "TX_6");
		pref("CURRENT_BIND_ID_ITEM", band.serial);
		pref("CURRENT_BIND_DEVICE_ITEM", "TX_6");
		pref("MAC_KEY", band.address);
		final SetUpDeviceActivity a = Robolectric.buildActivity(SetUpDeviceActivity.class).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.bt_remove).getVisibility());
		a.findViewById(R.id.bt_remove).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runUntil(() -> "".equals(pref("CURRENT_BIND_ID_ITEM")));
		// Unbinding clears the stored MAC as well as the serial.
		assertEquals("", pref("MAC_KEY"));
		// peek leaves the intent queued, so nextStarted can still pop it on the next line.
		runUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(TurnOnZefit.class.getName(), nextStarted(a));
	}

	@Test
	public void resetReachesTheBand() throws Exception {
		Band band = Band.install("TX_6");
		// Seeded steps let the empty list after the reset show that the band's data was wiped.
		band.addSteps(System.currentTimeMillis() / 1000, 120, 5, 60);
		pref("MAC_KEY", band.address);
		ReSetDeviceActivity a = Robolectric.buildActivity(ReSetDeviceActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.bt_rest).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runUntil(() -> band.resets > 0);
		assertTrue(band.steps.isEmpty());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		assertEquals(a.getString(R.string.success),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The reset goes out after the time ack and after discovery; success is reported once.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// After 3 more seconds of looper time, the still-showing non-progress alerts are counted;
		// exactly one means success was not shown twice.
		int shown = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			shown += d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? 1 : 0;
		}
		assertEquals(1, shown);
	}

	/** Waits for the band in the list of the searching screen and taps it. */
	private static void tapListedBand(DeviceSearchingActivity a, Band band) throws InterruptedException {
		final TextView first = (TextView) a.findViewById(R.id.tv_devlist_1);
		runUntil(() -> first.getText().length() > 0);
		assertEquals(band.name.replace("TX_", "TX-"), first.getText().toString());
		first.performClick();
	}

	@Test
	public void retryAfterAFailedBindSendsEveryGoalAgain() throws Exception {
		final Band band = Band.install("TX-7");
		PublicData.mSelectDeviceType = "TX-7";
		DeviceSearchingActivity a = searchAndTap(band);
		// The first attempt gets through the goals to the notifications (0x21 for TX-7); then the
		// band stops answering, so the attempt fails when its 50 s run out.
		for (int step = 0; band.lastFrame(0x21) == null; step++) {
			// 1 ms steps, at most 60 s of looper time, so the band goes silent right after the
			// 0x21 frame, before later frames are sent.
			assertTrue("timed out", step < 60000);
			ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
			Thread.sleep(step % 10 == 0 ? 1 : 0);
		}
		band.silent = true;
		// The next button changes to the "again" text once the attempt has failed.
		runUntil(() -> a.getString(R.string.again).equals(((TextView) a.findViewById(R.id.btn_next)).getText().toString()));
		assertEquals("", pref("CURRENT_BIND_ID_ITEM"));

		// Again, with the band answering: every goal reaches it once more.
		band.silent = false;
		// -1 on every goal means the later asserts only pass if the retry sends each goal again.
		band.stepGoal = band.calorieGoal = band.distanceGoal = band.minutesGoal = -1;
		a.findViewById(R.id.btn_next).performClick();
		tapListedBand(a, band);
		runUntil(() -> band.serial.equals(pref("CURRENT_BIND_ID_ITEM")));
		assertEquals(9000, band.stepGoal);
		assertEquals(400, band.calorieGoal);
		assertTrue(band.distanceGoal > 0);
	}

	@Test
	public void bindAfterTheScreenWasInTheBackground() throws Exception {
		Band band = Band.install("TX_6");
		PublicData.mSelectDeviceType = "TX_6";
		pref("time_format_key", "24_v"); // 24 hours, shown upright
		ActivityController<DeviceSearchingActivity> c = Robolectric.buildActivity(DeviceSearchingActivity.class).setup();
		DeviceSearchingActivity a = c.get();
		runUntil(() -> ((TextView) a.findViewById(R.id.tv_devlist_1)).getText().length() > 0);
		// Pausing and stopping after the band is listed, then a second of looper time, mimics
		// leaving the screen during the scan.
		c.pause().stop(); // home, or the screen goes off
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		c.restart().resume();
		ShadowLooper.idleMainLooper();
		tapListedBand(a, band);
		runUntil(() -> band.serial.equals(pref("CURRENT_BIND_ID_ITEM")));
		assertEquals(9000, band.stepGoal);
		assertEquals(0, band.displayBits); // 24 h, km, no date
	}

	@Test
	public void resetTimeoutWhileAwayLetsTheNextResetRun() throws Exception {
		Band band = Band.install("TX_6");
		pref("MAC_KEY", band.address);
		ActivityController<ReSetDeviceActivity> c = Robolectric.buildActivity(ReSetDeviceActivity.class).setup();
		ReSetDeviceActivity a = c.get();
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.bt_rest).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		c.pause().stop(); // left before the band was reached
		// 31 s of looper time pass while the screen is stopped; the band was never reached, so no
		// reset happened.
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		assertEquals(0, band.resets);
		c.restart().resume();
		ShadowLooper.idleMainLooper();
		// The failure is shown once the screen is back in front.
		assertEquals(a.getString(R.string.setting_failed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// A second reset must run and succeed, so the earlier timeout left nothing blocking it.
		a.findViewById(R.id.bt_rest).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runUntil(() -> band.resets > 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		assertEquals(a.getString(R.string.success),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void bindWithBluetoothOffAsksToTurnItOn() throws Exception {
		// With the adapter off, the bind button must route through TurnOnBluetoothActivity.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		SetUpDeviceActivity setUp = Robolectric.buildActivity(SetUpDeviceActivity.class).setup().get();
		setUp.findViewById(R.id.bt_bind).performClick();
		assertEquals(TurnOnBluetoothActivity.class.getName(), nextStarted(setUp));
		TurnOnBluetoothActivity a = Robolectric.buildActivity(TurnOnBluetoothActivity.class).setup().get();
		// The screen asks for the system enable dialog with startActivityForResult; the test turns
		// the adapter on before returning RESULT_OK.
		Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
		assertEquals(DeviceSearchingActivity.class.getName(), nextStarted(a));
	}

	private int synBaseInfo(boolean silent) throws InterruptedException {
		Band band = Band.install("TX_6");
		band.silent = silent;
		pref("MAC_KEY", band.address);
		PublicData.mBindDeviceType = "TX_6";
		// The profile extras are strings; only "unit" is an int, 0 here.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SynBaseInfoActivity.class)
				.putExtra("sex", "0").putExtra("height", "180").putExtra("weight", "75")
				.putExtra("year", "1990").putExtra("month", "5").putExtra("day", "17").putExtra("unit", 0);
		final SynBaseInfoActivity a = Robolectric.buildActivity(SynBaseInfoActivity.class, intent).setup().get();
		// Runs until the activity finishes, then returns the result code it set: 333 when the band
		// answers, FINISH_CLOSE when it stays silent.
		runUntil(a::isFinishing);
		assertTrue(band.lastFrame(0x0C) != null); // the profile goes first
		return shadowOf(a).getResultCode();
	}

	@Test
	public void synBaseInfoReturns333WhenTheBandAnswers() throws Exception {
		assertEquals(333, synBaseInfo(false));
	}

	@Test
	public void synBaseInfoReturns1112WhenTheBandIsSilent() throws Exception {
		assertEquals(SynBaseInfoActivity.FINISH_CLOSE, synBaseInfo(true));
	}
}
