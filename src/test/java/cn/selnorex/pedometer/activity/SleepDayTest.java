/*
 * Checks the sleep screens of MainActivity, chosen by the dateType extra: "4401" for the day,
 * "440101" for the report, "4402" for the week and "4403" for the month. Records go in through
 * DBService or a Band and a sync, and the screens read them back through AppServerStub. setUp
 * fixes the default time zone at GMT+8 and makes a newly registered user the current one; tearDown
 * restores the zone. Each test stores records, opens a screen with open or next, and calls
 * loaded() to wait for the server call's progress dialog to close before reading text views.
 * runUntil idles the main looper in 10 ms steps and fails after 20 seconds.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import application.GlobalApp;
import cn.technaxx.activity.R;
import band.Band;
import model.SleepData;
import server.AppServerStub;
import service.DBService;
import service.DownloadSleepDataService;
import utils.ConfigHelper;

@RunWith(RobolectricTestRunner.class)
public class SleepDayTest {

	/**
	 * TimeZone.setDefault affects the whole JVM, so the earlier zone is kept here and restored in
	 * tearDown.
	 */
	private TimeZone savedZone;

	@Before
	public void setUp() throws Exception {
		// The day view shows bed and wake times in GMT+8.
		savedZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		AppServerStub.start();
		// register returns the new user's id, which the screens send when they ask the server for
		// sleep data.
		ConfigHelper.setSharePref(RuntimeEnvironment.getApplication(), "setting", "CURRENT_USERID_ITEM",
				AppServerStub.register("sleeper@example.com", "secret1"));
	}

	@After
	public void tearDown() {
		AppServerStub.stop();
		TimeZone.setDefault(savedZone);
	}

	/** Epoch seconds of hour:minute, daysAgo days before today. */
	static long at(int daysAgo, int hour, int minute) {
		// The calendar uses the GMT+8 default from setUp. Seconds are zeroed, and the division
		// drops the milliseconds, so at(1, 1, 0) is 01:00:00 yesterday.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -daysAgo);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		return c.getTimeInMillis() / 1000L;
	}

	/** Two nights stored as a sync stores the band's records: yesterday's and the one before, begun the evening before. */
	static void storeTwoNights() {
		// Each record marks where a kind starts, as the report lines show: 3 falling asleep, 1
		// light, 2 deep and 0 awake. Yesterday's night has light spans 01:20–02:30, 04:00–05:00
		// and 05:10–07:00, giving 70 + 60 + 110 = 240 minutes, and deep 02:30–04:00, giving 90.
		List<SleepData> list = new ArrayList<SleepData>(Arrays.asList(
				new SleepData(3, at(1, 1, 0)), new SleepData(1, at(1, 1, 20)), new SleepData(2, at(1, 2, 30)),
				new SleepData(1, at(1, 4, 0)), new SleepData(0, at(1, 5, 0)), new SleepData(1, at(1, 5, 10)),
				new SleepData(0, at(1, 7, 0)),
				new SleepData(3, at(3, 22, 40)), new SleepData(1, at(3, 23, 5)), new SleepData(2, at(2, 3, 0)),
				new SleepData(0, at(2, 5, 45))));
		new DBService(RuntimeEnvironment.getApplication()).saveSleepDataList(list);
	}

	static void runUntil(BooleanSupplier done) throws InterruptedException {
		// A 20-second limit keeps a screen that never answers from hanging the test.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs the main-looper tasks due within the next 10 ms, then sleeps briefly so
			// background threads can make progress.
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(2);
		}
	}

	/** Waits until the screen's server call has answered (its progress dialog is gone). */
	static void loaded() throws InterruptedException {
		runUntil(() -> {
			// Passes only after some dialog has appeared and then closed; if no dialog ever shows,
			// runUntil times out.
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && !d.isShowing();
		});
	}

	static MainActivity open(String dateType) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("dateType", dateType);
		return opened(intent, dateType);
	}

	/** The MainActivity the given one started, opened; it shows the screen of dateType. */
	static MainActivity next(Activity from, String dateType) throws InterruptedException {
		return opened(shadowOf(from).getNextStartedActivity(), dateType);
	}

	private static MainActivity opened(Intent intent, String dateType) throws InterruptedException {
		// A screen started with another dateType fails here rather than in a later text assert.
		assertEquals(dateType, intent.getExtras().getString("dateType"));
		MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		loaded();
		return a;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void assertNight(Activity a, String hours, String mins, String goal) {
		assertEquals(hours, text(a, R.id.textview_slept_hours));
		assertEquals(mins, text(a, R.id.textview_slept_mins));
		assertEquals(goal, text(a, R.id.textview_sleep_goal));
	}

	private static void step(Activity a, int id) throws InterruptedException {
		a.findViewById(id).performClick();
		loaded();
	}

	@Test
	public void dayShowsEachNightAndStopsAtToday() throws Exception {
		storeTwoNights();
		// The day screen opens on today, so a step back is needed to reach yesterday's night.
		MainActivity a = open("4401");
		step(a, R.id.imagebutton_sub);
		// 01:00 to 07:00; light 240 min and deep 90 min of an 8 h goal.
		assertNight(a, "6", "0", "69%");
		assertEquals("01h00min", text(a, R.id.sleep_bedtime));
		assertEquals("07h00min", text(a, R.id.sleep_wakeuptime));
		// (240 + 90) / 480 is 68.75%, shown as 69%, while the hours show the whole 01:00–07:00
		// span.
		assertChart(a);
		// The date picker on the date goes to the night before.
		a.findViewById(R.id.textview_top).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		// Noon two days ago gives the date on which the earlier night ended, clear of any midnight
		// edge.
		c.setTimeInMillis(at(2, 12, 0) * 1000L);
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		loaded();
		// 22:40 to 05:45; light 235 min and deep 165 min.
		assertNight(a, "7", "5", "83%");
		// The evening it began shows no night of its own.
		step(a, R.id.imagebutton_sub);
		assertNight(a, "0", "0", "0%");
		assertEquals(View.GONE, a.findViewById(R.id.sleeptime2_layout).getVisibility());
		// Two steps forward from three days ago return to yesterday.
		step(a, R.id.imagebutton_add);
		step(a, R.id.imagebutton_add);
		assertNight(a, "6", "0", "69%");
		step(a, R.id.imagebutton_add);
		assertNight(a, "0", "0", "0%");
		assertEquals(View.GONE, a.findViewById(R.id.sleeptime2_layout).getVisibility());
		// If the next tap asks the server again, a new dialog becomes the latest; the same dialog
		// afterwards shows that no request was made.
		Dialog before = ShadowDialog.getLatestDialog();
		a.findViewById(R.id.imagebutton_add).performClick();
		assertEquals("No data after today.", ShadowToast.getTextOfLatestToast());
		assertTrue(before == ShadowDialog.getLatestDialog());
		a.findViewById(R.id.btn_right_share).performClick();
		assertEquals(ShareMsgActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The night drawn from bed to wake within the chart's height: each segment in its kind's
	 * colour, deep tallest, then light, falling asleep, awake.
	 */
	private static void assertChart(Activity a) {
		ViewGroup chart = (ViewGroup) a.findViewById(R.id.sleep_layout);
		assertEquals(1, chart.getChildCount());
		final List<String> bars = new ArrayList<String>();
		final Map<String, Float> tops = new HashMap<String, Float>();
		final float[] span = { Float.MAX_VALUE, 0, 0 };
		// Only drawRect is overridden, so just the rectangles are recorded: each colour, its top,
		// and the leftmost, rightmost and lowest edges.
		chart.getChildAt(0).draw(new Canvas() {
			@Override
			public void drawRect(float l, float t, float r, float b, Paint p) {
				bars.add(Integer.toHexString(p.getColor()));
				tops.put(Integer.toHexString(p.getColor()), t);
				span[0] = Math.min(span[0], l);
				span[1] = Math.max(span[1], r);
				span[2] = Math.max(span[2], b);
			}
		});
		// Sorting makes the check independent of drawing order; the three ff64b5f6 bars are the
		// three light spans.
		Collections.sort(bars);
		assertEquals(Arrays.asList("ff283593", "ff64b5f6", "ff64b5f6", "ff64b5f6", "ff9e9e9e", "ffffa000"), bars);
		assertEquals(0, span[0], 0.01);
		// The rightmost edge must equal the child's layout width, so the night fills the chart
		// from bed to wake.
		assertEquals(chart.getChildAt(0).getLayoutParams().width, span[1], 0.01);
		assertEquals(chart.getHeight(), span[2], 0.01);
		assertTrue(0 <= tops.get("ff283593"));
		assertTrue(tops.get("ff283593") < tops.get("ff64b5f6"));
		assertTrue(tops.get("ff64b5f6") < tops.get("ff9e9e9e"));
		assertTrue(tops.get("ff9e9e9e") < tops.get("ffffa000"));
		assertTrue(tops.get("ffffa000") < chart.getHeight());
	}

	@Test
	public void reportWeekAndMonthShowTheNights() throws Exception {
		storeTwoNights();
		MainActivity day = open("4401");
		step(day, R.id.imagebutton_sub);
		// A swipe up opens the report.
		day.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 700, 0));
		day.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 300, 0));
		MainActivity report = next(day, "440101");
		ListView list = (ListView) report.findViewById(R.id.sleep_list);
		// Seven records give six spans, one list row each, from 01:00 to 07:00.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("01:00 - 01:20   Falling asleep", list.getAdapter().getItem(0));
		assertEquals("02:30 - 04:00   Deep sleep", list.getAdapter().getItem(2));
		assertEquals("05:10 - 07:00   Light sleep", list.getAdapter().getItem(5));
		// btn_left starts a new day screen rather than returning to the old one, so next() builds
		// it.
		report.findViewById(R.id.btn_left).performClick();
		day = next(report, "4401");
		assertNight(day, "6", "0", "69%");

		// The week and month rows use this date format followed by the night's hours and minutes.
		String yesterday = new SimpleDateFormat("EEE MM-dd").format(at(1, 12, 0) * 1000L) + "   6h 0min";
		day.findViewById(R.id.tv_week).performClick();
		list = (ListView) next(day, "4402").findViewById(R.id.sleep_list);
		assertEquals(7, list.getAdapter().getCount());
		assertTrue(lines(list).contains(yesterday));
		day.findViewById(R.id.tv_months).performClick();
		list = (ListView) next(day, "4403").findViewById(R.id.sleep_list);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(at(1, 12, 0) * 1000L);
		// The month list has one row per day of yesterday's month, for example 31 for March.
		assertEquals(c.getActualMaximum(Calendar.DAY_OF_MONTH), list.getAdapter().getCount());
		assertTrue(lines(list).contains(yesterday));
	}

	private static List<Object> lines(ListView list) {
		List<Object> lines = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			lines.add(list.getAdapter().getItem(i));
		}
		return lines;
	}

	@Test
	public void addedNightShowsOnItsDay() throws Exception {
		storeTwoNights();
		Calendar day = Calendar.getInstance();
		// The app's shown day is set to three days ago, the day the added night ends on.
		day.add(Calendar.DATE, -3);
		((GlobalApp) RuntimeEnvironment.getApplication()).setCalendar(day);
		MainActivity dayView = open("4401");
		dayView.findViewById(R.id.btn_sleep_set).performClick();
		// btn_sleep_set opens a popup whose sleepWheelAdd entry starts the add screen.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.sleepWheelAdd).performClick();
		MainActivity add = Robolectric.buildActivity(MainActivity.class, shadowOf(dayView).getNextStartedActivity()).setup().get();
		TimePicker bed = (TimePicker) add.findViewById(R.id.tp_bedtime);
		TimePicker wake = (TimePicker) add.findViewById(R.id.tp_wakeup);
		bed.setCurrentHour(23);
		bed.setCurrentMinute(30);
		wake.setCurrentHour(6);
		wake.setCurrentMinute(45);
		add.findViewById(R.id.btn_sleep_save).performClick();
		// The night began the evening before and shows whole on the day it ended, not the records
		// of the next night that began that evening.
		MainActivity shown = next(add, "4401");
		// Bed at 23:30 and wake at 06:45 span 435 minutes, which is 90.6% of 480, shown as 91%.
		assertNight(shown, "7", "15", "91%");
		assertEquals("23h30min", text(shown, R.id.sleep_bedtime));
		assertEquals("06h45min", text(shown, R.id.sleep_wakeuptime));
	}

	@Test
	public void napAddsToItsDayAndTodayShowsFromALateTimeOfDay() throws Exception {
		storeTwoNights();
		// Yesterday's nap after the night: falling asleep at 13:00, light from 13:10, awake at 14:00.
		new DBService(RuntimeEnvironment.getApplication()).saveSleepDataList(Arrays.asList(
				new SleepData(3, at(1, 13, 0)), new SleepData(1, at(1, 13, 10)), new SleepData(0, at(1, 14, 0))));
		MainActivity a = open("4401");
		step(a, R.id.imagebutton_sub);
		// 6 h of night and 1 h of nap; light 290 min and deep 90 min.
		assertNight(a, "7", "0", "79%");
		assertEquals("14h00min", text(a, R.id.sleep_wakeuptime));
		// The day shown holds a later time of day than now, as when the screen stays open past midnight.
		((GlobalApp) RuntimeEnvironment.getApplication()).calendar.setTimeInMillis(at(1, 23, 59) * 1000L + 59999);
		step(a, R.id.imagebutton_add);
		assertTrue(text(a, R.id.textview_top).startsWith("Today"));
		assertNight(a, "0", "0", "0%");
	}

	@Test
	public void refusedUploadIsSentAgainLater() throws Exception {
		storeTwoNights();
		Object user = ConfigHelper.getSharePref(RuntimeEnvironment.getApplication(), "setting", "CURRENT_USERID_ITEM", 1);
		// The server knows no user "nobody", so each fetch is refused.
		ConfigHelper.setSharePref(RuntimeEnvironment.getApplication(), "setting", "CURRENT_USERID_ITEM", "nobody");
		MainActivity a = open("4401");
		step(a, R.id.imagebutton_sub);
		// A refused first fetch leaves the hour text empty instead of 0.
		assertEquals("", text(a, R.id.textview_slept_hours));
		ConfigHelper.setSharePref(RuntimeEnvironment.getApplication(), "setting", "CURRENT_USERID_ITEM", user);
		// One step back and one forward reload yesterday with the real user restored.
		step(a, R.id.imagebutton_sub);
		step(a, R.id.imagebutton_add);
		assertNight(a, "6", "0", "69%");
		// A refused fetch shows none of the night before.
		ConfigHelper.setSharePref(RuntimeEnvironment.getApplication(), "setting", "CURRENT_USERID_ITEM", "nobody");
		step(a, R.id.imagebutton_sub);
		// The refused fetch clears all three texts rather than keeping yesterday's values.
		assertNight(a, "", "", "");
		assertEquals(View.GONE, a.findViewById(R.id.sleeptime2_layout).getVisibility());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void bandSyncIsSentThenShownOrTheFailureTold() throws Exception {
		// resetLink runs first so the Band installed next starts from a fresh link.
		SleepModeTest.resetLink();
		Band band = Band.install("TX_6");
		ConfigHelper.setSharePref(RuntimeEnvironment.getApplication(), "setting", "MAC_KEY", band.address);
		ConfigHelper.setSharePref(RuntimeEnvironment.getApplication(), "setting", "CURRENT_BIND_DEVICE_ITEM", "TX_6");
		band.addSteps(at(1, 9, 0), 1000, 40, 600);
		// Each row is hour, minute and kind, the same night as yesterday's in storeTwoNights.
		for (int[] r : new int[][] { { 1, 0, 3 }, { 1, 20, 1 }, { 2, 30, 2 }, { 4, 0, 1 }, { 5, 0, 0 }, { 5, 10, 1 }, { 7, 0, 0 } }) {
			band.addSleep(at(1, r[0], r[1]), r[2]);
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.findViewById(R.id.btn_syn_all).performClick();
		// The sync page is built from the intent MainActivity started for a result, then run until
		// it finishes itself.
		ActivityController<SynDataActivity4> sync = Robolectric.buildActivity(SynDataActivity4.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup();
		runUntil(sync.get()::isFinishing);
		sync.pause().stop().destroy();
		// Back on the main screen the sync's records go to the server.
		controller.pause().resume();
		Intent started;
		// Other services may be started first, so started intents are skipped until the upload
		// service's appears.
		do {
			started = shadowOf(main).getNextStartedService();
		} while (!DownloadSleepDataService.class.getName().equals(started.getComponent().getClassName()));
		// The service runs by hand, with flags 0 and start id 1; the test waits for its success
		// broadcast.
		Robolectric.buildService(DownloadSleepDataService.class, started).create().startCommand(0, 1);
		runUntil(() -> sent(DownloadSleepDataService.DOWNLOADSLEEP_DATA_OK));

		main.findViewById(R.id.tab_sleep).performClick();
		loaded();
		step(main, R.id.imagebutton_sub);
		// The records uploaded from the band give the same 6 h and 69% as those stored directly.
		assertNight(main, "6", "0", "69%");
		// On a 1080 x 1920 screen.
		assertChart(main);
		// With the server stopped, a second start of the service fails and must show the failure
		// toast.
		AppServerStub.stop();
		Robolectric.buildService(DownloadSleepDataService.class, started).create().startCommand(0, 2);
		runUntil(() -> "Downloading the sleep data failed.".equals(ShadowToast.getTextOfLatestToast()));
	}

	private static boolean sent(String action) {
		// Scans every broadcast the application has sent so far, so a success sent before the wait
		// began still counts.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}
}
