package framework.reznic.net.utils;

/**
 * User-visible texts the framework shows. The game fills them from its own resources (see its
 * StringsFromResource); until then they hold these English defaults.
 */
public class StringsFromResourceAPI
{
	public static String TITLE_ERROR = "Error";
	public static String TITLE_SERVICE = "Service";

	public static String ALERT_MESSAGE_NO_INTERNET_CONNECTION = "No internet connection.";
	public static String ALERT_MESSAGE_SERVER_DOWN = "The server is not available.";
}
