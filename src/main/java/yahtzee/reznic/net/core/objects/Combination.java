/*
 * Scores one Yahtzee category against a roll of dice and tracks whether that category is still
 * open, can be taken, or has already been taken. checkCanbeState is the main entry point. It
 * counts how often each face shows with setDiceValues, or counts one face with
 * getNumFromCombination, or totals all faces with getScoreFromAllDices, and then sets score and
 * state together when the roll fits the category. A combination in SELECTED state is never
 * rescored. The JSON helpers carry only the type and the score, so a parsed combination always
 * starts INACTIVE.
 */
package yahtzee.reznic.net.core.objects;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yahtzee.reznic.net.utils.Constants;

public class Combination {

  private Constants.COMBINATIONS type  ;
  private int                   score ;
  /**
   * Starts INACTIVE. checkCanbeState only ever raises it to CANBE, and only setState or init
   * change it otherwise.
   */
  private COMBINATION_STATE     state ;

  /**
   * Combination - contains all logic to type of game object
   * providing abilities to : 1) check if the current dice combination fits this object
   *                         2) calculate score
   *                         3) setState(Select) - after player select current combination
   */
	public Combination(Constants.COMBINATIONS type) {
		this(type, 0);
	}
	
  public Combination(Constants.COMBINATIONS type, int score) {
    this.type = type;
    this.score = score;
    this.state = COMBINATION_STATE.INACTIVE;
  }

  /**
   * Resets score and state in place and keeps the type, so the same object can be reused for a new
   * game.
   */
  public void init() {
    this.score = 0;
    this.state = COMBINATION_STATE.INACTIVE;
  }

  public int getScore() {
    return score;
  }

  public void setScore(int score) {
    this.score = score;
  }

