package framework.reznic.net.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import framework.reznic.net.R;

/**
 * Start screen: the image from the "image" attribute centred on the "backgrColor" colour. About
 * two seconds after it is attached to a window, or on a tap, it calls OnSplashFinish.onFinish
 * once, on the UI thread.
 */
public class SplashView extends View
{
	/** Called once when the splash is over. */
	public interface OnSplashFinish
	{
		public void onFinish();
	}

	/** How long the splash stays up without a tap, in ms. */
	private static final long SPLASH_TIME = 2000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Drawable image;
	private int backgroundColor = Color.BLACK;
	private OnSplashFinish onSplashFinish;
	private boolean finished = false;
	/** The splash ended before a listener was set; the listener gets it when it is set. */
	private boolean pendingFinish = false;

	private final Runnable finishTask = new Runnable()
	{
		@Override
		public void run()
		{
			finish();
		}
	};

	public SplashView(Context context)
	{
		super(context);
	}

	public SplashView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SplashView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SplashView, defStyle, 0);
		try
		{
			image = a.getDrawable(R.styleable.SplashView_image);
			backgroundColor = a.getColor(R.styleable.SplashView_backgrColor, Color.BLACK);
		}
		finally
		{
			a.recycle();
		}
	}

	public void setOnSplashFinish(OnSplashFinish onSplashFinish)
	{
		this.onSplashFinish = onSplashFinish;
		if (pendingFinish && onSplashFinish != null)
		{
			handler.post(finishTask);
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (!finished)
		{
			handler.removeCallbacks(finishTask);
			handler.postDelayed(finishTask, SPLASH_TIME);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		handler.removeCallbacks(finishTask);
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getActionMasked() == MotionEvent.ACTION_UP)
		{
			handler.removeCallbacks(finishTask);
			finish();
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(backgroundColor);
		if (image != null)
		{
			int w = image.getIntrinsicWidth();
			int h = image.getIntrinsicHeight();
			if (w <= 0 || h <= 0)
			{
				w = getWidth();
				h = getHeight();
			}
			// Shrinks an image larger than the view, keeping its proportions.
			float scale = Math.min(1f, Math.min((float) getWidth() / w, (float) getHeight() / h));
			int dw = (int) (w * scale);
			int dh = (int) (h * scale);
			int left = (getWidth() - dw) / 2;
			int top = (getHeight() - dh) / 2;
			image.setBounds(left, top, left + dw, top + dh);
			image.draw(canvas);
		}
	}

	/** Runs on the UI thread; only the first call reaches the listener. */
	private void finish()
	{
		if (finished) return;
		if (onSplashFinish == null)
		{
			pendingFinish = true;
			return;
		}
		finished = true;
		pendingFinish = false;
		onSplashFinish.onFinish();
	}
}
