// Stand-in for the outside ad SDK, for running here; not the real library.
package com.google.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize IAB_BANNER = new AdSize(468, 60);
	public static final AdSize IAB_LEADERBOARD = new AdSize(728, 90);

	private final int width;
	private final int height;

	public AdSize(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
