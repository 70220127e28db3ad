/*
 * Tests the goals tab of MainActivity: goals picked on a wheel, saved with the save button or
 * typed in edit mode must reach the bound band, the server's user data, the "setting" preferences
 * and the tab's labels. Before each test, setUp starts AppServerStub, registers an account, stores
 * its login data and binds a band through the preferences; tearDown stops the server. Server
 * replies come on worker threads, so tests poll with waitFor, which pumps the main looper, and
 * read the outcome from the newest alert dialog through waitForMessage. The static helpers
 * bindBand, waitFor, waitForMessage, popup and drag are shared with ProfileTest.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import band.Band;
import cn.technaxx.activity.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.AppServerStub;
import service.BluetoothLeService;
import utils.ConfigHelper;
import utils.PublicData;

/** The goals tab, logged in with a stand-in band bound. The helpers are also ProfileTest's. */
@RunWith(RobolectricTestRunner.class)
public class GoalsTabTest {

	/**
	 * The account registered in setUp; server() reads that account's stored user data back by this
	 * email.
	 */
	static final String EMAIL = "gina@example.com";

	/**
	 * Application context used for strings, preferences and receivers; band is the bound band,
	 * replaced by the test that binds another model.
	 */
	private Context app;
	private Band band;

	@Before
	public void setUp() throws Exception {
		// The server is started before the account is registered and its data read for the login.
		AppServerStub.start();
		app = RuntimeEnvironment.getApplication();
		AppServerStub.register(EMAIL, "secret12");
		// Stores the account's server data and password through LoginActivity.saveLoginData, so
		// MainActivity opens already logged in.
		LoginActivity.saveLoginData(app, AppServerStub.userData(EMAIL), "secret12");
		band = bindBand(app);
	}

	@After
	public void tearDown() {
		AppServerStub.stop();
	}

	/**
	 * Binds a band with the default model name used by most tests.
	 */
	static Band bindBand(Context app) {
		return bindBand(app, "TX_6");
	}

