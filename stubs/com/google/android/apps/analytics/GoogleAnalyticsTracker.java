// Stand-in for the outside analytics SDK, for running here; not the real library.
// Nothing is sent anywhere: page views, events and custom variables are kept in memory so a test
// can read them.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	/** Every page passed to trackPageView, in order. */
	public static final List<String> pageViews = new CopyOnWriteArrayList<String>();

	/** Every trackEvent call as "category/action/label/value", in order. */
	public static final List<String> events = new CopyOnWriteArrayList<String>();

	/** Custom variables by index, as "name=value". */
	public static final Map<Integer, String> customVars = new ConcurrentHashMap<Integer, String>();

	/** The account id of the open session, or null while no session is open. */
	public static volatile String sessionAccountId = null;

	public static volatile boolean debug = false;

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void setDebug(final boolean value) {
		debug = value;
	}

	public void startNewSession(final String accountId, final int dispatchPeriod, final Context context) {
		sessionAccountId = accountId;
	}

	public void stopSession() {
		sessionAccountId = null;
	}

	public void trackPageView(final String page) {
		pageViews.add(page);
	}

	public boolean setCustomVar(final int index, final String name, final String value) {
		customVars.put(index, name + "=" + value);
		return true;
	}

	public void trackEvent(final String category, final String action, final String label, final int value) {
		events.add(category + "/" + action + "/" + label + "/" + value);
	}

	/** Test hook: forgets everything recorded. */
	public static void reset() {
		pageViews.clear();
		events.clear();
		customVars.clear();
		sessionAccountId = null;
		debug = false;
	}
}
