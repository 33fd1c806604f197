/*
 * Robolectric tests of the main menu's help page, social buttons, store buttons and rate-us
 * prompt. Before each test, the static records of Flurry, Google Analytics, Heyzap and OpenFeint
 * calls are cleared. Each test then launches straight into the menu by saving MENU as the restore
 * state. It clicks buttons and checks the intent started and the last events recorded. launchMenu
 * and launchMenuController are also the entry to the menu for the other test classes.
 */
package yahtzee.reznic.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.heyzap.sdk.HeyzapLib;
import com.openfeint.api.ui.Dashboard;
import framework.reznic.net.manager.SettingsManagerAPI.RestoreState;
import framework.reznic.net.utils.ConstantsAPI.CURRENT_VIEW;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import yahtzee.reznic.net.managers.SettingsManager;
import yahtzee.reznic.net.utils.StringsFromResource;

/** Help, social and store actions, and the rate-us prompt of the main menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuExtrasTest {

	@Before
	public void forgetRecorded() {
		// The records are static and outlive a test, so they are emptied here so that last-event
		// checks see only this test's calls.
		FlurryAgent.reset();
		GoogleAnalyticsTracker.reset();
		HeyzapLib.reset();
		Dashboard.openCount = 0;
	}

	/** Launches the app straight into the main menu. */
	static YahtzyActivity launchMenu() {
		return launchMenuController().get();
	}

	static ActivityController<YahtzyActivity> launchMenuController() {
		// Saving MENU before the launch makes the activity skip the splash.
		new SettingsManager(RuntimeEnvironment.getApplication()).setRestoredState(RestoreState.MENU);
		return AppHost.launch();
	}

	private static void assertRecorded(String event) {
		assertEquals(event, FlurryAgent.events.get(FlurryAgent.events.size() - 1));
		List<String> ga = GoogleAnalyticsTracker.events;
		// Each tracked menu event is recorded as the string category/<event>//0, compared here
		// against the latest entry.
		assertEquals("category/" + event + "//0", ga.get(ga.size() - 1));
	}

	private static Intent store(YahtzyActivity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Each store action starts ACTION_VIEW on a market details link; the intent is returned
		// for further checks.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("market://details?id="));
		return intent;
	}

	@Test
	public void helpShowsShippedPageAndBackReturnsToMenu() throws Exception {
		YahtzyActivity activity = launchMenu();
		activity.findViewById(R.id.howToBtn).performClick();
		assertEquals(CURRENT_VIEW.HOWTO, activity.getCurrentView());
		WebView web = (WebView) shadowOf(activity).getContentView();
		assertEquals(StringsFromResource.HELP_PATH, shadowOf(web).getLastLoadedUrl());
		activity.getAssets().open(StringsFromResource.HELP_PATH.replace("file:///android_asset/", "")).close();
		assertRecorded("help");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(CURRENT_VIEW.MAIN_MENU, activity.getCurrentView());
	}

	@Test
	public void socialActionsRecordEventsOpenPagesAndRestoreToMenu() {
		YahtzyActivity activity = launchMenu();
		Object[][] cases = {{R.id.menu_heyzap_btn, "heyzap"}, {R.id.menu_facebook_btn, "facebook"},
				{R.id.menu_twitter_btn, "twitter"}, {R.id.menu_share_btn, "share"}, {R.id.menu_openfeint_btn, "openfeint"}};
		List<Intent> started = new ArrayList<>();
		for (Object[] c : cases) {
			// NONE is set before each click so the MENU check shows that this button itself saved
			// the restore state.
			activity.settingsManager.setRestoredState(RestoreState.NONE);
			activity.findViewById((Integer) c[0]).performClick();
			assertRecorded((String) c[1]);
			assertEquals(RestoreState.MENU, activity.settingsManager.getRestoredState());
			started.add(shadowOf(activity).getNextStartedActivity());
		}
		assertEquals(activity.getString(R.string.heyzap_start_play_game), HeyzapLib.checkins.get(0));
		// Heyzap records a check-in with the start-game text but starts no activity, so its slot
		// holds null.
		assertEquals(null, started.get(0));
		assertTrue(started.get(1).getDataString().startsWith("http://www.facebook.com/"));
		assertTrue(started.get(2).getDataString().startsWith("http://twitter.com/"));
		// Share wraps an ACTION_SEND intent in an ACTION_CHOOSER; the shared text contains the
		// package name.
		Intent share = started.get(3).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, started.get(3).getAction());
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.packageName)));
		// The OpenFeint button opens the dashboard once rather than starting an intent.
		assertEquals(1, Dashboard.openCount);

		// With activity checking on, starting an intent that nothing resolves throws, and the
		// share button answers with a toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.findViewById(R.id.menu_share_btn).performClick();
		assertEquals("No way to share", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void buyButtonsOpenStoreAndFinish() {
		YahtzyActivity activity = launchMenu();
		activity.findViewById(R.id.adfree_btn).performClick();
		store(activity);
		assertRecorded("buy.menu.adfree");
		assertTrue(activity.isFinishing());

		// An ended trial turns the multiplayer button into the buy dialog.
		RuntimeEnvironment.getApplication().getSharedPreferences("yahtzyonline", 0).edit()
				.putLong(SettingsManager.PREFS_LITE_AVAILABLE_TIME, 1).commit();
		// A new launch is needed so the trial time written above is read when the menu starts.
		activity = launchMenu();
		activity.findViewById(R.id.multiplayBtn).performClick();
		// The buy dialog's positive button opens the store and records buy.dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
		store(activity);
		assertRecorded("buy.dialog");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateUsShowsOnEverySeventhMenuVisitUntilRated() {
		// With the counter stored at 6, the visit on launch shows the prompt. The loop below then
		// makes six visits without it and shows a new dialog on the seventh.
		RuntimeEnvironment.getApplication().getSharedPreferences("yahtzyonline", 0).edit()
				.putInt(SettingsManager.PREFS_INT_FOR_RATE, 6).commit();
		YahtzyActivity activity = launchMenu();
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		alert.findViewById(R.id.negativeBtn).performClick();
		assertFalse(alert.isShowing());
		for (int visit = 1; visit <= 7; visit++) {
			activity.showMenu();
			// The latest dialog stays the declined one until the seventh showMenu call.
			assertEquals(visit == 7, ShadowDialog.getLatestDialog() != alert);
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
		// Rating marks the settings rated and opens this app's own market page.
		assertTrue(activity.settingsManager.isRated());
		Intent store = store(activity);
		assertEquals("market://details?id=" + activity.getString(R.string.packageName), store.getDataString());
		assertRecorded("rate.us");
		assertTrue(activity.isFinishing());
		// Once rated, a further menu visit leaves the counter unchanged.
		int count = activity.settingsManager.getIntForRate();
		activity.showMenu();
		assertEquals(count, activity.settingsManager.getIntForRate());
	}
}
