/*
 * Hosts the game's screens in one Android activity. It swaps content views for the splash, main
 * menu, help page and banner, and hands single-player and online play to modules set on the
 * network manager that the base class provides. Pause, stop and destroy write a restore state to
 * the settings manager, and onResume reads it back to choose the first screen, so those writes
 * decide where a relaunch lands. Shared fonts, colors, the click sound and the banner manager sit
 * in static fields filled in onCreate and onResume before any screen is built. Alert and progress
 * dialogs are built here for the modules and network callbacks, and most menu actions also report
 * an analytics event.
 */
package yahtzee.reznic.net;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.heyzap.sdk.HeyzapLib;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.ui.Dashboard;

import framework.reznic.net.AbstractOnlineActivity;
import framework.reznic.net.acra.ACRAMailSender;
import framework.reznic.net.banner.BannerManager;
import framework.reznic.net.manager.SettingsManagerAPI.RestoreState;
import framework.reznic.net.online.ClientNIO;
import framework.reznic.net.utils.ConstantsAPI;
import framework.reznic.net.utils.ConstantsAPI.CURRENT_VIEW;
import framework.reznic.net.utils.ConstantsAPI.DIALOG_TYPE;
import framework.reznic.net.utils.ConstantsAPI.PROGRESS_DIALOG_TYPE;
import framework.reznic.net.widgets.SplashView;
import framework.reznic.net.widgets.SplashView.OnSplashFinish;

import org.acra.ErrorReporter;
import org.json.JSONException;
import org.json.JSONObject;

import yahtzee.reznic.net.managers.OpenFeintManager;
import yahtzee.reznic.net.managers.SettingsManager;
import yahtzee.reznic.net.objects.UserModel;
import yahtzee.reznic.net.onlinemodule.GameModule;
import yahtzee.reznic.net.onlinemodule.ProfileModule;
import yahtzee.reznic.net.utils.Constants;
import yahtzee.reznic.net.utils.StringsFromResource;
import yahtzee.reznic.net.utils.Utils;
import yahtzee.reznic.net.view.BannerView;

/**
 * Extends the online base activity, which supplies getManagerNIO, currentView, alertDialog and
 * progressDialog used throughout this class.
 */
