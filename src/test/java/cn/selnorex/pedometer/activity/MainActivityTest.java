/*
 * Checks MainActivity's routing: which fragment the "dateType" extra, each tab and each settings
 * row put into main_content, which activities and services it starts, and how the step week chart
 * scales its bars. Before each test the BluetoothLeService class is passed to Band.serve. open
 * builds the activity with an optional "dateType" extra through setup(), and shown idles the main
 * looper before reading the fragment, so pending fragment transactions have run.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.technaxx.activity.R;
import band.Band;
import model.AllRecordData;
import UI.StepRecordWeekView;
import service.BluetoothLeService;
import service.DownloadSleepDataService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void bandServiceRuns() {
		Band.serve(BluetoothLeService.class);
	}

	static MainActivity open(String dateType) {
		Intent intent = new Intent();
		// A null type leaves the intent without extras, while "" puts an empty string; both are
		// expected to show the step week screen.
		if (dateType != null) {
			Bundle bundle = new Bundle();
			bundle.putString("dateType", dateType);
			intent.putExtras(bundle);
		}
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	static Fragment shown(MainActivity main) {
		// Idling first lets committed fragment transactions run before the container is read.
		ShadowLooper.idleMainLooper();
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	@Test
	public void eachDateTypeOpensItsScreen() {
		// A LinkedHashMap keeps the listed order and accepts the null key.
		Map<String, Class<?>> screens = new LinkedHashMap<String, Class<?>>();
		screens.put(null, TabSportsNewStepWeekActivity.class);
		screens.put("", TabSportsNewStepWeekActivity.class);
		screens.put("4401", TabSportsNewSleepDayActivity.class);
		screens.put("440101", TabSportsNewSleepReportActivity.class);
		screens.put("4402", TabSportsNewSleepWeekActivity.class);
		screens.put("4403", TabSportsNewSleepMonthActivity.class);
		screens.put("4404", TabSportsNewSleepAddActivity.class);
		screens.put("settings_item_key", TabSettingsActivity.class);
		screens.put("remind_item_key", NotificationActivity.class);
		screens.put("AboutBack", AboutAppActivity.class);
		screens.put("GoTOimpressum", AboutImpressum.class);
		screens.put("GoTOdateensch", AboutDateensch.class);
		for (Map.Entry<String, Class<?>> screen : screens.entrySet()) {
			// The key is the assertion message, so a failure names the date type; each entry opens
			// a fresh activity.
			assertSame(screen.getKey(), screen.getValue(), shown(open(screen.getKey())).getClass());
		}
	}

	@Test
	public void tabsOpenTheirSections() {
		MainActivity main = open("");
		// All four tabs are clicked on one activity, so each switch starts from the screen the
		// previous tab left.
		int[] tabs = { R.id.tab_sleep, R.id.tab_goals, R.id.tab_settings, R.id.tab_steps };
		Class<?>[] sections = { TabSportsNewSleepDayActivity.class, TabGoalsActivity.class, TabSettingsActivity.class,
				TabSportsNewStepWeekActivity.class };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			assertSame(sections[i], shown(main).getClass());
		}
	}

	@Test
	public void settingsRowsOpenEachSettingsScreen() {
		int[] fragmentRows = { R.id.settings_profile, R.id.settings_notifications, R.id.settings_advanced,
				R.id.settings_timeformat, R.id.settings_about };
		Class<?>[] fragments = { BaseSettingActivity.class, NotificationActivity.class, AdvancedActivity.class,
				TimeFormatActivity.class, AboutAppActivity.class };
		for (int i = 0; i < fragmentRows.length; i++) {
			// A fresh activity per row, so each click starts from the settings screen.
			MainActivity main = open("settings_item_key");
			shown(main).getView().findViewById(fragmentRows[i]).performClick();
			assertSame(fragments[i], shown(main).getClass());
		}
		// These rows start activities instead of swapping the fragment, so the next started
		// intent's class is checked.
		int[] activityRows = { R.id.settings_band, R.id.settings_reset, R.id.settings_web };
		// No band bound: the band row opens the model choice first.
		Class<?>[] activities = { TurnOnZefit.class, ReSetDeviceActivity.class, ShowWebActivity.class };
		for (int i = 0; i < activityRows.length; i++) {
			MainActivity main = open("settings_item_key");
			shown(main).getView().findViewById(activityRows[i]).performClick();
			assertEquals(activities[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** About, Impressum and back to About; the return button of a fragment layout reaches the fragment. */
	@Test
	public void aboutPagesAndBack() {
		MainActivity about = open("AboutBack");
		// The Impressum row starts a new MainActivity with "GoTOimpressum" and finishes the About
		// screen.
		shown(about).getView().findViewById(R.id.impressum_Relayl).performClick();
		Intent next = shadowOf(about).getNextStartedActivity();
		assertEquals("GoTOimpressum", next.getExtras().getString("dateType"));
		assertTrue(about.isFinishing());

		// The next screen is built from the intent that was started, following the real hop.
		MainActivity impressum = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Fragment page = shown(impressum);
		assertEquals("file:///android_asset/impressum_es.html",
				shadowOf((WebView) page.getView().findViewById(R.id.about_app_Context1)).getLastLoadedUrl());
		// The return button sits in the fragment's layout; its click must lead back with
		// "AboutBack".
		page.getView().findViewById(R.id.btn_left).performClick();
		assertEquals("AboutBack", shadowOf(impressum).getNextStartedActivity().getExtras().getString("dateType"));

		MainActivity again = open("AboutBack");
		// Returning from About leads to the settings screen.
		shown(again).getView().findViewById(R.id.btn_left).performClick();
		assertEquals("settings_item_key", shadowOf(again).getNextStartedActivity().getExtras().getString("dateType"));
	}

	@Test
	public void shareButtonOfTheSleepScreenOpensTheShareScreen() {
		MainActivity main = open("4401");
		shown(main).getView().findViewById(R.id.btn_right_share).performClick();
		assertEquals(ShareMsgActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newSyncRecordsStartTheSleepUploadOnce() {
		// The static flag is set before the activity opens; opening it starts the sleep download
		// service and clears the flag.
		MainActivity.isNeedUploadSleep = true;
		MainActivity main = open("");
		assertEquals(DownloadSleepDataService.class.getName(),
				shadowOf(main).getNextStartedService().getComponent().getClassName());
		assertFalse(MainActivity.isNeedUploadSleep);
	}

	/** The week chart scales each week to its own highest day, also a lower week after a higher one. */
	@Test
	public void weekChartScalesEachWeekToItsHighestDay() {
		MainActivity main = open("");
		// The chart view is the first child of the step_week_chart container.
		StepRecordWeekView chart = (StepRecordWeekView) ((ViewGroup) main.findViewById(R.id.step_week_chart)).getChildAt(0);
		final int lineColor = main.getResources().getColor(R.color.draw_line_color);
		// For each week, the top of the last rectangle drawn in a color other than the line color.
		final float[] tops = new float[2];
		for (final int week : new int[] { 0, 1 }) {
			List<AllRecordData> days = new ArrayList<AllRecordData>();
			// Seven days with empty dates; only day 3 gets steps below.
			for (int i = 0; i < 7; i++) {
				days.add(new AllRecordData());
				days.get(i).date = "";
			}
			days.get(3).steps = week == 0 ? 8000 : 2000;
			chart.setData2(days);
			// The canvas records rectangle tops and ignores text, so drawing only collects where
			// the bars end.
			chart.draw(new Canvas() {
				@Override
				public void drawRect(float l, float t, float r, float b, Paint p) {
					if (p.getColor() != lineColor) {
						tops[week] = t;
					}
				}

				@Override
				public void drawText(String text, float x, float y, Paint p) {
				}
			});
		}
		// Equal tops mean the 8000-step week and the 2000-step week each draw their highest day to
		// the same height; a scale kept from the first week would put the 2000 bar's top lower on
		// screen.
		assertEquals(tops[0], tops[1], 0.01);
	}
}
