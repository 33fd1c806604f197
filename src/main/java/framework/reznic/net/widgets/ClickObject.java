package framework.reznic.net.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;

/**
 * A button drawn on a canvas rather than a View: a bitmap (or nine-patch) in a rectangle, an
 * optional name on it, and a listener fired by a tap inside the rectangle.
 * <p>
 * A tap is a touch-down inside the bounds followed by a touch-up inside them; the listener runs
 * on the up, once. Between the two the pressed bitmap is shown.
 */
public class ClickObject
{
	/** Called when the user taps the object. */
	public interface OnTouchListener
	{
		public void onClickObjectPressed(ClickObject button);
	}

	private int x;
	private int y;
	private int width;
	private int height;
	/** Always x, y, x + width, y + height; getBounds hands out this instance. */
	private final Rect bounds = new Rect();

	private Bitmap normalBitmap;
	private Bitmap pressedBitmap;
	private NinePatchDrawable normal9Patch;
	private NinePatchDrawable pressed9Patch;

	private String buttonName;
	private boolean drawName;
	private Paint paint;
	/** Used for the name when no paint was set; its text size follows the height. */
	private final Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private int paddingTop;
	private int paddingBottom;

	private int alpha = 255;
	private volatile boolean visible = true;
	private volatile boolean pressed;

	private OnTouchListener listener;

	public ClickObject()
	{
		defaultPaint.setColor(Color.WHITE);
	}

	/** A button that shows its name. */
	public ClickObject(String name)
	{
		this();
		this.buttonName = name;
		this.drawName = true;
	}

	public void setOnClickListener(OnTouchListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Returns true when the event falls inside the bounds of the visible object. A down there
	 * presses it; an up there while pressed releases it and fires the listener. Leaving the bounds
	 * or a cancel releases it without firing.
	 */
	public boolean onTouch(MotionEvent event)
	{
		if (!visible)
		{
			pressed = false;
			return false;
		}
		boolean inside = bounds.contains((int) event.getX(), (int) event.getY());
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				pressed = inside;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!inside) pressed = false;
				break;
			case MotionEvent.ACTION_UP:
				boolean click = pressed && inside;
				pressed = false;
				if (click && listener != null)
				{
					listener.onClickObjectPressed(this);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				pressed = false;
				break;
			default:
				break;
		}
		return inside;
	}

	/**
	 * Draws the pressed or normal image into the bounds (a nine-patch stretched to them, a bitmap
	 * scaled to them, or at x, y unscaled while the size is unset), then the name if drawName.
	 */
	public void onDraw(Canvas canvas)
	{
		if (!visible) return;

		// Pressed images win while pressed; a nine-patch wins over a bitmap of the same state.
		NinePatchDrawable patch = null;
		Bitmap bitmap = null;
		if (pressed && pressed9Patch != null) patch = pressed9Patch;
		else if (pressed && pressedBitmap != null) bitmap = pressedBitmap;
		else if (normal9Patch != null) patch = normal9Patch;
		else bitmap = normalBitmap;

		if (patch != null)
		{
			patch.setBounds(bounds);
			patch.setAlpha(alpha);
			patch.draw(canvas);
		}
		else if (bitmap != null)
		{
			bitmapPaint.setAlpha(alpha);
			if (bounds.isEmpty())
			{
				canvas.drawBitmap(bitmap, x, y, bitmapPaint);
			}
			else
			{
				canvas.drawBitmap(bitmap, null, bounds, bitmapPaint);
			}
		}

		if (drawName && buttonName != null)
		{
			Paint p = paint;
			if (p == null)
			{
				p = defaultPaint;
				p.setTextSize(Math.max(1, height / 2));
			}
			int top = bounds.top + paddingTop;
			int h = bounds.height() - paddingTop - paddingBottom;
			Paint.FontMetrics fm = p.getFontMetrics();
			float textY = top + h / 2f - (fm.ascent + fm.descent) / 2f;
			float textX = bounds.centerX() - p.measureText(buttonName) / 2f;
			canvas.drawText(buttonName, textX, textY, p);
		}
	}

	/** The live rectangle of the object; it moves with setX, setY, setWidth and setHeight. */
	public Rect getBounds()
	{
		return bounds;
	}

	/** Places the object on the given rectangle. */
	public void setBounce(Rect rect)
	{
		x = rect.left;
		y = rect.top;
		width = rect.width();
		height = rect.height();
		updateBounds();
	}

	private void updateBounds()
	{
		bounds.set(x, y, x + width, y + height);
	}

	public int getX()
	{
		return x;
	}

	public void setX(int x)
	{
		this.x = x;
		updateBounds();
	}

	public int getY()
	{
		return y;
	}

	public void setY(int y)
	{
		this.y = y;
		updateBounds();
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
		updateBounds();
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
		updateBounds();
	}

	public void setNormalBitmap(Bitmap normalBitmap)
	{
		this.normalBitmap = normalBitmap;
	}

	public void setPressedBitmap(Bitmap pressedBitmap)
	{
		this.pressedBitmap = pressedBitmap;
	}

	/**
	 * Draws bitmap as a nine-patch stretched to the bounds. A bitmap without a nine-patch chunk is
	 * used as a plain bitmap instead.
	 */
	public void setNormal9PatchBitmap(Resources res, Bitmap bitmap)
	{
		normal9Patch = create9Patch(res, bitmap);
		if (normal9Patch == null) normalBitmap = bitmap;
	}

	/** The pressed counterpart of setNormal9PatchBitmap. */
	public void setPressed9PatchBitmap(Resources res, Bitmap bitmap)
	{
		pressed9Patch = create9Patch(res, bitmap);
		if (pressed9Patch == null) pressedBitmap = bitmap;
	}

	private static NinePatchDrawable create9Patch(Resources res, Bitmap bitmap)
	{
		if (bitmap == null) return null;
		byte[] chunk = bitmap.getNinePatchChunk();
		if (chunk == null || !NinePatch.isNinePatchChunk(chunk)) return null;
		return new NinePatchDrawable(res, bitmap, chunk, new Rect(), null);
	}

	/** The paint of the name text. */
	public void setPaint(Paint paint)
	{
		this.paint = paint;
	}

	/** Space above the name text inside the bounds. */
	public void setPaddingTop(int paddingTop)
	{
		this.paddingTop = paddingTop;
	}

	/** Space below the name text inside the bounds. */
	public void setPaddingBottom(int paddingBottom)
	{
		this.paddingBottom = paddingBottom;
	}

	public void setDrawName(boolean drawName)
	{
		this.drawName = drawName;
	}

	public void setButtonName(String buttonName)
	{
		this.buttonName = buttonName;
	}

	/** Opacity of the image, 0 to 255. */
	public int getAlpha()
	{
		return alpha;
	}

	public void setAlpha(int alpha)
	{
		this.alpha = alpha;
	}

	public boolean isVisible()
	{
		return visible;
	}

	/** An invisible object is not drawn and ignores touches. */
	public void setVisible(boolean visible)
	{
		this.visible = visible;
		if (!visible) pressed = false;
	}
}
