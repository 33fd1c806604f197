/*
 * Decodes and holds the game's images in one shared instance whose public fields the screens read
 * directly. loadOnStart fills the menu, background and dice-animation images plus the star list,
 * and load fills the game-screen images: pause, chat, roll faces, cup frames, combination images
 * and borders. Lookup methods map a zero-based die face or a combination and state onto those
 * fields. onStop nulls many fields and clears every list, so a load method has to run again before
 * the images are read. Two static count shapes are cached lazily and kept apart from the instance
 * fields.
 */
package yahtzee.reznic.net.managers;

import static android.graphics.BitmapFactory.decodeResource;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import yahtzee.reznic.net.R;
import yahtzee.reznic.net.utils.Constants;
import yahtzee.reznic.net.utils.Utils;

public class BitmapManager {

	/**
	 * Created eagerly during class initialization, and the private constructor leaves this as the
	 * only instance, so getInstance needs no locking.
	 */
	private static final BitmapManager instance = new BitmapManager();

	public static BitmapManager getInstance() {
		return instance;
	}

	/**
	 * Private constructor of BitmapManager instance
	 */
	private BitmapManager() {
	}

	/**
	 * Pause-menu button images, filled by load() in the RGB_565 format.
	 */
	public Bitmap pauseContinueNormal;

	public Bitmap pauseContinuePressed;

	public Bitmap pauseMenuNormal;
	public Bitmap pauseMenuPressed;

	public Bitmap pauseSoundOff;
	public Bitmap pauseSoundOn;

	public Bitmap backgroundLowerBitmap;

	/**
	 * Held as Drawable because they come from Resources.getDrawable, which can return any Drawable
	 * subclass, not only bitmaps.
	 */
	public Drawable backgroundBitmap;
	public Drawable backgroundHeaderBitmap;

	public Bitmap helpButtonNormal;
	public Bitmap helpButtonPressed;

	public Bitmap closeHelpNormalBitmap;
	public Bitmap closeHelpPressedBitmap;

	public Drawable tutorialArrow;// this bitmap is used for creating tutorial

	public Bitmap bigCircleBitmap;

	public Drawable countCircle;

	public Drawable playersArea;

	public Drawable resultTableArea;

	public Bitmap chatBtnPressedBitmap;
	public Bitmap chatBtnNormalBitmap;
	public Bitmap chatBtnUnreadBitmap;

	public Bitmap buttonNormalBitmap;
	public Bitmap buttonPressedBitmap;
	public Bitmap buttonDisabledBitmap;

	/**
	 * Border images chosen by getDiceBorderBitmap for every combination except YAHTZEE; the scored
	 * state is split into a bottom image (one die) and a top image (any other count).
	 */
	public Bitmap dices_normal_border;
	public Bitmap dices_highlighted_border;
	public Bitmap dices_scored_border_bottom;
	public Bitmap dices_scored_border_top;

	/**
	 * The YAHTZEE counterparts of the four border images above, chosen by the same rules.
	 */
	public Bitmap yahtzee_normal_border;
	public Bitmap yahtzee_highlighted_border;
	public Bitmap yahtzee_scored_border_bottom;
	public Bitmap yahtzee_scored_border_top;

	public Bitmap countShapeHighlighted;
	/**
	 * Seven animation frames per die face, filled in loadOnStart and reached through getStartAnim
	 * with a zero-based face. As copy-on-write lists, an iterator taken before a reload keeps
	 * seeing the old frames and never throws a concurrent modification error.
	 */
	public CopyOnWriteArrayList<Bitmap> dice1Start = new CopyOnWriteArrayList<Bitmap>();
	public CopyOnWriteArrayList<Bitmap> dice2Start = new CopyOnWriteArrayList<Bitmap>();
	public CopyOnWriteArrayList<Bitmap> dice3Start = new CopyOnWriteArrayList<Bitmap>();
	public CopyOnWriteArrayList<Bitmap> dice4Start = new CopyOnWriteArrayList<Bitmap>();
	public CopyOnWriteArrayList<Bitmap> dice5Start = new CopyOnWriteArrayList<Bitmap>();
	public CopyOnWriteArrayList<Bitmap> dice6Start = new CopyOnWriteArrayList<Bitmap>();

