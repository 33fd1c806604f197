/*
 * Holds shared values for a five-dice scoring game: service and ad settings, a mutable server
 * address and device id, input-validation patterns with matching length bounds, game-state and
 * action codes, fixed scores, short JSON keys and event name strings. Two enums map int codes to
 * scorecard categories and to box states, and each has a static lookup that returns null for codes
 * out of range. Beyond those lookups the class has no behaviour, so other code reads these fields
 * directly.
 */
package yahtzee.reznic.net.utils;

public class Constants {

	/**
	 * Debug parameter
	 */
	public static final boolean DEBUG = false;
    /**
     *game name parameter
     */
    public static final String gameName = "Yahtzy Online";

    /**
     * game service credentials
     */
    public static final String gameID = "YOUR_GAME_ID";
    public static final String gameKey = "YOUR_GAME_KEY";
    public static final String gameSecret = "YOUR_GAME_SECRET";

	/**
	 * ad unit id constants
	 */
    public static final boolean FULL_AVAILABLE = false;
	public static final String AD_ID = "YOUR_AD_UNIT_ID";
	/**
	 * The product is computed in int arithmetic and only then widened to long. Ten days gives
	 * 864,000,000, which is below the int limit, but 25 days would pass 2,147,483,647 before
	 * widening unless one factor were written as a long.
	 */
	public static final long LITE_TIME = 10 * 24 * 60 * 60 * 1000;		// 10 days converted to millisecond

	
    /**
     * These three fields are not final, so any code can reassign them at run time. DEVICE_ID stays
     * null until something sets it.
     */
    public static String SERVER_IP = "localhost";
    public static int SERVER_PORT = 7779;
    public static String DEVICE_ID = null;

    /**
     * PATTERN for verification of email
     */
    public static final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

	//Game States
	public static final int GAME_INIT = 0;
	/**
	 * The states are consecutive from 0: INIT is 0, RUNNING 1, PAUSED 2 and OVER 3.
	 */
	public static final int GAME_RUNNING = GAME_INIT + 1;
	public static final int GAME_PAUSED = GAME_INIT + 2;
	public static final int GAME_OVER = GAME_INIT + 3;

	/**
	 * A letter of either case followed by 3 to 5 lowercase letters, digits or underscores gives 4
	 * to 6 characters in all, the same span as MINIMAL_NAME_LENGTH and MAXIMAL_NAME_LENGTH.
	 * Matched against a whole string, "Ab_1" passes and "AB12" fails on the uppercase B.
	 */
	public static final String NAME_REGULAR_EXPRESION = "(([a-zA-Z])([a-z0-9_]{3,5}))";
	/**
	 * This has the same shape with 1 to 3 trailing characters, so 2 to 4 in all, matching the room
	 * name length bounds; "R1" is the shortest form that passes.
	 */
	public static final String ROOM_NAME_REGULAR_EXPRESION = "(([a-zA-Z])([a-z0-9_]{1,3}))";

	public static final int MINIMAL_NAME_LENGTH = 4;
	public static final int MAXIMAL_NAME_LENGTH = 6;
	public static final int MINIMAL_ROOM_NAME_LENGTH = 2;
	public static final int MAXIMAL_ROOM_NAME_LENGTH = 4;

    /** 
     * Position of First combination row
     */
    public static final int initX = 0;
    /**
     * Position of first combination row;
     */
    public static final int initY = 0;
    
    /** 
     * Offset between views
     */
    public static final int offsetX = 10;
    public static final int offsetY = 10;
    
	public static final int START_END_ANIMATION_COUNTER = 7;
	
    /**
     * Total dice combinations
     */
    public static final int TOTAL_COMBINATIONS = 13;
    
    //each combination has it's own order nr which corresponds position in this enum
	public enum COMBINATIONS {
		/**
		 * Each position equals the constant's ordinal, 0 to 12, and the 13 constants match
		 * TOTAL_COMBINATIONS and also UPPER_RESULTS plus LOWER_RESULTS (6 + 7). valueOf(int)
		 * indexes values() directly, so reordering or inserting constants changes which category a
		 * stored position maps to.
		 */
		ONES(0, "Aces"),
		TWOS(1, "Twos"), 
		THREES(2, "Threes"), 
		FOURS(3, "Fours"),
		FIVES(4, "Fives"), 
		SIXES(5, "Sixes"), 
		THREE_OF_A_KIND(6, "3 of a kind"), 
		FOUR_OF_A_KIND(7, "4 of a kind"), 
		FULL_HOUSE(8, "Full House"),
		SMALL_STRAIGHT(9, "Small Straight"), 
		LARGE_STRAIGHT(10, "Large Straight"),
		CHANCE(11, "Chance"),
		YAHTZEE(12, "Yahtzee");
		
		private final int value;
		private final String name;
		
		COMBINATIONS(int position, String name) {
			this.value = position;
			this.name = name;
		}
		
