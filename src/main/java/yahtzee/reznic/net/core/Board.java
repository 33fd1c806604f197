/*
 * Holds the shared state of one game: the player list and a row of dice, where a held dice is
 * marked by adding 10 to its 0-based face type. Dice values travel in two forms. One is an int
 * array, from generateNewRollValue or getRollDicesValueArray. The other is a single int that
 * encode packs in 4-bit groups and setRollDices unpacks through decode to rewrite the dice in
 * place. After a roll, highliteCombinations marks which open boxes the dice could fill; putScore
 * then writes the chosen score, recalculates the player's sums and reports achievements for the
 * local player, and setGameOver checks whether any player has filled every box.
 */
package yahtzee.reznic.net.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import yahtzee.reznic.net.core.objects.Combination;
import yahtzee.reznic.net.core.objects.Combination.COMBINATION_STATE;
import yahtzee.reznic.net.core.objects.Dice;
import yahtzee.reznic.net.core.objects.Player;
import yahtzee.reznic.net.managers.OpenFeintManager;
import yahtzee.reznic.net.managers.OpenFeintManager.AchievementType;
import yahtzee.reznic.net.managers.SettingsManager;
import yahtzee.reznic.net.onlinemodule.GameModule;
import yahtzee.reznic.net.utils.Constants;
import yahtzee.reznic.net.utils.Constants.COMBINATIONS;
import yahtzee.reznic.net.utils.Utils;

public class Board {

	/**
	 * Copy-on-write, so the loops below walk a snapshot and a player added or removed meanwhile
	 * does not disturb them; getPlayers hands out this live list.
	 */
	private final CopyOnWriteArrayList<Player> players = new CopyOnWriteArrayList<Player>();
	/**
	 * Each slot is created once in the constructor and afterwards only mutated (type and held
	 * flag), never replaced.
	 */
	private volatile Dice[] rollDices = new Dice[Constants.dicesNr];
	public String winnerID; 
	public boolean gameOver;
	/**
	 * Null until set, or until getCurrentMoveID falls back to the first player's id.
	 */
	private String currentMoveID = null;
	
	/**
	 * Starts with random faces so the dice row has a value before any roll; no player is added
	 * here.
	 */
	public Board() {
		for (int counter = 0; counter < Constants.dicesNr; counter++) {
			int type = Utils.getRandon(6);
			rollDices[counter] = new Dice(type);
		}
		this.players.clear();
	}	
	
	/**
	 * Builds the next roll without touching the dice: held dice keep their type plus 10, the
	 * others get a fresh random value. The dice themselves change only when such values are
	 * applied, as setRollDices does for the packed form.
	 */
	public int[] generateNewRollValue(){
		final int tr[] = new int[rollDices.length];
		for(int index = 0; index < rollDices.length; ++index){
			Dice dice = rollDices[index];
			if (dice.isSelected()) {
				// adding offset
				tr[index] = dice.getType() + 10;
			} else {
				tr[index] = Utils.getRandon(6);
			}			
		}
		return tr;
	}
	
	/**
	 * Same layout as generateNewRollValue but with the current faces: a held 4 (type 3) gives 13,
	 * an unheld one gives 3.
	 */
	public int[] getRollDicesValueArray() {
		final int[] tr = new int[rollDices.length];
		int index = 0;
		for (final Dice dice : rollDices) {
			if (dice.isSelected()) {
				// adding offset
				tr[index] = dice.getType() + 10;
			} else {
				tr[index] = dice.getType();
			}
			index++;
		}
		return tr;
	}	
	
	public void addPlayer(final Player player) {
		Utils.logD(getClass(), "addPlayer[", player.toString());
		players.add(player);
	}
	
    public void clearBoard(){
    	players.clear();
    }
    
    public void initOfflineLevel() {
    	
    }
	
	/**
	 * Returns the matching player's live list, so edits reach that player; an unknown id yields a
	 * fresh empty list rather than null.
	 */
	public CopyOnWriteArrayList<Combination> getCombinations(final String playerID) { 
		for(final Player pl : players){
			if(playerID.equals(pl.getId())){
				return pl.getCombinations();
			}
		}
		return new CopyOnWriteArrayList<Combination>(); 
	}
	
	/**
	 * Sets the flag as soon as any player has all TOTAL_COMBINATIONS boxes SELECTED; this method
	 * never clears it.
	 */
	public boolean setGameOver() {
		for(final Player pl : players){
			int scoredCounter = 0;
			for(final Combination cmb : pl.getCombinations()){
				if(cmb.getState() == COMBINATION_STATE.SELECTED){
					scoredCounter++;
				}
			}
			if(scoredCounter == Constants.TOTAL_COMBINATIONS){
				gameOver = true;
			}
		}
		return gameOver;
	}
	
