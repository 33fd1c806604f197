package yahtzee.reznic.net.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import yahtzee.reznic.net.managers.OpenFeintManager.AchievementType;

@RunWith(RobolectricTestRunner.class)
public class OpenFeintManagerTest {

	private final OpenFeintManager ofm = OpenFeintManager.getInstance();
	private SettingsManager sm;

	@Before
	public void setUp() {
		sm = new SettingsManager(RuntimeEnvironment.getApplication());
		OpenFeint.reset();
		OpenFeint.login();
		OpenFeintManager.load();
		ofm.loadUnlockData(RuntimeEnvironment.getApplication().getResources());
	}

	@Test
	public void totalsUnlockAtThresholdsAndReportProgressBelow() {
		// Ten full houses reach the first tier. The next two tiers report 20% and 10%, that is 10
		// of 50 and 10 of 100.
		for (int i = 0; i < 10; i++) {
			sm.setTotalFullHouse();
		}
		ofm.checkToUnlock(AchievementType.TOTAL_FULL_HOUSE_COUNT, null, false);
		assertTrue(Achievement.isUnlocked("1000501"));
		assertEquals(20f, Achievement.getPercent("1000502"), 0f);
		assertEquals(10f, Achievement.getPercent("1000503"), 0f);

		// Seventy in total are cut to MAX_COUNT, enough for the second tier, while the third shows
		// 50%.
		for (int i = 0; i < 60; i++) {
			sm.setTotalFullHouse();
		}
		assertEquals(SettingsManager.MAX_COUNT, sm.getTotalFullHouse());
		ofm.checkToUnlock(AchievementType.TOTAL_FULL_HOUSE_COUNT, null, false);
		assertTrue(Achievement.isUnlocked("1000502"));
		assertEquals("capped at 50 of 100", 50f, Achievement.getPercent("1000503"), 0f);

		// 249 points unlock the first two point tiers but not the third. Unlike the full-house
		// counts, the unreached tier gets no percentage.
		ofm.checkToUnlock(AchievementType.POINT_COUNT, 249, false);
		assertTrue(Achievement.isUnlocked("1000001"));
		assertTrue(Achievement.isUnlocked("1000002"));
		assertFalse(Achievement.isUnlocked("1000003"));
		assertEquals("no progress for points", 0f, Achievement.getPercent("1000003"), 0f);
	}

	@Test
	public void namedAchievements() {
		// One Yahtzee is not enough for this achievement, and two unlock it.
		ofm.checkToUnlock(AchievementType.YAHTZEE_COUNT, 1, false);
		assertFalse(Achievement.isUnlocked("1367602"));
		ofm.checkToUnlock(AchievementType.YAHTZEE_COUNT, 2, false);
		assertTrue("two Yahtzees", Achievement.isUnlocked("1367602"));
		ofm.checkToUnlock(AchievementType.DICE_COUNT, 5, false);
		assertTrue("four sixes", Achievement.isUnlocked("1000806"));
		assertFalse(Achievement.isUnlocked("1000805"));
		// With the online flag set, an upper bonus unlocks nothing. The loop below passes false,
		// and each of these event types unlocks its own id.
		ofm.checkToUnlock(AchievementType.UPPER_BONUS, null, true);
		assertFalse("online only counts wins", Achievement.isUnlocked("1360002"));
		String[] ids = {"1360002", "1367632", "1367622", "1367612", "1384822"};
		AchievementType[] types = {AchievementType.UPPER_BONUS, AchievementType.FULL_HOUSE_FIRST_ROLL,
				AchievementType.LARGE_STRAIGHT_FIRST_ROLL, AchievementType.SMALL_STRAIGHT_FIRST_ROLL,
				AchievementType.YAHTZEE_FIRST_ROLL};
		for (int i = 0; i < ids.length; i++) {
			ofm.checkToUnlock(types[i], null, false);
			assertTrue(types[i].name(), Achievement.isUnlocked(ids[i]));
		}
	}

	@Test
	public void winnerScoresAreAddedUpAndSubmitted() {
		// Each winning score adds to the stored total, and the new total is submitted. A 0 adds
		// and submits nothing, so the leaderboard gets 120 then 200.
		ofm.updateScoreWinner(120);
		ofm.updateScoreWinner(0);
		ofm.updateScoreWinner(80);
		assertEquals(Arrays.asList(120L, 200L), Leaderboard.getSubmittedScores("962706"));
		assertEquals(200, sm.getScore());
	}
}
