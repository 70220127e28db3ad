package utils;

/**
 * English month labels: a month name longer than four letters is shortened to its first three and a dot.
 */
public class EnglishDataUtils {

	public static String EnglishMonth(String month) {
		return month.length() > 4 ? month.substring(0, 3) + "." : month;
	}
}
