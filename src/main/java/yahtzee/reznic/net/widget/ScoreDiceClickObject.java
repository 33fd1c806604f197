/*
 * Draws a score cell for one combination, with layers chosen by the combination's state. Inactive
 * and candidate cells get a filled background, a faint circle, the base widget and a border.
 * Candidates also show their score over a red shape. Selected cells stack a bottom border, the
 * base widget and a top border, then the score over a green shape. Drawables and rectangles are
 * supplied through setters. countShapeBounce is read on every draw, and normalBackgroundRect is
 * read in the inactive and candidate states, so both must be set before the first draw.
 */
package yahtzee.reznic.net.widget;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import framework.reznic.net.widgets.ClickObject;

import yahtzee.reznic.net.R;
import yahtzee.reznic.net.core.objects.Combination;
import yahtzee.reznic.net.utils.Utils;

public class ScoreDiceClickObject extends ClickObject {

	private Paint scorePaint;
	private Paint circlePaint = new Paint();
	private Drawable countShapeRed;
	private Drawable countShapeGreen;
	/**
	 * Area of the score shape; the score text is centred inside it.
	 */
	private Rect countShapeBounce;
	private Rect normalBackgroundRect;
	private BitmapDrawable scoreNormalBorder;
	private BitmapDrawable scoreHighlightedBorder;
	private BitmapDrawable scoreSellectedBorderTop;
	private BitmapDrawable scoreSellectedBorderBottom;
	private Combination combination;
	private int circleRadius;

	public ScoreDiceClickObject(Combination combination, Paint scorePaint, int circleRadius, Resources res) {
		this.combination = combination;
		this.scorePaint = scorePaint;
		this.circleRadius = circleRadius;
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(res.getColor(R.color.circle_color));
		// Alpha is set after the colour because Paint.setColor also replaces alpha. A value of 12
		// out of 255 leaves the circle almost transparent.
		circlePaint.setAlpha(12);
	}

	@Override
	public void onDraw(Canvas canvas) {
		String score = String.valueOf(combination.getScore());
		// Computed before the switch, so countShapeBounce is needed even for inactive cells, which
		// show no score.
		int y = Utils.getTextY(countShapeBounce.top, countShapeBounce.height(), scorePaint);
		switch (combination.getState()) {
		case INACTIVE:
			canvas.drawRect(normalBackgroundRect, scorePaint);
			canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), circleRadius, circlePaint);
			// The base widget goes over the background and circle, and the border goes over the
			// base widget.
			super.onDraw(canvas);
			if (scoreNormalBorder != null)
				scoreNormalBorder.draw(canvas);
			break;
		case CANBE:
			canvas.drawRect(normalBackgroundRect, scorePaint);
			canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), circleRadius, circlePaint);
			super.onDraw(canvas);
			if (scoreHighlightedBorder != null)
				scoreHighlightedBorder.draw(canvas);
			if (countShapeRed != null) {
				countShapeRed.setBounds(countShapeBounce);
				countShapeRed.draw(canvas);
			}
			// Centres the text horizontally: with left 10, width 60 and text width 20, x = 10 +
			// (60 - 20) / 2 = 30.
			canvas.drawText(score, countShapeBounce.left + ((countShapeBounce.width() - scorePaint.measureText(score)) / 2), y, scorePaint);
			break;
		case SELECTED:
			// The widget is drawn between the bottom and top borders, so the top border can
			// overlap it.
			if (scoreSellectedBorderBottom != null)
				scoreSellectedBorderBottom.draw(canvas);
			super.onDraw(canvas);
			if (scoreSellectedBorderTop != null)
				scoreSellectedBorderTop.draw(canvas);
			if (countShapeGreen != null) {
				countShapeGreen.setBounds(countShapeBounce);
				countShapeGreen.draw(canvas);
			}
			canvas.drawText(score, countShapeBounce.left + ((countShapeBounce.width() - scorePaint.measureText(score)) / 2), y, scorePaint);
			break;
		// Any other state draws nothing, not even the base widget.
		default:
			break;
		}
	}

	public Combination getCombination() {
		return combination;
	}

	public void setCombination(Combination combination) {
		this.combination = combination;
	}

	public void setCountShapeRed(Drawable rectDrawableRed) {
		this.countShapeRed = rectDrawableRed;
	}

	public void setCountShapeGreen(Drawable rectDrawableGreen) {
		this.countShapeGreen = rectDrawableGreen;
	}

	public void setCountShapeBounce(Rect countShapeBounce) {
		this.countShapeBounce = countShapeBounce;
	}

	public void setNormalBackgroundRect(Rect rect) {
		normalBackgroundRect = rect;
	}

	public void setScoreHighlightedBorderBitmap(BitmapDrawable scoreHighlightedBorderBitmap) {
		this.scoreHighlightedBorder = scoreHighlightedBorderBitmap;
	}

	public void setScoreSellectedBorderBitmapBottom(BitmapDrawable scoreSellectedBorderBitmapBottom) {
		this.scoreSellectedBorderBottom = scoreSellectedBorderBitmapBottom;
	}
	
	public void setScoreSellectedBorderBitmapTop(BitmapDrawable scoreSellectedBorderBitmapTop) {
		this.scoreSellectedBorderTop = scoreSellectedBorderBitmapTop;
	}

	public void setScoreNormalBorderBitmap(BitmapDrawable scoreNormalBorderBitmap) {
		this.scoreNormalBorder = scoreNormalBorderBitmap;
	}

	/**
	 * Gives all four border drawables the same rectangle. None is null-checked, so every border
	 * setter must be called first.
	 */
	public void setBorderBounds(Rect rect) {
		scoreHighlightedBorder.setBounds(rect);
		scoreNormalBorder.setBounds(rect);
		scoreSellectedBorderBottom.setBounds(rect);
		scoreSellectedBorderTop.setBounds(rect);
	}
}