	public Player getPlayer(final int index) {
		if(index < 0 || index >= players.size() ){
			Utils.logW(getClass(), "getPlayer(", String.valueOf(index), ") return null");
			return null;
		}
		return players.get(index);
	}
	
	/**
	 * Null or empty gives 0; otherwise the box scores are simply summed.
	 */
	public int getScore(final List<Combination> list) {
		if(list == null || list.isEmpty()){
			return 0;
		}
		
		int score = 0;
		for(final Combination comb : list){
			score += comb.getScore();
		}
		return score;
	}

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		buf.append("___BOARD___\n");
		buf.append("\n    ---PLAYERS---\n");
		for(final Player pl : players){
			buf.append("  ").append(pl.toString()).append("\n");
		}
		
		
		buf.append("\n  ---DICES---\n");
		buf.append(rollDiceToString());
		buf.append("\n___BOARD___\n");
		return buf.toString();
	}

	/**
	 * Linear search by id; a null id, no players or no match all give null with a warning.
	 */
	public Player getPlayer(final String id){
		if(id == null || players.size() == 0){
			Utils.logW(getClass(), "id == null || players.size() == 0 getPlayer(", id, ") return null");
			return null;
		}
		
		for(final Player pl : players){
			if(id.equals(pl.getId())){
				return pl;
			}
		}
		
		Utils.logW(getClass(), "getPlayer(", id, ") return null");
		return null;
	}
	
	/**
	 * Stores the first player's id as the fallback; with no players it stays null and the fallback
	 * is tried again on the next call.
	 */
	public String getCurrentMoveID() {
		if (currentMoveID == null) {
			final Player pl = getPlayer(0);
			if (pl != null) {
				currentMoveID = pl.getId();
			}
		}
		return currentMoveID;
	}
	
	public List<Player> getPlayers() {
		return players;
	}
	
	/**
	 * Marking the box SELECTED keeps highliteCombinations from resetting it later. Boxes whose
	 * type value is below UPPER_RESULTS count toward the upper sum and the rest toward the lower
	 * sum; the total is recomputed after either. If the player has no box of this type, nothing
	 * changes.
	 */
	public void putScore(final Player pl, final int type, final int score) { 
		Utils.logD(getClass(), "putScore[", COMBINATIONS.valueOf(type) + "] score[", score +"]");
		final Combination comb = pl.getCombinationByType(type);
		if(comb == null){
			Utils.logW(getClass(), "putScore(comb is null)");
			return;
		}
		final OpenFeintManager ofm = OpenFeintManager.getInstance();
		comb.setScore(score);
		comb.setState(COMBINATION_STATE.SELECTED);
		if(comb.getType().getValue() < Constants.UPPER_RESULTS){
			pl.calcUpperSum();
			// Achievement checks run only for the device's own player.
			if(pl.getUpperBonus() != 0 && GameModule.isMyID(pl.getId())){
				ofm.checkToUnlock(AchievementType.UPPER_BONUS, null, false);
			}
		} else {
			pl.calcLowerSum();
		}
		pl.calcScore();
		
		// A box filled with zero counts toward no totals.
		if (GameModule.isMyID(pl.getId()) && comb.getScore() != 0) {
			switch (comb.getType()) {
				case THREE_OF_A_KIND:
					SettingsManager.getInstance().setTotal3OfAKind();
					ofm.checkToUnlock(AchievementType.TOTAL_3_OF_A_KIND_COUNT, null, false);
					break;
				case FOUR_OF_A_KIND:
					SettingsManager.getInstance().setTotal4OfAKind();
					ofm.checkToUnlock(AchievementType.TOTAL_FOUR_OF_A_KIND_COUNT, null, false);
					ofm.checkToUnlock(AchievementType.DICE_COUNT, ofm.getDiceCountType(), false);
					break;
				case FULL_HOUSE:
					SettingsManager.getInstance().setTotalFullHouse();
					// In highliteCombinations a counter of 3 or more means no roll yet, so 2
					// stands for the first roll; the FIRST_ROLL achievements hinge on it.
					if (pl.getRollCounter() == 2) {
						ofm.checkToUnlock(AchievementType.FULL_HOUSE_FIRST_ROLL, null, false);
					}
					ofm.checkToUnlock(AchievementType.TOTAL_FULL_HOUSE_COUNT, null, false);
					break;
				case SMALL_STRAIGHT:
					if (pl.getRollCounter() == 2) {
						ofm.checkToUnlock(AchievementType.SMALL_STRAIGHT_FIRST_ROLL, null, false);
					}
					SettingsManager.getInstance().setTotalSmallStraight();
					ofm.checkToUnlock(AchievementType.TOTAL_SMALL_STRAIGHT_COUNT, null, false);
					break;
				case LARGE_STRAIGHT:
					if (pl.getRollCounter() == 2) {
						ofm.checkToUnlock(AchievementType.LARGE_STRAIGHT_FIRST_ROLL, null, false);
					}
					SettingsManager.getInstance().setTotalLargeStraight();
					ofm.checkToUnlock(AchievementType.TOTAL_LARGE_STRAIGHT_COUNT, null, false);
					break;
				case YAHTZEE:
					if (pl.getRollCounter() == 2) {
						ofm.checkToUnlock(AchievementType.YAHTZEE_FIRST_ROLL, null, false);
					}
					SettingsManager.getInstance().setTotalYahtzeeCount();
					ofm.checkToUnlock(AchievementType.TOTAL_YAHTZEE_COUNT, null, false);
					ofm.checkToUnlock(AchievementType.YAHTZEE_COUNT, pl.getYahtzeeCounterBonus(), false);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Refreshes the fill hints for the player's open boxes from the current dice and applies the
	 * extra Yahtzee rules when all dice match.
	 */
	public void highliteCombinations(final Player player) {
		if(player == null){
			Utils.logI(getClass(), "pl is null");
			return;
		}
		// Does nothing before the first roll, while all three rolls remain.
		if(player.getRollCounter() >= 3){
			return;
		}
		
		// Every open box is reset to INACTIVE and then checkCanbeState decides from the current
		// dice whether it can be filled; scored boxes are left untouched.
		final CopyOnWriteArrayList<Combination> combinations = player.getCombinations();
		for(final Combination combination : combinations){
			if(combination.getState() == COMBINATION_STATE.SELECTED){
				continue;
			}
			
			combination.setState(COMBINATION_STATE.INACTIVE);					
			combination.checkCanbeState(rollDices);			
		}
		
		// Counts of each of the six faces, indexed by 0-based type; a count equal to dicesNr means
		// all dice match.
		final int[] boardForHighlight = new int[6];
		Combination.setDiceValues(rollDices, boardForHighlight);		
		for (int i = 0; i < boardForHighlight.length; i++) {
			final int k = boardForHighlight[i];
			// All dice show face i. The first such face ends the loop, so the Yahtzee branch runs
			// at most once per call.
			if (k == Constants.dicesNr) {
				OpenFeintManager.getInstance().setDiceCountType(i);
				final Combination yahtzee = combinations.get(COMBINATIONS.YAHTZEE.getValue());
				// While the Yahtzee box is still open, the plain hint from checkCanbeState is all
				// that applies.
				if(yahtzee.getState() != COMBINATION_STATE.SELECTED){
					break;
				}
				// A Yahtzee box already scored above zero earns a bonus; one scored 0 earns none
				// but still allows the extra boxes below.
				if(yahtzee.getScore() > 0){
					Utils.logI(getClass(), "incYahtzeeBonus");
					player.incYahtzeeCounterBonus();
					player.setYahttzeBonusIncreased(true);
				}
								
				// Relies on the upper boxes sitting at indices 0 to 5 in face order; only when
				// this face's box is already filled do full house and both straights open at their
				// fixed values.
				final Combination cmb = combinations.get(i);
				if (cmb.getState() == COMBINATION_STATE.SELECTED){
					final Combination fullHouse = combinations.get(COMBINATIONS.FULL_HOUSE.getValue());
					if(fullHouse.getState() != COMBINATION_STATE.SELECTED){
						fullHouse.setState(COMBINATION_STATE.CANBE);
						fullHouse.setScore(Constants.FULL_HOUSE_VALUE);
					}
					
					final Combination smallStraight = combinations.get(COMBINATIONS.SMALL_STRAIGHT.getValue());
					if(smallStraight.getState() != COMBINATION_STATE.SELECTED){
						smallStraight.setState(COMBINATION_STATE.CANBE);
						smallStraight.setScore(Constants.SMALL_STRAIGHT_VALUE);
					}					
					
					final Combination largeStraight = combinations.get(COMBINATIONS.LARGE_STRAIGHT.getValue());
					if(largeStraight.getState() != COMBINATION_STATE.SELECTED){
						largeStraight.setState(COMBINATION_STATE.CANBE);
						largeStraight.setScore(Constants.LARGE_STRAIGHT_VALUE);
					}					
				}
				break;
			} else if(k == 4){
				final Combination comb = combinations.get(i);
				OpenFeintManager.getInstance().setDiceCountType(comb.getType().getValue());
			}
		}
	}
	
	/**
	 * The local player is found by Constants.DEVICE_ID; either fallback returns a fresh empty
	 * list, so edits to it reach no player.
	 */
	public CopyOnWriteArrayList<Combination> getMyCombinations() {
		if(players.size() == 0){
			Utils.logW(getClass(), "getMyCombinations size == 0");
			return new CopyOnWriteArrayList<Combination>();
		}
		final Player pl = getPlayer(Constants.DEVICE_ID);
		if(pl == null){
			Utils.logW(getClass(), "getMyCombinations pl == null");
			return new CopyOnWriteArrayList<Combination>();
		}
		return pl.getCombinations();
	}
	
	/**
	 * Matches by face type, not by identity: with two dice showing the same face, the first one in
	 * the row is returned.
	 */
	public Dice getRollDice(final Dice dice) {
		if(dice == null){
			return null;
		}
		for(final Dice dd : rollDices){
			if(dd.getType() == dice.getType()){
				return dd;
			}
		}
		
		Utils.logW(getClass(), "getRollDice(", dice.toString(), ") return null");
		return null;
	}
	
	public Dice getRollDice(final int index) {
		if(index < 0 || index >= rollDices.length ){
			Utils.logW(getClass(), "getRollDice(", String.valueOf(index), ") return null");
			return null;
		}
		return rollDices[index];
	}
	
	/**
	 * Toggles the hold flag; an out-of-range index only logs.
	 */
	public void rollDiceClicked(final int index) {
		final Dice rDice = getRollDice(index);
		if (rDice != null) {
			if (rDice.isSelected()) {
				rDice.setSelected(false);
			} else {
				rDice.setSelected(true);
			}
		} else {
			Utils.logI(getClass(), "dice is null, index: " + index);
		}
	}
	
	/**
	 * Shows 1-based faces with a star on held dice; a held type 2 and an unheld type 4 give "[3*]
	 * [5 ] ".
	 */
	public String rollDiceToString() {
		final StringBuilder buf = new StringBuilder();
		for(final Dice dice : rollDices){
			buf.append("[").append(dice.getType()+1);
			if(dice.isSelected()){
				buf.append("*] ");
			}else{
				buf.append(" ] ");
			}
		}
		return buf.toString();
	}
	
	public void resetHold(){
		for(final Dice dice : rollDices){
			dice.setSelected(false);
		}
	}
	
	/**
	 * Rewrites the dice in place from a packed value: 0x3C000 decodes to {3, 12, 0, 0, 0}, so dice
	 * 0 becomes an unheld 4 (type 3) and dice 1 a held 3 (type 2). decode always gives five
	 * values, so the loop relies on at most five dice.
	 */
	public void setRollDices(final int value){
		final int[] res = decode(value);
		for(int i = 0; i < rollDices.length; ++i){
			final Dice dice = rollDices[i];
			// values of 10 and above mark a held dice
			if(res[i] >= 10){
				dice.setSelected(true);
				dice.setType(res[i] - 10);
			} else {				
				dice.setSelected(false);
				dice.setType(res[i]);
			}
		}
	}	
	
	/**
	 * Inverse of setRollDices: held dice get type plus 10 before packing. i and j always advance
	 * together.
	 */
	public int getRollDicesValue() {
		final int[] data = new int[rollDices.length];
		for (int i = 0, j = 0; i < data.length; i++, j++) {
			if (rollDices[i].isSelected()) {
				data[j] = rollDices[i].getType() + 10;
			} else {
				data[j] = rollDices[i].getType();
			}
		}
		return encode(data);
	}	
	
	// packs five dice values into 4-bit groups
	public static int encode(final int... data) {
		return (((((data[0]&0xFFFF)<< 4| (data[1]&0xFFFF))<< 4| (data[2]&0xFFFF))<< 4| (data[3]&0xFFFF))<< 4 |(data[4]&0xFFFF));
	}
	
	/**
	 * Takes the groups back out, highest first, so decode(encode(a)) returns a for any five values
	 * from 0 to 15.
	 */
	public static int[] decode(final int data) {
		return new int[] { (data>>16) & 0xf , (data>>12) & 0xf , (data>>8) & 0xf ,(data>>4) & 0xf ,  data & 0xf };
	}

	public Dice[] getRollDices() {
		return rollDices;
	}

	public void setCurrentMoveID(String currentMoveID) {
		this.currentMoveID = currentMoveID;
	}

	/**
	 * Locking the board keeps two removals from interleaving between lookup and remove.
	 */
	public void removePlayer(final String playerID) {
		synchronized (this) {
			final Player pl = getPlayer(playerID);
			if(pl != null){
				players.remove(pl);
			}
		}		
	}	
}
