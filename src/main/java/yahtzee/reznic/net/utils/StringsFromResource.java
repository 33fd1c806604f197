/*
 * Copies localized text from an Android Resources object into public static String fields and two
 * static arrays, so any code can read the text without a Resources handle. All loading happens in
 * the constructor. getInstance builds one instance on its first call and afterwards returns that
 * instance whatever argument it gets, so the fields keep what the first Resources supplied unless
 * the constructor is called directly again. Besides its own fields, the constructor also fills
 * four static fields of StringsFromResourceAPI. Every field is null until a load has run.
 */
package yahtzee.reznic.net.utils;

import android.content.res.Resources;

import framework.reznic.net.utils.StringsFromResourceAPI;

import yahtzee.reznic.net.R;

public class StringsFromResource {

	/**
	 * This is null until getInstance first succeeds. Only the static synchronized getInstance
	 * reads or writes it, so access is guarded by the class lock.
	 */
	private static StringsFromResource _instance = null;
	
	/**
	 * These fields are static and not final, so every reader sees the values from the most recent
	 * load.
	 */
	public static String ROLL_STRING;
	public static String TOTAL_SCORE;
	
	public static String ALERT_MESSAGE_UPDATE_AVAILABLE;
	public static String ALERT_MESSAGE_ROOM_UNAVAILABLE;
	public static String ALERT_MESSAGE_CONFIRM_EXIT;
	public static String ALERT_MESSAGE_CONFIRM_EXIT_LOSE;

	public static String TOAST_ALERT_USE_MARKET;
	public static String TOAST_ALERT_MESSAGE_NO_DEVICE_ID;

	public static String BUY_FULL_MESSAGE_LITE;
	public static String BUY_FULL_MESSAGE_LITE_OVER;

	public static String ALERT_BUTTON_NO;
	public static String ALERT_BUTTON_YES;
	public static String ALERT_BUTTON_RETRY;
	public static String ALERT_BUTTON_CLOSE;
	public static String ALERT_BUTTON_UPDATE;
	public static String ALERT_BUTTON_CANCEL;
	public static String ALERT_BUTTON_OK;
	public static String ALERT_BUTTON_BUY;
	public static String ALERT_MESSAGE_RATE_US;
	public static String ALERT_BUTTON_RATE;

	public static String ERROR_MESSAGE_NAME_NOT_MATCH;
	public static String ERROR_MESSAGE_NAME_TO_LONG;
	public static String ERROR_MESSAGE_NAME_TO_SHORT;
	public static String ERROR_MESSAGE_NAME_IS_ALREADY_IN_USE;
	
	public static String ERROR_MESSAGE_ROOM_NAME_NOT_MATCH;
	public static String ERROR_MESSAGE_ROOM_NAME_TO_LONG;
	public static String ERROR_MESSAGE_ROOM_NAME_TO_SHORT;
	
	public static String ERROR_MESSAGE_OPPONENT_EXIT;
	
	public static String GM_GAME_OVER;
	public static String GM_RESTART_BUTTON;
	public static String GM_TITLE_PLAYER;
	public static String GM_TITLE_SCORE;
	public static String GM_TITLE_TOTAL;
	
	public static String HELP_PATH;
	
	public static String MENU_BUTTON;
	public static String MENU_NEW_GAME_BUTTON;
	public static String MENU_CONTINUE_BUTTON;
	public static String MENU_MULTIPLAYER_BUTTON;
	public static String MENU_HOW_TO_PLAY_BUTTON;
	public static String MENU_OPTIONS_BUTTOM;
	public static String MENU_SKINS_BUTTON;
	
	public static String MENU_CREATE_ROOM_BUTTON;
	
	public static String MESSAGE_TEXT_YOU;
	public static String MESSAGE_TEXT_WINNER;
	public static String MESSAGE_TEXT_MY;
	
	public static String NEW_GAME_RULES;
	public static String NEW_GAME_ON_BUTTON;
	public static String NEW_GAME_OFF_BUTTON;
	public static String NEW_GAME_NUM_AI;
	
	public static String PD_MESSAGE_CONNECTING;
	public static String PD_MESSAGE_FETCHING_ROOM;
	public static String PD_MESSAGE_WAITING;
	public static String PD_MESSAGE_START_SOON;
	
