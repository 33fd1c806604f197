/*
 * Shows a holding screen with a progress countdown and an ad, and enables the continue button only
 * once the countdown finishes. show() sets the layout, adds a game feed bar, wires the click
 * handlers, checks connectivity and requests an AdMob ad. Both the connectivity check and the ad
 * listener call startProgress, which replaces any running Task. Task advances the shared
 * progressStatus on a background thread, pushes it to the progress bar and enables the button when
 * it ends normally. Continue and buy clicks go to the IBannerListener; if none is set, a click
 * only logs a warning.
 */
package yahtzee.reznic.net.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.openfeint.gamefeed.GameFeedSettings;
import com.openfeint.gamefeed.GameFeedView;

import framework.reznic.net.manager.SettingsManagerAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import yahtzee.reznic.net.R;
import yahtzee.reznic.net.YahtzyActivity;
import yahtzee.reznic.net.managers.SettingsManager;
import yahtzee.reznic.net.utils.Constants;
import yahtzee.reznic.net.utils.Utils;

public class BannerView {
	/**
	 * ARGB colours: light grey while the button is disabled, opaque white once it is enabled.
	 */
	private static final int INACTIVE_BUTTON_TEXT_COLOR = 0xffc0c0c0;
	private static final int ACTIVE_BUTTON_TEXT_COLOR = 0xffffffff;

	/**
	 * Both the continue and buy buttons report here, so the receiver tells them apart by the
	 * Button passed in.
	 */
	public interface IBannerListener {
		void onButtonClicked(Button button);
	}

	/**
	 * The execute argument is ignored; the loop counts from whatever progressStatus holds, which
	 * startProgress sets before calling execute.
	 */
	private class Task extends AsyncTask<Integer, Integer, Integer> { // Integer
																		// input,
																		// Integer
																		// progress,
		                                                                // Integer result

		@Override
		protected Integer doInBackground(Integer... params) {
			// One step every 150 ms, so counting from 0 to 100 takes about 15 s. An interrupt is
			// caught inside the loop, so only progressStatus reaching 100 or more, or a cancel,
			// ends it.
			while (progressStatus < 100 && !isCancelled()) {
				progressStatus++;
				publishProgress(progressStatus);
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		/**
		 * AsyncTask calls this only when the task was not cancelled, so a replaced task never
		 * enables the button; only the task that completes does.
		 */
		protected void onPostExecute(Integer result) {
			setButtonEnabled(true);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread, so the progress bar is updated safely from the background
			// count.
			progressBar.setProgress(values[0].intValue());
		}

		/**
		 * Fetches the URL body into memory, with a 3 s connect timeout and a 5 s read timeout.
		 */
		public byte[] download(String url) throws Exception {
			final HttpGet getRequest = new HttpGet(url);
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			HttpResponse response = httpClient.execute(getRequest);
			// Any non-200 status returns null instead of throwing, while connection and I/O errors
			// still propagate to the caller.
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream is = response.getEntity().getContent();
				byte[] data = new byte[1024];
				int count = -1;
				while ((count = is.read(data)) != -1) {
					out.write(data, 0, count);
				}
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Utils.logW(getClass(), "No internet");
				out = null;
			}
			return out != null ? out.toByteArray() : null;
		}

	}

	private Activity activity;
	private ImageView myAdsImageView;
	private Button continueButton;
	/**
	 * Shared between the UI thread and the task thread; a value of 100 or more means the countdown
	 * is done.
	 */
	protected int progressStatus;
	private ProgressBar progressBar;
	private LinearLayout adsLayout;
	private IBannerListener listener;
	private Task task;
	private GameFeedView gameFeedView;
	/**
	 * Kept as a field, so each call to showGameFeedBar overwrites the same two keys.
	 */
	Map<String, Object> gameFeedSettings = new HashMap<String, Object>();

	public BannerView(Activity activity) {
		this.activity = activity;
	}

	public void setButtonEnabled(boolean value) {
		continueButton.setEnabled(value);
		if (value) {
			continueButton.setTextColor(ACTIVE_BUTTON_TEXT_COLOR);
		} else {
			continueButton.setTextColor(INACTIVE_BUTTON_TEXT_COLOR);
		}
	}

	/**
	 * Cancels any countdown still running, overwrites progressStatus and starts a new task.
	 */
	public void startProgress(int progress) {
		if (task != null) task.cancel(true);
		progressStatus = progress;
		task = new Task();
		task.execute(progress);
	}

	private void showGameFeedBar(Activity activity) {
		boolean top = false;
		// Both flags are fixed to false, so the bar is always placed at the bottom with no
		// entrance animation.
		gameFeedSettings.put("com.openfeint.gamebar.Alignment", top ? GameFeedSettings.AlignmentType.TOP : GameFeedSettings.AlignmentType.BOTTOM);
		boolean animated = false;
		gameFeedSettings.put("com.openfeint.gamebar.AnimateIn", animated);
		gameFeedView = new GameFeedView(activity, gameFeedSettings);
		// The banner_view layout must already be set, because the bar is attached to a view found
		// inside it.
		gameFeedView.addToLayout(activity.findViewById(R.id.linearLayout2));

	}

