/*
 * Wraps one SharedPreferences file holding the restore state, the sound and rated flags, and the
 * last banner click time. Each setter writes immediately with commit. canShowAds compares the
 * saved click time with the current clock.
 */
package framework.reznic.net.manager;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SettingsManagerAPI
{
	/**
	 * The constructor overwrites this with its name argument. The key constants below were built
	 * when the class loaded, so they keep the initial prefix whatever name is passed.
	 */
	protected static String PREFS_NAME = "reznicfrefs";
	
	public enum RestoreState
	{
		NONE(0),
		MENU(1),
		GAME_VIEW(2),
		GAME_VIEW_ONLINE(3),
		BANNER_VIEW(4);
        
		private final int value;
		private RestoreState(int value)
		{
			this.value = value;
		}
		public int getValue()
		{
			return this.value;
		}
		
		/**
		 * Maps a stored int back to a state; an unknown value such as 7 gives NONE, just as 0
		 * does.
		 */
		public static RestoreState getInstance(int value)
		{
			switch(value)
			{
				case 0:
					return NONE;
				case 1:
					return MENU;
				case 2:
					return GAME_VIEW;
				case 3:
					return GAME_VIEW_ONLINE;
				case 4:
					return BANNER_VIEW;
				default:
					return NONE;
			}
		}
	}
	
	public static final String PREFS_RESTORED = PREFS_NAME+"PREFS_RESTORED";
	public static final String PREFS_RATED = PREFS_NAME+"PREFS_RATED";
	public static final String PREFS_SOUND = PREFS_NAME+"PREFS_SOUND";
	public static final String PREFS_CLICK_TIME = PREFS_NAME+"PREFS_CLICK_TIME";
	
	protected SharedPreferences prefs;
	
	public SettingsManagerAPI(Context context, String name, int mode)
	{
		PREFS_NAME = name;
		
		// The name argument only selects the preferences file; the keys stay fixed.
		if(prefs == null) prefs = context.getSharedPreferences(PREFS_NAME, mode);
	}
	
	public synchronized void setRestoredState(RestoreState value)
	{
		prefs.edit().putInt(PREFS_RESTORED, value.getValue()).commit();
	}
	
	public RestoreState getRestoredState()
	{
		// With nothing stored, the default 0 maps to NONE.
		return RestoreState.getInstance(prefs.getInt(PREFS_RESTORED, 0));
	}
	
	public boolean getSound()
	{
		// Sound counts as on until it is explicitly turned off.
		return prefs.getBoolean(PREFS_SOUND, true);
	}
	
	public synchronized void setSound(boolean value)
	{
		prefs.edit().putBoolean(PREFS_SOUND, value).commit();
	}
	
	public boolean isRated()
	{
		return prefs.getBoolean(PREFS_RATED, false);
	}
	
	public synchronized void setRated(boolean value)
	{
		prefs.edit().putBoolean(PREFS_RATED, value).commit();
	}

	public void saveClickTime(long time)
	{
		// Pairs with canShowAds: saving the current time blocks ads for the next 60000 ms.
		prefs.edit().putLong(PREFS_CLICK_TIME, time).commit();
	}

	/**
	 * Checks time from last click. If click is occurred in last minute can not show banners.
	 */
	public boolean canShowAds()
	{
		// With no saved click the default is 0, so this returns true. Example: click saved at
		// t=0, checked at t=59000 gives false; at t=60000 gives true.
		long time = prefs.getLong(PREFS_CLICK_TIME, 0L);

		return (System.currentTimeMillis() - time) >= 60000L;
	}
}
