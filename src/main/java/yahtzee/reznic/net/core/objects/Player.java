/*
 * Keeps one player's scorecard and turn state. init fills the card with one Combination for each
 * category index, in index order. That order matters because calcUpperSum and calcLowerSum split
 * the list by position, with the first UPPER_RESULTS entries as the upper section and the rest as
 * the lower section. recalcScore derives the section sums, the upper bonus and the total from the
 * combinations marked SELECTED. rollCounter counts the rolls left, starting at 3. resetAll clears
 * everything for a new game but reuses the existing Combination objects.
 */
package yahtzee.reznic.net.core.objects;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import yahtzee.reznic.net.utils.Constants;

public final class Player {

  private String                        id              ;
  private String                        name            ;
  private int                           serverIndex     ;
  private CopyOnWriteArrayList<Combination> combinations;
  private int                           score           ;
  private int                           upperSum        ;
  private int                           lowerSum        ;
  private int                           upperBonus      ;
  /**
   * Rolls left in the current turn. init and resetAll set it to 3.
   */
  private AtomicInteger 	rollCounter        ;
  private int                           yahtzeeCounterBonus;

  /**
   * Guards incYahtzeeCounterBonus so the counter rises at most once until this flag is cleared
   * again.
   */
  private boolean                       yahtzeBonusIncreased = false;

  /**
   * Fields are assigned before init runs, because init fills the combinations list created on the
   * line above.
   */
  public Player(String id, String name, int index) {
    this.combinations = new CopyOnWriteArrayList<Combination> ();
    this.rollCounter = new AtomicInteger();
    this.name = name;
    this.id = id;
    this.serverIndex = index;
    this.upperBonus = 0;
    init();
  }
  public Player(String id, String name) {
	  this(id,name,0);
  }

  /**
   * Replaces every combination with a fresh INACTIVE one and refills rolls. Scores, the bonuses
   * and the bonus flag are left untouched, unlike in resetAll.
   */
  public synchronized void init() {
    combinations.clear();

    for ( int i = 0; i < Constants.TOTAL_COMBINATIONS; i++ ) {
      combinations.add(new Combination(Constants.COMBINATIONS.valueOf(i)));
    }
    rollCounter .set(3);
  }

  /**
   * Linear scan that returns the first combination whose type value matches, or null when there is
   * none.
   */
  public Combination getCombinationByType(int type) {
    Combination co = null;
    for (Combination com : this.combinations) {
      if ( com.getType().getValue() == type ) {
        co = com;
        break;
      }
    }
    return co;
  }

  public int getServerIndex() {
    return serverIndex;
  }

  public void setServerIndex(int serverIndex) {
    this.serverIndex = serverIndex;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public CopyOnWriteArrayList<Combination> getCombinations() {
    return combinations;
  }

  public void setCombinations(CopyOnWriteArrayList<Combination> comibnations) {
    this.combinations = comibnations;
  }

  public int getScore() {
    return score;
  }

  public void setScore(int score) {
    this.score = score;
  }

  public int getUpperSum() {
    return upperSum;
  }

  /**
   * The order matters: both section sums and upperBonus must be recomputed before calcScore reads
   * them.
   */
  public void recalcScore() {

    calcLowerSum();
    calcUpperSum();
    calcScore();
  }

  /**
   * Every Yahtzee bonus counted adds YAHTZEE_BONUS_VALUE to the total. For example, upper 65 plus
   * bonus, lower 120 and two Yahtzee bonuses gives 65 + UPPER_BONUS_VALUE + 120 + 2 *
   * YAHTZEE_BONUS_VALUE.
   */
  public void calcScore() {

    this.score = this.upperBonus + this.upperSum + this.lowerSum + this.yahtzeeCounterBonus * Constants.YAHTZEE_BONUS_VALUE;
  }

  public void calcUpperSum() {
    this.upperSum = 0;

    // the first six combinations form the upper section
    for ( int i = 0; i < Constants.UPPER_RESULTS; i++ ) {
      Combination comb = combinations.get(i);
      if ( comb.getState() == Combination.COMBINATION_STATE.SELECTED ) {
        this.upperSum += comb.getScore();
      }
    }

    // An upper total of 63 or more earns the bonus. This line only ever sets upperBonus; it never
    // clears it.
    if ( this.upperSum >= 63 ) {
      this.upperBonus = Constants.UPPER_BONUS_VALUE;
    }
  }

  public void calcLowerSum() {
    this.lowerSum = 0;
    for ( int i = Constants.UPPER_RESULTS; i < Constants.TOTAL_COMBINATIONS; i++ ) {
      Combination comb = combinations.get(i);
      if ( comb.getState() == Combination.COMBINATION_STATE.SELECTED ) {
        this.lowerSum += comb.getScore();
      }
    }
  }

  public void setUpperSum(int upperSum) {
    this.upperSum = upperSum;
  }

  public int getYahtzeeCounterBonus() {
    return yahtzeeCounterBonus;
  }

  public void setYahtzeeCounterBonus(int yahtzeeCounterBonus) {
    this.yahtzeeCounterBonus = yahtzeeCounterBonus;
  }

  public void incYahtzeeCounterBonus() {
    // Repeated calls within the same window add only one bonus. resetAll or
    // setYahttzeBonusIncreased(false) opens the window again.
    if (!yahtzeBonusIncreased) {
      this.yahtzeeCounterBonus++;
      yahtzeBonusIncreased = true;
    }
  }

  /**
   * Returns false once the counter reaches 0, which happens after three calls to decRollCounter
   * from a fresh counter.
   */
  public boolean canRoll() {
    return this.rollCounter.get() > 0;
  }

  public int getRollCounter() {
    return rollCounter.get();
  }

  public void setRollCounter(int rollCounter) {
    this.rollCounter.set(rollCounter);
  }

  public void decRollCounter() {
    this.rollCounter.decrementAndGet();
  }

  public int getUpperBonus() {
    return upperBonus;
  }

  public void setUpperBonus(int upperBonus) {
    this.upperBonus = upperBonus;
  }

  public int getLowerSum() {
    return lowerSum;
  }

  public void setLowerSum(int lowerSum) {
    this.lowerSum = lowerSum;
  }

  /**
   * Resets each Combination in place through its init, so the list and its order stay the same.
   * Every score field and the bonus flag are zeroed or cleared.
   */
  public void resetAll() {

    for (Combination combination : combinations) {
      combination.init();
    }

    this.rollCounter.set(3);
    this.yahtzeBonusIncreased = false;
    this.upperBonus = 0;
    this.upperSum   = 0;
    this.lowerSum   = 0;
    this.score      = 0;
    this.yahtzeeCounterBonus = 0;
  }
  public boolean isYahttzeBonusIncreased() {
    return yahtzeBonusIncreased;
  }
  public void setYahttzeBonusIncreased(boolean yahttzeBonusIncreased) {
    this.yahtzeBonusIncreased = yahttzeBonusIncreased;
  }
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append("---(Player)---").append("id[").append(id);
    buf.append("] name[").append(name);
    buf.append("] sind[").append(serverIndex).append("]");
    buf.append("] score[").append(score).append("]");
    buf.append("] rollNum[").append(rollCounter);
    buf.append("]\n   --Combinations--\n");
    // Only combinations that are CANBE or SELECTED are listed.
    for ( Combination com : combinations ) {
      if(com.getState() == Combination.COMBINATION_STATE.INACTIVE)
        continue;
      buf.append("    ");
      buf.append(com.toString()).append("\n");
    }
    return buf.toString();
  }


}