public class YahtzyActivity extends AbstractOnlineActivity {
	protected static final String message = null;
	/**
	 * Latest activity object, set in both onCreate and onResume. Inner listeners and dialog
	 * builders use it as their Context and check isFinishing on it before showing anything.
	 */
	private static YahtzyActivity instance;
	/**
	 * Screen-bright wake lock acquired in onCreate and released in onPause. onResume re-acquires
	 * it only when it is not held, so the first launch does not acquire it twice.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * Shared user model singleton. Its online flag tells onPause, onStop and the retry button
	 * whether the current play is online.
	 */
	private UserModel model = UserModel.getInstance();
	public SettingsManager settingsManager;
	public static BannerManager bannerManager;
	public GoogleAnalyticsTracker tracker;
	/**
	 * Fonts and colors are static so views and dialogs built anywhere can reach them. They are
	 * loaded in onResume ahead of the screen dispatch, because showMenu and every dialog set these
	 * typefaces.
	 */
	public static Typeface FONT_GAME_OVER;
	public static Typeface FONT_PENTHOUSE_SERIAL_MEDIUM;
	public static Typeface FONT_PALATINO_LINOTYPE_NORMAL;
	public static Typeface FONT_PALATINO_LINOTYPE_BOLD;
	public static int COLOR_NOT_SELECTED_TEXT;
	public static int COLOR_SELECTED_TEXT;
	public static int COLOR_TOOGLE_TEXT;
	/**
	 * Click sound played by most buttons. It is static, so it outlives a recreated activity.
	 */
	public static MediaPlayer mediaPlayer;
	/**
	 * Screen to return to from the help page. Back in HOWTO goes to the menu only when this is
	 * MAIN_MENU; otherwise the key is consumed with no action.
	 */
	private ConstantsAPI.CURRENT_VIEW helpBack;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.logI(getClass(), ".onCreate");
		instance = this;
		// To hide the Title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// To hide the notification bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Keeps the screen on.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		final String wakeNote = "yahtzy";
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, wakeNote);
		wakeLock.acquire();

		// A player left by an earlier activity instance is released before a new one is made, so
		// only one player is held.
		if (mediaPlayer != null) mediaPlayer.release();
		mediaPlayer = MediaPlayer.create(this, R.raw.click);

		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.setDebug(true);
		tracker.startNewSession(getString(R.string.googleAnaliticsKey), 10, this);
		tracker.trackPageView("main");
		tracker.setCustomVar(0, "model", Build.MANUFACTURER + "-" + Build.MODEL);

		// The saved bundle is read only to log a referrer entry; nothing else is restored from it
		// here.
		if (savedInstanceState != null) {
			String referralString = savedInstanceState.getString("referrer");
			Utils.logI(getClass(), "referrer: " + referralString);
		}
		settingsManager = new SettingsManager(this);
		settingsManager.setLiteDate();

		progressDialog = new ProgressDialog(this);
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		// The device id comes from the telephony service first, then falls back to the secure
		// ANDROID_ID setting. Only when both give null is the user warned and a silent error
		// report sent, and the id stays null.
		Constants.DEVICE_ID = tm.getDeviceId();

		if (Constants.DEVICE_ID == null) {
			Constants.DEVICE_ID = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		}

		if (Constants.DEVICE_ID == null) {
			Toast.makeText(this, StringsFromResource.TOAST_ALERT_MESSAGE_NO_DEVICE_ID, Toast.LENGTH_LONG).show();
			ErrorReporter.getInstance().handleSilentException(new NullPointerException("Can't detect deviceID"));
		}
		Utils.logI(getClass(), "DEVICE_ID: " + Constants.DEVICE_ID);

	}

	@Override
	protected void onResume() {
		Utils.logI(getClass(), ".onResume " + this);
		instance = this;
		super.onResume();
		if (!wakeLock.isHeld()) wakeLock.acquire();
		HeyzapLib.load(instance);

		// Server addresses and banner URLs are read from resources on every resume, and a fresh
		// banner manager replaces the previous one each time.
		ConstantsAPI.IPS = getResources().getStringArray(R.array.server_ip);

		bannerManager = null;
		bannerManager = new BannerManager(instance, getResources().getStringArray(R.array.banner_urls));
		bannerManager.load();

		FONT_GAME_OVER = Typeface.createFromAsset(instance.getAssets(), "fonts/game_over.ttf");
		FONT_PENTHOUSE_SERIAL_MEDIUM = Typeface.createFromAsset(instance.getAssets(), "fonts/PenthouseSerial-Medium.ttf");
	    FONT_PALATINO_LINOTYPE_BOLD = Typeface.createFromAsset(instance.getAssets(), "fonts/palatino_linotype_bold.ttf");
	    FONT_PALATINO_LINOTYPE_NORMAL = Typeface.createFromAsset(instance.getAssets(), "fonts/palatino_linotype_normal.ttf");
		
	    COLOR_NOT_SELECTED_TEXT = getResources().getColor(R.color.whiteText);
	    COLOR_SELECTED_TEXT = getResources().getColor(R.color.greyText);
	    COLOR_TOOGLE_TEXT = getResources().getColor(R.color.brownText);
	    
		// Fills StringsFromResource from resources before the screen dispatch below builds views
		// and dialogs that read its strings.
		StringsFromResource.getInstance(instance.getResources());

		Utils.logI(getClass(), "restart state: " + settingsManager.getRestoredState());
		// Picks the first screen from the saved state. NONE (set in onDestroy) shows the splash
		// and GAME_VIEW restarts a single-player game. GAME_VIEW_ONLINE reopens the profile
		// screen, not the game itself. BANNER_VIEW shows the banner again, leading on to the menu,
		// and any other state, such as MENU, opens the menu.
		switch (settingsManager.getRestoredState()) {
		case NONE:
			showSplashView();
			break;
		case GAME_VIEW:
			showSinglePlayerGame();
			break;
		case GAME_VIEW_ONLINE:
			showProfileView();
			break;
		case BANNER_VIEW:
			showBannerView(CURRENT_VIEW.MAIN_MENU);
			break;
		default:
			showMenu();
			break;
		}
		
		// Any Throwable from the OpenFeint setup is only printed, so a failure there never stops
		// the resume. A player with no current user is sent to login.
		try {
			OpenFeint.onResume();
			OpenFeintManager.load();
			OpenFeintManager.getInstance().loadUnlockData(getResources());
			OpenFeintManager.getInstance().prepare();
				if (OpenFeint.getCurrentUser() != null) {
					Utils.logI(getClass(), "OpenFeint name: " + OpenFeint.getCurrentUser().name);
				} else {
					OpenFeint.login();
				}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the splash view reports it has finished, the main menu replaces it.
	 */
	private void showSplashView() {
		currentView = CURRENT_VIEW.SPLASH;
		setContentView(R.layout.splash_view);

		SplashView splashView = (SplashView) findViewById(R.id.splashView);
		splashView.setOnSplashFinish(new OnSplashFinish() {

			@Override
			public void onFinish() {
				showMenu();
			}
		});
	}

	@Override
	protected void onStart() {
		Utils.logI(getClass(), ".onStart");
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurryKey));

	}

	@Override
	protected void onRestart() {
		Utils.logI(getClass(), ".onRestart");
		super.onRestart();
	}

	@Override
	protected void onPause() {
		Utils.logI(getClass(), ".onPause " + currentView);
		// An online game is recorded as GAME_VIEW_ONLINE so the next resume reopens the profile
		// screen. An offline game instead has its game controller stopped, and its restore state
		// is left unchanged here.
		switch (currentView) {
		case GAME:
			if (model.isOnline()) {
				settingsManager.setRestoredState(RestoreState.GAME_VIEW_ONLINE);
			} else {
				if ((getManagerNIO().getModule() != null) && (getManagerNIO().getModule() instanceof GameModule)) {
					GameModule gm = (GameModule) getManagerNIO().getModule();
					if (gm != null) {
						gm.getGameController().onStop();
					}
				}
			}
			break;
		case BANNER:
			settingsManager.setRestoredState(RestoreState.BANNER_VIEW);
			break;
		default:
			break;
		}
		// The network manager is stopped on every pause, whatever screen is showing.
		getManagerNIO().onStop();

		// The lock is released only if held. Any exception from releasing is logged, not thrown,
		// so the rest of the pause still runs.
		try {
			if ((wakeLock != null) && wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (Exception e) {
			Utils.logE(getClass(), e, "onStop()");
		}
		// Open alert and progress dialogs are closed before the activity pauses.
		dismissAlertDialog();
		dismissProgressDialog();
		super.onPause();
		OpenFeint.onPause();
	}

	@Override
	protected void onStop() {
		Utils.logI(getClass(), ".onStop");
		FlurryAgent.onEndSession(this);
		// Repeats onPause's restore-state writes for online games and banners. It then sets
		// currentView to NONE, so no screen counts as active until one is shown again.
		switch (currentView) {
		case GAME:
			if (model.isOnline()) {
				settingsManager.setRestoredState(RestoreState.GAME_VIEW_ONLINE);
			}
			break;
		case BANNER:
			settingsManager.setRestoredState(RestoreState.BANNER_VIEW);
			break;
		default:
			break;
		}
		currentView = CURRENT_VIEW.NONE;
		// Integer division by 1024 drops the remainder; a counter of 5000 logs as 4.
		Utils.logI(getClass(), "traffic: " + (ClientNIO.getAllTrafic() / 1024) + " kb");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Utils.logI(getClass(), ".onDestroy");
		OpenFeint.onExit();
		// Resetting the restore state to NONE makes the next launch start at the splash screen.
		settingsManager.setRestoredState(RestoreState.NONE);
		tracker.stopSession();
		super.onDestroy();
	}

	/**
	 * Single-player play also goes through the network manager. Setting a GameModule with the
	 * online flag cleared hands the screen to that module.
	 */
	private void showSinglePlayerGame() {
		model.setOnline(false);
		getManagerNIO().setModule(new GameModule(instance));
	}

	public void hideAds() {
	}

	/**
	 * Shows a banner whose continue button leads to nextView. PROFILE opens the profile screen,
	 * START_NEW_GAME starts a single-player game and anything else opens the menu. The buy button
	 * opens the store with source 3.
	 */
	public void showBannerView(final CURRENT_VIEW nextView) {
		currentView = CURRENT_VIEW.BANNER;
		final BannerView banner = new BannerView(instance);
		banner.setListener(new BannerView.IBannerListener() {

			@Override
			public void onButtonClicked(final Button button) {
				// The click is handled through runOnUiThread because the chosen branch replaces
				// the screen's views.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.logI(getClass(), "click ");
						switch (button.getId()) {
						case R.id.banner_view_buy_button:
							onClickBuyFull(3);
							break;
						case R.id.banner_view_continue_button:
							switch (nextView) {
							case PROFILE:
								showProfileView();
								break;
							case START_NEW_GAME:
								showSinglePlayerGame();
								break;
							default:
								showMenu();
								break;
							}
							break;
						}
					}
				});
			}
		});
		banner.show();
	}

	/**
	 * Loads the help page in a new WebView with JavaScript and zoom on and caching off.
	 * clearCache(false) clears the in-memory cache but leaves disk files.
	 */
	private void showHowTo(final String path) {
		FlurryAgent.onEvent(Constants.FLURRY_HELP);
		tracker.trackEvent("category", Constants.FLURRY_HELP, "", 0);

		currentView = CURRENT_VIEW.HOWTO;
		WebView view = new WebView(this);
		view.getSettings().setJavaScriptEnabled(true);
		view.getSettings().setBuiltInZoomControls(true);
		view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		view.clearCache(false);
		view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		setContentView(view);
		view.loadUrl(path);
	}

	/**
	 * Entering the menu also leaves online play. It clears the online flag, drops received network
	 * data, stops the network manager and sets the restore state to MENU.
	 */
	public void showMenu() {
		Utils.logI(getClass(), "showMenu()");
		currentView = CURRENT_VIEW.MAIN_MENU;
		setContentView(R.layout.main_menu);

		model.setOnline(false);
		settingsManager.setRestoredState(RestoreState.MENU);
		getManagerNIO().clearReceivedData();
		getManagerNIO().onStop();

		// Until the user has rated, each menu visit bumps a counter. The rate prompt appears
		// whenever the new count is a multiple of 7, for example at counts 7, 14 and 21.
		if (!settingsManager.isRated()) {
			settingsManager.incIntForRate();
			if ((settingsManager.getIntForRate() % 7) == 0) {
				showAlertDialog(ConstantsAPI.DIALOG_TYPE.RATE_US, StringsFromResource.TITLE_INFO,
						StringsFromResource.ALERT_MESSAGE_RATE_US);
			}
		}

		Button tutorial = (Button) findViewById(R.id.tutorialBtn);
		tutorial.setTypeface(FONT_PENTHOUSE_SERIAL_MEDIUM);
		tutorial.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				mediaPlayer.start();
				// Tutorial and normal play start the same way; only the model's tutorial flag
				// differs.
				model.setTutorialPlay(true);
				showSinglePlayerGame();
				FlurryAgent.onEvent(Constants.FLURRY_PLAY_TUTORIAL);
				tracker.trackEvent("category", Constants.FLURRY_PLAY_TUTORIAL, "", 0);
			}
		});
		Button newGame = (Button) findViewById(R.id.playBtn);
		newGame.setTypeface(FONT_PENTHOUSE_SERIAL_MEDIUM);
		newGame.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				mediaPlayer.start();
				model.setTutorialPlay(false);
				showSinglePlayerGame();
				FlurryAgent.onEvent(Constants.FLURRY_PLAY_SINGLE);
				tracker.trackEvent("category", Constants.FLURRY_PLAY_SINGLE, "", 0);
			}
		});

		Button howto = (Button) findViewById(R.id.howToBtn);
		howto.setTypeface(FONT_PENTHOUSE_SERIAL_MEDIUM);
		howto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				mediaPlayer.start();
				showHowTo(StringsFromResource.HELP_PATH);
				// Set after the help page is shown; the back key reads it to return to the menu.
				helpBack = CURRENT_VIEW.MAIN_MENU;
			}
		});
		
		final Button soundOptions = (Button) findViewById(R.id.soundSettingsBtn);
		soundOptions.setTypeface(FONT_PENTHOUSE_SERIAL_MEDIUM);
		// The button names the action it will take, so with sound on it shows the sound-off text.
		// Each click flips the setting and the label together.
		if (settingsManager.getSound()) {
			soundOptions.setText(getString(R.string.sound_off));
		} else {
			soundOptions.setText(getString(R.string.sound_on));
		}

		soundOptions.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				mediaPlayer.start();
				if (settingsManager.getSound()) {
					settingsManager.setSound(false);
					soundOptions.setText(getString(R.string.sound_on));
				} else {
					settingsManager.setSound(true);
					soundOptions.setText(getString(R.string.sound_off));
				}
			}
		});

		Button multiplayer = (Button) findViewById(R.id.multiplayBtn);
		multiplayer.setTypeface(FONT_PENTHOUSE_SERIAL_MEDIUM);
		multiplayer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				mediaPlayer.start();
				// Online play needs canPlayOnline to be true; otherwise a buy-full-version dialog
				// is shown instead.
				if (settingsManager.canPlayOnline()) {
					showProfileView();
				} else {
					showAlertDialog(ConstantsAPI.DIALOG_TYPE.BUY_FULL_VERSION, StringsFromResource.TITLE_INFO,
							StringsFromResource.BUY_FULL_MESSAGE_LITE_OVER);
				}
			}
		});

		Button addfree = (Button) findViewById(R.id.adfree_btn);
		addfree.setTypeface(FONT_PENTHOUSE_SERIAL_MEDIUM);
		addfree.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				mediaPlayer.start();
				// Source 2 marks the ad-free menu button in the store referrer and the analytics
				// event.
				onClickBuyFull(2);
			}
		});

		Button heyzapBtn = (Button) findViewById(R.id.menu_heyzap_btn);
		
		heyzapBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				onClickHeyzapAction();
			}
		});
		
		Button facebookBtn = (Button) findViewById(R.id.menu_facebook_btn);
		facebookBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				onClickFacebookAction();
			}
		});
		
		Button twitterBtn = (Button) findViewById(R.id.menu_twitter_btn);
		twitterBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				onClickTwitterAction();
			}
		});

		Button shareBtn = (Button) findViewById(R.id.menu_share_btn);
		shareBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				onClickShareAction();
			}
		});

		Button openFeintBtn = (Button) findViewById(R.id.menu_openfeint_btn);
		openFeintBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				onClickOpenFeintAction();
			}
		});
		
		Button feedBackBtn = (Button) findViewById(R.id.menu_feedback_btn);
		feedBackBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				onClickFeedBackAction();
			}
		});
	}
	
	/**
	 * Each social action logs an event, then opens its target. It sets the restore state to MENU
	 * so that returning from the other app lands on the menu.
	 */
	public void onClickHeyzapAction() {
		FlurryAgent.onEvent(Constants.FLURRY_HEYZAP);
		tracker.trackEvent("category", Constants.FLURRY_HEYZAP, "", 0);
		HeyzapLib.checkin(instance, getString(R.string.heyzap_start_play_game));
		settingsManager.setRestoredState(RestoreState.MENU);
	}
	
	public void onClickFacebookAction() {
		FlurryAgent.onEvent(Constants.FLURRY_FACEBOOK);
		tracker.trackEvent("category", Constants.FLURRY_FACEBOOK, "", 0);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://www.facebook.com/pages/Example-Software/100000000000000?sk=wall"));
		startActivity(intent);
		settingsManager.setRestoredState(RestoreState.MENU);
	}
	
	public void onClickTwitterAction() {
		FlurryAgent.onEvent(Constants.FLURRY_TWITTER);
		tracker.trackEvent("category", Constants.FLURRY_TWITTER, "", 0);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://twitter.com/#!/ExampleSoftware"));
		startActivity(intent);
		settingsManager.setRestoredState(RestoreState.MENU);
	}
	
	public void onClickShareAction() {
		FlurryAgent.onEvent(Constants.FLURRY_SHARE);
		tracker.trackEvent("category", Constants.FLURRY_SHARE, "", 0);
		// The share text carries a store link built from this app's package name and goes through
		// a chooser. The chooser throws ActivityNotFoundException when no app can take the text,
		// which is caught below.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
		i.putExtra(Intent.EXTRA_TEXT, 
				"Play Yahtzy Online https://market.android.com/details?id="
				+ getString(R.string.packageName));
		// startActivity throws ActivityNotFoundException when no app can take the text; the user
		// then gets a toast.
		try {
		    startActivity(Intent.createChooser(i, getString(R.string.share_title)));
		} catch (ActivityNotFoundException ex) {
		    Toast.makeText(instance, "No way to share", Toast.LENGTH_LONG).show();
		}
		settingsManager.setRestoredState(RestoreState.MENU);
	}
	
	public void onClickOpenFeintAction() {
		FlurryAgent.onEvent(Constants.FLURRY_OPENFEINT);
		tracker.trackEvent("category", Constants.FLURRY_OPENFEINT, "", 0);
		Dashboard.open();
		settingsManager.setRestoredState(RestoreState.MENU);
	}
	
	/**
	 * update is true when the call comes from the update dialog, and then the rate event is
	 * skipped. Both paths open the store page for this app's package.
	 */
	public void onClickRateUs(final boolean update) {
		if (!update) {
			FlurryAgent.onEvent(Constants.FLURRY_RATEUS);
			tracker.trackEvent("category", Constants.FLURRY_RATEUS, "", 0);
		}
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + getString(R.string.packageName)));
		startActivity(intent);
	}

	/**
	 * Shows a feedback form in its own dialog, not in alertDialog, after closing any open alert.
	 * OK validates the fields and mails the text; cancel just closes the form.
	 */
	public void onClickFeedBackAction() {
		FlurryAgent.onEvent(Constants.FLURRY_FEEDBACK);
		tracker.trackEvent("category", Constants.FLURRY_FEEDBACK, "", 0);
		dismissAlertDialog();
		final Dialog fdDialog = new Dialog(instance, R.style.CustomDialogTheme);
		fdDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		final LayoutInflater inflater = (LayoutInflater) instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_feedback, null);
		final EditText email = (EditText) v.findViewById(R.id.fd_email_textedit);
		final EditText name = (EditText) v.findViewById(R.id.fd_name_textedit);
		final EditText message = (EditText) v.findViewById(R.id.fd_message_textedit);
		final Button ok = (Button) v.findViewById(R.id.fd_ok_btn);
		ok.setTypeface(FONT_PENTHOUSE_SERIAL_MEDIUM);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				mediaPlayer.start();
				final String body = message.getText().toString().trim();
				final String mail = email.getText().toString().trim();
				final String player = name.getText().toString().trim();
				// The e-mail must be non-empty and match EMAIL_PATTERN before the message is
				// checked. Each failure sets an error on its own field and sends nothing; the name
				// may be empty.
				if ((mail.length() > 0) && mail.matches(Constants.EMAIL_PATTERN)) {
					if (body.length() > 0) {
						// OK stays disabled during the send so a second tap cannot resend. It is
						// enabled again when send returns false or throws, and the dialog closes
						// only on success.
						ok.setEnabled(false);
						final StringBuilder buf = new StringBuilder();
						buf.append("from: ").append(mail).append("\n");
						buf.append("name: ").append(player).append("\n");
						buf.append("message: ").append(body).append("\n");
						ACRAMailSender sender = new ACRAMailSender();
						boolean status = false;
						try {
							// The typed address, a fixed subject, the assembled three-line body
							// and a fixed recipient go to the mail sender. Its boolean result
							// decides success.
							status = sender.send(mail, "Feedback Yahtzy", buf.toString(), "support@devstudio.example");
							if (status) {
								if ((fdDialog != null) && fdDialog.isShowing()) {
									fdDialog.dismiss();
								}
							} else {
								ok.setEnabled(true);
							}
							
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(instance, "Error sending", 2000).show();
							ok.setEnabled(true);
						}
					} else {
						message.setError("Enter Message");
					}
				} else {
					email.setError("Enter valid e-mail");
				}
			}
		});

		final Button cancel = (Button) v.findViewById(R.id.fd_cancel_btn);
		cancel.setTypeface(FONT_PENTHOUSE_SERIAL_MEDIUM);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				mediaPlayer.start();
				if ((fdDialog != null) && fdDialog.isShowing()) {
					fdDialog.dismiss();
				}
			}
		});

		fdDialog.setContentView(v);
		fdDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The form is shown, and the restore state set to MENU, only while the activity is not
		// finishing.
		if ((instance != null) && !instance.isFinishing()) {
			fdDialog.show();
			settingsManager.setRestoredState(RestoreState.MENU);
		}
	}

	/**
	 * Opens the full version's store page with a referrer naming where the buy came from: 1 the
	 * buy dialog, 2 the ad-free menu button, 3 the banner. Each source also logs its own event,
	 * and the activity finishes after the store opens. Any other value starts the intent with no
	 * data set.
	 */
	private void onClickBuyFull(final int from) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		switch (from) {
		case 1:
			FlurryAgent.onEvent(Constants.FLURRY_BUY_DIALOG);
			tracker.trackEvent("category", Constants.FLURRY_BUY_DIALOG, "", 0);
			intent.setData(Uri.parse("market://details?id=yahtzeefull.reznic.net&referrer=utm_source%3Dyahtzy.online.free"
					+ "%26utm_medium%3Dbuy.buy.dialog%26utm_campaign%3DExampleSoftware"));
			break;
		case 2:
			FlurryAgent.onEvent(Constants.FLURRY_BUY_MENU_ADFREE);
			tracker.trackEvent("category", Constants.FLURRY_BUY_MENU_ADFREE, "", 0);
			intent.setData(Uri.parse("market://details?id=yahtzeefull.reznic.net&referrer=utm_source%3Dyahtzy.online.free"
					+ "%26utm_medium%3Dbuy.menu.adfree%26utm_campaign%3DExampleSoftware"));
			break;
		case 3:
			FlurryAgent.onEvent(Constants.FLURRY_BUY_BANNER_VIEW);
			tracker.trackEvent("category", Constants.FLURRY_BUY_BANNER_VIEW, "", 0);
			intent.setData(Uri.parse("market://details?id=yahtzeefull.reznic.net&referrer=utm_source%3Dyahtzy.online.free"
					+ "%26utm_medium%3Dbuy.banner.view%26utm_campaign%3DExampleSoftware"));
			break;
		default:
			break;
		}

		startActivity(intent);
		finish();
	}

	/**
	 * Counterpart of showSinglePlayerGame: sets the online flag and hands the screen to a
	 * ProfileModule.
	 */
	public void showProfileView() {
		FlurryAgent.onEvent(Constants.FLURRY_PLAY_MULTI);
		tracker.trackEvent("category", Constants.FLURRY_PLAY_MULTI, "", 0);
		model.setOnline(true);
		getManagerNIO().setModule(new ProfileModule(instance));
	}

	/**
	 * Builds one custom dialog from dialog_alert. Any open alert is dismissed first because
	 * alertDialog holds only one. The type decides the message view and both buttons; an unlisted
	 * type leaves the center empty and the buttons as laid out.
	 */
	@Override
	public void showAlertDialog(final DIALOG_TYPE type, final String title, final String message) {
		dismissAlertDialog();
		if ((instance != null) && !instance.isFinishing()) {
			final LayoutInflater inflater = (LayoutInflater) instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View v = inflater.inflate(R.layout.dialog_alert, null);
			TextView titleText = (TextView) v.findViewById(R.id.title);
			titleText.setTypeface(FONT_PALATINO_LINOTYPE_BOLD);
			titleText.setText(title);
			LinearLayout layout = (LinearLayout) v.findViewById(R.id.center_layout);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			Button positiveBtn = (Button) v.findViewById(R.id.positiveBtn);
			Button negativeBtn = (Button) v.findViewById(R.id.negativeBtn);
			switch (type) {
			case UNABLE_TO_CONNECT: {
				TextView messageText = new TextView(instance);
				messageText.setText(message);
				messageText.setTextAppearance(instance, R.style.alert_text_style);
				messageText.setTypeface(FONT_PALATINO_LINOTYPE_NORMAL);
				messageText.offsetLeftAndRight(5);
				layout.addView(messageText);

				positiveBtn.setText(StringsFromResource.ALERT_BUTTON_RETRY);
				positiveBtn.setTypeface(FONT_PALATINO_LINOTYPE_BOLD);
				positiveBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View v) {
						mediaPlayer.start();
						dismissAlertDialog();
						// Retry reconnects only when the model is in online mode; otherwise the
						// button just closes the dialog.
						if (model.isOnline()) {
							tryToConnect();
						}
					}
				});

				negativeBtn.setText(StringsFromResource.ALERT_BUTTON_CLOSE);
				negativeBtn.setTypeface(FONT_PALATINO_LINOTYPE_BOLD);
				negativeBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View v) {
						mediaPlayer.start();
						dismissAlertDialog();
						// Closing returns to the menu, which also stops the network manager.
						showMenu();
					}
				});
				break;
			}
			case UPDATE: {
				TextView messageText = new TextView(instance);
				messageText.setText(message);
				messageText.setTextAppearance(instance, R.style.alert_text_style);
				messageText.setTypeface(FONT_PALATINO_LINOTYPE_NORMAL);
				layout.addView(messageText);

				positiveBtn.setText(StringsFromResource.ALERT_BUTTON_UPDATE);
				positiveBtn.setTypeface(FONT_PALATINO_LINOTYPE_BOLD);
				positiveBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View v) {
						// Update opens the store page without the rate event, then finishes the
						// activity.
						mediaPlayer.start();
						dismissAlertDialog();
						onClickRateUs(true);
						finish();
					}
				});

				negativeBtn.setText(StringsFromResource.ALERT_BUTTON_CLOSE);
				negativeBtn.setTypeface(FONT_PALATINO_LINOTYPE_BOLD);
				negativeBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View v) {
						mediaPlayer.start();
						dismissAlertDialog();
						showMenu();
					}
				});
				break;
			}
			case RATE_US: {
				TextView messageText = new TextView(instance);
				messageText.setText(message);
				messageText.setTextAppearance(instance, R.style.alert_text_style);
				messageText.setTypeface(FONT_PALATINO_LINOTYPE_NORMAL);
				layout.addView(messageText);

				positiveBtn.setText(StringsFromResource.ALERT_BUTTON_RATE);
				positiveBtn.setTypeface(FONT_PALATINO_LINOTYPE_BOLD);
				positiveBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View v) {
						mediaPlayer.start();
						// Marking the app as rated stops the periodic prompt in showMenu before
						// the store opens.
						settingsManager.setRated(true);
						dismissAlertDialog();
						onClickRateUs(false);
						finish();
					}
				});

				negativeBtn.setText(StringsFromResource.ALERT_BUTTON_CLOSE);
				negativeBtn.setTypeface(FONT_PALATINO_LINOTYPE_BOLD);
				negativeBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View v) {
						mediaPlayer.start();
						dismissAlertDialog();
					}
				});
				break;
			}
			case SERVER_MESSAGE: {
				TextView messageTextView = new TextView(instance);
				// The server text is rendered as HTML with every link kind clickable. The positive
				// button is hidden, so only close remains.
				messageTextView.setText(Html.fromHtml(message));
				messageTextView.setTextAppearance(instance, R.style.alert_text_style);
				messageTextView.setTypeface(FONT_PALATINO_LINOTYPE_NORMAL);
				messageTextView.setAutoLinkMask(Linkify.ALL);
				messageTextView.setLinksClickable(true);
				messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
				messageTextView.offsetLeftAndRight(5);
				layout.addView(messageTextView);

				positiveBtn.setVisibility(View.GONE);

				negativeBtn.setText(StringsFromResource.ALERT_BUTTON_CLOSE);
				negativeBtn.setTypeface(FONT_PALATINO_LINOTYPE_NORMAL);
				negativeBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View v) {
						dismissAlertDialog();
					}
				});
				break;
			}
			case BUY_FULL_VERSION: {
				TextView messageText = new TextView(instance);
				messageText.setText(message);
				messageText.setTextAppearance(instance, R.style.alert_text_style);
				messageText.setTypeface(FONT_PALATINO_LINOTYPE_NORMAL);
				messageText.offsetLeftAndRight(5);
				layout.addView(messageText);

				positiveBtn.setText(StringsFromResource.ALERT_BUTTON_BUY);
				positiveBtn.setTypeface(FONT_PALATINO_LINOTYPE_BOLD);
				positiveBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View v) {
						mediaPlayer.start();
						dismissAlertDialog();
						// Source 1 marks the buy dialog in the store referrer and the analytics
						// event.
						onClickBuyFull(1);
					}
				});

				negativeBtn.setText(StringsFromResource.ALERT_BUTTON_CLOSE);
				negativeBtn.setTypeface(FONT_PALATINO_LINOTYPE_BOLD);
				negativeBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View v) {
						mediaPlayer.start();
						dismissAlertDialog();
					}
				});
				break;
			}
			default:
				break;
			}
			alertDialog = new Dialog(instance, R.style.CustomDialogTheme);
			alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alertDialog.setContentView(v);
			alertDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// An update dialog cannot be dismissed by back or an outside touch; only its buttons
			// close it.
			if (type == DIALOG_TYPE.UPDATE) {
				alertDialog.setCancelable(false);
			}

			// The finishing state is checked again just before showing. If the activity is
			// finishing, the built dialog is not shown and a warning is logged.
			if ((instance != null) && !instance.isFinishing()) {
				alertDialog.show();
			} else {
				Utils.logW(this.getClass(), "showAlert(" + instance + ") or finishing");
			}
		} else {
			Utils.logW(this.getClass(), "showAlert(" + instance + ") or finishing");
		}
	}

	@Override
	public synchronized void dismissAlertDialog() {
		if (instance.isFinishing()) {
			Utils.logW(this.getClass(), "+++dismissAlertDialog - activity is finished");
		} else if ((alertDialog != null) && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}

	/**
	 * Reuses one spinner dialog, creating it only when the field is null, and closes any earlier
	 * one first. The type picks the message; an unlisted type keeps whatever message was set last.
	 */
	@Override
	public void showProgressDialog(final PROGRESS_DIALOG_TYPE type) {
		dismissProgressDialog();
		Utils.logI(getClass(), "showProgressDialog()");
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(instance);
		}
		if (instance.isFinishing()) {
			Utils.logW(getClass(), "instance isFinishing");
		} else {
			synchronized (progressDialog) {
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				switch (type) {
				case CONNECTING:
					progressDialog.setMessage(StringsFromResource.PD_MESSAGE_CONNECTING);
					break;
				case WAITING:
					progressDialog.setMessage(StringsFromResource.PD_MESSAGE_WAITING);
					break;
				case FETCHING_ROOMS:
					progressDialog.setMessage(StringsFromResource.PD_MESSAGE_FETCHING_ROOM);
					break;
				case START_SOON:
					progressDialog.setMessage(StringsFromResource.PD_MESSAGE_START_SOON);
					break;
				default:
					break;
				}

				// A cancel, such as the back key, is passed to the current module and then the
				// dialog is dismissed. With no module set, the cancel reaches nothing further.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dialog) {
						if (getManagerNIO().getModule() != null) {
							getManagerNIO().getModule().onProgressDialogCancel();
							dismissProgressDialog();
						}
					}
				});
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (instance.isFinishing()) {
					Utils.logW(getClass(), "+++showProgressDialog - activity is finished");
				} else {
					progressDialog.show();
				}
			}
		}
	}

	/**
	 * Returning true consumes the key. Menu and unlisted keys return false so the system still
	 * handles them.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled = true;
		Utils.logD(getClass(), "onKeyDown(" + keyCode + ") " + currentView);
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			switch (currentView) {
			case GAME:
				if (getManagerNIO().getModule() instanceof GameModule) {
					GameModule gm = (GameModule) getManagerNIO().getModule();
					gm.getGameController().onPause();
				}
				break;
			default:
				break;
			}
			// the menu key is still passed on to the next handler
			handled = false;
			break;
		case KeyEvent.KEYCODE_BACK:
			switch (currentView) {
			// In a game, back pauses the controller of a GameModule and is consumed, so it never
			// leaves the activity. Any other module gets no call here.
			case GAME:
				if (getManagerNIO().getModule() instanceof GameModule) {
					GameModule gm = (GameModule) getManagerNIO().getModule();
					gm.getGameController().onPause();
				}
				break;
			case MAIN_MENU:
				finish();
				break;
			case MULTIPLAYER:
				showMenu();
				break;
			// Back on the splash or the banner is consumed with no action.
			case SPLASH:
				break;
			case HOWTO:
				if (helpBack == CURRENT_VIEW.MAIN_MENU) {
					showMenu();
				}
				break;
			case PROFILE:
				showMenu();
				break;
			case START_NEW_GAME:
				showMenu();
				break;
			// Back from a room returns to the profile screen. Profile and new-game views go back
			// to the menu, and the main menu finishes the activity.
			case ROOM:
				showProfileView();
				break;
			case BANNER:
				break;
			default:
				showMenu();
				break;
			}
			break;
		default:
			// we must pass handling of this keys to next handler (this handles
			// key long press for example!!!)
			handled = false;
			break;
		}
		return handled;
	}

	@Override
	public void onServerMessage(final byte[] input) {
		try {
			byte[] newData = new byte[input.length - ClientNIO.HEADER_LENGTH];
			System.arraycopy(input, ClientNIO.HEADER_LENGTH, newData, 0, newData.length);
			byte[] systemData = new byte[ClientNIO.HEADER_LENGTH];
			System.arraycopy(input, 0, systemData, 0, systemData.length);
			String sdata = new String(newData);
			Utils.logI(getClass(), "onServerMessage " + sdata);
			JSONObject obj = new JSONObject(sdata);
			String message = obj.getString("mg");
			String title = obj.getString("mgt");
			showAlertDialog(ConstantsAPI.DIALOG_TYPE.SERVER_MESSAGE, title, message);
		} catch (JSONException e) {
			Utils.logE(getClass(), e, "onServerMessage");
		}
	}

	@Override
	public void onConnect() {
		Utils.logI(this.getClass(), "activity.connected!!!");
		dismissAlertDialog();
		dismissProgressDialog();
		if (getManagerNIO().getModule() == null) {
			model.setOnline(true);
			getManagerNIO().setModule(new ProfileModule(instance));
		} else {
			Utils.logI(this.getClass(), "reconnected!!!");
		}
	}
}
