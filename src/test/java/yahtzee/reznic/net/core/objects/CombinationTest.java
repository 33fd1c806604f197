/*
 * Checks Combination.checkCanbeState box by box on plain arrays of Dice, with no Board or Player.
 * A box that fits the dice turns CANBE and takes their score, and one that doesn't makes the
 * helper return -1. A box already scored keeps both its state and its score.
 */
package yahtzee.reznic.net.core.objects;

import static org.junit.Assert.assertEquals;
import static yahtzee.reznic.net.utils.Constants.COMBINATIONS.*;

import org.junit.Test;
import yahtzee.reznic.net.utils.Constants.COMBINATIONS;

public class CombinationTest {

	/** The box's score for the faces (1..6), or -1 when the box does not light up. */
	private static int score(COMBINATIONS type, int... faces) {
		Dice[] dice = new Dice[faces.length];
		for (int i = 0; i < faces.length; i++) {
			dice[i] = new Dice(faces[i] - 1);
		}
		Combination box = new Combination(type);
		return box.checkCanbeState(dice) == Combination.COMBINATION_STATE.CANBE ? box.getScore() : -1;
	}

	@Test
	public void everyBoxScoresItsDice() {
		// Upper boxes count only their own face: two ones make 2, two sixes make 12, and an absent
		// face leaves the box dark.
		assertEquals(2, score(ONES, 1, 1, 3, 6, 6));
		assertEquals(-1, score(TWOS, 1, 1, 3, 6, 6));
		assertEquals(3, score(THREES, 1, 1, 3, 6, 6));
		assertEquals(8, score(FOURS, 4, 4, 3, 6, 6));
		assertEquals(5, score(FIVES, 4, 5, 3, 6, 6));
		assertEquals(12, score(SIXES, 1, 1, 3, 6, 6));

		// The of-a-kind boxes sum all five dice, so 3+3+3+5+6 = 20 and 4+4+1+4+4 = 17.
		assertEquals(20, score(THREE_OF_A_KIND, 3, 3, 3, 5, 6));
		assertEquals(-1, score(THREE_OF_A_KIND, 3, 3, 4, 5, 6));
		assertEquals(17, score(FOUR_OF_A_KIND, 4, 4, 1, 4, 4));
		assertEquals(-1, score(FOUR_OF_A_KIND, 4, 4, 1, 4, 2));

		// Full House needs exactly three of one face and two of another. Four plus one, two pairs
		// and five of a kind all fail.
		assertEquals(25, score(FULL_HOUSE, 2, 5, 2, 5, 2));
		assertEquals(-1, score(FULL_HOUSE, 2, 2, 2, 2, 5));
		assertEquals(-1, score(FULL_HOUSE, 2, 2, 3, 3, 5));
		assertEquals("five of a kind is no full house", -1, score(FULL_HOUSE, 4, 4, 4, 4, 4));

		// Small Straight takes any four consecutive faces, in any order and with a duplicate
		// allowed. 1,2,3,5,6 has no run of four.
		assertEquals(30, score(SMALL_STRAIGHT, 4, 2, 3, 1, 6));
		assertEquals(30, score(SMALL_STRAIGHT, 2, 3, 5, 4, 5));
		assertEquals(30, score(SMALL_STRAIGHT, 6, 4, 5, 3, 1));
		assertEquals(-1, score(SMALL_STRAIGHT, 1, 2, 3, 5, 6));
		assertEquals(40, score(LARGE_STRAIGHT, 5, 4, 3, 2, 1));
		assertEquals(40, score(LARGE_STRAIGHT, 2, 3, 4, 5, 6));
		assertEquals(-1, score(LARGE_STRAIGHT, 1, 2, 3, 4, 6));

		assertEquals(13, score(CHANCE, 1, 1, 3, 2, 6));
		assertEquals(50, score(YAHTZEE, 6, 6, 6, 6, 6));
		assertEquals(-1, score(YAHTZEE, 6, 6, 6, 6, 5));
	}

	@Test
	public void scoredBoxKeepsItsScore() {
		// A SELECTED box ignores new dice: five sixes would make Chance 30, but the 7 stays.
		Combination box = new Combination(CHANCE);
		box.setScore(7);
		box.setState(Combination.COMBINATION_STATE.SELECTED);
		Dice[] dice = {new Dice(5), new Dice(5), new Dice(5), new Dice(5), new Dice(5)};
		assertEquals(Combination.COMBINATION_STATE.SELECTED, box.checkCanbeState(dice));
		assertEquals(7, box.getScore());
	}
}
