// Stand-in for the outside achievements/leaderboard service SDK (game feed bar), for running
// here; not the real library.
package com.openfeint.gamefeed;

public final class GameFeedSettings {

	public static enum AlignmentType {
		TOP,
		BOTTOM
	}

	private GameFeedSettings() {
	}
}
