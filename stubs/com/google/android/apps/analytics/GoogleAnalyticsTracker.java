// Stand-in for the outside analytics SDK, for running here; not the real library.
// Nothing is sent anywhere: events are kept in memory so a test can read them.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	/** Every trackEvent call as "category/action/label/value", in order. */
	public static final List<String> events = new CopyOnWriteArrayList<String>();

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void setDebug(final boolean value) {
	}

	public void startNewSession(final String accountId, final int dispatchPeriod, final Context context) {
	}

	public void stopSession() {
	}

	public void trackPageView(final String page) {
	}

	public boolean setCustomVar(final int index, final String name, final String value) {
		return true;
	}

	public void trackEvent(final String category, final String action, final String label, final int value) {
		events.add(category + "/" + action + "/" + label + "/" + value);
	}

	/** Test hook: forgets the recorded events. */
	public static void reset() {
		events.clear();
	}
}
