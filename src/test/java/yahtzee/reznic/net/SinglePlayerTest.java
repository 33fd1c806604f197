/*
 * Plays the single-player game through the real activity under Robolectric, sending touch events
 * to the game's surface view and key events to the activity. Each test launches the app, taps a
 * menu button and starts the surface, then drives the GameController by tapping the bounds of its
 * drawn objects and reading the board, players and combinations back. The game runs on its own
 * drawing loop, so helpers poll with a five-second await that idles the main looper, and frames
 * waits for redraws after screen changes so tap targets are laid out. Some tests set board state
 * directly, such as scores, dice or held flags, to reach game over or an achievement without
 * random rolls.
 */
package yahtzee.reznic.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static yahtzee.reznic.net.core.objects.Combination.COMBINATION_STATE.CANBE;
import static yahtzee.reznic.net.core.objects.Combination.COMBINATION_STATE.INACTIVE;
import static yahtzee.reznic.net.core.objects.Combination.COMBINATION_STATE.SELECTED;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import framework.reznic.net.manager.SettingsManagerAPI.RestoreState;
import framework.reznic.net.utils.ConstantsAPI.CURRENT_VIEW;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import yahtzee.reznic.net.controllers.GameController;
import yahtzee.reznic.net.controllers.GameController.STATE;
import yahtzee.reznic.net.core.Board;
import yahtzee.reznic.net.core.objects.Combination;
import yahtzee.reznic.net.core.objects.Dice;
import yahtzee.reznic.net.core.objects.Player;
import yahtzee.reznic.net.objects.UserModel;
import yahtzee.reznic.net.utils.Constants;
import yahtzee.reznic.net.utils.Constants.COMBINATIONS;
import yahtzee.reznic.net.view.GameView;