	/** A band of the stand-in, bound as the pairing screens leave it; Bluetooth on. */
	static Band bindBand(Context app, String model) {
		// Bluetooth is on for every test; bluetoothOffAsksToTurnItOn switches it off again after
		// setUp.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The connection flag is static, so it is cleared here and a value left by an earlier test
		// does not carry over.
		BluetoothLeService.isConnected = false;
		Band band = Band.install(model);
		// Serial, model and address go into the "setting" preferences under the keys of the bound
		// device.
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", band.serial);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_DEVICE_ITEM", band.model);
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", band.address);
		// The bound and the selected device type both become the band's model.
		PublicData.mBindDeviceType = PublicData.mSelectDeviceType = band.model;
		return band;
	}

	/** Runs the main looper 50 ms at a time until cond holds (server calls run on worker threads). */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Fails at i = 1001, after 1001 steps of 50 ms: about 50 s of looper time, but only about
		// 5 s of real sleep.
		for (int i = 0; !cond.getAsBoolean(); i++) {
			if (i > 1000) fail("timed out");
			// idleFor only advances the main looper's clock; the short sleep gives worker threads
			// real time to finish their server calls.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
	}

	/** Waits for a one-button message other than the dialog given, and returns its text. */
	static String waitForMessage(AlertDialog before) throws InterruptedException {
		waitFor(() -> {
			// Reads the newest dialog on each check, since a new one can appear during any idle
			// step.
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog passed in is excluded so a message shown earlier is not taken again;
			// progress dialogs are also AlertDialogs and are skipped, as are dismissed ones.
			return d != null && d != before && d.isShowing() && !(d instanceof ProgressDialog);
		});
		// String.valueOf turns a null message into the text "null" rather than throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** The content of the wheel popup shown last. */
	static View popup() {
		// Wheel popups are not part of the activity's views, so their content is taken from the
		// latest popup window the application shadow recorded.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Drags a wheel by whole items, upwards (to later items) when items > 0. */
	static void drag(View wheel, int items) {
		// One item's height is taken as twice the 18 sp size in pixels, cut to whole pixels; at a
		// scale of 1 that gives h = 36, so a drag of 5 items ends 180 px above its start, at y =
		// 220.
		float h = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				wheel.getResources().getDisplayMetrics()) * 2);
		long t = SystemClock.uptimeMillis();
		// Down at y = 400, a move half way, then up at the full distance, 50 ms apart; a positive
		// count lowers y and so drags upwards.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 400 - h * items / 2, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 400 - h * items, 0));
	}

	/**
	 * setup() creates, starts and resumes the activity; idling after the tab click lets the goals
	 * fragment get in place before the test looks up its views.
	 */
	private MainActivity openGoals() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_goals).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Answers yes to "synchronise with the band now?" and returns that dialog. */
	private AlertDialog answerYes() {
		// Asserting the sync question first makes a test fail here if some other dialog came up.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.synPedometer), String.valueOf(shadowOf(ask).getMessage()));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The question is returned so waitForMessage skips it and waits for the reply that
		// follows.
		return ask;
	}

	private String server(String key) throws Exception {
		// optString gives "" for a key the server never stored, which syncWithASilentBandFails
		// relies on.
		return AppServerStub.userData(EMAIL).optString(key);
	}

	private Object pref(String key) {
		// With 2 as last argument the values come back as Integers, matched against int goals;
		// ProfileTest passes 1 where it expects Strings.
		return ConfigHelper.getSharePref(app, "setting", key, 2);
	}

	@Test
	public void stepGoalFromTheWheelGoesToBandServerAndTab() throws Exception {
		MainActivity main = openGoals();
		main.findViewById(R.id.rl_step).performClick();
		// Five items up from 7000 ending at 12000 means one wheel item is 1000 steps.
		drag(popup().findViewById(R.id.wheel), 5); // 7000 -> 12000
		popup().findViewById(R.id.WheelSave).performClick();

		assertEquals(app.getString(R.string.success), waitForMessage(answerYes()));
		// The same goal must appear on the band, on the server as text, in the preferences and on
		// the tab label.
		assertEquals(12000, band.stepGoal);
		assertEquals("12000", server("stepsTarget"));
		assertEquals(12000, pref("total_target_steps_key"));
		assertEquals("12000", ((TextView) main.findViewById(R.id.goal_bar_step_val)).getText().toString());
	}

	@Test
	public void saveSendsStepCalorieAndDistanceGoals() throws Exception {
		// Nothing is changed first, so the defaults are sent: 7000 steps, 350 kcal and 5 km.
		openGoals().findViewById(R.id.tv_save).performClick();

		assertEquals(app.getString(R.string.success), waitForMessage(answerYes()));
		assertEquals(7000, band.stepGoal);
		assertEquals(350, band.calorieGoal);
		assertEquals(5000, band.distanceGoal); // 5 km in meters
		assertEquals("350", server("caloriesTarget"));
		// The server keeps distance in kilometres while the band got 5000.
		assertEquals("5", server("distanceTarget"));
	}

	/** A TX-7 band acks every goal with the same 1E: each goal goes out once the one before is acked. */
	@Test
	public void saveSendsTheGoalsOneAtATimeToATx7Band() throws Exception {
		// Replaces the band bound in setUp with a band of another model.
		band = bindBand(app, "TX-7");
		List<Integer> sentWhenAcked = new ArrayList<Integer>(); // goal kind of the last 1E frame, at each 1E ack
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				byte[] d = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				// On each six-byte reply with 1 and 0x1E as third and fourth bytes, records byte 3
				// of the last 0x1E frame the band received, that is which goal had gone out when
				// that reply came.
				if (d.length == 6 && d[2] == 1 && d[3] == 0x1E) sentWhenAcked.add((int) band.lastFrame(0x1E)[3]);
			}
		}, new IntentFilter(BluetoothLeService.ACTION_DATA_AVAILABLE));
		openGoals().findViewById(R.id.tv_save).performClick();

		assertEquals(app.getString(R.string.success), waitForMessage(answerYes()));
		// Sending all three goals before the first reply would record 2 three times; 0, 1, 2 shows
		// one new goal per reply, in this order.
		assertEquals(Arrays.asList(0, 1, 2), sentWhenAcked); // steps, kcal, distance
		assertEquals(5000, band.distanceGoal);
	}

	@Test
	public void syncWithASilentBandFails() throws Exception {
		// A silent band never answers, so the sync cannot complete.
		band.silent = true;
		openGoals().findViewById(R.id.btn_right_bluetooth).performClick();

		assertEquals(app.getString(R.string.setting_failed), waitForMessage(answerYes()));
		// -1 means no step goal reached the band, and the server's step target stays unset.
		assertEquals(-1, band.stepGoal);
		assertEquals("", server("stepsTarget"));
	}

	@Test
	public void bluetoothOffAsksToTurnItOn() throws Exception {
		// Switched off after setUp's bindBand had switched it on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MainActivity main = openGoals();
		main.findViewById(R.id.tv_save).performClick();
		answerYes();

		// Answering yes with Bluetooth off starts the system request to enable it; a cancelled
		// result must give the toast.
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(app.getString(R.string.open_bluetooth_device), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sleepGoalGoesToTheServer() throws Exception {
		openGoals().findViewById(R.id.rl_sleep).performClick();
		// One item up from 8 reaching 9 means the sleep wheel moves in whole hours.
		drag(popup().findViewById(R.id.wheel), 1); // 8 -> 9 hours
		popup().findViewById(R.id.WheelSave).performClick();

		// No sync question is asked for sleep, so the success message is the first dialog and null
		// is passed.
		assertEquals(app.getString(R.string.success), waitForMessage(null));
		assertEquals("9", server("sleepTarget"));
		assertEquals(9, pref("total_target_sleep_key"));
	}

	/** Typed goals are kept as typed, an emptied field keeps its goal, and the wheel stops at its ends. */
	@Test
	public void editModeStoresTypedGoals() {
		MainActivity main = openGoals();
		// Edit mode shows the editable goal fields that OK hides again.
		main.findViewById(R.id.btn_notes_edit).performClick();
		((EditText) main.findViewById(R.id.et_goal_bar_step_val)).setText("150000");
		((EditText) main.findViewById(R.id.et_goal_bar_calories_val)).setText("420");
		((EditText) main.findViewById(R.id.et_goal_bar_distance_val)).setText("");
		main.findViewById(R.id.btn_notes_edit_ok).performClick();

		assertEquals(150000, pref("total_target_steps_key"));
		assertEquals(420, pref("total_target_calories_key"));
		assertEquals("150000", ((TextView) main.findViewById(R.id.goal_bar_step_val)).getText().toString());
		assertEquals("5", ((TextView) main.findViewById(R.id.goal_bar_distance_val)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.et_goal_bar_step_val).getVisibility());

		// Opening the tab again reloads the goals before the wheel is opened.
		main.findViewById(R.id.tab_goals).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.rl_step).performClick();
		// Saving the wheel without dragging shows 100000, so the typed 150000 is held at the
		// wheel's top end.
		popup().findViewById(R.id.WheelSave).performClick();
		assertEquals("100000", ((TextView) main.findViewById(R.id.goal_bar_step_val)).getText().toString());
	}
}