	/**
	 * End-of-roll frames, seven per face, reached through getEndAnim in the same way.
	 */
	public CopyOnWriteArrayList<Bitmap> dice1End = new CopyOnWriteArrayList<Bitmap>();
	public CopyOnWriteArrayList<Bitmap> dice2End = new CopyOnWriteArrayList<Bitmap>();
	public CopyOnWriteArrayList<Bitmap> dice3End = new CopyOnWriteArrayList<Bitmap>();
	public CopyOnWriteArrayList<Bitmap> dice4End = new CopyOnWriteArrayList<Bitmap>();
	public CopyOnWriteArrayList<Bitmap> dice5End = new CopyOnWriteArrayList<Bitmap>();
	public CopyOnWriteArrayList<Bitmap> dice6End = new CopyOnWriteArrayList<Bitmap>();

	/**
	 * Twelve cup frames, cup_00 to cup_11 in that order, filled by load().
	 */
	public CopyOnWriteArrayList<Bitmap> rollCups = new CopyOnWriteArrayList<Bitmap>();

	/**
	 * Thirteen combination images in a fixed order (one to six, set, four of a kind, house, two
	 * straights, chance, yahtzee); getDiceBitmap indexes this list by COMBINATIONS.getValue(), so
	 * the order must match those values.
	 */
	public ArrayList<Bitmap> dicesNormal = new ArrayList<Bitmap>();

	/**
	 * Six roll faces: index 0 holds dice_1 and index 5 holds dice_6.
	 */
	public ArrayList<Bitmap> rollDices = new ArrayList<Bitmap>();

	public Bitmap nullDiceBitmap;

	/**
	 * Stays 30 until load() replaces it with the height of the first combination image.
	 */
	public int diceHeight = 30;

	/**
	 * Twenty-four rotated star images in shuffled order, built by addStars.
	 */
	public ArrayList<Bitmap> stars = new ArrayList<Bitmap>();

	public Drawable bonusBonus;

	public Drawable bonusYahtzee;

	public Bitmap normalYahtzee;

	public Bitmap highlightedYahtzee;

	public Bitmap sellectedYahtzee;

	public Bitmap diceSelectedBitmap;

	public Bitmap diceNormalBitmap;

	public Drawable dicesBgBitmap;

	public Bitmap logoBitmapBitmap;

	public Bitmap totalsBitmap;

	public Bitmap gameHeaderLineBitmap;

	public Bitmap profileYellowBitmap;

	public Bitmap profilePurpleBitmap;

	public Bitmap profileRedBitmap;

	public Bitmap profileCyanBitmap;

	public Drawable profile_shape;

	public Bitmap gameOverHead;

	public Bitmap scoredicesBitmap;

	/**
	 * Set through create9Patch, so it is null when the decoded image carries no nine-patch chunk.
	 */
	public NinePatchDrawable gameOverFoot;

	/**
	 * Wraps a bitmap in a stretchable drawable using the nine-patch chunk stored in that bitmap.
	 * It returns null unless the chunk is valid, and the empty Rect gives zero padding. A null btn
	 * throws at getNinePatchChunk.
	 */
	public static NinePatchDrawable create9Patch(Resources res, Bitmap btn) {
		byte[] chunk = btn.getNinePatchChunk();
		NinePatchDrawable d = null;
		if (NinePatch.isNinePatchChunk(chunk)) {
			d = new NinePatchDrawable(res, btn, chunk, new Rect(), null);
		}
		return d;
	}

	/**
	 * Method processed event called by activity when activity starting. The
	 * method load bitmap for main meny screen. For some bitmap is used classes
	 * Drawable, for other Bitmap
	 * 
	 * @param res
	 *            - instance of Resources
	 * @throws NullPointerException
	 *             - if any bitmap is not loaded
	 */

