/*
 * Keeps game settings, achievement counters, a running score and one saved board in the
 * preferences store inherited from the base class, and commits each write at once. The constructor
 * stores itself in a static field that getInstance returns, so one SettingsManager must be built
 * before getInstance is called. saveBoard turns the device player's selected combinations, bonus
 * state and dice value into a short JSON string. readBoard parses that string back into a new
 * player and adds it to the board. The counter methods add one per call up to MAX_COUNT, and
 * setScore adds to a stored total.
 */
package yahtzee.reznic.net.managers;

import android.content.Context;

import framework.reznic.net.manager.SettingsManagerAPI;

import org.json.JSONArray;
import org.json.JSONObject;

import yahtzee.reznic.net.core.Board;
import yahtzee.reznic.net.core.objects.Combination;
import yahtzee.reznic.net.core.objects.Player;
import yahtzee.reznic.net.utils.Constants;
import yahtzee.reznic.net.utils.StringsFromResource;
import yahtzee.reznic.net.utils.Utils;

public class SettingsManager extends SettingsManagerAPI {

	/**
	 * Replaced by every constructor call and null until the first one.
	 */
	private static SettingsManager instance;
	/**
	 * Upper bound for every achievement counter; once a counter holds 50, its set method leaves it
	 * unchanged.
	 */
	public final static int MAX_COUNT = 50;
	public final static String PREFS_CLICK_TIME = PREFS_NAME + "PREFS_CLICK_TIME";
	public final static String PREFS_BOARD = PREFS_NAME + "PREFS_BOARD";
	public final static String PREFS_USER_NAME = PREFS_NAME + "yahtzeePREFS_USER_NAME";
	public final static String PREFS_RECORD = PREFS_NAME + "PREFS_RECORD";
	public final static String PREFS_TOTAL_YAHTZEE_COUNT = PREFS_NAME + "PREFS_TOTAL_YAHTZEE_COUNT";
	public final static String PREFS_TOTAL_3_OF_A_KIND_COUNT = PREFS_NAME + "PREFS_TOTAL_3_OF_A_KIND_COUNT";
	public final static String PREFS_TOTAL_4_OF_A_KIND_COUNT = PREFS_NAME + "PREFS_TOTAL_4_OF_A_KIND_COUNT";
	public final static String PREFS_TOTAL_SMALL_STRAIGHT_COUNT = PREFS_NAME + "PREFS_TOTAL_SMALL_STRAIGHT_COUNT";
	public final static String PREFS_TOTAL_LARGE_STRAIGHT_COUNT = PREFS_NAME + "PREFS_TOTAL_LARGE_STRAIGHT_COUNT";
	public final static String PREFS_TOTAL_FULL_HOUSE = PREFS_NAME + "PREFS_TOTAL_FULL_HOUSE";
	public final static String PREFS_SCORE = PREFS_NAME + "PREFS_SCORE";
	public static final String PREFS_INT_FOR_RATE = PREFS_NAME + "PREFS_INT_FOR_RATE";
	/**
	 * Holds an absolute deadline in epoch milliseconds, not a duration.
	 */
	public static final String PREFS_LITE_AVAILABLE_TIME = PREFS_NAME + "PREFS_FULL_VERSION";
	public static final String PREFS_TUTORIAL = PREFS_NAME + "PREFS_TUTORIAL";
	
	private int numAi;

	public SettingsManager(Context context) {
		super(context, "yahtzyonline", Context.MODE_PRIVATE);
		instance = this;
	}

	public static SettingsManager getInstance() {
		return instance;
	}
	
	public void setRecord(int pRecord) {
		prefs.edit().putInt(PREFS_RECORD, pRecord).commit();
	}

	public int getRecord() {
		return prefs.getInt(PREFS_RECORD, 0);
	}

	private void setIntForRate(int value) {
		prefs.edit().putInt(PREFS_INT_FOR_RATE, value).commit();
	}

