// Stand-in for the outside achievements/leaderboard service SDK, for running here; not the real
// library. There is no dashboard to open here; it only counts the openings.
package com.openfeint.api.ui;

public final class Dashboard {

	public static int openCount;

	private Dashboard() {
	}

	public static void open() {
		openCount++;
	}
}