	public void loadOnStart(Resources res) {
		// RGB_565 stores 16 bits per pixel with no alpha channel, half the memory of ARGB_8888.
		// The same Options object is reused for each decode that passes it, while decodes without
		// it get the default format.
		Options o = new Options();
		o.inPreferredConfig = Config.RGB_565;
		Utils.logI(getClass(), "loadOnStart()");

		backgroundBitmap = res.getDrawable(R.drawable.background);
		backgroundHeaderBitmap = res.getDrawable(R.drawable.header);

		helpButtonNormal = decodeResource(res, R.drawable.helper, o);
		helpButtonPressed = decodeResource(res, R.drawable.helper_pressed, o);

		closeHelpNormalBitmap = decodeResource(res, R.drawable.helper_close, o);
		closeHelpPressedBitmap = decodeResource(res,
				R.drawable.helper_close_pressed, o);

		dicesBgBitmap = res.getDrawable(R.drawable.dice_main_area);

		buttonNormalBitmap = decodeResource(res, R.drawable.menu_button_normal,
				o);
		buttonPressedBitmap = decodeResource(res,
				R.drawable.menu_button_pressed, o);
		buttonDisabledBitmap = decodeResource(res,
				R.drawable.menu_button_disabled, o);

		// Each list is cleared before it is refilled so that repeated starts keep exactly seven
		// frames; without the clear, a second call would leave 14 and the animation would play
		// twice.
		dice1Start.clear();
		dice1Start
				.add(decodeResource(res, R.drawable.dice_start_1_1, o));
		dice1Start
				.add(decodeResource(res, R.drawable.dice_start_1_2, o));
		dice1Start
				.add(decodeResource(res, R.drawable.dice_start_1_3, o));
		dice1Start
				.add(decodeResource(res, R.drawable.dice_start_1_4, o));
		dice1Start
				.add(decodeResource(res, R.drawable.dice_start_1_5, o));
		dice1Start
				.add(decodeResource(res, R.drawable.dice_start_1_6, o));
		dice1Start
				.add(decodeResource(res, R.drawable.dice_start_1_7, o));

		dice1End.clear();
		dice1End.add(decodeResource(res, R.drawable.dice_end_1_1, o));
		dice1End.add(decodeResource(res, R.drawable.dice_end_1_2, o));
		dice1End.add(decodeResource(res, R.drawable.dice_end_1_3, o));
		dice1End.add(decodeResource(res, R.drawable.dice_end_1_4, o));
		dice1End.add(decodeResource(res, R.drawable.dice_end_1_5, o));
		dice1End.add(decodeResource(res, R.drawable.dice_end_1_6, o));
		dice1End.add(decodeResource(res, R.drawable.dice_end_1_7, o));

		dice2Start.clear();
		dice2Start
				.add(decodeResource(res, R.drawable.dice_start_2_1, o));
		dice2Start
				.add(decodeResource(res, R.drawable.dice_start_2_2, o));
		dice2Start
				.add(decodeResource(res, R.drawable.dice_start_2_3, o));
		dice2Start
				.add(decodeResource(res, R.drawable.dice_start_2_4, o));
		dice2Start
				.add(decodeResource(res, R.drawable.dice_start_2_5, o));
		dice2Start
				.add(decodeResource(res, R.drawable.dice_start_2_6, o));
		dice2Start
				.add(decodeResource(res, R.drawable.dice_start_2_7, o));

		dice2End.clear();
		dice2End.add(decodeResource(res, R.drawable.dice_end_2_1, o));
		dice2End.add(decodeResource(res, R.drawable.dice_end_2_2, o));
		dice2End.add(decodeResource(res, R.drawable.dice_end_2_3, o));
		dice2End.add(decodeResource(res, R.drawable.dice_end_2_4, o));
		dice2End.add(decodeResource(res, R.drawable.dice_end_2_5, o));
		dice2End.add(decodeResource(res, R.drawable.dice_end_2_6, o));
		dice2End.add(decodeResource(res, R.drawable.dice_end_2_7, o));

		dice3Start.clear();
		dice3Start.add(decodeResource(res, R.drawable.dice_start_3_1,
				o));
		dice3Start.add(decodeResource(res, R.drawable.dice_start_3_2,
				o));
		dice3Start.add(decodeResource(res, R.drawable.dice_start_3_3,
				o));
		dice3Start.add(decodeResource(res, R.drawable.dice_start_3_4,
				o));
		dice3Start.add(decodeResource(res, R.drawable.dice_start_3_5,
				o));
		dice3Start.add(decodeResource(res, R.drawable.dice_start_3_6,
				o));
		dice3Start.add(decodeResource(res, R.drawable.dice_start_3_7,
				o));

		dice3End.clear();
		dice3End.add(decodeResource(res, R.drawable.dice_end_3_1, o));
		dice3End.add(decodeResource(res, R.drawable.dice_end_3_2, o));
		dice3End.add(decodeResource(res, R.drawable.dice_end_3_3, o));
		dice3End.add(decodeResource(res, R.drawable.dice_end_3_4, o));
		dice3End.add(decodeResource(res, R.drawable.dice_end_3_5, o));
		dice3End.add(decodeResource(res, R.drawable.dice_end_3_6, o));
		dice3End.add(decodeResource(res, R.drawable.dice_end_3_7, o));

		dice4Start.clear();
		dice4Start.add(decodeResource(res, R.drawable.dice_start_4_1,
				o));
		dice4Start.add(decodeResource(res, R.drawable.dice_start_4_2,
				o));
		dice4Start.add(decodeResource(res, R.drawable.dice_start_4_3,
				o));
		dice4Start.add(decodeResource(res, R.drawable.dice_start_4_4,
				o));
		dice4Start.add(decodeResource(res, R.drawable.dice_start_4_5,
				o));
		dice4Start.add(decodeResource(res, R.drawable.dice_start_4_6,
				o));
		dice4Start.add(decodeResource(res, R.drawable.dice_start_4_7,
				o));

		dice4End.clear();
		dice4End.add(decodeResource(res, R.drawable.dice_end_4_1, o));
		dice4End.add(decodeResource(res, R.drawable.dice_end_4_2, o));
		dice4End.add(decodeResource(res, R.drawable.dice_end_4_3, o));
		dice4End.add(decodeResource(res, R.drawable.dice_end_4_4, o));
		dice4End.add(decodeResource(res, R.drawable.dice_end_4_5, o));
		dice4End.add(decodeResource(res, R.drawable.dice_end_4_6, o));
		dice4End.add(decodeResource(res, R.drawable.dice_end_4_7, o));

		dice5Start.clear();
		dice5Start.add(decodeResource(res, R.drawable.dice_start_5_1,
				o));
		dice5Start.add(decodeResource(res, R.drawable.dice_start_5_2,
				o));
		dice5Start.add(decodeResource(res, R.drawable.dice_start_5_3,
				o));
		dice5Start.add(decodeResource(res, R.drawable.dice_start_5_4,
				o));
		dice5Start.add(decodeResource(res, R.drawable.dice_start_5_5,
				o));
		dice5Start.add(decodeResource(res, R.drawable.dice_start_5_6,
				o));
		dice5Start.add(decodeResource(res, R.drawable.dice_start_5_7,
				o));

		dice5End.clear();
		dice5End.add(decodeResource(res, R.drawable.dice_end_5_1, o));
		dice5End.add(decodeResource(res, R.drawable.dice_end_5_2, o));
		dice5End.add(decodeResource(res, R.drawable.dice_end_5_3, o));
		dice5End.add(decodeResource(res, R.drawable.dice_end_5_4, o));
		dice5End.add(decodeResource(res, R.drawable.dice_end_5_5, o));
		dice5End.add(decodeResource(res, R.drawable.dice_end_5_6, o));
		dice5End.add(decodeResource(res, R.drawable.dice_end_5_7, o));

		dice6Start.clear();
		dice6Start.add(decodeResource(res, R.drawable.dice_start_6_1,
				o));
		dice6Start.add(decodeResource(res, R.drawable.dice_start_6_2,
				o));
		dice6Start.add(decodeResource(res, R.drawable.dice_start_6_3,
				o));
		dice6Start.add(decodeResource(res, R.drawable.dice_start_6_4,
				o));
		dice6Start.add(decodeResource(res, R.drawable.dice_start_6_5,
				o));
		dice6Start.add(decodeResource(res, R.drawable.dice_start_6_6,
				o));
		dice6Start.add(decodeResource(res, R.drawable.dice_start_6_7,
				o));

		dice6End.clear();
		dice6End.add(decodeResource(res, R.drawable.dice_end_6_1, o));
		dice6End.add(decodeResource(res, R.drawable.dice_end_6_2, o));
		dice6End.add(decodeResource(res, R.drawable.dice_end_6_3, o));
		dice6End.add(decodeResource(res, R.drawable.dice_end_6_4, o));
		dice6End.add(decodeResource(res, R.drawable.dice_end_6_5, o));
		dice6End.add(decodeResource(res, R.drawable.dice_end_6_6, o));
		dice6End.add(decodeResource(res, R.drawable.dice_end_6_7, o));

		bigCircleBitmap = decodeResource(res, R.drawable.roll_sub, o);
		countCircle = res.getDrawable(R.drawable.counter_shape);
		playersArea = res.getDrawable(R.drawable.players_area);
		resultTableArea = res.getDrawable(R.drawable.result_area_shape);

		bonusBonus = res.getDrawable(R.drawable.anim_bonus_bonus);
		bonusYahtzee = res.getDrawable(R.drawable.anim_bonus_yahtzee);

		// Decoded without the RGB_565 options, so the nine-patch chunk and any alpha in the image
		// are kept for create9Patch.
		gameOverFoot = BitmapManager.create9Patch(res, decodeResource(res,
				R.drawable.error_message_low));

		// Stars are built last, into a cleared list.
		stars.clear();
		// addStars appends 24 bitmaps on each call, so without the clear above a second start
		// would leave 48.
		addStars(res);

	}