	public void incIntForRate() {
		// This is a read followed by a write, so a counter never set goes from the default 1 to a
		// stored 2.
		setIntForRate(getIntForRate() + 1);
	}

	public int getIntForRate() {
		return prefs.getInt(PREFS_INT_FOR_RATE, 1);
	}
	
	public String getUserName() {
		// Until a name is saved, the resource text is returned.
		return prefs.getString(PREFS_USER_NAME, StringsFromResource.MESSAGE_TEXT_YOU);
	}
	
	public void setUserName(String userName) {
		prefs.edit().putString(PREFS_USER_NAME, userName).commit();
	}
	
	/**
	 * Synchronized together with readBoard, so a save and a restore on this instance cannot
	 * interleave. Only combinations in the SELECTED state are written; the others come back in
	 * whatever state player.init() gives them.
	 */
	public synchronized void saveBoard(Board board) {
		try {
			JSONArray combinations = new JSONArray();
			Player pl = board.getPlayer(Constants.DEVICE_ID);
			for (Combination comb : pl.getCombinations()) {
				if (comb.getState() == Combination.COMBINATION_STATE.SELECTED) {
					JSONObject combination = new JSONObject();
					// The short keys here must match the ones readBoard reads, or boards that were
					// already saved will fail to parse.
					combination.put("ct", comb.getType().getValue());
					combination.put("cs", comb.getScore());
					combinations.put(combination);
				}
			}

			JSONObject player = new JSONObject();
			player.put("cb", pl.getYahtzeeCounterBonus());
			player.put("rc", pl.getRollCounter());
			player.put("bi", pl.isYahttzeBonusIncreased());

			JSONObject jsBoard = new JSONObject();
			jsBoard.put("di", board.getRollDicesValue());
			jsBoard.put("co", combinations);
			jsBoard.put("pl", player);

			// The restore state is set only after this write; any exception earlier skips both and
			// is only logged.
			prefs.edit().putString(PREFS_BOARD, jsBoard.toString()).commit();
			setRestoredState(RestoreState.GAME_VIEW);
		} catch (Exception e) {
			Utils.logE(getClass(), e);
		}

	}

	/**
	 * Throws when no board was ever saved. JSON errors from a missing key also reach the caller.
	 */
	public synchronized void readBoard(Board board) throws Exception {
		String data = prefs.getString(PREFS_BOARD, null);
		if (data == null) {
			Utils.logW(getClass(), "readBoard", "data == null");
			throw new NullPointerException("data is null");
		}
		JSONObject obj = new JSONObject(data);
		board.setRollDices(obj.getInt("di"));

		JSONObject pl = obj.getJSONObject("pl");
		// A new player is built rather than reused, and init() runs before the saved fields
		// overwrite its defaults.
		Player player = new Player(Constants.DEVICE_ID, getUserName());
		player.init();
		player.setYahtzeeCounterBonus(pl.getInt("cb"));
		player.setRollCounter(pl.getInt("rc"));
		player.setYahttzeBonusIncreased(pl.getBoolean("bi"));

		JSONArray combinations = obj.getJSONArray("co");
		for (int i = 0; i < combinations.length(); i++) {
			JSONObject combination = combinations.getJSONObject(i);
			// Looks the combination up by the integer written from getType().getValue() in
			// saveBoard.
			Combination c = player.getCombinationByType(combination.getInt("ct"));
			c.setState(Combination.COMBINATION_STATE.SELECTED);
			c.setScore(combination.getInt("cs"));
		}
		// Only per-combination scores are saved, so the total has to be computed again here.
		player.recalcScore();
		board.addPlayer(player);
	}

	public int getNumAi() {
		return numAi;
	}
	
	public void setTotalYahtzeeCount() {
		int count = getTotalYahtzeeCount();
		// Example: a stored 49 becomes 50, and a stored 50 stays 50.
		if (count < MAX_COUNT) {
			prefs.edit().putInt(PREFS_TOTAL_YAHTZEE_COUNT, count + 1).commit();
		}
	}