	public static String PLAY;
	public static String SKIP;
	public static String NEXT;
	
	public static String PROFILE_MODULE_TITLE;
	public static String PROFILE_STATISTICS;
	public static String PROFILE_LOSES;
	public static String PROFILE_TOTAL_GAMES;
	public static String PROFILE_WINS;
	public static String PROFILE_DRAW;
	
	public static String ROOMS_MODULE_TITLE;
	public static String ROOMS_ONLINE_INFO;
	
	public static String TITLE_CREATE_ROOM;
	public static String TITLE_INFO;
	public static String TITLE_REGISTER;
	
	public static String SLOW_INTERNET_MESSAGE;

	public static String GAME_HEADER_PLAYER_NAME_BTN;
	public static String GAME_HEADER_SCORE_BTN;
	public static String GAME_HEADER_DRAW_BTN;
	public static String GAME_HEADER_DECK_BTN;
	public static String GAME_HEADER_DOMINOES_BTN;

	/**
	 * The arrays are allocated once at class initialization, with 9 rows of 4 columns and 12
	 * entries. The constructor writes into these same arrays instead of replacing them, so
	 * references to them held elsewhere see each reload.
	 */
	public static String[][] HELP_TABLE_STRINGS = new String[9][4];
	public static String[] TUTORIAL_TEXT = new String[12];

