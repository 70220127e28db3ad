/*
 * Checks DataService's sleep helpers on hand-built SleepData records whose stamps are minutes
 * turned into milliseconds. splitNights cuts the records into nights. getOneDaySleepTimeList2
 * builds one night's map, which the total and count helpers then read.
 */
package service;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import model.SleepData;
import model.SleepTime;

import org.junit.Test;

public class SleepDataServiceTest {

	private static final long MIN = 60 * 1000L;

	@Test
	public void nightsEndOnlyWithALongAwakeStretch() {
		// 22:00 light, 06:00 awake (ends the night); 22:30 light, 01:00 awake for 10 min, 01:10
		// deep, 07:00 awake.
		List<List<SleepData>> nights = DataService.splitNights(Arrays.asList(new SleepData(1, 0),
				new SleepData(0, 480 * MIN), new SleepData(2, 1630 * MIN), new SleepData(0, 1620 * MIN),
				new SleepData(1, 1470 * MIN), new SleepData(0, 1860 * MIN), new SleepData(1, 1600 * MIN)));
		// Sorted by time, the stamps run 0, 480, 1470, 1600, 1620, 1630 and 1860 minutes. The
		// awake record at 480 ends the first night, but the awake record at 1620 lasts only until
		// 1630 and does not end the second.
		assertEquals(2, nights.size());
		assertEquals(2, nights.get(0).size());
		assertEquals(5, nights.get(1).size());
		// The second night opens at 1470 although that record was given fifth, so the split
		// expects the records to be taken in time order.
		assertEquals(1470 * MIN, nights.get(1).get(0).sleep_time_stamp);
	}

	@Test
	public void totalsAreTheSegmentsOfEachKind() {
		// Falling asleep 20 min, light 30 + 40, deep 60, awake 10 twice; the last record is the wake-up.
		Map<String, List<SleepTime>> map = DataService.getOneDaySleepTimeList2(Arrays.asList(new SleepData(3, 0),
				new SleepData(1, 20 * MIN), new SleepData(2, 50 * MIN), new SleepData(0, 110 * MIN),
				new SleepData(1, 120 * MIN), new SleepData(0, 160 * MIN), new SleepData(1, 170 * MIN),
				new SleepData(0, 170 * MIN)));
		// Each record lasts until the next stamp, so light sleep is 20–50 plus 120–160, which is
		// 30 + 40 = 70. The light record at 170 lasts zero minutes because the wake-up shares its
		// stamp.
		assertEquals(70 * MIN, DataService.totalLightSleep(map));
		assertEquals(60 * MIN, DataService.totalDeepSleep(map));
		assertEquals(20 * MIN, DataService.totalAwakeTime(map));
		assertEquals(20 * MIN, DataService.EnterSleepTime(map));
		// The awake stretches 110–120 and 160–170 count as two. The last record is the wake-up and
		// adds neither time nor a count.
		assertEquals(2, DataService.awakeTimes(map));
		// A null map yields 0, and so does a lone record, which has no following stamp.
		assertEquals(0, DataService.totalLightSleep(null));
		assertEquals(0, DataService.awakeTimes(DataService.getOneDaySleepTimeList2(Arrays.asList(new SleepData(1, 0)))));
	}
}
