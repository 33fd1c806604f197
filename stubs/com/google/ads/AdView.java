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

	private AdListener adListener;

	public AdView(final Activity activity, final AdSize adSize, final String adUnitId) {
		super(activity);
	}

	/** Used when a layout inflates the view. */
	public AdView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(final AdListener listener) {
		this.adListener = listener;
	}

	public void loadAd(final AdRequest request) {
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

	/** Ends the view's use: a report still pending goes to no listener. */
	public void destroy() {
		adListener = null;
	}
}
