package framework.reznic.net.utils;

/**
 * Formatting of time spans.
 */
public class DateUtils
{
	private static final long SECOND = 1000L;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	private static final long[] UNITS = { DAY, HOUR, MINUTE, SECOND };
	private static final String[] NAMES = { "day", "hour", "minute", "second" };

	private DateUtils()
	{
	}

	/**
	 * Readable text of a remaining time: the largest non-zero unit and the one below it, e.g.
	 * "2 days 3 hours", "1 hour 5 minutes" or "40 seconds". Zero or less gives "0 seconds".
	 */
	public static String formatDataDiffs(long ms)
	{
		if (ms < SECOND) return "0 seconds";

		StringBuilder buf = new StringBuilder();
		long rest = ms;
		int shown = 0;
		for (int i = 0; i < UNITS.length && shown < 2; i++)
		{
			long value = rest / UNITS[i];
			rest = rest % UNITS[i];
			if (value == 0 && shown == 0) continue;
			if (value > 0)
			{
				if (buf.length() > 0) buf.append(' ');
				buf.append(value).append(' ').append(NAMES[i]);
				if (value != 1) buf.append('s');
			}
			shown++;
		}
		return buf.toString();
	}
}
