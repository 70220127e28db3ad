/*
 * Runs DBService on Robolectric's SQLite. One test checks that sports cache rows with the same key
 * add up and are deleted by day. The other checks that the sleep cache reports an empty range,
 * keeps a repeated record once and returns only the days asked.
 */
package service;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import model.SleepData;
import model.SportDataCache;

@RunWith(RobolectricTestRunner.class)
public class SyncDBServiceTest {

	@Test
	public void hourlyBucketsAddUpAndAreDeletedByDay() {
		DBService db = new DBService(RuntimeEnvironment.getApplication());
		long day = 20516; // 2026-03-04 as a day number
		db.saveSportsCacheData(Arrays.asList(new SportDataCache(day, 9, 100, 5, 70f),
				new SportDataCache(day + 1, 9, 40, 2, 28f)));
		// This row has the same day and second value as the first, so it is added into that row,
		// giving 100 + 50 = 150 steps, 5 + 3 = 8 cal and 70 + 35 = 105 dis.
		db.saveSportsCacheData(Arrays.asList(new SportDataCache(day, 9, 50, 3, 35f)));
		Cursor c = db.getReadableDatabase().rawQuery("SELECT steps, cal, dis FROM sports_cache WHERE date = ?",
				new String[] { String.valueOf(day) });
		c.moveToFirst();
		assertEquals(150, c.getInt(0));
		assertEquals(8, c.getInt(1));
		assertEquals(105f, c.getFloat(2), 0.01f);
		c.close();

		// The date strings are matched against the stored day numbers, so only the next day's row
		// is left.
		db.delSportsCacheData("2026-03-04", "2026-03-04");
		c = db.getReadableDatabase().rawQuery("SELECT date FROM sports_cache", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(day + 1, c.getLong(0));
		c.close();
	}

	@Test
	public void sleepCacheReportsEmptyDaysAndKeepsToTheDaysAsked() {
		DBService db = new DBService(RuntimeEnvironment.getApplication());
		// A one-element array serves as an out-parameter for the read status.
		int[] status = new int[1];
		assertEquals(0, db.getSleepCacheDataList("2026-03-03", "2026-03-04", status).size());
		assertEquals(DBService.SLEEP_CACHE_EMPTY, status[0]);

		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.MARCH, 3, 23, 0, 0);
		long night = c.getTimeInMillis() / 1000L;
		// The stamps are in seconds: 23:00 on the first day asked, two hours later on the second
		// day, and two days later, outside the range.
		db.saveSleepCacheDataList(Arrays.asList(new SleepData(1, night), new SleepData(2, night + 7200),
				new SleepData(3, night + 86400 * 2)));
		// Saving the first record again still leaves two records, so a repeated stamp is stored
		// only once.
		db.saveSleepCacheDataList(Arrays.asList(new SleepData(1, night)));
		List<SleepData> list = db.getSleepCacheDataList("2026-03-03", "2026-03-04", status);
		assertEquals(0, status[0]);
		assertEquals(2, list.size());
		assertEquals(night + 7200, list.get(1).sleep_time_stamp);
	}
}
