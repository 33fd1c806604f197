// Stand-in for the outside check-in SDK, for running here; not the real library.
// Nothing is sent anywhere: check-in messages are kept in memory so a test can read them.
package com.heyzap.sdk;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HeyzapLib {

	/** Every message passed to checkin, in order. */
	public static final List<String> checkins = new CopyOnWriteArrayList<String>();

	private HeyzapLib() {
	}

	public static void load(final Context context) {
	}

	public static void checkin(final Context context, final String message) {
		checkins.add(message);
	}

	/** Test hook: forgets everything recorded. */
	public static void reset() {
		checkins.clear();
	}
}