	/**
	 * Method processed event called by activity when activity starting. The
	 * method load bitmap for game screen, for for pause menu, for player
	 * profiles, for chat button etc.
	 * 
	 * @param res
	 *            - instance of Resources
	 * @throws NullPointerException
	 *             - if any bitmap is not loaded
	 */

	public void load(Resources res) throws NullPointerException {
		// The declared NullPointerException surfaces at the getHeight call below when the first
		// combination image fails to decode and decodeResource returns null.
		Utils.logI(getClass(), "load()");
		Options o = new Options();
		o.inPreferredConfig = Config.RGB_565;

		pauseContinueNormal = decodeResource(res, R.drawable.button_continue_normal, o);
		pauseContinuePressed = decodeResource(res, R.drawable.button_continue_pressed, o);

		pauseMenuNormal = decodeResource(res, R.drawable.button_menu_normal, o);
		pauseMenuPressed = decodeResource(res, R.drawable.button_menu_pressed, o);

		pauseSoundOn = decodeResource(res, R.drawable.button_sound_on, o);
		pauseSoundOff = decodeResource(res, R.drawable.button_sound_off, o);
		
		tutorialArrow = res.getDrawable(R.drawable.tutorial_arrow);
		
		chatBtnPressedBitmap = decodeResource(res, R.drawable.chat_pressed, o);
		chatBtnNormalBitmap = decodeResource(res, R.drawable.chat_normal, o);
		chatBtnUnreadBitmap = decodeResource(res, R.drawable.chat_message, o);

		profile_shape = res.getDrawable(R.drawable.profile_name_shape);
		
		// Decoded without options, so this image keeps the default pixel format and any alpha.
		gameOverHead = decodeResource(res, R.drawable.error_message_upper);

		// Cleared first so that repeated calls keep exactly six faces at indexes 0 to 5.
		rollDices.clear();
		rollDices.add(decodeResource(res, R.drawable.dice_1, o));
		rollDices.add(decodeResource(res, R.drawable.dice_2, o));
		rollDices.add(decodeResource(res, R.drawable.dice_3, o));
		rollDices.add(decodeResource(res, R.drawable.dice_4, o));
		rollDices.add(decodeResource(res, R.drawable.dice_5, o));
		rollDices.add(decodeResource(res, R.drawable.dice_6, o));

		nullDiceBitmap = decodeResource(res, R.drawable.dice_0, o);

		rollCups.clear();

		rollCups.add(decodeResource(res, R.drawable.cup_00, o));
		rollCups.add(decodeResource(res, R.drawable.cup_01, o));
		rollCups.add(decodeResource(res, R.drawable.cup_02, o));
		rollCups.add(decodeResource(res, R.drawable.cup_03, o));
		rollCups.add(decodeResource(res, R.drawable.cup_04, o));
		rollCups.add(decodeResource(res, R.drawable.cup_05, o));
		rollCups.add(decodeResource(res, R.drawable.cup_06, o));
		rollCups.add(decodeResource(res, R.drawable.cup_07, o));
		rollCups.add(decodeResource(res, R.drawable.cup_08, o));
		rollCups.add(decodeResource(res, R.drawable.cup_09, o));
		rollCups.add(decodeResource(res, R.drawable.cup_10, o));
		rollCups.add(decodeResource(res, R.drawable.cup_11, o));

		Bitmap one = decodeResource(res, R.drawable.one, o);
		// The height of the first combination image sets diceHeight for every die. A failed decode
		// throws here, so fields assigned earlier in this method stay updated and the ones below
		// keep their old values.
		diceHeight = one.getHeight();
		// Must stay in step with the COMBINATIONS values, because getDiceBitmap reads this list by
		// index.
		dicesNormal.clear();
		dicesNormal.add(one);
		dicesNormal.add(decodeResource(res, R.drawable.two, o));
		dicesNormal.add(decodeResource(res, R.drawable.three, o));
		dicesNormal.add(decodeResource(res, R.drawable.four, o));
		dicesNormal.add(decodeResource(res, R.drawable.five, o));
		dicesNormal.add(decodeResource(res, R.drawable.six, o));
		dicesNormal.add(decodeResource(res, R.drawable.set, o));
		dicesNormal.add(decodeResource(res, R.drawable.four_ofakind, o));
		dicesNormal.add(decodeResource(res, R.drawable.house, o));
		dicesNormal.add(decodeResource(res, R.drawable.straight1, o));
		dicesNormal.add(decodeResource(res, R.drawable.straight2, o));
		dicesNormal.add(decodeResource(res, R.drawable.chance, o));
		dicesNormal.add(decodeResource(res, R.drawable.yahtzee, o));

		// The resources named "sellected" supply the scored border images: the plain one goes to
		// the bottom field and the "_top" one to the top field.
		dices_scored_border_bottom = decodeResource(res, R.drawable.dice_sellected, o);
		dices_normal_border = decodeResource(res, R.drawable.dice_normal, o);
		dices_highlighted_border = decodeResource(res, R.drawable.dice_highlighted, o);
		dices_scored_border_top = decodeResource(res, R.drawable.dice_sellected_top, o);

		yahtzee_normal_border = decodeResource(res, R.drawable.yahtzee_normal, o);
		yahtzee_highlighted_border = decodeResource(res, R.drawable.yahtzee_highlighted, o);
		yahtzee_scored_border_bottom = decodeResource(res, R.drawable.yahtzee_sellected, o);
		yahtzee_scored_border_top = decodeResource(res, R.drawable.yahtzee_sellected_top, o);

		diceSelectedBitmap = decodeResource(res, R.drawable.dice_area_pressed,
				o);
		diceNormalBitmap = decodeResource(res, R.drawable.dice_area_normal, o);

		countShapeHighlighted = decodeResource(res, R.drawable.count_red_shape, o);
	}

