// Stand-in for the outside achievements/leaderboard service SDK, for running here; not the real
// library.
package com.openfeint.api.resource;

public class User {

	public String name;

	private String resourceID;

	public User() {
	}

	public String resourceID() {
		return resourceID;
	}

	public void setResourceID(final String id) {
		this.resourceID = id;
	}
}
