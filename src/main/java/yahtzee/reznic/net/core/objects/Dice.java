/*
 * Holds one die: a zero-based face index in type, plus a selected flag. The flag is stored and
 * serialized by this class but is never read by any scoring code shown here. Dice travel as JSON
 * objects keyed "dt" for the face and "ds" for the flag. Arrays of them are parsed into
 * copy-on-write lists so they can be read while being replaced.
 */
package yahtzee.reznic.net.core.objects;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yahtzee.reznic.net.utils.Utils;

public class Dice {

  /**
   * Zero-based face index, 0..5. Scoring code adds one to get the face value.
   */
  private int     type     ;
  private boolean selected ;

  public Dice(int type){
    this.type = type;
    this.selected = false;
  }

  public Dice(int type, boolean selected) {
    this.type = type;
    this.selected = selected;
  }
  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  /**
   * Returns null for null, for JSONObject.NULL, or for a non-object value. Both keys must be
   * present, or getInt and getBoolean throw JSONException.
   */
  public static Dice parceJSON(Object object) throws JSONException {
    Dice dice = null;
    if ( ( object != null ) && !JSONObject.NULL.equals(object) ) {
      if ( object instanceof JSONObject ) {
        JSONObject jo = (JSONObject) object;
        int type = jo.getInt("dt");
        boolean selected = jo.getBoolean("ds");
        dice = new Dice(type, selected);
      }
    }
    return dice;

  }

  public JSONObject toJSONObject() throws JSONException {
    JSONObject res = new JSONObject();
    res.put("dt", type);
    res.put("ds", selected);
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
   * Keeps the array order and logs the parsed list. Entries that cannot be parsed stay as null
   * elements.
   */
  public static CopyOnWriteArrayList<Dice> parceJSONArray(JSONArray list) throws JSONException {
    CopyOnWriteArrayList<Dice> res = new CopyOnWriteArrayList<Dice>();
    int size = list.length();
    for ( int i = 0; i < size; i++ ) {
      res.add(parceJSON(list.get(i)));
    }
    Utils.logI(Dice.class, "getJSONArray" + res.toString());
    return res;
  }
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append("-(Dice) type[").append(type).append("] isSelected[").append(selected).append("]-");
    return buf.toString();
  }
}