  /**
   * Builds a face histogram: slot n is incremented once for each die whose type is n. Die types
   * outside 0..5 are skipped. The array must hold at least six slots, and its counts are added to
   * rather than overwritten, so callers pass a fresh zeroed array. For example, dice of types
   * {0,0,2,4,5} give {2,0,1,0,1,1}.
   */
  public static void setDiceValues(Dice[] rollDices, int[] diceValues) {
    for ( int i = 0; i < rollDices.length; i++ ) {
      switch ( rollDices[i].getType() ) {
        case 0:
          diceValues[0] = diceValues[0] + 1;
          break;
        case 1:
          diceValues[1] = diceValues[1] + 1;
          break;
        case 2:
          diceValues[2] = diceValues[2] + 1;
          break;
        case 3:
          diceValues[3] = diceValues[3] + 1;
          break;
        case 4:
          diceValues[4] = diceValues[4] + 1;
          break;
        case 5:
          diceValues[5] = diceValues[5] + 1;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Counts the dice whose type equals the combination's numeric value, so the type value doubles
   * as the die face index for the single-face categories.
   */
  private static int getNumFromCombination(Dice[] rollDices, Constants.COMBINATIONS type) {
    int num = 0;
    for ( int i = 0; i < rollDices.length; i++ ) {
      if ( rollDices[i].getType() == type.getValue() )
        num++;
    }
    return num;
  }

  /**
   * Die types are zero-based, so each die adds type + 1. For example, types {0,0,2,4,5} give
   * 1+1+3+5+6 = 16.
   */
  private static int getScoreFromAllDices(Dice[] rollDices) {
    int tempScore = 0;
    for ( Dice dice : rollDices ) {
      tempScore += dice.getType() + 1;
    }
    return tempScore;
  }

  /**
   * Returns the resulting state. When the roll does not fit, score and state are left exactly as
   * they were before the call, so this method never lowers a state back to INACTIVE.
   */
  public COMBINATION_STATE checkCanbeState(Dice[] rollDices) {
    // A taken category keeps its recorded score, whatever dice are passed.
    if ( state == COMBINATION_STATE.SELECTED ) return state;

    switch ( type ) {
      // The six single-face categories score face value times count. For a value of 2 with three
      // matching dice the score is (2 + 1) * 3 = 9. With no matching dice nothing changes.
      case ONES: {
        int num = getNumFromCombination(rollDices, Constants.COMBINATIONS.ONES);
        if ( num > 0 ) {
          score = (type.getValue() + 1) * num;
          state = COMBINATION_STATE.CANBE;
        }
        break;
      }
      case TWOS: {
        int num = getNumFromCombination(rollDices, Constants.COMBINATIONS.TWOS);
        if ( num > 0 ) {
          score = (type.getValue() + 1) * num;
          state = COMBINATION_STATE.CANBE;
        }
        break;
      }
      case THREES: {
        int num = getNumFromCombination(rollDices, Constants.COMBINATIONS.THREES);
        if ( num > 0 ) {
          score = (type.getValue() + 1) * num;
          state = COMBINATION_STATE.CANBE;
        }
        break;
      }
      case FOURS: {
        int num = getNumFromCombination(rollDices, Constants.COMBINATIONS.FOURS);
        if ( num > 0 ) {
          score = (type.getValue() + 1) * num;
          state = COMBINATION_STATE.CANBE;
        }
        break;
      }
      case FIVES: {
        int num = getNumFromCombination(rollDices, Constants.COMBINATIONS.FIVES);
        if ( num > 0 ) {
          score = (type.getValue() + 1) * num;
          state = COMBINATION_STATE.CANBE;
        }
        break;
      }
      case SIXES: {
        int num = getNumFromCombination(rollDices, Constants.COMBINATIONS.SIXES);
        if ( num > 0 ) {
          score = (type.getValue() + 1) * num;
          state = COMBINATION_STATE.CANBE;
        }
        break;
      }
      // Any face shown three or more times qualifies, and the score is the sum of all dice, not
      // just the matching ones. For example, faces 4,4,4,2,6 score 20.
      case THREE_OF_A_KIND: {
        int diceValues[] = new int[6];
        setDiceValues(rollDices, diceValues);
        for ( int num : diceValues ) {
          if ( num >= 3 ) {
            score = getScoreFromAllDices(rollDices);
            state = COMBINATION_STATE.CANBE;
          }
        }
        break;
      }
      // Same as three of a kind, but needs a count of at least four.
      case FOUR_OF_A_KIND: {
        int diceValues[] = new int[6];
        setDiceValues(rollDices, diceValues);
        for ( int num : diceValues ) {
          if ( num >= 4 ) {
            score = getScoreFromAllDices(rollDices);
            state = COMBINATION_STATE.CANBE;
          }
        }
        break;
      }
      // Needs one face counted exactly twice and a different face counted exactly three times.
      // Histogram {2,0,3,0,0,0} fits and scores FULL_HOUSE_VALUE. Five of a kind gives a count of
      // 5 and does not fit here.
      case FULL_HOUSE: {
        int diceValues[] = new int[6];
        setDiceValues(rollDices, diceValues);

        for ( int i = 0; i < diceValues.length; i++ ) {
          int num = diceValues[i];
          if ( num == 2 ) {
            for ( int j = 0; j < diceValues.length; j++ ) {
              int num2 = diceValues[j];
              if ( num2 == 3 && i != j ) {
                score = Constants.FULL_HOUSE_VALUE;
                state = COMBINATION_STATE.CANBE;
              }
            }
          } else if ( num == 3 ) {
            for ( int j = 0; j < diceValues.length; j++ ) {
              int num2 = diceValues[j];
              if ( num2 == 2 && i != j ) {
                score = Constants.FULL_HOUSE_VALUE;
                state = COMBINATION_STATE.CANBE;
              }
            }
          }
        }
        break;
      }
      // Four consecutive faces in one of the windows 0–3, 1–4 or 2–5 must each appear at least
      // once. Histogram {1,1,1,1,0,1} matches the first window.
      case SMALL_STRAIGHT: {
        int boardForHighlight[] = new int[6];
        setDiceValues(rollDices, boardForHighlight);
        if ( boardForHighlight[0] > 0 &&
            boardForHighlight[1] > 0 &&
            boardForHighlight[2] > 0 &&
            boardForHighlight[3] > 0 ) {
          score = Constants.SMALL_STRAIGHT_VALUE;
          state = COMBINATION_STATE.CANBE;
        } else if ( boardForHighlight[1] > 0 &&
            boardForHighlight[2] > 0 &&
            boardForHighlight[3] > 0 &&
            boardForHighlight[4] > 0 ) {
          score = Constants.SMALL_STRAIGHT_VALUE;
          state = COMBINATION_STATE.CANBE;
        } else if ( boardForHighlight[2] > 0 &&
            boardForHighlight[3] > 0 &&
            boardForHighlight[4] > 0 &&
            boardForHighlight[5] > 0 ) {
          score = Constants.SMALL_STRAIGHT_VALUE;
          state = COMBINATION_STATE.CANBE;
        }
        break;
      }
      // All five faces in window 0–4 or window 1–5 must appear.
      case LARGE_STRAIGHT: {
        int boardForHighlight[] = new int[6];
        setDiceValues(rollDices, boardForHighlight);
        if ( boardForHighlight[0] > 0 &&
            boardForHighlight[1] > 0 &&
            boardForHighlight[2] > 0 &&
            boardForHighlight[3] > 0 &&
            boardForHighlight[4] > 0 ) {
          score = Constants.LARGE_STRAIGHT_VALUE;
          state = COMBINATION_STATE.CANBE;
        } else if ( boardForHighlight[1] > 0 &&
            boardForHighlight[2] > 0 &&
            boardForHighlight[3] > 0 &&
            boardForHighlight[4] > 0 &&
            boardForHighlight[5] > 0 ) {
          score = Constants.LARGE_STRAIGHT_VALUE;
          state = COMBINATION_STATE.CANBE;
        }
        break;
      }
      // Always fits and always scores the total of all dice. The histogram built here is not used
      // for the score.
      case CHANCE: {
        int diceValues[] = new int[6];
        setDiceValues(rollDices, diceValues);
        score = getScoreFromAllDices(rollDices);
        state = COMBINATION_STATE.CANBE;
        break;
      }
      // Fits only when a single face count equals the number of dice in a roll, Constants.dicesNr.
      case YAHTZEE: {
        int boardForHighlight[] = new int[6];
        setDiceValues(rollDices, boardForHighlight);
        for ( int num : boardForHighlight ) {
          if ( num == Constants.dicesNr ) {
            score = Constants.YAHTZEE_VALUE;
            state = COMBINATION_STATE.CANBE;
          }
        }
        break;
      }
    }
    return this.state;
  }

  public Constants.COMBINATIONS getType() {
    return type;
  }

  public COMBINATION_STATE getState() {
    return state;
  }

  public void setState(COMBINATION_STATE state) {
    this.state = state;
  }

  /**
   * Returns null for a Java null, for JSONObject.NULL, or for anything that is not a JSONObject.
   * It reads the type value from "ct" and the score from "cs", and the result always starts
   * INACTIVE.
   */
  public static Combination parceJSON(Object object) throws JSONException {
    Combination combination = null;
    if ( ( object != null ) && !JSONObject.NULL.equals(object) ) {
      if ( object instanceof JSONObject ) {
        JSONObject jo = (JSONObject) object;
        Constants.COMBINATIONS type = Constants.COMBINATIONS.valueOf(jo.getInt("ct"));
        int score = jo.getInt("cs");
        combination = new Combination(type, score);
      }
    }
    return combination;
  }

  /**
   * Writes only the score and the type value, so state is lost in a round trip through JSON.
   */
  public JSONObject toJSONObject() throws JSONException {
    JSONObject res = new JSONObject();
    res.put("cs", score);
    res.put("ct", type.getValue());
    return res;
  }

  public static JSONArray toJSONArray(List<Combination> list) throws JSONException {
    JSONArray array = new JSONArray();
    for ( Combination combination : list ) {
      array.put(combination.toJSONObject());
    }
    return array;
  }

  /**
   * Keeps the array order, and an element that parceJSON cannot parse becomes a null entry in the
   * list.
   */
  public static CopyOnWriteArrayList<Combination> parceJSONArray(JSONArray list) throws JSONException {
    CopyOnWriteArrayList<Combination> res = new CopyOnWriteArrayList<Combination>();
    int size = list.length();
    for ( int i = 0; i < size; i++ ) {
      res.add(parceJSON(list.get(i)));
    }
    return res;
  }

  /**
   * The State describing for current combination stay in the game
   * <p/>
   * checkCanbeState() moves a combination that is not selected to CANBE when the dice fit it
   */
  public enum COMBINATION_STATE {
    INACTIVE, CANBE, SELECTED
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append(" -(Comb) type[").append(type);
    buf.append("] state[").append(state).append("] score[");
    buf.append(score).append("]-");
    return buf.toString();
  }


}