	/**
	 * First picks the YAHTZEE or the ordinary border set, then the image by state. For SCORED,
	 * countDices 1 gives the bottom image and any other count, 0 included, gives the top. Each
	 * call wraps the shared bitmap in a new BitmapDrawable, so callers can set bounds separately.
	 * A state other than the three cases returns null, and a null state throws in the switch.
	 */
	public BitmapDrawable getDiceBorderBitmap(Constants.COMBINATIONS combination, Constants.STATES state, int countDices) {
		if (combination == Constants.COMBINATIONS.YAHTZEE) {
			switch (state) {
			case NORMAL:
				return new BitmapDrawable(yahtzee_normal_border);
			case SCORED:
				if (countDices == 1) {
					return new BitmapDrawable(yahtzee_scored_border_bottom);
				} else {
					return new BitmapDrawable(yahtzee_scored_border_top);
				}
			case HIGHLIGHTED:
				return new BitmapDrawable(yahtzee_highlighted_border);
			}
		} else {
			switch (state) {
			case NORMAL:
				return new BitmapDrawable(dices_normal_border);
			case SCORED:
				if (countDices == 1) {
					return new BitmapDrawable(dices_scored_border_bottom);
				} else {
					return new BitmapDrawable(dices_scored_border_top);
				}
			case HIGHLIGHTED:
				return new BitmapDrawable(dices_highlighted_border);
			}
		}
		return null;
	}

