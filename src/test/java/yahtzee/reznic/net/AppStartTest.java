/*
 * Robolectric tests of app start-up, each launching through AppHost. A fresh start shows the
 * splash view and, after 3000 ms of idling, the main menu: its six buttons use the Penthouse font,
 * the music player exists, MENU is the restore state and ads are allowed. A MENU restore state
 * saved before launch opens the menu without the splash. The third test checks the wake lock
 * across pause and resume.
 */
package yahtzee.reznic.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import framework.reznic.net.manager.SettingsManagerAPI.RestoreState;
import framework.reznic.net.utils.ConstantsAPI.CURRENT_VIEW;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import yahtzee.reznic.net.managers.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void freshStartShowsSplashThenMenu() {
		YahtzyActivity activity = AppHost.launch().get();
		assertEquals(CURRENT_VIEW.SPLASH, activity.getCurrentView());
		assertNotNull(activity.findViewById(R.id.splashView));
		// The splash must have handed over to the menu within these 3000 ms, or the next assertion
		// still sees SPLASH.
		AppHost.idleFor(3000);
		assertEquals(CURRENT_VIEW.MAIN_MENU, activity.getCurrentView());
		for (int id : new int[] {R.id.playBtn, R.id.multiplayBtn, R.id.tutorialBtn, R.id.howToBtn,
				R.id.soundSettingsBtn, R.id.adfree_btn}) {
			Button button = (Button) activity.findViewById(id);
			assertEquals(YahtzyActivity.FONT_PENTHOUSE_SERIAL_MEDIUM, button.getTypeface());
		}
		assertNotNull(activity.findViewById(R.id.menu_feedback_btn));
		assertNotNull(YahtzyActivity.mediaPlayer);
		assertEquals(RestoreState.MENU, activity.settingsManager.getRestoredState());
		assertTrue("no click saved yet", activity.settingsManager.canShowAds());
	}

	@Test
	public void screenStaysOnAfterLeavingAndReturning() {
		ActivityController<YahtzyActivity> controller = AppHost.launch();
		controller.pause();
		// Reads the newest wake lock Robolectric recorded: it is released on pause and held again
		// after resume.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void savedMenuStateOpensMenuDirectly() {
		// The state is written through a separate SettingsManager before the launch, so the
		// activity reads it while starting and goes straight to the menu.
		new SettingsManager(org.robolectric.RuntimeEnvironment.getApplication()).setRestoredState(RestoreState.MENU);
		YahtzyActivity activity = AppHost.launch().get();
		assertEquals(CURRENT_VIEW.MAIN_MENU, activity.getCurrentView());
		assertNotNull(activity.findViewById(R.id.playBtn));
	}
}
