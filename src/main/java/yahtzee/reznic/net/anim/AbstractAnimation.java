/*
 * Holds the shared active flag and frame counter for frame-stepped animations; stop clears both,
 * but start only sets the flag.
 */
package yahtzee.reznic.net.anim;

public abstract class AbstractAnimation {
	protected boolean active;

	protected int ind;

	protected void start() {
		active = true;
	}

	public void stop() {
		active = false;
		ind = 0;
	}

	public boolean isActive() {
		return active;
	}

	protected void incIndex() {
		ind++;
	}
}