	/**
	 * @return the bitmap shape for the integer value of the COMBINATIONS
	 *         enumeration, which passed as argument
	 */
	public Bitmap getDiceBitmap(Constants.COMBINATIONS dice) {
		// Indexes dicesNormal by the enum's integer value, so a value of 0 gives the first image
		// and 12 gives the yahtzee image. A value outside 0 to 12 throws, and so does any call
		// after onStop, because the list is empty until load() runs again.
		return dicesNormal.get(dice.getValue());
	}

	/**
	 * Method processed event called by activity when activity stopped. The
	 * method release all bitmap and in case of errors writes exception into the
	 * log
	 */

	public void onStop() {
		// Drops references so that the bitmaps can be garbage collected; it never calls recycle,
		// so memory is freed only when no other holder keeps a bitmap.
		try {
			backgroundBitmap = null;
			backgroundHeaderBitmap = null;

			backgroundLowerBitmap = null;
			bigCircleBitmap = null;
			countCircle = null;
			resultTableArea = null;
			buttonNormalBitmap = null;
			buttonPressedBitmap = null;
			buttonDisabledBitmap = null;

			helpButtonNormal = null;
			helpButtonPressed = null;
			closeHelpNormalBitmap = null;
			closeHelpPressedBitmap = null;

			playersArea = null;

			countShapeHighlighted = null;

			gameHeaderLineBitmap = null;

			dicesBgBitmap = null;
			scoredicesBitmap = null;

			diceSelectedBitmap = null;
			diceNormalBitmap = null;

			nullDiceBitmap = null;

			profileCyanBitmap = null;
			profileRedBitmap = null;
			profileYellowBitmap = null;
			profilePurpleBitmap = null;
			profile_shape = null;

			gameOverHead = null;
			gameOverFoot = null;

			dice1Start.clear();
			dice2Start.clear();
			dice3Start.clear();
			dice4Start.clear();
			dice5Start.clear();
			dice6Start.clear();

			dice1End.clear();
			dice2End.clear();
			dice3End.clear();
			dice4End.clear();
			dice5End.clear();
			dice6End.clear();

			rollCups.clear();

			logoBitmapBitmap = null;
			totalsBitmap = null;
			dicesNormal.clear();

			dices_normal_border = null;
			dices_highlighted_border = null;
			dices_scored_border_bottom = null;
			dices_scored_border_top = null;

			yahtzee_normal_border = null;
			yahtzee_highlighted_border = null;
			yahtzee_scored_border_bottom = null;
			yahtzee_scored_border_top = null;

			rollDices.clear();

			// Resetting the static caches makes the next getCountRedShape call load its drawable
			// again from the Resources it is given.
			countShapeRed = null;
			countShapeGreen = null;

			stars.clear();

			bonusBonus = null;
			bonusYahtzee = null;

			normalYahtzee = null;
			highlightedYahtzee = null;
			sellectedYahtzee = null;
		} catch (Exception ex) {
			Utils.logE(getClass(), ex, "BitmapManager.onStop");
		}
	}