	public void show() {
		activity.setContentView(R.layout.banner_view);
		// Reset before the checks below, so the button starts disabled unless a countdown has
		// already finished.
		progressStatus = 0;
		showGameFeedBar(activity);

		progressBar = (ProgressBar) activity.findViewById(R.id.banner_view_pb);
		continueButton = (Button) activity.findViewById(R.id.banner_view_continue_button);
		Button buyButton = (Button) activity.findViewById(R.id.banner_view_buy_button);
		continueButton.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_BOLD);
		buyButton.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_BOLD);
		myAdsImageView = (ImageView) activity.findViewById(R.id.banner_view_my_ads);
		myAdsImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.onEvent(Constants.FLURRY_BANNERVIEW_CLICK);
				SettingsManager.getInstance().setRestoredState(SettingsManagerAPI.RestoreState.MENU);
				// The click already runs on the UI thread, so runOnUiThread runs the block
				// immediately.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=domino.reznic.net&referrer=utm_source%3Dyahtzy.online.free%26utm_medium%3Dbanner.view%26utm_campaign%3DSample%2520Games"));
						activity.startActivity(intent);
					}
				});
			}
		});

		try {
			ConnectivityManager connec = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Tries the active network first, then mobile, then wifi. If the network found is
			// neither connected nor connecting, no ad can arrive, so the countdown starts at once.
			// If the device is online, the countdown waits for the ad callbacks. If no network
			// info is found at all, nothing starts here.
			NetworkInfo net = connec.getActiveNetworkInfo();
			if (net == null) {
				net = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			}
			if (net == null) {
				net = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			}
			if (net != null) {
				if (net.getState() != NetworkInfo.State.CONNECTED && net.getState() != NetworkInfo.State.CONNECTING) {
					startProgress(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in the check also starts the countdown, so the screen cannot stay
			// locked.
			startProgress(0);
		}

		// A countdown has just started from 0 at most, so this normally disables the button until
		// Task.onPostExecute enables it.
		if (progressStatus >= 100) {
			setButtonEnabled(true);
		} else {
			setButtonEnabled(false);
		}

		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener == null) {
					Utils.logW(getClass(), "no listener");
				} else {
					listener.onButtonClicked((Button) v);
				}
				// remove restored state
				SettingsManager.getInstance().setRestoredState(SettingsManagerAPI.RestoreState.NONE);
			}
		});
		// Unlike continue, the buy button leaves the restored state unchanged.
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener == null) {
					Utils.logW(getClass(), "no listener");
				} else {
					listener.onButtonClicked((Button) v);
				}
			}
		});
		loadAds();
	}

	private void loadAds() {
			loadAdMob();
	}

	private void loadAdMob() {
		Utils.logI(getClass(), "load Admob");
		adsLayout = (LinearLayout) activity.findViewById(R.id.adview);
		// Without this container no ad is requested and no listener fires, so only the
		// connectivity check above can start the countdown.
		if (adsLayout != null) {
			final AdView adView = (AdView) adsLayout.findViewById(R.id.adView_admob);
			Set<String> set = new HashSet<String>();
			String data = activity.getResources().getString(R.string.ads_keywords);
			// Keywords come from a comma-separated string resource. StringTokenizer skips empty
			// tokens, and the set drops duplicates.
			StringTokenizer token = new StringTokenizer(data, ",");
			while (token.hasMoreElements()) {
				set.add(token.nextToken());
			}
			AdRequest adRequest = new AdRequest();
			adRequest.setKeywords(set);
			adRequest.addTestDevice("EECE97F3BFEA4C0A26190E21BF101B83");
			adRequest.addTestDevice("A19EB86A088E5842F473A6BE294E77BD");
			adRequest.addTestDevice("2AA8AF81F7E234AA5FF7BF2CE99A166D");
			adRequest.addTestDevice("2A751413C087BE36337651DBDCF778A7");
			adRequest.addTestDevice("CF950D73EE7D05BD640A5CF2A971D4F6");
			adView.setAdListener(new AdListener() {

				@Override
				public void onReceiveAd(Ad ad) {
					adView.setVisibility(View.VISIBLE);
					// Each received ad restarts the countdown from 0, so the ad stays on screen
					// for about 15 s before continue is enabled.
					startProgress(0);
				}

				@Override
				public void onPresentScreen(Ad ad) {
				}

				@Override
				public void onLeaveApplication(Ad ad) {
				}

				@Override
				public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
					Utils.logI(BannerView.class, "admob.onFailedToReceiveAd " + errorCode.toString());
					// The failed ad is hidden, and the countdown still runs, so the user is not
					// left waiting.
					adView.setVisibility(View.GONE);
					startProgressAfterErrorLoadAds();
				}

				@Override
				public void onDismissScreen(Ad ad) {
				}
			});
			adView.setVisibility(View.VISIBLE);
			adView.loadAd(adRequest);
		}
	}

	/**
	 * The running loop checks for a cancel, so cancel(true) ends it at its next check.
	 */
	private void startProgressAfterErrorLoadAds() {
		// Example: if the task is at 40 when the ad fails, setting 101 also breaks its loop, then
		// startProgress restarts from 0 and the wait takes about 15 s more.
		if (task != null) {
			if (task.getStatus() == AsyncTask.Status.RUNNING) {
				progressStatus = 101;
				task.cancel(true);
			}
		}
		startProgress(0);
	}

	public void setListener(IBannerListener listener) {
		this.listener = listener;
	}

}
