package framework.reznic.net.utils;

import android.util.Log;

/**
 * Error logging and string checks used by the framework.
 */
public class UtilsAPI extends AbstractUtilsAPI
{
	protected UtilsAPI()
	{
	}

	/** Logs the message with the throwable's stack trace. */
	public static void logE(Class<?> clazz, Throwable e, String message)
	{
		Log.e(tag(clazz), String.valueOf(message), e);
	}

	/** True for null, empty or whitespace-only text. */
	public static boolean isBlank(String str)
	{
		return str == null || str.trim().length() == 0;
	}
}
