/*
 * Animates a ring of star bitmaps around a centre point, plus a fading bonus image for BONUS and
 * YAHTZEE, by compositing each frame into a cached bitmap. initAnim stores the geometry and type,
 * and startAnim builds the stars and picks the starting state. Each draw call copies the caller's
 * bitmap into the cache, paints the stars at the current alpha, then advances one step through
 * calcNewPosition. SELECT_SCORE fades out for steps 0 to 10. The bonus types fade in for steps 0
 * to 10 and fade out for steps 11 to 20, and the responder is notified when the index passes its
 * limit.
 */
package yahtzee.reznic.net.anim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import yahtzee.reznic.net.managers.BitmapManager;
import yahtzee.reznic.net.utils.Utils;

public class StarAnimation {

	/**
	 * One star holds its drawable and bounds, its own distance from the centre (the base radius
	 * shifted by a random offset), and the cosine and sine of its fixed angle, so each step only
	 * has to rescale the distance.
	 */
	private class AnimObject {
		Drawable drawable;
		Rect rect;
		int radius;
		double angle;
		double radiusCos;
		double radiusSin;
	}

	public interface IStarAnimResponder {
		void onStarAnimFinish();
	}

	/**
	 * The score effect finishes once animIndex passes 10. The bonus effects use 10 as the switch
	 * from fade-in to fade-out and finish once animIndex passes 20.
	 */
	private static final int SCORE_FINISH_INDEX = 10;
	private static final int BONUS_FINISH_INDEX = 20;

	public enum TYPE {
		SELECT_SCORE(1), BONUS(2), YAHTZEE(3);
		private final int value;

		private TYPE(int value) {
			this.value = value;
		}

		/**
		 * 
		 * @param value numeric value of the type
		 * @return the matching type, or null if none matches
		 */
		public static TYPE getState(int value) {
			for (TYPE type : TYPE.values()) {
				if (type.value == value) {
					return type;
				}
			}

			return null;
		}

		public int getValue() {
			return value;
		}
	}

	public enum STATE {
		INIT, DRAW_FADE_IN, DRAW_FADE_OUT, FINISHED
	}

	private ArrayList<AnimObject> starsObjects = new ArrayList<AnimObject>();

	/**
	 * The canvas is created on the first active draw, sized from that bitmap, and reused
	 * afterwards; RGB_565 has no alpha channel.
	 */
	private Canvas cacheCanvas;
	private Bitmap cachedBitmap = null;

	private int radius;
	private int minRadius;
	private int centerX;
	private int centerY;
	private int genericWidth;
	private int genericHeight;
	private TYPE type;
	private int starNumber;

	/** Index for current animation step */
	private int animIndex;

	/**
	 * This alpha is shared by the stars and the bonus image and is clamped to 0..255 in
	 * calcNewPosition.
	 */
	private int bonusAlfa;

	public STATE state;

	private IStarAnimResponder responder;

	private Drawable bonusDrawable;

	public StarAnimation(IStarAnimResponder responder) {
		this.responder = responder;
	}

	/**
	 * Draw the given bitmap and the current animation step into the cached
	 * bitmap and calculate next animation step
	 * 
	 * @param bitmap
	 */
	public void draw(Bitmap bitmap) {
		if (state != STATE.INIT && state != STATE.FINISHED) {

			if (cachedBitmap == null) {
				initCanvas(bitmap);
			}

			// The caller's bitmap is copied first so the stars overlay it, and callers read the
			// result back through getCachedBitmap.
			cacheCanvas.drawBitmap(bitmap, 0, 0, null);

			for (AnimObject st : starsObjects) {
				st.drawable.setAlpha(bonusAlfa);
				st.drawable.draw(cacheCanvas);
			}

			if (type != TYPE.SELECT_SCORE) {
				bonusDrawable.setAlpha(bonusAlfa);
				bonusDrawable.draw(cacheCanvas);
			}

			// Positions are updated after painting, so each call shows the geometry computed by
			// the previous call.
			calcNewPosition();

		}

	}

