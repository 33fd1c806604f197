/*
 * Checks Player's totals. recalcScore sums only SELECTED boxes, adds the upper bonus from 63 on
 * and adds 100 per Yahtzee bonus. resetAll then clears everything for a new game.
 */
package yahtzee.reznic.net.core.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerTest {

	/**
	 * Marks a box as scored, the only state the sums count.
	 */
	private static void score(Player pl, int type, int score) {
		Combination box = pl.getCombinationByType(type);
		box.setScore(score);
		box.setState(Combination.COMBINATION_STATE.SELECTED);
	}

	@Test
	public void sumsAndBonuses() {
		Player pl = new Player("me", "Me");
		// Types 0 to 5 get 3, 6, 9, 12, 15 and 18, which sum to 63. Lowering type 5 to 17 gives
		// 62, one short of the bonus.
		for (int type = 0; type < 6; type++) {
			score(pl, type, (type + 1) * 3);
		}
		pl.getCombinationByType(5).setScore(17);
		pl.getCombinationByType(11).setScore(30); // not scored: left out of the sums
		pl.recalcScore();
		assertEquals(62, pl.getUpperSum());
		assertEquals("no bonus below 63", 0, pl.getUpperBonus());

		pl.getCombinationByType(5).setScore(18);
		score(pl, 12, 50);
		score(pl, 6, 20);
		// The first increment sets the bonus-increased flag and the second is ignored. Only after
		// the flag is cleared does the third count, so the counter ends at 2.
		pl.incYahtzeeCounterBonus();
		pl.incYahtzeeCounterBonus();
		assertTrue(pl.isYahttzeBonusIncreased());
		pl.setYahttzeBonusIncreased(false);
		pl.incYahtzeeCounterBonus();
		pl.recalcScore();
		assertEquals(63, pl.getUpperSum());
		assertEquals(35, pl.getUpperBonus());
		assertEquals(70, pl.getLowerSum());
		assertEquals("one Yahtzee bonus per roll", 2, pl.getYahtzeeCounterBonus());
		assertEquals(63 + 35 + 70 + 200, pl.getScore());

		// resetAll zeroes score, bonus and counter, makes boxes INACTIVE and gives back three
		// rolls.
		pl.resetAll();
		assertEquals(0, pl.getScore() + pl.getUpperBonus() + pl.getYahtzeeCounterBonus());
		assertEquals(Combination.COMBINATION_STATE.INACTIVE, pl.getCombinationByType(12).getState());
		assertEquals(3, pl.getRollCounter());
	}
}
