// Stand-in for the outside achievements/leaderboard service SDK, for running here; not the real
// library. There is no server: the signed-in user, achievements and scores live in memory
// (see resource.Achievement, resource.Leaderboard, resource.Score).
package com.openfeint.api;

import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.User;
import com.openfeint.api.ui.Dashboard;

public final class OpenFeint {

	/** Name and id given to the local user that login() signs in. */
	public static volatile String localUserName = "Player";
	public static volatile String localUserId = "local-user-1";

	public static volatile int loginCount = 0;
	public static volatile int resumeCount = 0;
	public static volatile int pauseCount = 0;
	public static volatile int exitCount = 0;

	private static volatile User currentUser = null;

	private OpenFeint() {
	}

	public static boolean isUserLoggedIn() {
		return currentUser != null;
	}

	/** Signs in the local stand-in user at once (no dialog, no network). */
	public static void login() {
		loginCount++;
		if (currentUser == null) {
			final User u = new User();
			u.name = localUserName;
			u.setResourceID(localUserId);
			currentUser = u;
		}
	}

	/** Null until login(). */
	public static User getCurrentUser() {
		return currentUser;
	}

	public static void onResume() {
		resumeCount++;
	}

	public static void onPause() {
		pauseCount++;
	}

	public static void onExit() {
		exitCount++;
	}

	/**
	 * Test hook: the achievements the service is configured with. Each entry is an id, or a
	 * "threshold:id" resource entry (the part after the last ':' is taken). Same as
	 * Achievement.define.
	 */
	public static void defineAchievements(final String... entries) {
		Achievement.define(entries);
	}

	/** Test hook: signs the local user out. */
	public static void logout() {
		currentUser = null;
	}

	/** Test hook: signs out and forgets achievements, scores and counters. */
	public static void reset() {
		currentUser = null;
		loginCount = 0;
		resumeCount = 0;
		pauseCount = 0;
		exitCount = 0;
		Achievement.reset();
		Leaderboard.reset();
		Dashboard.reset();
	}
}
