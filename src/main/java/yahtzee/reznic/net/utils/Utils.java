package yahtzee.reznic.net.utils;

import android.graphics.Paint;
import android.util.Log;

import framework.reznic.net.utils.UtilsAPI;

import java.util.Random;

/**
 * Logging, random numbers and small text helpers of the game, on top of the framework's UtilsAPI.
 */
public class Utils extends UtilsAPI {

	/** Bytes before the JSON payload of a packet. */
	private static final int HEADER_SIZE = 5;

	private static Utils _instance = null;
	private static final Random random = new Random();

	private Utils() {
	}

	public static synchronized Utils getInstance() {
		if (_instance == null) {
			_instance = new Utils();
		}
		return _instance;
	}

	/** The parts are joined without separators, e.g. logI(c, "a[", id, "]"). */
	public static void logI(Class<?> clazz, String... message) {
		Log.i(tag(clazz), join(message));
	}

	public static void logD(Class<?> clazz, String... message) {
		Log.d(tag(clazz), join(message));
	}

	public static void logW(Class<?> clazz, String... message) {
		Log.w(tag(clazz), join(message));
	}

	public static void logE(Class<?> clazz, Throwable e) {
		Log.e(tag(clazz), String.valueOf(e), e);
	}

	public static void logE(Class<?> clazz, String message) {
		Log.e(tag(clazz), String.valueOf(message));
	}

	private static String join(String... parts) {
		if (parts == null) return "null";
		StringBuilder buf = new StringBuilder();
		for (String s : parts) {
			buf.append(s);
		}
		return buf.toString();
	}

	/** A random number from 0 to n - 1. */
	public static int getRandon(int n) {
		synchronized (random) {
			return random.nextInt(n);
		}
	}

	/**
	 * Splits "key:value" at the first separator into {key, value}, both trimmed. Without a
	 * separator the whole text is the key and the value is "". Always two elements.
	 */
	public static String[] parceKeyValueData(String data, String separator) {
		if (data == null) return new String[] { "", "" };
		int index = data.indexOf(separator);
		if (index < 0) return new String[] { data.trim(), "" };
		return new String[] { data.substring(0, index).trim(), data.substring(index + separator.length()).trim() };
	}

	/** The number in str, or def when str is null or not an integer. */
	public static int stringToInt(String str, int def) {
		if (str == null) return def;
		try {
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * The baseline that centres a line of text drawn with paint vertically in the box from top
	 * with the given height.
	 */
	public static int getTextY(int top, int height, Paint paint) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		return (int) (top + height / 2f - (fm.ascent + fm.descent) / 2f);
	}

	/**
	 * A received packet for the log: the header bytes as numbers, then the payload as text, e.g.
	 * "[7,1,0,0,0] {...}".
	 */
	public String debugReceiveData(byte[] data) {
		if (data == null) return "null";
		StringBuilder buf = new StringBuilder("[");
		int header = Math.min(HEADER_SIZE, data.length);
		for (int i = 0; i < header; i++) {
			if (i > 0) buf.append(',');
			buf.append(data[i]);
		}
		buf.append(']');
		if (data.length > HEADER_SIZE) {
			buf.append(' ').append(new String(data, HEADER_SIZE, data.length - HEADER_SIZE));
		}
		return buf.toString();
	}
}