	public void initCanvas(Bitmap bitmap) {
		cachedBitmap = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.RGB_565);
		cacheCanvas = new Canvas(cachedBitmap);
	}

	public void initAndStartAnim(int radius, int minRadius, int centerX,
			int centerY, TYPE type) {
		initAnim(radius, minRadius, centerX, centerY, type);
		startAnim();
	}

	public void initAnim(int radius, int minRadius, int centerX, int centerY,
			TYPE type) {
		this.radius = radius;
		this.minRadius = minRadius;
		this.centerX = centerX;
		this.centerY = centerY;
		this.type = type;
	}

	public void startAnim() {
		// The switch reads type, so initAnim must have been called first.
		switch (type) {
		case SELECT_SCORE:
			state = STATE.DRAW_FADE_OUT;
			starNumber = 40;
			break;

		case BONUS:
			bonusDrawable = BitmapManager.getInstance().bonusBonus;
			state = STATE.DRAW_FADE_IN;
			starNumber = 80;
			break;

		case YAHTZEE:
			bonusDrawable = BitmapManager.getInstance().bonusYahtzee;
			state = STATE.DRAW_FADE_IN;
			starNumber = 80;
			break;

		default:
			break;
		}

		// Old stars are discarded so that a restart doesn't pile up extra stars.
		starsObjects.clear();

		genericWidth = 0;

		bonusAlfa = 0;

		Bitmap bitmap;
		BitmapManager bmm = BitmapManager.getInstance();
		int starsSize = bmm.stars.size();

		for (int i = 0; i < starNumber; i++) {
			AnimObject animObj = new AnimObject();

			bitmap = bmm.stars.get(Utils.getRandon(starsSize));

			// Every star's box uses the size of the first star bitmap picked.
			if (genericWidth == 0) {
				genericWidth = bitmap.getWidth();
				genericHeight = bitmap.getHeight();
			}

			animObj.drawable = new BitmapDrawable(bitmap);
			// Integer math spreads the angles: 40 stars sit 9 degrees apart, while with 80 stars,
			// i*360/80 truncates to alternating steps of 4 and 5 degrees.
			animObj.angle = i * 360 / starNumber;

			double angleToRadians = Math.toRadians(animObj.angle);
			animObj.radiusCos = Math.cos(angleToRadians);
			animObj.radiusSin = Math.sin(angleToRadians);

			int offset = Utils.getRandon(20);

			// Even offsets push a star outward and odd offsets pull it inward, scattering the
			// stars on both sides of the base radius.
			if (offset % 2 == 0) {
				animObj.radius = this.radius + offset;
			} else {
				animObj.radius = this.radius - offset;
			}

			int left = (int) (this.centerX + (animObj.radius * animObj.radiusCos));
			int top = (int) (this.centerY + (animObj.radius * animObj.radiusSin));
			left -= genericWidth / 2;
			top -= genericHeight / 2;
			animObj.rect = new Rect(left, top, left + genericWidth, top
					+ genericHeight);

			animObj.drawable.setBounds(animObj.rect);
			starsObjects.add(animObj);
		}

		// Calc bonus position
		if (type != TYPE.SELECT_SCORE) {
			int left = centerX - bonusDrawable.getIntrinsicWidth() / 2, top = centerY
					- bonusDrawable.getIntrinsicHeight() / 2;
			bonusDrawable.setBounds(left, top, left
					+ bonusDrawable.getIntrinsicWidth(), top
					+ bonusDrawable.getIntrinsicHeight());
		}

		animIndex = 0;
	}

	private void calcNewPosition() {
		switch (type) {
		case SELECT_SCORE:
			if (animIndex > SCORE_FINISH_INDEX) {
				state = STATE.FINISHED;
				responder.onStarAnimFinish();
				return;
			}
			break;

		case BONUS:
		case YAHTZEE:
			if (animIndex > BONUS_FINISH_INDEX) {
				state = STATE.FINISHED;
				responder.onStarAnimFinish();
				return;
			}
			break;
		}

		int rad = 0;

		// The step is a fraction of the remaining gap to minRadius, recomputed each call from the
		// radius already moved; for example, radius 100 with min 50 in score mode steps by 10, 12
		// and then 14.
		if (type == TYPE.SELECT_SCORE) {
			rad = (radius - minRadius) / 5;
		} else {
			rad = (radius - minRadius) / (SCORE_FINISH_INDEX);
		}

		switch (state) {

		// Fade-in pulls the stars inward, and for bonus types alpha rises by about 25 per step, so
		// index 4 gives 4*255/10 = 102.
		case DRAW_FADE_IN:
			rad *= -1;

			if (type != TYPE.SELECT_SCORE) {
				bonusAlfa = animIndex * 255 / SCORE_FINISH_INDEX;
			}
			break;

		case DRAW_FADE_OUT:

			// Score fade-out falls from 255 at index 0 to 0 at index 10. Bonus fade-out counts
			// from index 10, so index 15 gives 255 - 127 = 128.
			if (type == TYPE.SELECT_SCORE) {
				bonusAlfa = 255 - (animIndex * 255 / SCORE_FINISH_INDEX);
			} else {
				bonusAlfa = 255
						- ((animIndex - SCORE_FINISH_INDEX) * 255 / SCORE_FINISH_INDEX);
			}

			break;

		}

		// Calc star position
		radius += rad;

		if (bonusAlfa < 0) {
			bonusAlfa = 0;
		}
		if (bonusAlfa >= 255) {
			bonusAlfa = 255;
		}

		// modify size of star
		double modWidth = genericWidth;
		double modHeight = genericHeight;

		// Stars shrink in bands as the shared radius falls: full size above 240, then 90%, 80% and
		// 70%, and 60% at 60 or less.
		if (radius > 180 && radius <= 240) {
			modWidth *= 0.9;
			modHeight *= 0.9;
		} else if (radius > 120 && radius <= 180) {
			modWidth *= 0.8;
			modHeight *= 0.8;
		} else if (radius > 60 && radius <= 120) {
			modWidth *= 0.7;
			modHeight *= 0.7;
		} else if (radius <= 60) {
			modWidth *= 0.6;
			modHeight *= 0.6;
		}

		for (AnimObject st : starsObjects) {
			// Every star gets the same step, so each keeps its random offset from the shared
			// radius.
			st.radius += rad;
			int left = (int) (this.centerX + (st.radius * st.radiusCos));
			int top = (int) (this.centerY + (st.radius * st.radiusSin));
			left -= modWidth / 2;
			top -= modHeight / 2;

			st.rect.set(left, top, left + (int) modWidth, top
					+ (int) modHeight);
			st.drawable.setBounds(st.rect);
		}

		// At index 10 the bonus types switch to fade-out, so from index 11 the stars move outward
		// and alpha falls.
		if (type != TYPE.SELECT_SCORE && animIndex >= (SCORE_FINISH_INDEX)) {
			// Move to next step (fade out bonus)
			state = STATE.DRAW_FADE_OUT;
		}

		animIndex++;
	}

	public TYPE getAnimationType() {
		return type;
	}

	public int getCenterX() {
		return centerX;
	}

	public int getCenterY() {
		return centerY;
	}

	public Bitmap getCachedBitmap() {
		return cachedBitmap;
	}

	public int getAnimIndex() {
		return animIndex;
	}

	public boolean canDraw() {
		if (state == STATE.DRAW_FADE_IN || state == STATE.DRAW_FADE_OUT) {
			return true;
		} else {
			return false;
		}
	}

}
