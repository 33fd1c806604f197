package framework.reznic.net.utils;

import android.util.Log;

/**
 * Logging shared by the framework. Each line is tagged with the short name of the class it
 * comes from.
 */
public abstract class AbstractUtilsAPI
{
	/** Longest tag older Android versions accept. */
	private static final int MAX_TAG_LENGTH = 23;

	protected AbstractUtilsAPI()
	{
	}

	public static void logD(Class<?> clazz, String message)
	{
		Log.d(tag(clazz), String.valueOf(message));
	}

	public static void logW(Class<?> clazz, String message)
	{
		Log.w(tag(clazz), String.valueOf(message));
	}

	/**
	 * The class name without its package, so an anonymous class gives e.g. "GameModule$3".
	 */
	protected static String tag(Class<?> clazz)
	{
		if (clazz == null) return "reznic";
		String name = clazz.getName();
		int dot = name.lastIndexOf('.');
		if (dot >= 0) name = name.substring(dot + 1);
		if (name.length() > MAX_TAG_LENGTH) name = name.substring(0, MAX_TAG_LENGTH);
		return name;
	}
}
