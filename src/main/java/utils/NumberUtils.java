package utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Byte and number conversions for the band's frames.
 */
public class NumberUtils {

	/** Four bytes, big-endian: [3] is the low byte. */
	public static byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	/** Up to four bytes, little-endian: [0] is the low byte. */
	public static int byteReverseToInt(byte[] bytes) {
		int value = 0;
		for (int i = Math.min(bytes.length, 4) - 1; i >= 0; i--) {
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}

	/** The first byte, unsigned. */
	public static int byteToInt(byte[] bytes) {
		return bytes[0] & 0xFF;
	}

	/** "6E 01 ..."; "" for null. */
	public static String bytes2HexString(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X ", b));
		}
		return sb.toString().trim();
	}

	/** "6E01..."; "" for null. */
	public static String binaryToHexString(byte[] bytes) {
		return bytes2HexString(bytes).replace(" ", "");
	}

	/** Epoch seconds as local time text. */
	public static String timeStamp2format(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(seconds * 1000L));
	}

	/** Epoch seconds as UTC time text. */
	public static String utcTimeStamp2format(long seconds) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(seconds * 1000L));
	}
}
