// Stand-in for the outside analytics SDK, for running here; not the real library.
// Nothing is sent anywhere: sessions and events are kept in memory so a test can read them.
package com.flurry.android;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FlurryAgent {

	/** Every event name passed to onEvent, in order. */
	public static final List<String> events = new CopyOnWriteArrayList<String>();

	/** The key of the open session, or null while no session is open. */
	public static volatile String sessionKey = null;

	public static volatile int sessionsStarted = 0;
	public static volatile int sessionsEnded = 0;

	private FlurryAgent() {
	}

	public static void onStartSession(final Context context, final String apiKey) {
		sessionKey = apiKey;
		sessionsStarted++;
	}

	public static void onEndSession(final Context context) {
		sessionKey = null;
		sessionsEnded++;
	}

	public static void onEvent(final String eventId) {
		events.add(eventId);
	}

	/** Test hook: forgets all recorded sessions and events. */
	public static void reset() {
		events.clear();
		sessionKey = null;
		sessionsStarted = 0;
		sessionsEnded = 0;
	}
}