		public String getName(){
			return name;
		}
		public int getValue() {
			return value;
		}

		/**
		 * This ignores the receiver and looks the name up by position. A pos outside 0 to 12 makes
		 * valueOf return null, and the field access then throws NullPointerException.
		 */
		public String getName(int pos){
			return valueOf(pos).name;
		}

		/**
		 * This overloads the generated valueOf(String) and relies on position equalling ordinal:
		 * valueOf(9) returns array[9], which is SMALL_STRAIGHT, and any value below 0 or above 12
		 * returns null.
		 */
		public static COMBINATIONS valueOf(int value) {
	        COMBINATIONS []array = values();
	        if (value < 0 || value >= array.length) {
	            return null;
	        } else {
	            return array[value];
	        }
	    }
	}
	
    /**
     * Dice/Box states
     */
	// The state of each box can be a normal state or highlighted after the user touched it
	public enum STATES{
		/**
		 * The codes start at 1, not 0, so the static lookup subtracts one to reach the ordinal.
		 */
		NORMAL(1),
		SCORED(2),
		HIGHLIGHTED(3);

		private final int value;

		/**
		 * @param state State of button normal, highlighted (pressed) or scored
		 */
		STATES(int state){
			this.value = state;
		}

		public int getValue() {
			return value;
		}

		/**
		 * valueOf(2) reads array[1], which is SCORED, while 0 or anything above 3 returns null.
		 */
		public static STATES valueOf(int value) {
	        STATES []array = values();
	        if (value < 1 || value > array.length) {
	            return null;
	        } else {
	            return array[value - 1];
	        }
	    }
	}
	
    /** 
     * Score for defined constants
     */
    public static final int SMALL_STRAIGHT_VALUE = 30;
    public static final int LARGE_STRAIGHT_VALUE = 40;
    public static final int FULL_HOUSE_VALUE = 25;
    public static final int YAHTZEE_VALUE = 50;
	public static final int YAHTZEE_BONUS_VALUE = 100;
	public static final int YAHTZEE_BONUS_LOWER_BONUS_VALUE = 25;
    
	/**
	 * Number of upper combinations, ONES to SIXES
	 */
	public static final int UPPER_RESULTS = 6;
	public static final int LOWER_RESULTS = 7;
	public static final int dicesNr = 5;
	
	public static final int UPPER_BONUS_VALUE = 35;

	/**
	 * The action codes are the bytes 30, 31 and 32, consecutive from ROLL.
	 */
	public static final byte ACTION_GAME_ROLL = 30;
	public static final byte ACTION_GAME_HOLD = ACTION_GAME_ROLL + 1;
	public static final byte ACTION_GAME_SELECT_COMBINATION = ACTION_GAME_ROLL + 2;

	/**
	 * These are two-letter key strings for JSON game-state fields, and each is distinct from the
	 * others.
	 */
	public static final String JSON_TAG_ROLL_COUNTER = "rc";
	public static final String JSON_TAG_ROLL_VALUE = "rv";
	public static final String JSON_TAG_COMBINATIONS = "co";
	public static final String JSON_TAG_COMBINATION_TYPE = "ct";
	public static final String JSON_TAG_COMBINATION_SCORE = "cs";
	public static final String JSON_TAG_COMBINATION_COUNT = "cc";
	public static final String JSON_TAG_DICES = "di";
	public static final String JSON_TAG_DICE_LAST_TYPE = "dl";
	public static final String JSON_TAG_DICE_TYPE = "dt";
	public static final String JSON_TAG_DICE_SELECTED = "ds";
	public static final String JSON_TAG_PLAYER_ROLL_COUNTER = "pr";
	public static final String JSON_TAG_YAHTZY_BONUS_INCREASED = "bi";
	public static final String JSON_TAG_YAHTZY_COUNTER_BONUS = "cb";
	public static final String JSON_TAG_WINNER_SCORE = "wc";

	public static final String FLURRY_PLAY_SINGLE = "play.single";
	public static final String FLURRY_PLAY_MULTI = "play.multi";
	public static final String FLURRY_PLAY_TUTORIAL = "play.tutorial";
	public static final String FLURRY_BUY_DIALOG = "buy.dialog";
	public static final String FLURRY_FEEDBACK = "feedback";
	public static final String FLURRY_HELP = "help";
	public static final String FLURRY_OPENFEINT = "openfeint";
	public static final String FLURRY_HEYZAP = "heyzap";
	public static final String FLURRY_BUY_MENU_ADFREE = "buy.menu.adfree";
	public static final String FLURRY_BUY_BANNER_VIEW = "buy.banner.view";
	public static final String FLURRY_BANNERVIEW_CLICK = "bannerview.click";
	public static final String FLURRY_SHARE = "share";
	public static final String FLURRY_TWITTER = "twitter";
	public static final String FLURRY_FACEBOOK = "facebook";
	public static final String FLURRY_RATEUS = "rate.us";
}
