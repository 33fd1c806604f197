/*
 * A clickable widget for one die. It draws a margin bitmap centred behind the widget's own drawing
 * and picks the selected or normal bitmap from the die's selection state on each draw. It can also
 * ignore touches while the touch flag is off.
 */
package yahtzee.reznic.net.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import framework.reznic.net.widgets.ClickObject;

import yahtzee.reznic.net.core.objects.Dice;

public class RollDiceClickObject extends ClickObject {

	private int index;
	/**
	 * Starts true, so touches reach the base widget until setActiveTouch(false) is called.
	 */
	private boolean activeTouch = true;
	private Paint diceMarginPaint = new Paint();

	private Dice dice;
	private Rect buttonRect;
	private Bitmap normalMargin;
	private Bitmap selectedMargin;

	public RollDiceClickObject(Dice dice) {
		this.dice = dice;
	}

	@Override
	public void onDraw(Canvas canvas) {
		int centerX = getBounds().centerX();
		int centerY = getBounds().centerY();
		// The margin follows the widget's alpha, so it fades together with the rest of the widget.
		diceMarginPaint.setAlpha(getAlpha());
		if (dice.isSelected()) {
			// Centring uses integer halves: with a bounds centre of 100 and a 40-pixel-wide
			// bitmap, the bitmap is drawn at x 80.
			if (selectedMargin != null)
				canvas.drawBitmap(selectedMargin, centerX - selectedMargin.getWidth() / 2, centerY - selectedMargin.getHeight() / 2, diceMarginPaint);
		} else {
			if (normalMargin != null)
				canvas.drawBitmap(normalMargin, centerX - normalMargin.getWidth() / 2, centerY - normalMargin.getHeight() / 2, diceMarginPaint);
		}
		// The base widget is drawn after the margin, so it appears on top of the margin.
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouch(MotionEvent event) {
		// When inactive, false is returned without calling super, so the base widget never sees
		// the event.
		return activeTouch ? super.onTouch(event) : false;
	}

	@Override
	public String toString() {
		// Concatenation gives "null" instead of throwing when no die is set.
		return dice + "";
	}

	public Rect getButtonRect() {
		return buttonRect;
	}

	public void setButtonRect(Rect buttonRect) {
		this.buttonRect = buttonRect;
	}

	public Dice getDice() {
		return dice;
	}

	public void setDice(Dice dice) {
		this.dice = dice;
	}

	public Bitmap getNormalMargin() {
		return normalMargin;
	}

	public void setNormalMargin(Bitmap normalMargin) {
		this.normalMargin = normalMargin;
	}

	public Bitmap getSelectedMargin() {
		return selectedMargin;
	}

	public void setSelectedMargin(Bitmap selectedMargin) {
		this.selectedMargin = selectedMargin;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isActiveTouch() {
		return activeTouch;
	}

	public void setActiveTouch(boolean activeTouch) {
		this.activeTouch = activeTouch;
	}
}
