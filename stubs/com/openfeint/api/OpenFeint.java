// Stand-in for the outside achievements/leaderboard service SDK, for running here; not the real
// library. There is no server: the signed-in user, achievements and scores live in memory
// (see resource.Achievement, resource.Leaderboard, resource.Score).
package com.openfeint.api;

import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.User;

public final class OpenFeint {

	private static volatile User currentUser = null;

	private OpenFeint() {
	}

	public static boolean isUserLoggedIn() {
		return currentUser != null;
	}

	/** Signs in the local stand-in user at once (no dialog, no network). */
	public static void login() {
		if (currentUser == null) {
			final User u = new User();
			u.name = "Player";
			u.setResourceID("local-user-1");
			currentUser = u;
		}
	}

	/** Null until login(). */
	public static User getCurrentUser() {
		return currentUser;
	}

	public static void onResume() {
	}

	public static void onPause() {
	}

	public static void onExit() {
	}

	/** Test hook: signs out, locks every achievement and forgets the submitted scores. */
	public static void reset() {
		currentUser = null;
		Achievement.reset();
		Leaderboard.reset();
	}
}
