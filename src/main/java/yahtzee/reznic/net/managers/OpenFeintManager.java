/*
 * Ties game events to OpenFeint achievements and to one leaderboard, through the single shared
 * instance. loadUnlockData turns resource string arrays into maps from threshold to achievement
 * id. The static load() fetches the achievement list in the background into a shared field.
 * checkToUnlock does nothing until both of these have run. It then compares counts against the
 * thresholds and unlocks achievements or reports progress. Each successful unlock calls load()
 * again, so the cached unlocked flags follow the server.
 */
package yahtzee.reznic.net.managers;

import android.content.res.Resources;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.resource.User;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import yahtzee.reznic.net.R;
import yahtzee.reznic.net.utils.Constants;
import yahtzee.reznic.net.utils.Utils;

public class OpenFeintManager {

	/**
	 * A YAHTZEE_COUNT value equal to this unlocks one fixed achievement id; any other value
	 * unlocks nothing.
	 */
	public static final int YAHTZEE_X2 = 2;

	/**
	 * Chooses the branch in checkToUnlock, and with it what the accompanying value means: a point
	 * total, a combination code, a Yahtzee count, or nothing for the TOTAL_* and first-roll types.
	 */
	public static enum AchievementType {
		POINT_COUNT,
		DICE_COUNT,
		YAHTZEE_COUNT,
		TOTAL_YAHTZEE_COUNT,
		TOTAL_3_OF_A_KIND_COUNT,
		TOTAL_FOUR_OF_A_KIND_COUNT,
		FULL_HOUSE_FIRST_ROLL,
		LARGE_STRAIGHT_FIRST_ROLL,
		SMALL_STRAIGHT_FIRST_ROLL,
		YAHTZEE_FIRST_ROLL,
		TOTAL_FULL_HOUSE_COUNT,
		TOTAL_SMALL_STRAIGHT_COUNT,
		TOTAL_LARGE_STRAIGHT_COUNT,
		ONLINE_WINS_COUNT,
		UPPER_BONUS
	}
	
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static final OpenFeintManager instance = new OpenFeintManager();

	/**
	 * Static, so the callback in the static load() can assign it; it stays null until the first
	 * successful list call.
	 */
	private static List<Achievement> achievements = null;
	
	/**
	 * Each map goes from threshold to achievement id; TreeMap iterates in ascending threshold
	 * order.
	 */
	private TreeMap<Integer, String> unlockAllData = null;
	private TreeMap<Integer, String> unlockOnlineData = null;
	private TreeMap<Integer, String> unlockYahtzeeData = null;
	private TreeMap<Integer, String> unlock3OfAKindData = null;
	private TreeMap<Integer, String> unlock4OfAKindData = null;
	private TreeMap<Integer, String> unlockSmallStraightData = null;
	private TreeMap<Integer, String> unlockLargeStraightData = null;
	private TreeMap<Integer, String> unlockFullHouseData = null;
	private TreeMap<Integer, String> unlockDiceData = null;
	
	private int diceCountType = -1;
	
	private OpenFeintManager() {
	}
	
	public static OpenFeintManager getInstance() {
		return instance;
	}
	
	/**
	 * Starts an OpenFeint login only when no user is logged in; otherwise does nothing.
	 */
	public void prepare() {
		if (!OpenFeint.isUserLoggedIn()) {
			Utils.logW(getClass(), "OpenFeint.isUserLoggedIn == false");
			OpenFeint.login();
		}
	}
	
	/**
	 * Must run before checkToUnlock, which returns early while unlockAllData is null; calling it
	 * again rebuilds every map from the resources.
	 */
	public void loadUnlockData(final Resources res) {
		
		String arr[] = null;
		
		arr = res.getStringArray(R.array.score_id_in_game);
		unlockAllData = fillUnlockData(arr);

		arr = res.getStringArray(R.array.score_id_total);
		unlockOnlineData = fillUnlockData(arr);

		arr = res.getStringArray(R.array.yahtzee_count_total);
		unlockYahtzeeData = fillUnlockData(arr);

		arr = res.getStringArray(R.array.three_of_a_kind_count_total);
		unlock3OfAKindData = fillUnlockData(arr);

		arr = res.getStringArray(R.array.four_of_a_kind_count_total);
		unlock4OfAKindData = fillUnlockData(arr);

		arr = res.getStringArray(R.array.small_straight_count_total);
		unlockSmallStraightData = fillUnlockData(arr);

		arr = res.getStringArray(R.array.large_straight_count_total);
		unlockLargeStraightData = fillUnlockData(arr);

		arr = res.getStringArray(R.array.full_house_count_total);
		unlockFullHouseData = fillUnlockData(arr);

		arr = res.getStringArray(R.array.dice_count);
		unlockDiceData = fillUnlockData(arr);
	}
	
