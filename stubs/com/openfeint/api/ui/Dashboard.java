// Stand-in for the outside achievements/leaderboard service SDK, for running here; not the real
// library. Opening the dashboard only counts the call.
package com.openfeint.api.ui;

public final class Dashboard {

	/** How many times open() was called. */
	public static volatile int openCount = 0;

	private Dashboard() {
	}

	public static void open() {
		openCount++;
	}

	/** Test hook. */
	public static void reset() {
		openCount = 0;
	}
}