	/**
	 * type is zero-based and incremented before the switch, so 0 gives dice1Start and 5 gives
	 * dice6Start; any other value returns null. The live list is returned, so a later onStop
	 * empties it under the caller.
	 */
	public CopyOnWriteArrayList<Bitmap> getStartAnim(int type) {
		type++;
		CopyOnWriteArrayList<Bitmap> result = null;
		switch (type) {
		case 1:
			result = dice1Start;
			break;
		case 2:
			result = dice2Start;
			break;
		case 3:
			result = dice3Start;
			break;
		case 4:
			result = dice4Start;
			break;
		case 5:
			result = dice5Start;
			break;
		case 6:
			result = dice6Start;
			break;
		}

		return result;
	}

	/**
	 * Follows the same mapping as getStartAnim: 0 to 5 select dice1End to dice6End, and any other
	 * value returns null.
	 */
	public CopyOnWriteArrayList<Bitmap> getEndAnim(int type) {
		type++;
		
		CopyOnWriteArrayList<Bitmap> result = null;
		switch (type) {
		case 1:
			result = dice1End;
			break;
		case 2:
			result = dice2End;
			break;
		case 3:
			result = dice3End;
			break;
		case 4:
			result = dice4End;
			break;
		case 5:
			result = dice5End;
			break;
		case 6:
			result = dice6End;
			break;
		}

		return result;
	}

