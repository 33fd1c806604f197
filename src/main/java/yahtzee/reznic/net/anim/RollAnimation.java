/*
 * Plays a dice-roll animation one frame per draw call. Each unselected die gets its static bitmap
 * plus one frame from the start sequence for its starting value, and once the counter passes
 * START_END_ANIMATION_COUNTER, frames come from the end sequence for its final value. Selected
 * dice draw themselves. startAnim must run before draw, because draw reads the dice and roll
 * arrays it stores, and stop only clears the flag.
 */
package yahtzee.reznic.net.anim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.concurrent.CopyOnWriteArrayList;

import yahtzee.reznic.net.managers.BitmapManager;
import yahtzee.reznic.net.utils.Constants;
import yahtzee.reznic.net.widget.RollDiceClickObject;

public class RollAnimation {
	public interface IAnimResponder {
		void onRollAnimFinish(int[] roll);
	}

	private enum ANIMATION {
		START_ROLL, END_ROLL
	};

	private ANIMATION animType;
	private int counter;
	private boolean isActive;

	private Paint rollPaint = new Paint();
	private RollDiceClickObject[] rolledDices;
	private int[] startRoll;
	private int[] endRoll;
	private BitmapManager bm = BitmapManager.getInstance();

	public void draw(Canvas canvas, boolean myMove) {
		if (isActive) {
			// When it is not this player's move, the dice are drawn at about half opacity.
			if (myMove) {
				rollPaint.setAlpha(255);
			} else {
				rollPaint.setAlpha(125);
			}

			CopyOnWriteArrayList<Bitmap> rollAnimBitmaps = null;
			Bitmap animBitmap = null;
			int centerX;
			int centerY;

			for (int i = 0; i < rolledDices.length; i++) {
				RollDiceClickObject dice = rolledDices[i];
				dice.setAlpha(rollPaint.getAlpha());
				if (!dice.getDice().isSelected()) {

					// Draw static normal bitmap
					centerX = dice.getBounds().centerX();
					centerY = dice.getBounds().centerY();
					canvas.drawBitmap(bm.diceNormalBitmap, centerX
							- bm.diceNormalBitmap.getWidth() / 2, centerY
							- bm.diceNormalBitmap.getHeight() / 2, null);

					switch (animType) {
					case START_ROLL:
						rollAnimBitmaps = bm.getStartAnim(startRoll[i]);
						break;

					case END_ROLL:
						rollAnimBitmaps = bm.getEndAnim(endRoll[i]);
						break;

					default:
						break;
					}

					// Below the threshold, the counter indexes the sequence directly; at or above
					// it, the index restarts from zero.
					if (counter < Constants.START_END_ANIMATION_COUNTER) {
						// Draw start/end animation
						animBitmap = rollAnimBitmaps.get(counter);
						canvas.drawBitmap(animBitmap, centerX
								- animBitmap.getWidth() / 2, centerY
								- animBitmap.getHeight() / 2, rollPaint);
					} else {
						// Draw following animation frames, if present
						animBitmap = rollAnimBitmaps.get(counter - Constants.START_END_ANIMATION_COUNTER);
						// A null entry in the list is skipped, not drawn.
						if (animBitmap != null) {
							canvas.drawBitmap(animBitmap, centerX
									- animBitmap.getWidth() / 2, centerY
									- animBitmap.getHeight() / 2, rollPaint);
						}
					}
				} else {
					// Draw selected dice
					dice.onDraw(canvas);
				}
			}

			// The type switches only after the frame at the threshold has been drawn, so the end
			// sequence takes over from the next call.
			if (counter == Constants.START_END_ANIMATION_COUNTER) {
				animType = ANIMATION.END_ROLL;
			}
			counter++;
		}
	}

	/**
	 * Resets to the start sequence at frame zero. The arrays are kept by reference and indexed by
	 * die position, so startRoll and endRoll need an entry for every die in rolledDices.
	 */
	public void startAnim(RollDiceClickObject[] rolledDices, int[] startRoll,
			int[] endRoll) {
		this.rolledDices = rolledDices;
		animType = ANIMATION.START_ROLL;
		counter = 0;
		isActive = true;

		this.startRoll = startRoll;
		this.endRoll = endRoll;
	}

	public boolean isActive() {
		return isActive;
	}

	public void stop() {
		isActive = false;
	}

	public int[] getEndRoll() {
		return endRoll;
	}
}