	// parses "threshold:achievementId" entries into a sorted map
	private TreeMap<Integer, String> fillUnlockData(final String arr[]) {
		
		final TreeMap<Integer, String> map = new TreeMap<Integer, String>();
		
		// A repeated threshold keeps only the last id, because TreeMap.put replaces the earlier
		// value.
		for (String s : arr) {
			final String keyValue[] = Utils.parceKeyValueData(s, ":");
			map.put(Utils.stringToInt(keyValue[0], 0), keyValue[1]);
		}
		
		return map;
	}
	
	/**
	 * Linear search of the cached list by resource id; returns null when no achievement matches.
	 */
	private Achievement getAchievement(final String id) {
		Achievement ac = null;

		for (Iterator<Achievement> iterator = achievements.iterator(); iterator.hasNext();) {
			ac = iterator.next();
			if (id.equals(ac.resourceID())) {
				return ac;
			}
		}
		
		return null;
	}

	
	/**
	 * Online calls only handle ONLINE_WINS_COUNT; every other type is ignored when online is true.
	 */
	public void checkToUnlock(final AchievementType achType, final Integer value, final boolean online) {
		if (achievements == null || unlockAllData == null) {
			Utils.logW(getClass(), "achievements is null");
			return;
		}
		
		if (achType == null) {
			return;
		}

		if (online) {
			switch (achType) {
				case ONLINE_WINS_COUNT:
					checkToUnlock(value.intValue(), unlockOnlineData, true);
					break;
				default:
					break;
			}
		} else {

			switch (achType) {
				case POINT_COUNT:
					// Progress is false, so only reached thresholds act; unreached ones get no
					// progress update.
					checkToUnlock(value.intValue(), unlockAllData, false);
					break;

				case DICE_COUNT:
					// The value is treated as a combination code; ONES to SIXES look up their id
					// in unlockDiceData by the combination's own value, and other combinations do
					// nothing.
					final Constants.COMBINATIONS combination = Constants.COMBINATIONS.valueOf(value.intValue());

					switch (combination) {
						case ONES:
							Utils.logD(getClass(), "ONES");
							tryToUnlock(unlockDiceData.get(combination.getValue()));
							break;
						case TWOS:
							Utils.logD(getClass(), "TWOS");
							tryToUnlock(unlockDiceData.get(combination.getValue()));
							break;
						case THREES:
							Utils.logD(getClass(), "THREES");
							tryToUnlock(unlockDiceData.get(combination.getValue()));
							break;
						case FOURS:
							Utils.logD(getClass(), "FOURS");
							tryToUnlock(unlockDiceData.get(combination.getValue()));
							break;
						case FIVES:
							Utils.logD(getClass(), "FIVES");
							tryToUnlock(unlockDiceData.get(combination.getValue()));
							break;
						case SIXES:
							Utils.logD(getClass(), "SIXES");
							tryToUnlock(unlockDiceData.get(combination.getValue()));
							break;
						default:
							break;
					}
					break;
				case YAHTZEE_COUNT:
					// The Integer is unboxed for the comparison, so a null value here would throw.
					if (value == YAHTZEE_X2) {
						tryToUnlock("1367602");
					}
					break;
				case TOTAL_YAHTZEE_COUNT:
					// The passed value is ignored; the running total stored by SettingsManager is
					// compared instead, with progress reporting on.
					checkToUnlock( SettingsManager.getInstance().getTotalYahtzeeCount(), unlockYahtzeeData, true);
					break;
				case TOTAL_3_OF_A_KIND_COUNT:
					checkToUnlock( SettingsManager.getInstance().getTotal3OfAKind(), unlock3OfAKindData, true);
					break;
				case TOTAL_FOUR_OF_A_KIND_COUNT:
					checkToUnlock( SettingsManager.getInstance().getTotal4OfAKind(), unlock4OfAKindData, true);
					break;
				case FULL_HOUSE_FIRST_ROLL:
					tryToUnlock("1367632");
					break;
				case LARGE_STRAIGHT_FIRST_ROLL:
					tryToUnlock("1367622");
					break;
				case SMALL_STRAIGHT_FIRST_ROLL:
					tryToUnlock("1367612");
					break;
				case YAHTZEE_FIRST_ROLL:
					tryToUnlock("1384822");
					break;
				case TOTAL_FULL_HOUSE_COUNT:
					checkToUnlock( SettingsManager.getInstance().getTotalFullHouse(), unlockFullHouseData, true);
					break;
				case TOTAL_SMALL_STRAIGHT_COUNT:
					checkToUnlock( SettingsManager.getInstance().getTotalSmallStraight(), unlockSmallStraightData, true);
					break;
				case TOTAL_LARGE_STRAIGHT_COUNT:
					checkToUnlock( SettingsManager.getInstance().getTotalLargeStraight(), unlockLargeStraightData, true);
					break;
				case UPPER_BONUS:
					tryToUnlock("1360002");
					break;
				default:
					break;
			}
		}
	}
	
	
	/**
	 * Walks every threshold. Each reached one is passed to tryToUnlock, and each unreached one
	 * gets a progress update when progress is true. Example: count 12 with thresholds 10, 25 and
	 * 50 unlocks the id for 10 and reports 48% and 24% for the other two.
	 */
	private void checkToUnlock(final int count, final TreeMap<Integer, String> unlockData, final boolean progress) {
		
		if (achievements == null || unlockData == null) {
			Utils.logW(getClass(), "achievements is null");
			return;
		}

		for (Map.Entry<Integer, String> en : unlockData.entrySet()) {
			
			if (count >= en.getKey()) {
				tryToUnlock(en.getValue());
				
			} else 	if (count < en.getKey() && progress) {
				// Float division keeps the fraction: count 7 against threshold 30 gives 23.33.
				final float percent = count * 100f / (en.getKey());
				updateProgress(count, en.getValue(), percent);
			}
		}
	}
	
