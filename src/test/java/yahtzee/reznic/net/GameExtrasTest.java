/*
 * Robolectric tests of the sound setting, the banner screen shown after a single game, and the
 * banners drawn on the pause screen. pausedGame is the shared path: it starts a single game, gives
 * the GameView its surface, waits for PLAY, presses Back to reach PAUSE and draws the pause frame
 * into a bitmap. tap sends a down and an up touch at a rect's centre. shows checks which image a
 * ClickObject currently draws. Every test that starts a surface stops it again. The banner test
 * also runs an HTTP host on port 7780 serving the files under stubs/banner.
 */
package yahtzee.reznic.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import com.openfeint.gamefeed.GameFeedView;
import com.sun.net.httpserver.HttpServer;
import banner.BannerHostStub;
import framework.reznic.net.banner.BannerClickObject;
import framework.reznic.net.manager.SettingsManagerAPI.RestoreState;
import framework.reznic.net.utils.ConstantsAPI.CURRENT_VIEW;
import framework.reznic.net.widgets.ClickObject;
import java.io.File;
import java.util.concurrent.Executors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import yahtzee.reznic.net.controllers.GameController;
import yahtzee.reznic.net.managers.BitmapManager;
import yahtzee.reznic.net.managers.SettingsManager;
import yahtzee.reznic.net.view.GameView;

/** Sound setting, the banner screen after a game and the pause screen's banners. */
@RunWith(RobolectricTestRunner.class)
public class GameExtrasTest {

	@Before
	public void ownExecutor() {
		// Countdowns of other tests may still sleep on the shared serial executor.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
	}

	/** Starts a single game from the menu, pauses it and draws the pause screen into the bitmap. */
	static GameView pausedGame(YahtzyActivity activity, Bitmap screen) {
		activity.findViewById(R.id.playBtn).performClick();
		GameView view = (GameView) activity.findViewById(R.id.gameView);
		AppHost.startSurface(view);
		GameController gc = view.getGameController();
		// Polls in 20 ms idle steps, at most 100 times (about 2 s of idle time), for the
		// controller to reach PLAY; the PAUSE assertion below fails if it never does.
		for (int i = 0; i < 100 && gc.stateGame != GameController.STATE.PLAY; i++) {
			AppHost.idleFor(20);
		}
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(GameController.STATE.PAUSE, gc.stateGame);
		// The host's surface gives no canvas, so the pause screen is drawn here as a frame would.
		ReflectionHelpers.callInstanceMethod(gc.gameDrawer, "drawPause", ClassParameter.from(Canvas.class, new Canvas(screen)));
		return view;
	}

	static Bitmap screen() {
		// Full-screen ARGB_8888 bitmap at the host's size, used both as a drawing target and for
		// pixel comparisons.
		return Bitmap.createBitmap(AppHost.WIDTH, AppHost.HEIGHT, Bitmap.Config.ARGB_8888);
	}

