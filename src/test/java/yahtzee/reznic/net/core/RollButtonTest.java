/*
 * Checks that RollButton calls its listener exactly once for one roll animation and never while
 * idle. The one-element array is a counter that the lambda can change.
 */
package yahtzee.reznic.net.core;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import yahtzee.reznic.net.widget.RollDiceClickObject;

@RunWith(RobolectricTestRunner.class)
public class RollButtonTest {

	@Test
	public void rollAnimationFinishesOncePerRoll() {
		int[] finished = new int[1];
		RollButton button = new RollButton(roll -> finished[0]++);
		Bitmap board = Bitmap.createBitmap(40, 40, Bitmap.Config.RGB_565);
		button.draw(board, true);
		assertEquals("no roll yet", 0, finished[0]);
		// This is an empty roll with zeroed values. Thirty frames drawn onto the small bitmap are
		// enough for the animation to end, and the later frames must not call the listener again.
		button.startAnim(new RollDiceClickObject[0], new int[5], new int[5]);
		for (int i = 0; i < 30; i++) {
			button.draw(board, true);
		}
		assertEquals(1, finished[0]);
	}
}
