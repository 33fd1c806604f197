/*
 * Draws the roll button and the dice roll animation into an offscreen bitmap that the caller
 * fetches with getCachedBitmap. startAnim resets a frame counter and starts the RollAnimation.
 * Each draw paints the background, then the animation, then either a cup frame from BitmapManager
 * or the plain button, and advances the counter. When the counter reaches 13, stop passes the
 * final roll to the responder.
 */
package yahtzee.reznic.net.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import framework.reznic.net.widgets.ClickObject;

import yahtzee.reznic.net.anim.RollAnimation;
import yahtzee.reznic.net.managers.BitmapManager;
import yahtzee.reznic.net.widget.RollDiceClickObject;

public class RollButton extends ClickObject{
		
	private Bitmap cachedBitmap = null;
	private Canvas cacheCanvas;
	private Paint rollPaint = new Paint();
	BitmapManager bm = BitmapManager.getInstance();
	/**
	 * Frame index: 13 and above means no animation is running, and the start value of 15 keeps a
	 * new button idle.
	 */
	private int counter = 15;
	
	private RollAnimation rollAnimation = new RollAnimation();
	private RollAnimation.IAnimResponder responder;
	
	public RollButton(final RollAnimation.IAnimResponder resp) {		
		responder = resp;
	}
	
	/**
	 * Drawn at half alpha when it is not this player's move.
	 */
	public void draw(final Bitmap bitmap, final boolean myMove) {
		if(cachedBitmap == null){
			// The cache is sized from the first bitmap passed in and not rebuilt for later ones.
			initCanvas(bitmap);
		}
		if(myMove){
			rollPaint.setAlpha(255);
			setAlpha(255);
		} else {
			rollPaint.setAlpha(128);
			setAlpha(128);
		}
		cacheCanvas.drawBitmap(bitmap, 0, 0, null);
		
		if (rollAnimation.isActive()) {
			rollAnimation.draw(cacheCanvas, myMove);
		}
		
		if (counter < bm.rollCups.size()) {
			cacheCanvas.drawBitmap(bm.rollCups.get(counter), getX(), getY(),
					rollPaint);
		} else {
			onDraw(cacheCanvas);
		}
		
		// startAnim sets counter to 0, so an animation lasts 13 draws and stops once.
		if(counter == 13){
			stop();
		} else {			
			counter++;
		}
	}
	
	public void initCanvas(final Bitmap bitmap) {
		cachedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
		cacheCanvas = new Canvas(cachedBitmap);
	}
	
	public void startAnim(final RollDiceClickObject[] rolledDice, final int[] oldRoll, final int[] newRoll) {
		counter = 0;
		rollAnimation.startAnim(rolledDice, oldRoll, newRoll);
	}	
	
	public boolean isAnimationActive(){
		return counter < 13;
	}

	public Bitmap getCachedBitmap() {
		return cachedBitmap;
	}

	/**
	 * Pushes counter past 13 so isAnimationActive turns false and draw never reaches 13 again
	 * before the next startAnim.
	 */
	public void stop() {
		counter = 20;
		rollAnimation.stop();
		responder.onRollAnimFinish(rollAnimation.getEndRoll());
	}
}