	/**
	 * Static caches shared by every caller, filled on first request and reset by onStop.
	 */
	private static Drawable countShapeRed;
	private static Drawable countShapeGreen;

	/**
	 * yourId 1 selects the red shape and any other id the green one. Only the first call after a
	 * reset uses res; later calls return the cached instance whatever res is passed, and every
	 * caller gets that same Drawable object, so bounds set by one caller apply to all of them.
	 */
	public static Drawable getCountRedShape(Resources res, int yourId) {
		Drawable count = null;
		if (yourId == 1) {
			if (countShapeRed == null) {
				countShapeRed = res.getDrawable(R.drawable.count_red_shape);
			}
			count = countShapeRed;
		} else {
			if (countShapeGreen == null) {
				countShapeGreen = res.getDrawable(R.drawable.count_green_shape);
			}
			count = countShapeGreen;
		}
		return count;
	}

	/**
	 * Three star images are each rotated eight times at 0, 45, ... 315 degrees, giving 24 entries.
	 * At 0 degrees rotate returns the decoded bitmap itself, so those three entries are the
	 * originals. The decodes use default options, and a failed decode adds eight nulls, because
	 * rotate passes a null source back. The shuffle puts the stars in a random order.
	 */
	public void addStars(Resources res) {
		Bitmap b = BitmapFactory.decodeResource(res,
				R.drawable.anim_bonus_star_1);

		for (int i = 0; i < 8; i++) {
			stars.add(rotate(b, 45 * i, null));
		}

		b = BitmapFactory.decodeResource(res,
				R.drawable.anim_bonus_star_2);
		for (int i = 0; i < 8; i++) {
			stars.add(rotate(b, 45 * i, null));
		}

		b = BitmapFactory.decodeResource(res,
				R.drawable.anim_bonus_star_3);
		for (int i = 0; i < 8; i++) {
			stars.add(rotate(b, 45 * i, null));
		}

		Collections.shuffle(stars);
	}

	/**
	 * Rotates about the bitmap's centre. Zero degrees or a null source returns b as it is. A
	 * caller may pass m to reuse a Matrix, and setRotate overwrites whatever it held. The result
	 * grows to the rotated bounding box, so a 40×40 star turned 45 degrees comes out about 57×57.
	 * An OutOfMemoryError is logged and the unrotated source is returned.
	 */
	public static Bitmap rotate(Bitmap b, int degrees, Matrix m) {
		if (degrees != 0 && b != null) {
			if (m == null) {
				m = new Matrix();
			}
			m.setRotate(degrees, (float) b.getWidth() / 2,
					(float) b.getHeight() / 2);
			try {
				Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
						b.getHeight(), m, true);
				// createBitmap can hand back the source itself. Then b is returned unchanged, so
				// callers cannot assume a new bitmap.
				if (b != b2) {
					return b2;
				}
			} catch (OutOfMemoryError ex) {
				Utils.logE(BitmapManager.class, "OutOfMemoryError rotate");
			}
		}
		return b;
	}

	public Drawable transform(int res) {

		return null;
	}
}
