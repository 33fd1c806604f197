// Stand-in for the outside ad SDK, for running here; not the real library. There is no ad
// network here: loadAd() always reports, posted on the main thread, that no ad was received.
package com.google.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {

	/** How many times loadAd was called, over all AdViews. */
	public static volatile int loadCount = 0;

	/** The last request passed to any AdView's loadAd. */
	public static volatile AdRequest lastRequest = null;

	private final AdSize adSize;
	private final String adUnitId;
	private AdListener adListener;

	public AdView(final Activity activity, final AdSize adSize, final String adUnitId) {
		super(activity);
		this.adSize = adSize;
		this.adUnitId = adUnitId;
	}

	/** Used when a layout inflates the view. */
	public AdView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.adSize = AdSize.BANNER;
		this.adUnitId = null;
	}

	public AdSize getAdSize() {
		return adSize;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdListener(final AdListener listener) {
		this.adListener = listener;
	}

	public void loadAd(final AdRequest request) {
		loadCount++;
		lastRequest = request;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final AdListener l = adListener;
				if (l != null) {
					l.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
				}
			}
		});
	}

	/** Test hook. */
	public static void reset() {
		loadCount = 0;
		lastRequest = null;
	}
}
