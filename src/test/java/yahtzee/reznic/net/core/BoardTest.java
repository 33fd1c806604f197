package yahtzee.reznic.net.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static yahtzee.reznic.net.core.objects.Combination.COMBINATION_STATE.CANBE;
import static yahtzee.reznic.net.core.objects.Combination.COMBINATION_STATE.INACTIVE;
import static yahtzee.reznic.net.core.objects.Combination.COMBINATION_STATE.SELECTED;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Achievement;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import yahtzee.reznic.net.core.objects.Combination;
import yahtzee.reznic.net.core.objects.Player;
import yahtzee.reznic.net.managers.OpenFeintManager;
import yahtzee.reznic.net.managers.SettingsManager;
import yahtzee.reznic.net.utils.Constants;
import yahtzee.reznic.net.utils.Constants.COMBINATIONS;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {

	@Test
	public void diceEncodeWithHoldFlags() {
		// A digit of 10 or more is a held die whose face index is the digit minus 10, so 15 is a
		// held six and 12 is a held three. decode gives the same five digits back.
		int value = Board.encode(0, 15, 3, 12, 5);
		assertArrayEquals(new int[] {0, 15, 3, 12, 5}, Board.decode(value));
		Board board = new Board();
		board.setRollDices(value);
		// Slot 1 holds 15, so it reads back as selected with face 5, while slot 2 holds a plain 3
		// and is free.
		assertTrue(board.getRollDice(1).isSelected());
		assertEquals(5, board.getRollDice(1).getType());
		assertFalse(board.getRollDice(2).isSelected());
		assertEquals(value, board.getRollDicesValue());
		assertArrayEquals(new int[] {0, 15, 3, 12, 5}, board.getRollDicesValueArray());

		// Only free slots are rerolled, each to a face index from 0 to 5, and the held slots 1 and
		// 3 keep 15 and 12.
		int[] next = board.generateNewRollValue();
		assertEquals("held dice keep their face", 15, next[1]);
		assertEquals(12, next[3]);
		assertTrue(next[0] >= 0 && next[0] < 6);

		// Clicking toggles the hold, so slot 2 goes from 3 to 13 and slot 1 goes from 15 to 5.
		board.rollDiceClicked(2);
		board.rollDiceClicked(1);
		assertEquals(Board.encode(0, 5, 13, 12, 5), board.getRollDicesValue());
		// resetHold drops every flag, so 13 becomes 3 and 12 becomes 2.
		board.resetHold();
		assertEquals(Board.encode(0, 5, 3, 2, 5), board.getRollDicesValue());
	}

	/** A player on a board showing five fours after the first roll. */
	private static Board fiveFours(Player pl) {
		Board board = new Board();
		board.addPlayer(pl);
		// Face index 3 is a four, so the dice sum to 20. The roll counter counts down from 3, so 2
		// means one roll is showing.
		board.setRollDices(Board.encode(3, 3, 3, 3, 3));
		pl.setRollCounter(2);
		return board;
	}

	/**
	 * Looks up the player's box for a combination through its numeric value.
	 */
	private static Combination box(Player pl, COMBINATIONS type) {
		return pl.getCombinationByType(type.getValue());
	}

	@Test
	public void fiveOfAKindLightsYahtzeeWhileItsBoxIsOpen() {
		Player pl = new Player("me", "Me");
		Board board = fiveFours(pl);
		// A counter of 3 means no roll yet, so even five equal dice leave every box INACTIVE.
		pl.setRollCounter(3);
		board.highliteCombinations(pl);
		assertEquals("nothing before the first roll", INACTIVE, box(pl, COMBINATIONS.YAHTZEE).getState());

		pl.setRollCounter(2);
		board.highliteCombinations(pl);
		// With a roll shown, Yahtzee offers 50 and Fours 5 × 4 = 20. While both of those boxes are
		// open, Full House stays dark and no bonus is counted.
		assertEquals(CANBE, box(pl, COMBINATIONS.YAHTZEE).getState());
		assertEquals(50, box(pl, COMBINATIONS.YAHTZEE).getScore());
		assertEquals(20, box(pl, COMBINATIONS.FOURS).getScore());
		assertEquals(INACTIVE, box(pl, COMBINATIONS.FULL_HOUSE).getState());
		assertEquals(0, pl.getYahtzeeCounterBonus());
	}

	@Test
	public void yahtzeeBonusAndJoker() {
		Constants.DEVICE_ID = "me";
		new SettingsManager(RuntimeEnvironment.getApplication());
		OpenFeint.reset();
		OpenFeintManager.load();
		OpenFeintManager.getInstance().loadUnlockData(RuntimeEnvironment.getApplication().getResources());

		Player pl = new Player("me", "Me");
		Board board = fiveFours(pl);
		// A 50 in the Yahtzee box makes the next five of a kind earn a bonus. Fours is still open,
		// so no joker applies and Large Straight stays INACTIVE.
		board.putScore(pl, COMBINATIONS.YAHTZEE.getValue(), 50);
		board.highliteCombinations(pl);
		assertEquals("upper box open: no joker", INACTIVE, box(pl, COMBINATIONS.LARGE_STRAIGHT).getState());
		assertEquals(1, pl.getYahtzeeCounterBonus());
		// The player's bonus-increased flag blocks a second bonus for the same roll, so a repeat
		// highlight keeps the count at 1.
		board.highliteCombinations(pl);
		assertEquals("once per roll", 1, pl.getYahtzeeCounterBonus());

		// With Fours filled and the flag cleared as for a new roll, the count goes to 2. The joker
		// then lets Full House, Small Straight and Large Straight offer their fixed 25, 30 and 40.
		board.putScore(pl, COMBINATIONS.FOURS.getValue(), 20);
		pl.setYahttzeBonusIncreased(false);
		board.highliteCombinations(pl);
		assertEquals(2, pl.getYahtzeeCounterBonus());
		assertEquals(25, box(pl, COMBINATIONS.FULL_HOUSE).getScore());
		assertEquals(30, box(pl, COMBINATIONS.SMALL_STRAIGHT).getScore());
		assertEquals(CANBE, box(pl, COMBINATIONS.LARGE_STRAIGHT).getState());
		assertEquals(40, box(pl, COMBINATIONS.LARGE_STRAIGHT).getScore());

		// The total is Yahtzee 50 + Fours 20 + Four of a kind 20 + two bonuses of 100.
		board.putScore(pl, COMBINATIONS.FOUR_OF_A_KIND.getValue(), 20);
		assertTrue("four of a kind of fours", Achievement.isUnlocked("1000804"));
		assertEquals(SELECTED, box(pl, COMBINATIONS.FOUR_OF_A_KIND).getState());
		assertEquals(50 + 20 + 20 + 200, pl.getScore());

		// A Yahtzee box scratched with 0 earns no bonus, yet with Fours filled the joker still
		// opens Full House.
		Player scratched = new Player("me", "Me");
		board = fiveFours(scratched);
		board.putScore(scratched, COMBINATIONS.YAHTZEE.getValue(), 0);
		board.putScore(scratched, COMBINATIONS.FOURS.getValue(), 16);
		board.highliteCombinations(scratched);
		assertEquals("no bonus after a scratched Yahtzee", 0, scratched.getYahtzeeCounterBonus());
		assertEquals(CANBE, box(scratched, COMBINATIONS.FULL_HOUSE).getState());
	}
}
