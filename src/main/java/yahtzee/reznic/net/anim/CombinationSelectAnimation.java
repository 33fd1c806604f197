/*
 * Draws a blinking outline just inside a given cell for a fixed number of frames, keeping the
 * number and id it was started with in public fields.
 */
package yahtzee.reznic.net.anim;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class CombinationSelectAnimation extends AbstractAnimation {
	public int number;
	public String id;
	Rect rect = new Rect();
	Paint paint = new Paint();

	public CombinationSelectAnimation() {
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void onDraw(Canvas canvas, int left, int top, int width, int height) {
		if (active) {
			rect.left = left + 1;
			rect.top = top + 1;
			rect.right = rect.left + width - 2;
			rect.bottom = rect.top + height - 2;

			// The outline is red on every third frame and white otherwise, so frames 0, 3, 6, 9,
			// 12 and 15 are red.
			if ((ind % 3) == 0) {
				paint.setColor(Color.RED);
			} else {
				paint.setColor(Color.WHITE);
			}

			canvas.drawRect(rect, paint);
			incIndex();

			// Starting from zero, frames 0 to 15 are drawn and the increment after frame 15 stops
			// the animation, giving 16 frames in all.
			if (ind > 15) {
				stop();
			}
		}
	}

	public void start(int number, String id) {
		super.start();
		this.number = number;
		this.id = id;
	}
}
