/*
 * Checks that saveBoard stores a game in progress and that readBoard restores it into a fresh
 * Board. The reading goes through a second SettingsManager, so the data must come from storage and
 * not from the saving instance. Only scored boxes, the dice with their hold flags, the roll
 * counter and the Yahtzee bonus state are expected back.
 */
package yahtzee.reznic.net.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import framework.reznic.net.manager.SettingsManagerAPI.RestoreState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import yahtzee.reznic.net.core.Board;
import yahtzee.reznic.net.core.objects.Combination;
import yahtzee.reznic.net.core.objects.Player;
import yahtzee.reznic.net.utils.Constants;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

	@Test
	public void boardIsSavedAndReadBack() throws Exception {
		Constants.DEVICE_ID = "me";
		SettingsManager sm = new SettingsManager(RuntimeEnvironment.getApplication());
		// With nothing saved yet, readBoard throws NullPointerException, which the test expects.
		try {
			sm.readBoard(new Board());
			fail("nothing saved yet");
		} catch (NullPointerException expected) {
		}

		Board board = new Board();
		Player pl = new Player("me", "Me");
		board.addPlayer(pl);
		// Each pair holds a box type and its score, and all are marked SELECTED. Box 11 is only
		// CANBE, a state that does not come back.
		int[][] scored = {{0, 3}, {5, 30}, {9, 30}, {12, 50}};
		for (int[] s : scored) {
			Combination c = pl.getCombinationByType(s[0]);
			c.setScore(s[1]);
			c.setState(Combination.COMBINATION_STATE.SELECTED);
		}
		pl.getCombinationByType(11).setState(Combination.COMBINATION_STATE.CANBE);
		pl.setYahtzeeCounterBonus(2);
		pl.setYahttzeBonusIncreased(true);
		pl.setRollCounter(1);
		// Two dice are held (15 and 10), so the hold flags are part of the round trip.
		board.setRollDices(Board.encode(5, 15, 0, 10, 2));
		sm.saveBoard(board);
		// Saving records the game view as the state to restore.
		assertEquals(RestoreState.GAME_VIEW, sm.getRestoredState());

		Board read = new Board();
		new SettingsManager(RuntimeEnvironment.getApplication()).readBoard(read);
		Player back = read.getPlayer("me");
		assertEquals(board.getRollDicesValue(), read.getRollDicesValue());
		assertEquals(1, back.getRollCounter());
		assertEquals(2, back.getYahtzeeCounterBonus());
		assertTrue(back.isYahttzeBonusIncreased());
		// Unscored boxes come back INACTIVE with score 0, whatever they held before.
		for (Combination c : pl.getCombinations()) {
			Combination b = back.getCombinationByType(c.getType().getValue());
			boolean selected = c.getState() == Combination.COMBINATION_STATE.SELECTED;
			assertEquals(selected ? Combination.COMBINATION_STATE.SELECTED : Combination.COMBINATION_STATE.INACTIVE, b.getState());
			assertEquals(selected ? c.getScore() : 0, b.getScore());
		}
		// 3 + 30 + 30 + 50 plus two Yahtzee bonuses of 100 gives 313.
		assertEquals(3 + 30 + 30 + 50 + 200, back.getScore());
	}
}