	public int getTotalYahtzeeCount() {
		return prefs.getInt(PREFS_TOTAL_YAHTZEE_COUNT, 0);
	}

	public void setTotal3OfAKind() {
		int count = getTotal3OfAKind();
		if (count < MAX_COUNT) {
			prefs.edit().putInt(PREFS_TOTAL_3_OF_A_KIND_COUNT, count + 1).commit();
		}
	}

	public int getTotal3OfAKind() {
		return prefs.getInt(PREFS_TOTAL_3_OF_A_KIND_COUNT, 0);
	}

	public void setTotal4OfAKind() {
		int count = getTotal4OfAKind();
		if (count < MAX_COUNT) {
			prefs.edit().putInt(PREFS_TOTAL_4_OF_A_KIND_COUNT, count + 1).commit();
		}
	}

	public int getTotalSmallStraight() {
		return prefs.getInt(PREFS_TOTAL_SMALL_STRAIGHT_COUNT, 0);
	}
	
	public void setTotalSmallStraight() {
		int count = getTotalSmallStraight();
		if (count < MAX_COUNT) {
			prefs.edit().putInt(PREFS_TOTAL_SMALL_STRAIGHT_COUNT, count + 1).commit();
		}
	}

	public int getTotalLargeStraight() {
		return prefs.getInt(PREFS_TOTAL_LARGE_STRAIGHT_COUNT, 0);
	}

	public void setTotalLargeStraight() {
		int count = getTotalLargeStraight();
		if (count < MAX_COUNT) {
			prefs.edit().putInt(PREFS_TOTAL_LARGE_STRAIGHT_COUNT, count + 1).commit();
		}
	}

	public int getTotal4OfAKind() {
		return prefs.getInt(PREFS_TOTAL_4_OF_A_KIND_COUNT, 0);
	}

	public void setTotalFullHouse() {
		int count = getTotalFullHouse();
		if (count < MAX_COUNT) {
			prefs.edit().putInt(PREFS_TOTAL_FULL_HOUSE, count + 1).commit();
		}
	}

	public int getTotalFullHouse() {
		return prefs.getInt(PREFS_TOTAL_FULL_HOUSE, 0);
	}

	public long setScore(long value) {
		// Adds to the stored value rather than replacing it: with 100 stored, setScore(20) stores
		// and returns 120.
		long score = getScore() + value;
		prefs.edit().putLong(PREFS_SCORE, score).commit();
		return score;
	}

	public long getScore() {
		return prefs.getLong(PREFS_SCORE, 0);
	}

	public long getLiteDate() {
		long dbValue = prefs.getLong(PREFS_LITE_AVAILABLE_TIME, 0);
		// The result is the milliseconds left until the deadline, negative once it has passed.
		// When nothing is stored, the result is minus the current time.
		long liteDate = dbValue - System.currentTimeMillis();
		Utils.logI(getClass(), "getLiteDate == " + liteDate);
		return liteDate;
	}

	public synchronized void setLiteDate() {
		// The deadline is written only once, so later calls keep the first one. The product
		// 10·24·60·60·1000 = 864,000,000 fits in an int before it is added to the long time.
		if (!prefs.contains(PREFS_LITE_AVAILABLE_TIME)) {
			prefs.edit().putLong(PREFS_LITE_AVAILABLE_TIME, System.currentTimeMillis() + 10 * 24 * 60 * 60 * 1000).commit();
		}
	}

	public boolean canPlayOnline() {
		long dbValue = prefs.getLong(PREFS_LITE_AVAILABLE_TIME, 0);
		long liteDate = dbValue - System.currentTimeMillis();
		// True only while a stored deadline lies in the future, so it is false before setLiteDate
		// has run.
		return liteDate > 0;
	}

	public boolean isTutorialFinish() {
		return prefs.getBoolean(PREFS_TUTORIAL, false);
	}

	public void setTutorialFinish(boolean isFinish) {
		prefs.edit().putBoolean(PREFS_TUTORIAL, isFinish).commit();
	}
	
}
