// Stand-in for the outside achievements/leaderboard service SDK, for running here; not the real
// library. There is no dashboard to open here.
package com.openfeint.api.ui;

public final class Dashboard {

	private Dashboard() {
	}

	public static void open() {
	}
}
