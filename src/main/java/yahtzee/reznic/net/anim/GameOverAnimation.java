/*
 * Grows a rectangle outward from the view's centre by a twentieth of the width on each getViewRect
 * call, then snaps it to the full view once its top or left edge reaches zero; for example, a
 * 400x800 view reaches left 0 after ten calls and fills the view on the eleventh.
 */
package yahtzee.reznic.net.anim;

import android.graphics.Rect;

public class GameOverAnimation extends AbstractAnimation {
	int pass = 20;
	Rect viewRect = new Rect();
	int wid;
	int hei;

	public Rect getViewRect() {
		calc();
		return viewRect;
	}

	private void calc() {
		incIndex();
		if (viewRect.top > 0 && viewRect.left > 0) {
			viewRect.left -= pass;
			viewRect.top -= pass;
			viewRect.right += pass;
			viewRect.bottom += pass;
		} else {
			// Finish
			viewRect.left = 0;
			viewRect.top = 0;
			viewRect.right = wid;
			viewRect.bottom = hei;
		}
	}

	public void start(int wid, int hei) {
		super.start();
		this.wid = wid;
		this.hei = hei;
		this.pass = wid/20;
		viewRect.set(wid/2, hei/2, wid/2, hei/2);
		ind = 0;
	}
}
