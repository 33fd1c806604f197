// Stand-in for the outside achievements/leaderboard service SDK (game feed bar), for running
// here; not the real library. A plain bar with one line of text; no feed is loaded.
package com.openfeint.gamefeed;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class GameFeedView extends LinearLayout {

	/** Settings key for the bar's place (a GameFeedSettings.AlignmentType). */
	public static final String ALIGNMENT_KEY = "com.openfeint.gamebar.Alignment";

	private final Map<String, Object> settings;

	public GameFeedView(final Context context, final Map<String, Object> settings) {
		super(context);
		this.settings = settings == null ? new HashMap<String, Object>() : new HashMap<String, Object>(settings);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.DKGRAY);
		final int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		final TextView text = new TextView(context);
		text.setText("Game feed");
		text.setTextColor(Color.WHITE);
		addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** Adds this bar to parent (a ViewGroup): first child when aligned TOP, else last. */
	public void addToLayout(final View parent) {
		if (!(parent instanceof ViewGroup)) {
			return;
		}
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
		final ViewGroup group = (ViewGroup) parent;
		final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (settings.get(ALIGNMENT_KEY) == GameFeedSettings.AlignmentType.TOP) {
			group.addView(this, 0, lp);
		} else {
			group.addView(this, lp);
		}
	}
}