/** The single-player game played from the menu, with taps on the game surface and keys. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Screen.class)
public class SinglePlayerTest {

	/**
	 * A new controller is made by each start, including the second launch used to test resuming a
	 * saved game.
	 */
	private ActivityController<YahtzyActivity> controller;
	private YahtzyActivity activity;
	/**
	 * Kept so tearDown can stop the surface; set to null once the banner view has already stopped
	 * it.
	 */
	private GameView view;
	private GameController gc;

	@Before
	public void setUp() {
		// Clears the tutorial flag so the Play button opens a normal game in every test.
		UserModel.getInstance().setTutorialPlay(false);
		// Reset before each test because later assertions read unlocked achievements and submitted
		// scores from it.
		OpenFeint.reset();
	}

	@After
	public void tearDown() {
		// Tests that end on the banner have already stopped the surface and cleared the field, so
		// it is not stopped twice.
		if (view != null) {
			AppHost.stopSurface(view);
		}
	}

	@Test
	public void playTurnsUntilGameOverThenRestartAndMenu() throws Exception {
		start(R.id.playBtn);
		Player me = me();
		Dice[] dice = gc.getBoard().getRollDices();
		roll();
		// A turn starts at 3 rolls, so one roll leaves 2.
		assertEquals(2, me.getRollCounter());
		Combination chance = box(COMBINATIONS.CHANCE);
		int sum = 0;
		for (Dice d : dice) {
			// Types are zero-based faces, so adding 1 gives the pips that Chance sums.
			sum += d.getType() + 1;
		}
		assertEquals(CANBE, chance.getState());
		assertEquals(sum, chance.getScore());

		Rect die0 = gc.getRollDices()[0].getBounds();
		tap(die0);
		assertTrue(dice[0].isSelected());
		// A second tap on the same die releases it, and the third holds it again for the next two
		// rolls.
		tap(die0);
		assertFalse(dice[0].isSelected());
		tap(die0);
		int held = dice[0].getType();
		roll();
		roll();
		assertEquals(0, me.getRollCounter());
		assertTrue(dice[0].isSelected());
		assertEquals(held, dice[0].getType());
		// After three rolls the counter is 0, and a further tap must not start the roll animation.
		tap(gc.rollButton.getBounds());
		assertFalse("no fourth roll", gc.rollButton.isAnimationActive());

		int score = chance.getScore();
		tap(gc.combinationClickObjects.get(COMBINATIONS.CHANCE.getValue()).getBounds());
		assertEquals(SELECTED, chance.getState());
		// Chance is the only box scored so far, so the player's total equals its value.
		assertEquals(score, me.getScore());
		assertFalse(gc.gameDrawer.starAnimation.isEmpty());
		assertEquals("next turn", 3, me.getRollCounter());
		assertFalse(dice[0].isSelected());

		finishGame(COMBINATIONS.YAHTZEE);
		assertEquals(Constants.DEVICE_ID, gc.getBoard().winnerID);
		assertEquals(me.getScore(), activity.settingsManager.getRecord());
		// The upper boxes at three of each face give 3+6+9+12+15+18 = 63, plus the 35 bonus and
		// 100 from the lower boxes; the last box, Yahtzee, is tapped with 1, 2, 3, 4, 6 and adds
		// nothing, so the total is 198 plus the Chance score.
		assertEquals("upper 63, bonus 35, lower 100", 198 + score, me.getScore());

		tap(gc.gameOverRestartBtn.getBounds());
		assertEquals(STATE.PLAY, gc.stateGame);
		assertEquals(0, me.getScore());
		assertEquals(INACTIVE, chance.getState());

		finishGame(COMBINATIONS.ONES);
		tap(gc.gameOverMenuBtn.getBounds());
		leaveThroughBanner();
	}

	@Test
	public void tutorialStepsThenPlay() throws Exception {
		start(R.id.tutorialBtn);
		assertTrue(gc.isTutorial);
		gc.onStop();
		// Stopping during the tutorial must leave the restore state at MENU, while the tutorial
		// itself keeps running through the steps below.
		assertEquals("leaving the tutorial saves no game", RestoreState.MENU, activity.settingsManager.getRestoredState());
		for (int step = 1; step <= 6; step++) {
			assertEquals(step, gc.tutorialStep);
			tapNext();
		}
		// Next does nothing at step 6 until the dice are rolled.
		assertEquals("Next waits for the roll", 6, gc.tutorialStep);
		roll();
		assertEquals(7, gc.tutorialStep);
		// The tutorial's first roll is fixed, not random, so the encoded dice are known.
		assertEquals(Board.encode(5, 1, 3, 2, 5), gc.getBoard().getRollDicesValue());
		tap(gc.gameHelpBtn.getBounds());
		assertTrue(gc.gameDrawer.isHelp);
		frames(2);
		tap(gc.gameCloseHelpBtn.getBounds());
		assertFalse(gc.gameDrawer.isHelp);
		assertEquals(8, gc.tutorialStep);
		for (int i = 0; i < 4; i++) {
			tap(gc.getRollDices()[i].getBounds());
		}
		// Only four dice were tapped, and the test expects the die it did not tap to stay unheld.
		assertEquals("the six is not held", Board.encode(5, 11, 13, 12, 5), gc.getBoard().getRollDicesValue());
		assertEquals(9, gc.tutorialStep);
		roll();
		assertEquals(10, gc.tutorialStep);
		assertEquals(CANBE, box(COMBINATIONS.SMALL_STRAIGHT).getState());
		tap(gc.combinationClickObjects.get(COMBINATIONS.CHANCE.getValue()).getBounds());
		// During the tutorial, tapping Chance does not score it; only Small Straight is accepted
		// at this step.
		assertEquals(CANBE, box(COMBINATIONS.CHANCE).getState());
		tap(gc.combinationClickObjects.get(COMBINATIONS.SMALL_STRAIGHT.getValue()).getBounds());
		assertEquals(SELECTED, box(COMBINATIONS.SMALL_STRAIGHT).getState());
		assertEquals(11, gc.tutorialStep);
		// The star animation from scoring has to finish before Next responds.
		await(() -> gc.gameDrawer.starAnimation.isEmpty());
		frames(2);
		tapNext();
		assertEquals(12, gc.tutorialStep);
		tapNext();
		assertFalse(gc.isTutorial);
		assertFalse(UserModel.getInstance().isTutorialPlay());
		assertEquals(STATE.PLAY, gc.stateGame);
		assertEquals(0, me().getScore());
		assertEquals(3, me().getRollCounter());
	}

	@Test
	public void newGameAfterLeavingTheTutorialIsNotTheTutorial() throws Exception {
		start(R.id.tutorialBtn);
		assertTrue(gc.isTutorial);
		// Back during the tutorial opens the pause screen, whose Menu button leads out through the
		// banner.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		frames(2);
		tap(gc.vMenu.getBounds());
		leaveThroughBanner();
		open(R.id.playBtn);
		// A game started after leaving the tutorial early must be a normal game.
		assertFalse(gc.isTutorial);
		roll();
	}

	@Test
	public void pauseKeysHelpAndMenu() throws Exception {
		start(R.id.playBtn);
		// onKeyDown returns true when it consumes Back, which here pauses the game.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(STATE.PAUSE, gc.stateGame);
		frames(2);
		boolean sound = activity.settingsManager.getSound();
		tap(gc.vSound.getBounds());
		assertEquals(!sound, activity.settingsManager.getSound());
		// The sound toggle updates both the stored setting and the controller's flag.
		assertEquals(!sound, gc.isSoundEnabled);
		tap(gc.vContinue.getBounds());
		assertEquals(STATE.PLAY, gc.stateGame);
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(STATE.PAUSE, gc.stateGame);
		// Back while paused resumes, just as Menu pauses.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(STATE.PLAY, gc.stateGame);

		tap(gc.gameHelpBtn.getBounds());
		assertTrue(gc.gameDrawer.isHelp);
		frames(2);
		tap(gc.gameCloseHelpBtn.getBounds());
		assertFalse(gc.gameDrawer.isHelp);
		assertEquals(STATE.PLAY, gc.stateGame);

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		frames(2);
		tap(gc.vMenu.getBounds());
		leaveThroughBanner();
		// Back from the main menu finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingSavesTheGameAndTheNextStartResumesIt() throws Exception {
		start(R.id.playBtn);
		Player me = me();
		for (int type = 0; type < 6; type++) {
			// The upper boxes are filled with three of each face, 63 in total, so the 35 bonus is
			// earned before the save.
			gc.getBoard().putScore(me, type, (type + 1) * 3);
		}
		me.setYahtzeeCounterBonus(1);
		roll();
		tap(gc.getRollDices()[1].getBounds());
		int dice = gc.getBoard().getRollDicesValue();
		// The total expected after restoring is 100 above the score read before leaving.
		int score = me.getScore() + 100;

		controller.pause();
		// Pausing during a game stores GAME_VIEW as the restore state, and the next launch resumes
		// from it.
		assertEquals(RestoreState.GAME_VIEW, activity.settingsManager.getRestoredState());
		AppHost.stopSurface(view);
		controller.stop();

		// Button 0: the app reopens the saved game by itself, so no menu button is tapped.
		start(0);
		me = me();
		assertEquals(dice, gc.getBoard().getRollDicesValue());
		// One roll was used before leaving, so the resumed turn has 2 left.
		assertEquals(2, me.getRollCounter());
		assertEquals(35, me.getUpperBonus());
		assertEquals(1, me.getYahtzeeCounterBonus());
		assertEquals(score, me.getScore());
		assertEquals(SELECTED, box(COMBINATIONS.SIXES).getState());
		assertEquals(18, box(COMBINATIONS.SIXES).getScore());
		assertNotEquals(SELECTED, box(COMBINATIONS.CHANCE).getState());
	}

	@Test
	public void achievementsUnlockAndTheScoreIsSubmittedAtGameOver() throws Exception {
		start(R.id.playBtn);
		for (Dice d : gc.getBoard().getRollDices()) {
			// Type 2 on all five dice gives five threes, held, so the roll keeps a Yahtzee.
			d.setType(2);
			d.setSelected(true);
		}
		roll();
		tap(gc.combinationClickObjects.get(COMBINATIONS.YAHTZEE.getValue()).getBounds());
		assertEquals(50, me().getScore());
		assertTrue("Yahtzee on the first roll", Achievement.isUnlocked("1384822"));
		assertEquals(1, activity.settingsManager.getTotalYahtzeeCount());
		assertFalse(Achievement.isUnlocked("1000201"));
		// One Yahtzee out of the five that achievement needs is 20 percent.
		assertEquals("1 of 5 Yahtzees", 20f, Achievement.getPercent("1000201"), 0f);
		assertFalse(Achievement.isUnlocked("1360002"));

		finishGame(COMBINATIONS.CHANCE);
		assertTrue("upper bonus", Achievement.isUnlocked("1360002"));
		int score = me().getScore();
		// The sum is 50 for the Yahtzee, 63 upper, 35 bonus, 100 lower, and Chance with 1+2+3+4+6
		// = 16.
		assertEquals(50 + 63 + 35 + 100 + 16, score);
		assertEquals(Collections.singletonList((long) score), Leaderboard.getSubmittedScores("962706"));
		assertEquals(score, activity.settingsManager.getScore());
		assertTrue(Achievement.isUnlocked("1000003"));
		assertFalse(Achievement.isUnlocked("1000004"));
	}

	// --- helpers ---

	/** From the menu of a launched app, taps the button (0: none, the app opens the game itself). */
	private void start(int button) throws Exception {
		// Waiting three seconds of looper time gets the app from launch to the main menu before a
		// button is tapped.
		controller = AppHost.launch();
		activity = controller.get();
		AppHost.idleFor(3000);
		open(button);
	}

	/** Taps the menu's button and waits for the game to play. */
	private void open(int button) throws Exception {
		if (button != 0) {
			assertEquals(CURRENT_VIEW.MAIN_MENU, activity.getCurrentView());
			activity.findViewById(button).performClick();
		}
		// Both paths end in the game view: a menu button click, or the app's own resume when
		// button is 0.
		assertEquals(CURRENT_VIEW.GAME, activity.getCurrentView());
		view = (GameView) activity.findViewById(R.id.gameView);
		// The game draws only once the surface is started, and its controller is read after that.
		AppHost.startSurface(view);
		gc = view.getGameController();
		await(() -> gc.stateGame == STATE.PLAY);
		// Two frames after play begins lay out the tap targets that the tests read bounds from.
		frames(2);
	}

	private Player me() {
		return gc.getBoard().getPlayer(Constants.DEVICE_ID);
	}

	private Combination box(COMBINATIONS type) {
		return me().getCombinationByType(type.getValue());
	}

	/** Taps the roll cup and waits until the dice are written back. */
	private void roll() throws Exception {
		int rolls = me().getRollCounter();
		tap(gc.rollButton.getBounds());
		// The counter drops when the tap is handled, while the dice settle only after the
		// animation ends.
		assertEquals(rolls - 1, me().getRollCounter());
		await(() -> !gc.rollButton.isAnimationActive()
				&& gc.stateMove == GameController.STATE_MOVE.MY_MOVE);
	}

	/**
	 * Scores every open box but last directly (upper boxes three of their face, four of a kind 0,
	 * other lower boxes 25), then rolls 1, 2, 3, 4, 6 (held) and taps last; waits for game over.
	 */
	private void finishGame(COMBINATIONS last) throws Exception {
		Player me = me();
		for (Combination c : me.getCombinations()) {
			int type = c.getType().getValue();
			if (c.getState() != SELECTED && c.getType() != last) {
				// type < 6 are the upper boxes, scored at (type + 1) * 3, so they sum to 63; type
				// 7 gets 0, and every other lower box gets 25.
				gc.getBoard().putScore(me, type, type < 6 ? (type + 1) * 3 : type == 7 ? 0 : 25);
			}
		}
		// Set just before the roll, so the final roll gives the dice that the Javadoc lists.
		gc.getBoard().setRollDices(Board.encode(10, 11, 12, 13, 15));
		roll();
		// Scoring the last open box ends the game, and the wait covers the end-of-game work.
		tap(gc.combinationClickObjects.get(last.getValue()).getBounds());
		await(() -> gc.stateGame == STATE.GAME_OVER);
	}

	/**
	 * Banner view after a game's Menu: the surface goes, Continue returns to the menu (clicked
	 * without waiting out the view's 15 s countdown that enables it).
	 */
	private void leaveThroughBanner() throws Exception {
		await(() -> activity.getCurrentView() == CURRENT_VIEW.BANNER);
		// The banner view replaces the game surface, so its drawing thread is stopped here and not
		// in tearDown.
		AppHost.stopSurface(view);
		view = null;
		activity.findViewById(R.id.banner_view_continue_button).performClick();
		assertEquals(CURRENT_VIEW.MAIN_MENU, activity.getCurrentView());
	}

	private void tapNext() throws Exception {
		int step = gc.tutorialStep;
		tap(gc.tutorialNext.getBounds());
		// Frames are awaited only when the step changed, because a refused tap redraws nothing
		// new.
		if (gc.tutorialStep != step) {
			frames(2);
		}
	}

	private void tap(Rect r) {
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// Down and up are sent at the same time and at the center of the bounds, which counts
			// as a single tap.
			MotionEvent e = MotionEvent.obtain(t, t, action, r.centerX(), r.centerY(), 0);
			view.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** Waits until the game has drawn n more frames. */
	private void frames(int n) throws Exception {
		// The target is taken from the frame count now, so earlier frames do not count toward n.
		int until = AppHost.frames(view) + n;
		await(() -> AppHost.frames(view) >= until);
	}

	private static void await(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			// Fails after five seconds; each pass idles the main looper so posted work can run,
			// then sleeps 10 ms to let the game's own thread progress.
			assertTrue("timed out", System.currentTimeMillis() < end);
			AppHost.idle();
			Thread.sleep(10);
		}
	}
}
