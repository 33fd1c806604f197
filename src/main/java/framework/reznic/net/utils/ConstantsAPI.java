package framework.reznic.net.utils;

/**
 * Values shared by the framework and the game. The server fields are not final: the activity
 * republishes IPS from its resources and stores the server HttpManager picked in SERVER_IP and
 * SERVER_PORT before connecting.
 */
public class ConstantsAPI
{
	/** Server candidates as "host:port" entries. */
	public static String[] IPS = { "localhost:7779" };

	/** Host and port of the server the next connection goes to. */
	public static String SERVER_IP = "localhost";
	public static int SERVER_PORT = 7779;

	/** The screen the activity shows. */
	public enum CURRENT_VIEW
	{
		NONE,
		SPLASH,
		MAIN_MENU,
		GAME,
		BANNER,
		HOWTO,
		MULTIPLAYER,
		PROFILE,
		START_NEW_GAME,
		ROOM
	}

	/** Kinds of alert the activity can show. */
	public enum DIALOG_TYPE
	{
		UNABLE_TO_CONNECT,
		UPDATE,
		RATE_US,
		SERVER_MESSAGE,
		BUY_FULL_VERSION
	}

	/** Messages of the progress dialog. */
	public enum PROGRESS_DIALOG_TYPE
	{
		CONNECTING,
		WAITING,
		FETCHING_ROOMS,
		START_SOON
	}
}
