/*
 * Drives the settings pages of MainActivity under Robolectric and checks that each choice reaches
 * three places: the Band object, the user's record in AppServerStub and the "setting" shared
 * preferences. setUp starts the server, registers and logs in a user and binds a band before every
 * test, and tearDown stops the server. A test opens a page through openSettings or openRow, taps
 * rows, confirms the sync question through yes(), and then reads band fields, server JSON through
 * server() and preferences through pref(). openSettings and yes are static so other test classes
 * reuse them. openRow leaves the activity in main, which pickTime and the later taps depend on.
 */
package cn.selnorex.pedometer.activity;

import static cn.selnorex.pedometer.activity.GoalsTabTest.bindBand;
import static cn.selnorex.pedometer.activity.GoalsTabTest.waitForMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import band.Band;
import cn.technaxx.activity.R;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.AppServerStub;
import utils.ConfigHelper;
import utils.PublicData;

/** The advanced settings page with a stand-in band bound and the server stand-in running. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAdvancedTest {

	/**
	 * The same address registers the user in setUp and fetches the user's record in server(), so
	 * both must agree.
	 */
	static final String EMAIL = "sam@example.com";

	private Context app;
	private Band band;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// The server has to run before register and saveLoginData, which read the user's record
		// from it; the band is bound last and kept for the asserts on what it received.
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

	/** Opens settings, then the given row of the list. */
	static MainActivity openSettings(int row) {
		// setup() runs create, start and resume, so the settings tab exists before it is clicked.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_settings).performClick();
		// Idling the main looper runs the work the tab click posted before the row is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Opens the advanced list (it shows preset sleep first) and taps a row of it. */
	private void openRow(int id) {
		main = openSettings(R.id.settings_advanced);
		// The advanced list opens on the preset sleep page, so that row needs no tap. Any other
		// row is reached by first going back through btn_left2, which must be visible at that
		// point.
		if (id != R.id.sv_sleepSet) {
			assertEquals(View.VISIBLE, main.findViewById(R.id.btn_left2).getVisibility());
			main.findViewById(R.id.btn_left2).performClick();
			main.findViewById(id).performClick();
		}
	}

	/** Answers yes to "synchronise with the band?" and waits for the result message. */
	static String yes() throws InterruptedException {
		// The question dialog is passed to waitForMessage as the dialog seen before the result, so
		// its own text is not taken as the answer.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return waitForMessage(ask);
	}

	private void pickTime(int row, int hour, int minute) {
		main.findViewById(row).performClick();
		// The row click has just opened the picker, so it is the latest dialog; the positive
		// button hands the updated time to the page.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private JSONObject server(String key) throws Exception {
		// Reads the named sub-object of the user's record as the server holds it at call time, so
		// each call sees the latest upload.
		return AppServerStub.userData(EMAIL).getJSONObject(key);
	}

	private Object pref(String key, int type) {
		// The type argument picks the stored kind; in these tests 1 reads back a String, 2 an int
		// and 4 a boolean.
		return ConfigHelper.getSharePref(app, "setting", key, type);
	}

	@Test
	public void eachBrightnessLevelReachesTheBand() throws Exception {
		// Tapping the first level syncs it at once, with no question, so the message comes without
		// a yes().
		openRow(R.id.img_bri01);
		assertEquals(app.getString(R.string.success), waitForMessage(null));
		// The band gets the level minus one while the preference keeps the level: level 1 gives
		// brightness 0, and level 3 gives brightness 2 with BRIGHTNESS_ITEM_KEY 3.
		assertEquals(0, band.brightness);
		int[] ids = { R.id.img_bri02, R.id.img_bri03 };
		for (int level = 2; level <= 3; level++) {
			// Taking the latest dialog before each click makes waitForMessage wait for this
			// level's message rather than the previous one's.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			main.findViewById(ids[level - 2]).performClick();
			assertEquals(app.getString(R.string.success), waitForMessage(before));
			assertEquals(level - 1, band.brightness);
			assertEquals(level, pref("BRIGHTNESS_ITEM_KEY", 2));
		}
	}

	@Test
	public void presetSleepGoesToBandAndServer() throws Exception {
		openRow(R.id.sv_sleepSet);
		savePresetSleep(22, 30, 6, 45);
		// The server keeps zero-padded HH:mm strings, so a wake time of 6:45 arrives as "06:45".
		assertEquals("22:30", server("sleepTime").getString("startTime"));
		assertEquals("06:45", server("sleepTime").getString("endTime"));
		assertEquals("1", server("sleepTime").getString("status"));
		assertEquals(true, pref("AUTOSLEEP_SW_ITEM_KEY", 4));
	}

	@Test
	public void inactivityReminderWithTwoWeekdays() throws Exception {
		openRow(R.id.layout_inactivity);
		// The reminder switch starts off; this click turns it on, or the save would carry an off
		// reminder.
		main.findViewById(R.id.cbx_inactivitysw).performClick();
		((Spinner) main.findViewById(R.id.intervalSpn)).setSelection(3); // 1 hour
		// The first and third weekday toggles give the 1s in the repeat string "1010000" checked
		// below.
		main.findViewById(R.id.togglebutton_time1).performClick();
		main.findViewById(R.id.togglebutton_time3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.tv_save).performClick();

		assertEquals(app.getString(R.string.success), yes());
		// on | days 1 and 3, 60 min, 10:00 to 20:00
		assertArrayEquals(new byte[] { 0x6E, 1, 0x43, 1, (byte) 0x85, 60, 10, 0, 20, 0, 100, 0, (byte) 0x8F }, band.inactivity);
		// The interval reaches the server as minutes in a string, so the one-hour spinner entry
		// becomes "60".
		assertEquals("60", server("stayRemind").getString("interval"));
		assertEquals("1010000", server("stayRemind").getString("repeat"));
		assertEquals("1010000", pref("INACTIVITY_WEEKS_KEY", 1));
	}

	@Test
	public void aFailedFormatSyncLeavesTheChosenIntervalAlone() throws Exception {
		openRow(R.id.layout_timeformat);
		band.silent = true; // the format sync will time out
		main.findViewById(R.id.layout_timeformat_24).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The positive answer starts the format sync, which the silent band leaves unanswered
		// until it times out.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((ProgressDialog) ShadowDialog.getLatestDialog()).cancel(); // back: the user does not wait

		// The inactivity page is changed while the format sync is still pending, so its failure
		// arrives after the interval has been chosen.
		main.findViewById(R.id.btn_left2).performClick();
		main.findViewById(R.id.layout_inactivity).performClick();
		main.findViewById(R.id.cbx_inactivitysw).performClick();
		((Spinner) main.findViewById(R.id.intervalSpn)).setSelection(3); // 1 hour
		main.findViewById(R.id.togglebutton_time2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The failure message still belongs to the format sync; the next assert shows that it did
		// not move the spinner away from the chosen entry.
		assertEquals(app.getString(R.string.setting_failed), waitForMessage(ask)); // the format timeout
		assertEquals(3, ((Spinner) main.findViewById(R.id.intervalSpn)).getSelectedItemPosition());

		// With the band answering again, the save sends the chosen 60 minutes, found at index 5 of
		// the inactivity frame.
		band.silent = false;
		main.findViewById(R.id.tv_save).performClick();
		assertEquals(app.getString(R.string.success), yes());
		assertEquals(60, band.inactivity[5]);
		assertEquals("60", server("stayRemind").getString("interval"));
	}

	@Test
	public void presetSleepOnATx5WhenTheAdvancedPageIsMadeAgain() throws Exception {
		// Band.install replaces the band bound in setUp; the three preferences and
		// PublicData.mBindDeviceType then point the app at the new model.
		band = Band.install("TX_5");
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", band.serial);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_DEVICE_ITEM", band.model);
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", band.address);
		PublicData.mBindDeviceType = band.model;
		openRow(R.id.sv_sleepSet); // the first page changes the shared type to the TX_6 protocol
		openRow(R.id.sv_sleepSet); // a new MainActivity makes the page again
		savePresetSleep(23, 15, 7, 0);
		assertEquals(null, band.lastFrame(0x20)); // the L28H command, which a TX_5 does not know
	}

	/** Switches preset sleep on, picks the times and saves; the band takes them. */
	private void savePresetSleep(int bedHour, int bedMinute, int wakeHour, int wakeMinute) throws Exception {
		// Preset sleep is switched on first, so the picked times are saved as an active window.
		main.findViewById(R.id.btn_sleepsw).performClick();
		pickTime(R.id.layout_sleep_bedtime, bedHour, bedMinute);
		pickTime(R.id.layout_sleep_wakeuptime, wakeHour, wakeMinute);
		main.findViewById(R.id.tv_save).performClick();

		assertEquals(app.getString(R.string.success), yes());
		// band.sleepWindow holds bed hour, bed minute, wake hour and wake minute in that order.
		assertArrayEquals(new int[] { bedHour, bedMinute, wakeHour, wakeMinute }, band.sleepWindow);
	}

	@Test
	public void inactivityReminderWithNoWeekdayIsRefused() {
		openRow(R.id.layout_inactivity);
		// No weekday toggle is set before the save, so the page should refuse it after the
		// confirmation.
		main.findViewById(R.id.tv_save).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(app.getString(R.string.select_day_no), ShadowToast.getTextOfLatestToast());
		// band.inactivity stays null because no frame was sent to the band.
		assertEquals(null, band.inactivity);
	}

	@Test
	public void callAlertsOffThenOn() throws Exception {
		// Call alerts start on, so the first tap turns them off and the second turns them back on.
		ConfigHelper.setSharePref(app, "setting", "is_call_push", true);
		openRow(R.id.layout_pushset);
		main.findViewById(R.id.togCall).performClick();
		assertEquals(app.getString(R.string.success), yes());
		// Frames are looked up by their command byte 0xB0; between off and on, only the fourth
		// byte differs.
		assertArrayEquals(new byte[] { 0x6E, 1, (byte) 0xB0, 0, (byte) 0x8F }, band.lastFrame(0xB0));
		assertEquals(false, pref("is_call_push", 4));

		main.findViewById(R.id.togCall).performClick();
		assertEquals(app.getString(R.string.success), yes());
		assertArrayEquals(new byte[] { 0x6E, 1, (byte) 0xB0, 9, (byte) 0x8F }, band.lastFrame(0xB0));
		assertEquals(true, pref("is_call_push", 4));
	}

	@Test
	public void twelveHoursWithTheDateShown() throws Exception {
		openRow(R.id.layout_timeformat);
		main.findViewById(R.id.layout_timeformat_12_date).performClick();

		assertEquals(app.getString(R.string.success), yes());
		assertEquals(0x01 | 0x04, band.displayBits); // 12 h, date, km
		// The 12-hour-with-date choice is stored as "12_d", next to the plain "24" and "12" of the
		// other tests.
		assertEquals("12_d", pref("time_format_key", 1));
	}

	@Test
	public void kilometresThenMilesReachTheBand() throws Exception {
		// A height of 175 with heightunit "1" is the metric starting point that the switch to
		// miles converts.
		ConfigHelper.setSharePref(app, "setting", "info_height", "175");
		ConfigHelper.setSharePref(app, "setting", "heightunit", "1");
		openRow(R.id.sv_advanced);
		((ViewGroup) main.findViewById(R.id.layout_dateform).getParent()).getChildAt(3).performClick(); // length units
		((View) main.findViewById(R.id.iv_lengthunits1).getParent()).performClick();
		assertEquals(app.getString(R.string.cent_kilometers), pref("length_unit_key", 1));
		((View) main.findViewById(R.id.iv_lengthunits2).getParent()).performClick();
		assertEquals(app.getString(R.string.feetmiles), pref("length_unit_key", 1));
		assertEquals("0", pref("heightunit", 1)); // what the profile, the goals tab and the band read
		// 175 / 2.54 is 68.9, which is stored as "68", so the conversion drops the fraction rather
		// than rounding.
		assertEquals("68", pref("info_height", 1)); // 175 cm in inches

		main.findViewById(R.id.btn_left2).performClick();
		main.findViewById(R.id.layout_timeformat).performClick();
		main.findViewById(R.id.layout_timeformat_24).performClick();
		assertEquals(app.getString(R.string.success), yes());
		// The 24-hour frame with miles carries only 0x02, with neither the 12-hour bit nor the
		// day-first bit set.
		assertEquals(0x02, band.displayBits); // 24 h, miles
	}

	@Test
	public void pickACountry() {
		openRow(R.id.layout_country);
		// The country page is built from the intent MainActivity started, because Robolectric
		// records the start without running the activity.
		CountryActivity country = Robolectric.buildActivity(CountryActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = country.findViewById(R.id.country_list);
		// A Locale with an empty language gives the country's name in the default locale, the form
		// the list shows; the loop scans rows until that name matches.
		String germany = new Locale("", "DE").getDisplayCountry();
		int row = 0;
		while (!germany.equals(list.getItemAtPosition(row))) row++;
		shadowOf(list).performItemClick(row);
		// The preference keeps the region code "DE" rather than the shown name, and the page
		// closes after the pick.
		assertEquals("DE", pref("country_key", 1));
		assertEquals(true, country.isFinishing());
	}

	@Test
	public void timeAndUnitsPageSendsTheDayOrderThenTwelveHours() throws Exception {
		// Both values are stored before the page opens, so the page starts from 24 hours and date
		// format 2.
		ConfigHelper.setSharePref(app, "setting", "time_format_key", "24");
		ConfigHelper.setSharePref(app, "setting", "DATE_TYPE_ITEM_KEY", 2);
		main = openSettings(R.id.settings_timeformat);
		main.findViewById(R.id.layout_daymonth).performClick();
		assertEquals(app.getString(R.string.success), yes());
		assertEquals(0x04, band.displayBits); // 24 h as stored, km, day before month
		assertEquals("24", pref("time_format_key", 1));
		assertEquals(2, pref("DATE_TYPE_ITEM_KEY", 2)); // the date format of the advanced page stays

		main.findViewById(R.id.layout_timeformat_12).performClick();
		assertEquals(app.getString(R.string.success), yes());
		// 0x05 is the earlier 0x04 with the 12-hour bit 0x01 added, so the day-first order is sent
		// again alongside the new format.
		assertEquals(0x05, band.displayBits); // 12 h, km, day before month
		assertEquals("12", pref("time_format_key", 1));
	}

	@Test
	public void timeAndUnitsPageOfATx7PicksADateFormat() throws Exception {
		band = Band.install("TX-7");
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", band.serial);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_DEVICE_ITEM", band.model);
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", band.address);
		main = openSettings(R.id.settings_timeformat);
		View row = main.findViewById(R.id.layout_dateformat_mdw);
		// The date format row must be on screen for this model before it is tapped.
		assertTrue(row.isShown());
		row.performClick();
		assertEquals(app.getString(R.string.success), yes());
		assertEquals(0x04, band.displayBits); // date format 2, km
		assertEquals(2, pref("DATE_TYPE_ITEM_KEY", 2));
	}
}
