/*
 * Exercises the data sync screens against a Band loaded with known step, sleep and heart-rate
 * records. It then checks rows in the app's SQLite tables, the preferences the sync writes, the
 * records left on the band and the home week chart. setUp resets the static link flags, installs a
 * band with 65 percent battery, and stores its address, model, serial and a 5000 step goal.
 * runSync builds a sync screen from its intent, polls the main looper until the screen finishes,
 * can inject a record mid-read through when/then, and destroys the screen. The tests cover a full
 * sync from home, a quick read of today, a silent band followed by retries, records added during a
 * read, and the background service path.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import band.Band;
import cn.technaxx.activity.R;
import model.AllRecordData;
import service.BluetoothLeService;
import service.DBService;
import service.SynBlueToothDataService;
import utils.ConfigHelper;
import utils.PublicData;
import utils.TimesrUtils;

@RunWith(RobolectricTestRunner.class)
public class SyncDataTest {

	private Band band;

	@Before
	public void setUp() {
		BluetoothLeService.isConnected = false;
		BluetoothLeService.mDeviceAddress = "";
		BluetoothLeService.SendTimeOut = false;
		PublicData.isSynningSportData = false;
		SynBlueToothDataService.isInAutoSynMode = false;
		band = Band.install("TX_6");
		// Shows up as top_hint_battery_key after a full sync and as "65%" on the quick read
		// screen.
		band.battery = 65;
		pref("MAC_KEY", band.address);
		pref("CURRENT_BIND_DEVICE_ITEM", "TX_6");
		pref("CURRENT_BIND_ID_ITEM", band.serial);
		// This is the goal for the quick read percentage: today's 1500 steps over 5000 gives 30%.
		pref("total_target_steps_key", 5000);
	}

	private static void pref(String key, Object value) {
		ConfigHelper.setSharePref(RuntimeEnvironment.getApplication(), "setting", key, value);
	}

	private static Object read(String key, int type) {
		return ConfigHelper.getSharePref(RuntimeEnvironment.getApplication(), "setting", key, type);
	}

	/** Epoch seconds of hour:10 local time, daysAgo days before today. */
	private static long at(int daysAgo, int hour) {
		// Calendar.add rolls over month and year borders, so daysAgo 5 on the 2nd lands in the
		// previous month.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -daysAgo);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 10);
		c.set(Calendar.SECOND, 0);
		// Milliseconds are reduced to epoch seconds, the unit passed to the band's add methods.
		return c.getTimeInMillis() / 1000L;
	}

	/** Steps today (1200 + 300), 2 days ago (4000) and 5 days ago (700); a night; two heart rates, one given twice. */
	private void giveRecords() {
		// Today's two records add up to 1500 steps and 62 calories, the totals that a full sync
		// and the quick read report.
		band.addSteps(at(0, 9), 1200, 50, 600);
		band.addSteps(at(0, 10), 300, 12, 120);
		band.addSteps(at(2, 8), 4000, 160, 2400);
		band.addSteps(at(5, 18), 700, 30, 400);
		band.addSleep(at(1, 1), 1);
		band.addSleep(at(1, 3), 2);
		band.addSleep(at(1, 6), 3);
		band.addHeartRate(at(0, 7), 72);
		band.addHeartRate(at(0, 8), 81);
		// This reading is one second later with the same rate; the three readings end up as two
		// heart_rate rows.
		band.addHeartRate(at(0, 8) + 1, 81);
	}

	private static int rows(String table) {
		Cursor c = new DBService(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT COUNT(*) FROM " + table, null);
		// COUNT(*) always yields exactly one row, so moveToFirst needs no check.
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	private static void runUntil(BooleanSupplier done) throws InterruptedException {
		// Sets a 60 s wall-clock limit; the assertion fails the test rather than looping forever
		// if the screen never finishes.
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Advances main-looper time in 10 ms steps, and the short sleep gives threads other
			// than the main one real time to run.
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(2);
		}
	}

	/** Runs the full sync screen until it closes; returns it. */
	private static Activity runSync(Intent intent) throws Exception {
		return runSync(intent, () -> false, null);
	}

	/**
	 * Runs the sync screen the intent names until it closes, running then once when() holds, and
	 * destroys it a second later, as a phone does; returns it.
	 */
	private static Activity runSync(Intent intent, BooleanSupplier when, Runnable then) throws Exception {
		// The activity class is resolved from the intent's component name, so one helper drives
		// SynDataActivity4, SynDataActivityThree or any screen an intent names.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		final Activity a = c.get();
		runUntil(() -> a.isFinishing() || when.getAsBoolean());
		// This branch is reached only if the screen is still open when when() first holds. The
		// single-argument overload's when is never true, so its null then is never run.
		if (!a.isFinishing()) {
			then.run();
			runUntil(a::isFinishing);
		}
		// One more second of looper time runs before teardown, as a phone leaves a finished screen
		// briefly before destroying it.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		c.pause().stop().destroy();
		return a;
	}

	/** Whether the band has been asked for its count of step (1) or sleep (2) records. */
	private boolean asked(int kind) {
		byte[] f = band.lastFrame(0x30);
		// The fourth byte of the 0x30 frame gives the kind asked for; a null frame means no count
		// request has been sent yet.
		return f != null && f[3] == kind;
	}

	private static int finishData(Activity a) {
		ShadowActivity s = shadowOf(a);
		// Every sync screen here ends with result code 333. A missing IS_FINISH_DATA extra returns
		// -9, which matches neither 0 nor 1 in the callers' assertions.
		assertEquals(333, s.getResultCode());
		return s.getResultIntent().getIntExtra("IS_FINISH_DATA", -9);
	}

	@Test
	public void fullSyncFromHomeStoresRecordsAndTheWeekShowsThem() throws Exception {
		giveRecords();
		MainActivity main = MainActivityTest.open("");
		TabSportsNewStepWeekActivity home = (TabSportsNewStepWeekActivity) MainActivityTest.shown(main);
		main.findViewById(R.id.btn_syn_all).performClick();
		// The sync button starts SynDataActivity4 for a result; Robolectric does not launch it, so
		// its intent is run directly below.
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SynDataActivity4.class.getName(), asked.intent.getComponent().getClassName());

		Activity sync = runSync(asked.intent);
		assertEquals(1, finishData(sync));
		// Expects four step records, three sleep records and two distinct heart readings; the
		// band's lists are empty afterwards.
		assertEquals(4, rows("sports_data"));
		assertEquals(3, rows("sleep_data"));
		assertEquals(2, rows("heart_rate"));
		assertTrue(band.steps.isEmpty() && band.sleep.isEmpty() && band.heart.isEmpty());
		// Type 2 reads an int and type 1 a String, matching the values these keys hold.
		assertEquals(1500, read("cur_steps_total", 2));
		assertEquals(62, read("cur_calories_total", 2));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), read("lastsynced_total_date_key", 1));
		assertEquals(65, read("top_hint_battery_key", 2));

		// Hands the sync's result to the main screen as Android would before the home week is read
		// back.
		shadowOf(main).receiveResult(asked.intent, 333, shadowOf(sync).getResultIntent());
		List<AllRecordData> week = home.getWeekData();
		// Days run oldest first and today last: 700 five days ago at index 1, 4000 two days ago at
		// index 4, and 1500 today at index 6.
		int[] expected = { 0, 700, 0, 0, 4000, 0, 1500 };
		for (int i = 0; i < 7; i++) {
			assertEquals(expected[i], week.get(i).steps);
		}
		assertEquals(new SimpleDateFormat("dd.MM").format(new Date()), week.get(6).date);
		// Draw the chart: a bar for each of the three days with steps, none for the others.
		final int lineColor = main.getResources().getColor(R.color.draw_line_color);
		final int[] bars = { 0 };
		// Counts drawRect calls whose paint is not the line color and drops text drawing; each day
		// with steps should draw one bar, giving 3.
		Canvas canvas = new Canvas() {
			@Override
			public void drawRect(float l, float t, float r, float b, Paint p) {
				if (p.getColor() != lineColor) {
					bars[0]++;
				}
			}

			@Override
			public void drawText(String text, float x, float y, Paint p) {
			}
		};
		FrameLayout chart = (FrameLayout) main.findViewById(R.id.step_week_chart);
		assertEquals(1, chart.getChildCount());
		chart.getChildAt(0).draw(canvas);
		assertEquals(3, bars[0]);
	}

	@Test
	public void quickReadShowsTodayAndStoresIt() throws Exception {
		giveRecords();
		MainActivity main = MainActivityTest.open("");
		main.findViewById(R.id.btn_syn_today).performClick();
		// The quick read button starts a screen for a result, and that screen is built from its
		// intent here.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		final ActivityController<SynDataActivity2> c = Robolectric.buildActivity(SynDataActivity2.class, intent).setup();
		final SynDataActivity2 a = c.get();
		final TextView steps = (TextView) a.findViewById(R.id.textview_today_steps);
		runUntil(() -> steps.getText().length() > 0);
		assertEquals("65%", ((TextView) a.findViewById(R.id.textview_battery)).getText().toString());
		// 1500 steps against the 5000 goal is 30%.
		assertEquals("Today you reached 30% of your goal.", steps.getText().toString());
		Cursor row = new DBService(a).getReadableDatabase().rawQuery(
				"SELECT date_time_stamp, steps, cal FROM sports_every_date", null);
		assertTrue(row.moveToFirst());
		// One sports_every_date row, keyed by the start of today, holds the day's total steps and
		// calories.
		assertEquals(TimesrUtils.getTimesMorning(Calendar.getInstance()), row.getLong(0));
		assertEquals(1500, row.getInt(1));
		assertEquals(62, row.getInt(2));
		row.close();
		runUntil(a::isFinishing);
		assertEquals(333, shadowOf(a).getResultCode());
		// The quick read leaves all four step records on the band.
		assertEquals(4, band.steps.size());
	}

	@Test
	public void silentBandFailsAndNoRecordIsStoredTwice() throws Exception {
		giveRecords();
		band.silent = true;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SynDataActivity4.class);
		Activity failed = runSync(intent);
		// A band that never answers ends the sync with IS_FINISH_DATA 0, stores no step rows and
		// leaves the last sync date empty.
		assertEquals(0, finishData(failed));
		assertEquals(0, rows("sports_data"));
		assertEquals("", read("lastsynced_total_date_key", 1));

		band.silent = false;
		// This run reads and deletes the records the failed run left, so the database already
		// holds them before giveRecords repeats them.
		runSync(intent);
		// A band that kept its records (its delete was lost) gives them again.
		giveRecords();
		assertEquals(1, finishData(runSync(intent)));
		assertEquals(4, rows("sports_data"));
		assertEquals(3, rows("sleep_data"));
		assertEquals(2, rows("heart_rate"));
		// 1200 + 300 + 4000 + 700 = 6200 over the week, the same as a single sync stores, so the
		// repeated records added no steps.
		assertEquals(6200, new DBService(failed).getSportsStepsSum(at(6, 0), at(0, 23)));
	}

	@Test
	public void recordsMadeWhileTheBandIsReadStayOnIt() throws Exception {
		recordsMadeWhileRead(SynDataActivity4.class);
	}

	@Test
	public void recordsMadeWhileTheBandIsReadStayOnItWithSyncScreenThree() throws Exception {
		recordsMadeWhileRead(SynDataActivityThree.class);
	}

	private void recordsMadeWhileRead(Class<? extends Activity> screen) throws Exception {
		giveRecords();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		// A step record made after the band counted its steps: the sync stops, storing and deleting none.
		runSync(intent, () -> asked(1), () -> band.addSteps(at(0, 11), 100, 4, 60));
		assertEquals(5, band.steps.size());
		assertEquals(0, rows("sports_data"));
		// A sleep record made after the band counted its nights: the steps are stored, the nights kept.
		runSync(intent, () -> asked(2), () -> band.addSleep(at(1, 7), 1));
		assertEquals(5, rows("sports_data"));
		assertEquals(4, band.sleep.size());
		assertEquals(0, rows("sleep_data"));
		// The next sync, with a new step record, reads them all and ends with the time set.
		band.addSteps(at(0, 12), 50, 2, 30);
		// Cleared so that the final check proves this sync wrote the date itself.
		pref("lastsynced_total_date_key", "");
		assertEquals(1, finishData(runSync(intent)));
		assertEquals(4, rows("sleep_data"));
		assertTrue(band.steps.isEmpty() && band.sleep.isEmpty());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), read("lastsynced_total_date_key", 1));
	}

	@Test
	public void backgroundServiceRunsTheSyncWithTheFlagUp() throws Exception {
		giveRecords();
		pref("heightunit", "0"); // inches, with no height stored yet
		// startCommand(0, 1) runs the service's start path once, and that path launches
		// SynDataActivity4 as its next activity.
		Robolectric.buildService(SynBlueToothDataService.class).create().startCommand(0, 1);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SynDataActivity4.class.getName(), started.getComponent().getClassName());
		ActivityController<SynDataActivity4> c = Robolectric.buildActivity(SynDataActivity4.class, started).setup();
		// The flag is up while the screen the service started is running, and down once that
		// screen is destroyed.
		assertTrue(SynBlueToothDataService.isInAutoSynMode);
		runUntil(c.get()::isFinishing);
		c.pause().stop().destroy();
		assertFalse(SynBlueToothDataService.isInAutoSynMode);
		assertEquals(4, rows("sports_data"));
	}
}