	static void tap(GameView view, Rect r) {
		// Down and up land at the exact centre so the hit falls inside the bounds. Idling
		// afterwards runs any work the tap posted.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			view.onTouchEvent(MotionEvent.obtain(0, 0, action, r.exactCenterX(), r.exactCenterY(), 0));
		}
		AppHost.idle();
	}

	/**
	 * Draws the button into one bitmap and the image, filtered and scaled into the button's
	 * bounds, into another. sameAs is true only when every pixel matches.
	 */
	private static boolean shows(ClickObject button, Bitmap image) {
		Bitmap drawn = screen();
		Bitmap expected = screen();
		button.onDraw(new Canvas(drawn));
		new Canvas(expected).drawBitmap(image, null, button.getBounds(), new Paint(Paint.FILTER_BITMAP_FLAG));
		return drawn.sameAs(expected);
	}

	@Test
	public void soundChoicePersistsAndGameFollowsIt() {
		YahtzyActivity activity = MenuExtrasTest.launchMenu();
		Button sound = (Button) activity.findViewById(R.id.soundSettingsBtn);
		// The button's label names the action it offers. With sound on it reads sound_off; after
		// the click it reads sound_on and the saved setting is false.
		assertEquals(activity.getString(R.string.sound_off), sound.getText().toString());
		sound.performClick();
		assertEquals(activity.getString(R.string.sound_on), sound.getText().toString());
		assertFalse(new SettingsManager(activity).getSound());

		GameView view = pausedGame(activity, screen());
		GameController gc = view.getGameController();
		assertFalse(gc.isSoundEnabled);
		BitmapManager bm = BitmapManager.getInstance();
		// The pause screen's sound button also shows the state it switches to: with sound off it
		// draws pauseSoundOn.
		assertTrue(shows(gc.vSound, bm.pauseSoundOn));
		tap(view, gc.vSound.getBounds());
		assertTrue(gc.isSoundEnabled);
		assertTrue(shows(gc.vSound, bm.pauseSoundOff));
		// Toggling in the game writes the setting back, as a fresh SettingsManager reads true.
		assertTrue(new SettingsManager(activity).getSound());
		AppHost.stopSurface(view);
	}

	@Test
	public void bannerAfterGameCountsDownThenContinuesToMenu() throws Exception {
		ActivityController<YahtzyActivity> controller = MenuExtrasTest.launchMenuController();
		YahtzyActivity activity = controller.get();
		GameView view = pausedGame(activity, screen());
		// The pause menu button ends the single game and leads to the banner screen.
		tap(view, view.getGameController().vMenu.getBounds());
		AppHost.stopSurface(view);
		assertEquals(CURRENT_VIEW.BANNER, activity.getCurrentView());
		LinearLayout root = (LinearLayout) activity.findViewById(R.id.linearLayout2);
		assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof GameFeedView);
		assertEquals(View.GONE, activity.findViewById(R.id.adView_admob).getVisibility());
		// Continue starts disabled while the countdown runs.
		assertFalse(activity.findViewById(R.id.banner_view_continue_button).isEnabled());
		activity.findViewById(R.id.banner_view_my_ads).performClick();
		AppHost.idle();
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details?id="));
		// Opening the store from the banner leaves MENU as the restore state.
		assertEquals(RestoreState.MENU, activity.settingsManager.getRestoredState());

		// Stopping records BANNER_VIEW, so the restart brings the banner back with a new
		// countdown.
		controller.pause().stop();
		assertEquals(RestoreState.BANNER_VIEW, activity.settingsManager.getRestoredState());
		controller.restart().start().resume();
		AppHost.idle();
		assertEquals(CURRENT_VIEW.BANNER, activity.getCurrentView());
		Button next = (Button) activity.findViewById(R.id.banner_view_continue_button);
		// Sleeps 50 ms and idles, at most 500 times (25 s of real time), until the countdown on
		// the executor set in ownExecutor enables continue. The progress bar then reads 100.
		for (int i = 0; i < 500 && !next.isEnabled(); i++) {
			Thread.sleep(50);
			AppHost.idle();
		}
		assertTrue(next.isEnabled());
		assertEquals(100, ((ProgressBar) activity.findViewById(R.id.banner_view_pb)).getProgress());
		next.performClick();
		AppHost.idle();
		assertEquals(CURRENT_VIEW.MAIN_MENU, activity.getCurrentView());
	}

	@Test
	public void bannerContinueGoesWhereCallerSaidAndBuyOpensStore() {
		YahtzyActivity activity = MenuExtrasTest.launchMenu();
		// performClick ignores the disabled state, so the routes are checked without the countdown.
		activity.showBannerView(CURRENT_VIEW.START_NEW_GAME);
		activity.findViewById(R.id.banner_view_continue_button).performClick();
		AppHost.idle();
		// Continue goes to the view passed to showBannerView: START_NEW_GAME opens GAME, and
		// PROFILE opens PROFILE.
		assertEquals(CURRENT_VIEW.GAME, activity.getCurrentView());
		activity.showBannerView(CURRENT_VIEW.PROFILE);
		activity.findViewById(R.id.banner_view_continue_button).performClick();
		AppHost.idle();
		assertEquals(CURRENT_VIEW.PROFILE, activity.getCurrentView());
		activity.showBannerView(CURRENT_VIEW.MAIN_MENU);
		// Buy records buy.banner.view, starts a market intent and finishes the activity.
		activity.findViewById(R.id.banner_view_buy_button).performClick();
		AppHost.idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertTrue(store.getDataString().startsWith("market://details?id="));
		assertTrue(com.flurry.android.FlurryAgent.events.contains("buy.banner.view"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseScreenDrawsDownloadedBannersAndTapOpensTheirPage() throws Exception {
		// The banner files are served from this local host while the menu is launched below.
		HttpServer host = BannerHostStub.start(7780, new File("stubs/banner"));
		try {
			YahtzyActivity activity = MenuExtrasTest.launchMenu();
			// Sleeps 25 ms and idles, at most 200 times (about 5 s), until the banner manager
			// reports banners, before the game is paused and drawn.
			for (int i = 0; i < 200 && !YahtzyActivity.bannerManager.isBanners(); i++) {
				Thread.sleep(25);
				AppHost.idle();
			}
			Bitmap screen = screen();
			GameView view = pausedGame(activity, screen);
			BannerClickObject banner = YahtzyActivity.bannerManager.getBanners().get(0);
			Rect r = banner.getBounds();
			assertFalse(r.isEmpty());
			// The screen pixel at the centre of the banner's bounds must equal the banner image's
			// first pixel, showing the image was drawn there.
			assertEquals(banner.getBannerObject().getImage().getPixel(0, 0), screen.getPixel(r.centerX(), r.centerY()));
			tap(view, r);
			// Tapping the banner starts a view of the market page named by the served banner data.
			assertEquals("market://details?id=net.example.dicebanner", shadowOf(activity).getNextStartedActivity().getDataString());
			AppHost.stopSurface(view);
		} finally {
			// stop(0) closes the host without a grace period, and the finally runs it even when an
			// assertion failed.
			host.stop(0);
		}
	}
}