	/**
	 * Every call overwrites the static fields it sets, so constructing directly with another Resources
	 * reloads them even after getInstance has built its instance. Each getString throws
	 * Resources.NotFoundException if the id is absent from the build.
	 */
	public StringsFromResource(Resources res){

		// No assignment depends on another, but a missing id stops the constructor partway. The
		// fields already assigned keep their new text, and the later ones keep their values from
		// any earlier load, or null.
		ALERT_MESSAGE_UPDATE_AVAILABLE = res.getString(R.string.alert_message_update_available);
		ALERT_MESSAGE_ROOM_UNAVAILABLE = res.getString(R.string.alert_message_room_unavailable);
		ALERT_MESSAGE_CONFIRM_EXIT = res.getString(R.string.alert_message_confirm_exit);
		ALERT_MESSAGE_CONFIRM_EXIT_LOSE = res.getString(R.string.alert_message_confirm_exit_lose);
		ALERT_MESSAGE_RATE_US = res.getString(R.string.alert_message_rateus);
		TOAST_ALERT_MESSAGE_NO_DEVICE_ID = res.getString(R.string.toast_alert_message_no_device_id);
		TOAST_ALERT_USE_MARKET = res.getString(R.string.toast_alert_use_market);
		BUY_FULL_MESSAGE_LITE = res.getString(R.string.message_lite_time);
		BUY_FULL_MESSAGE_LITE_OVER = res.getString(R.string.message_lite_over);

		ALERT_BUTTON_BUY = res.getString(R.string.buy_full_btn);
		ALERT_BUTTON_NO = res.getString(R.string.alert_button_no);
		ALERT_BUTTON_YES = res.getString(R.string.alert_button_yes);
		ALERT_BUTTON_RETRY = res.getString(R.string.alert_button_retry);
		ALERT_BUTTON_CLOSE = res.getString(R.string.alert_button_close);
		ALERT_BUTTON_UPDATE = res.getString(R.string.alert_button_update);
		ALERT_BUTTON_CANCEL = res.getString(R.string.alert_button_cancel);
		ALERT_BUTTON_OK = res.getString(R.string.alert_button_ok);
		ALERT_BUTTON_RATE = res.getString(R.string.alert_button_rate);

		ERROR_MESSAGE_NAME_NOT_MATCH = res.getString(R.string.error_name_no_match);
		ERROR_MESSAGE_NAME_TO_LONG = res.getString(R.string.error_name_long);
		ERROR_MESSAGE_NAME_TO_SHORT = res.getString(R.string.error_name_short);

		ERROR_MESSAGE_ROOM_NAME_NOT_MATCH = res.getString(R.string.error_room_name_no_match);
		ERROR_MESSAGE_ROOM_NAME_TO_LONG = res.getString(R.string.error_room_name_long);
		ERROR_MESSAGE_ROOM_NAME_TO_SHORT = res.getString(R.string.error_room_name_short);
		
		ERROR_MESSAGE_NAME_IS_ALREADY_IN_USE = res.getString(R.string.error_name_in_use);
		
		ERROR_MESSAGE_OPPONENT_EXIT = res.getString(R.string.error_message_opponent_exit);
		
		GM_GAME_OVER = res.getString(R.string.gm_game_over);
		GM_RESTART_BUTTON = res.getString(R.string.gm_restart_button);
		GM_TITLE_PLAYER = res.getString(R.string.gm_title_player);
		GM_TITLE_SCORE = res.getString(R.string.gm_title_score);
		
		HELP_PATH = res.getString(R.string.help_ling);
		
		MENU_BUTTON = res.getString(R.string.menu_button);
		MENU_CONTINUE_BUTTON = res.getString(R.string.menu_continueBtn);
		MENU_HOW_TO_PLAY_BUTTON = res.getString(R.string.menu_helpBtn);
		MENU_MULTIPLAYER_BUTTON = res.getString(R.string.menu_multiplayer_btn);
		MENU_NEW_GAME_BUTTON = res.getString(R.string.menu_newgame_btn);

		MENU_CREATE_ROOM_BUTTON = res.getString(R.string.rooms_create_button);
		
		MESSAGE_TEXT_YOU = res.getString(R.string.message_you); 
		MESSAGE_TEXT_WINNER = res.getString(R.string.message_winner); 
		
		PD_MESSAGE_CONNECTING = res.getString(R.string.pd_message_connecting);
		PD_MESSAGE_FETCHING_ROOM = res.getString(R.string.pd_message_fetching_rooms);
		PD_MESSAGE_START_SOON = res.getString(R.string.pd_message_starting_soon);
		PD_MESSAGE_WAITING = res.getString(R.string.pd_message_wait);
		
		PROFILE_LOSES = res.getString(R.string.profile_loses);
		PROFILE_MODULE_TITLE = res.getString(R.string.profile_module_title);
		PROFILE_STATISTICS = res.getString(R.string.profile_statistics);
		PROFILE_TOTAL_GAMES = res.getString(R.string.profile_total_games);
		PROFILE_WINS = res.getString(R.string.profile_wins);
		
		ROOMS_MODULE_TITLE = res.getString(R.string.rooms_module_title);
		ROOMS_ONLINE_INFO = res.getString(R.string.rooms_online_info);
		
		ROLL_STRING = res.getString(R.string.roll);
		TOTAL_SCORE = res.getString(R.string.total_score);
		
		TITLE_CREATE_ROOM = res.getString(R.string.title_create_room);
		TITLE_INFO = res.getString(R.string.title_info);
		TITLE_REGISTER = res.getString(R.string.title_register);
		
		// Row 0 is the header and sets all four columns. Rows 1 to 7 set columns 0, 1 and 3 here.
		HELP_TABLE_STRINGS[0][0] = res.getString(R.string.help_table_header_string1);
		HELP_TABLE_STRINGS[0][1] = res.getString(R.string.help_table_header_string2);
		HELP_TABLE_STRINGS[0][2] = res.getString(R.string.help_table_header_string3);
		HELP_TABLE_STRINGS[0][3] = res.getString(R.string.help_table_header_string4);
		
		HELP_TABLE_STRINGS[1][0] = res.getString(R.string.help_table_row1_column1);
		HELP_TABLE_STRINGS[1][1] = res.getString(R.string.help_table_row1_column2);
		HELP_TABLE_STRINGS[1][3] = res.getString(R.string.help_table_row1_column4);
		
		HELP_TABLE_STRINGS[2][0] = res.getString(R.string.help_table_row2_column1);
		HELP_TABLE_STRINGS[2][1] = res.getString(R.string.help_table_row2_column2);
		HELP_TABLE_STRINGS[2][3] = res.getString(R.string.help_table_row2_column4);
		
		HELP_TABLE_STRINGS[3][0] = res.getString(R.string.help_table_row3_column1);
		HELP_TABLE_STRINGS[3][1] = res.getString(R.string.help_table_row3_column2);
		HELP_TABLE_STRINGS[3][3] = res.getString(R.string.help_table_row3_column4);
		
		HELP_TABLE_STRINGS[4][0] = res.getString(R.string.help_table_row4_column1);
		// Rows 4 to 6 take their second column from fixed literals rather than from resources.
		// These match FULL_HOUSE_VALUE, SMALL_STRAIGHT_VALUE and LARGE_STRAIGHT_VALUE in
		// Constants, but they will not follow those constants if the constants change.
		HELP_TABLE_STRINGS[4][1] = "25";
		HELP_TABLE_STRINGS[4][3] = res.getString(R.string.help_table_row4_column4);
		
		HELP_TABLE_STRINGS[5][0] = res.getString(R.string.help_table_row5_column1);
		HELP_TABLE_STRINGS[5][1] = "30";
		HELP_TABLE_STRINGS[5][3] = res.getString(R.string.help_table_row5_column4);
		
		HELP_TABLE_STRINGS[6][0] = res.getString(R.string.help_table_row6_column1);
		HELP_TABLE_STRINGS[6][1] = "40";
		HELP_TABLE_STRINGS[6][3] = res.getString(R.string.help_table_row6_column4);
		
		HELP_TABLE_STRINGS[7][0] = res.getString(R.string.help_table_row7_column1);
		HELP_TABLE_STRINGS[7][1] = res.getString(R.string.help_table_row7_column2);
		HELP_TABLE_STRINGS[7][3] = res.getString(R.string.help_table_row7_column4);
		
		// Row 8 sets only columns 1 and 3, so its column 0 stays null. Its literal "50" equals
		// YAHTZEE_VALUE and, like the literals above, does not follow that constant. Column 2 is
		// written only in the header row, so the other eight rows keep null there.
		HELP_TABLE_STRINGS[8][1] = "50";
		HELP_TABLE_STRINGS[8][3] = res.getString(R.string.help_table_row8_column4);
		
		// Indices 0 to 11 take tutorial_text_1 to tutorial_text_12 in turn, which fills the
		// 12-slot array exactly; adding a page means enlarging the array too.
		TUTORIAL_TEXT[0] = res.getString(R.string.tutorial_text_1);
		TUTORIAL_TEXT[1] = res.getString(R.string.tutorial_text_2);
		TUTORIAL_TEXT[2] = res.getString(R.string.tutorial_text_3);
		TUTORIAL_TEXT[3] = res.getString(R.string.tutorial_text_4);
		TUTORIAL_TEXT[4] = res.getString(R.string.tutorial_text_5);
		TUTORIAL_TEXT[5] = res.getString(R.string.tutorial_text_6);
		TUTORIAL_TEXT[6] = res.getString(R.string.tutorial_text_7);
		TUTORIAL_TEXT[7] = res.getString(R.string.tutorial_text_8);
		TUTORIAL_TEXT[8] = res.getString(R.string.tutorial_text_9);
		TUTORIAL_TEXT[9] = res.getString(R.string.tutorial_text_10);
		TUTORIAL_TEXT[10] = res.getString(R.string.tutorial_text_11);
		TUTORIAL_TEXT[11] = res.getString(R.string.tutorial_text_12);
		
		NEXT = res.getString(R.string.next);
		SKIP = res.getString(R.string.skip);
		PLAY = res.getString(R.string.play);
		
		SLOW_INTERNET_MESSAGE = res.getString(R.string.slow_internet);
		
		// These four assignments land in the framework class's static fields, so loading here also
		// supplies its error and service titles and its connection messages.
		StringsFromResourceAPI.TITLE_ERROR = res.getString(R.string.title_error);
		StringsFromResourceAPI.TITLE_SERVICE = res.getString(R.string.title_service);

		StringsFromResourceAPI.ALERT_MESSAGE_NO_INTERNET_CONNECTION = res.getString(R.string.alert_message_no_internet_connection);
		StringsFromResourceAPI.ALERT_MESSAGE_SERVER_DOWN = res.getString(R.string.alert_message_server_down);
	}
	
	/**
	 * Being synchronized on the class makes concurrent first calls create only one instance. The
	 * res argument is used only on the first successful call, so a later call with a different
	 * Resources, such as one for a new locale, gets the old instance back without a reload. If the
	 * constructor throws, _instance stays null and the next call tries again.
	 */
	public static synchronized StringsFromResource getInstance(Resources res) {
		if(_instance == null) {
			_instance = new StringsFromResource(res);
		}
		return _instance;
	}
}
