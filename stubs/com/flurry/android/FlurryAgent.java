// Stand-in for the outside analytics SDK, for running here; not the real library.
// Nothing is sent anywhere: events are kept in memory so a test can read them.
package com.flurry.android;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FlurryAgent {

	/** Every event name passed to onEvent, in order. */
	public static final List<String> events = new CopyOnWriteArrayList<String>();

	private FlurryAgent() {
	}

	public static void onStartSession(final Context context, final String apiKey) {
	}

	public static void onEndSession(final Context context) {
	}

	public static void onEvent(final String eventId) {
		events.add(eventId);
	}

	/** Test hook: forgets the recorded events. */
	public static void reset() {
		events.clear();
	}
}
