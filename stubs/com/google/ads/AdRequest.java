// Stand-in for the outside ad SDK, for running here; not the real library. Only holds what the
// caller sets; nothing is requested from any network.
package com.google.ads;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdRequest {

	public static enum ErrorCode {
		NO_FILL,
		NETWORK_ERROR,
		INVALID_REQUEST,
		INTERNAL_ERROR
	}

	private final Set<String> keywords = new HashSet<String>();
	private final List<String> testDevices = new ArrayList<String>();
	private boolean testing;

	public AdRequest() {
	}

	public AdRequest setKeywords(final Set<String> keywords) {
		this.keywords.clear();
		if (keywords != null) {
			this.keywords.addAll(keywords);
		}
		return this;
	}

	public Set<String> getKeywords() {
		return keywords;
	}

	public AdRequest addTestDevice(final String deviceId) {
		testDevices.add(deviceId);
		return this;
	}

	public List<String> getTestDevices() {
		return testDevices;
	}

	public AdRequest setTesting(final boolean testing) {
		this.testing = testing;
		return this;
	}

	public boolean isTesting() {
		return testing;
	}
}
