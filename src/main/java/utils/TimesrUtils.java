package utils;

import java.util.Calendar;

/**
 * Times in epoch seconds.
 */
public class TimesrUtils {

	/** Epoch seconds of the local midnight that starts the calendar's day. */
	public static long getTimesMorning(Calendar calendar) {
		Calendar c = (Calendar) calendar.clone();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000L;
	}

	/** Day number of an epoch-seconds time: days since 1970-01-01. */
	public static long getUnixDate(long seconds) {
		return Math.floorDiv(seconds, 24 * 60 * 60L);
	}

	/** Hour of the day (0-23) of an epoch-seconds time. */
	public static int getUnixHours(long seconds) {
		return (int) (Math.floorMod(seconds, 24 * 60 * 60L) / (60 * 60));
	}
}