	/**
	 * Sends progress only for an achievement in the cached list that is still locked; the success
	 * callback ignores its result.
	 */
	private void updateProgress(final int count, final String id, final float percent) {
		final Achievement ac = getAchievement(id);

		if (ac != null && !ac.isUnlocked) {
			ac.updateProgression(percent, new Achievement.UpdateProgressionCB() {

				@Override
				public void onSuccess(boolean complete) {
				}
			});
		}
	}

	/**
	 * Skips ids missing from the cached list and achievements it already sees as unlocked, so
	 * reached thresholds are not sent again once the list reflects them.
	 */
	private void tryToUnlock(final String id) {
		final Achievement ac = getAchievement(id);

		if (ac != null && !ac.isUnlocked) {
			unlockAchievements(ac.resourceID());
		}
	}

	private void unlockAchievements(final String acID) {

		if (Utils.isEmpty(acID)) {
			Utils.logI(getClass(), "acID is empty");
			return;
		}

		// On success, load() re-fetches the list so later calls see the new unlocked flag; a
		// failure is only logged.
		new Achievement(acID).unlock(new Achievement.UnlockCB() {

			@Override
			public void onSuccess(boolean newUnlock) {
				Utils.logI(OpenFeintManager.class, "unlocking achievement " + acID);
				OpenFeintManager.load();
			}

			@Override
			public void onFailure(final String exceptionMessage) {
				Utils.logE(OpenFeintManager.class, "Error (" + exceptionMessage + ") unlocking achievement.");
			}

		});
	}

	/**
	 * Ignores zero and negative scores. The value submitted is whatever SettingsManager.setScore
	 * returns, not necessarily the score passed in.
	 */
	public void updateScoreWinner(final int score) {
		if (score > 0) {
			Utils.logI(getClass(), "updateScoreWinner(" + score + ")");
			submitScoreToLeaderboard(SettingsManager.getInstance().setScore(score));
		}
	}
	
	private void submitScoreToLeaderboard(final long score) {
		Utils.logI(getClass(), "submitScoreToLeaderboard(" + score + ")");
		// Every submission goes to this one fixed leaderboard id.
		final Leaderboard lb = new Leaderboard("962706");
		final Score s = new Score(score);
		s.submitTo(lb, new Score.SubmitToCB() {
			@Override
			public void onSuccess(boolean newHighScore) {
				Utils.logI(getInstance().getClass(), "send score[" + score + "] OK");

				// only look up the stored score when a user is logged in
				final User u = OpenFeint.getCurrentUser();

				if (u != null) {
					// Builds a User carrying only the current user's resource id, which is enough
					// for the score lookup.
					final User us = new User();
					us.setResourceID(OpenFeint.getCurrentUser().resourceID());

					// get the player's score for the leaderboard
					lb.getUserScore(us, new Leaderboard.GetUserScoreCB() {

						@Override
						public void onSuccess(final Score score) {

							if (score == null) {
								Utils.logW(OpenFeintManager.class, "score == null");
								return;
							}
							Utils.logI(OpenFeintManager.class, "score from server: " + score.score + " name: " + score.user.name);
						}
					});
				}
			}

			@Override
			public void onFailure(String exceptionMessage) {
				Utils.logW(getInstance().getClass(), "error: " + exceptionMessage);
			}
		} );
	}
	
	/**
	 * Asynchronous and without a failure callback; each success replaces the whole cached list,
	 * and achievements stays null until the first success.
	 */
	public static void load() {
		Achievement.list(new Achievement.ListCB() {
			@Override
			public void onSuccess(final List<Achievement> _achievements) {

				achievements = _achievements;
				boolean isUnlocked = false;

				for (Achievement achievement : _achievements) {
					isUnlocked = achievement.isUnlocked;
				}
			}
		});
	}

	/**
	 * Only stores the value for getDiceCountType.
	 */
	public void setDiceCountType(final int diceCountType) {
		this.diceCountType = diceCountType;
	}
	
	public int getDiceCountType() {
		return diceCountType;
	}
}
