/*
 * Draws every frame of the dice game onto a SurfaceHolder, choosing what to show from the
 * controller's stateGame and, during play, from this class's own drawState. Slow-changing layers
 * (background, score table, player panel, dice strip) go into an off-screen RGB_565 bitmap, and
 * only while the drawBackground and drawScoreDices flags are set; each frame then copies that
 * bitmap or an animation bitmap to the locked surface. canvasW and canvasH must be set before
 * init(), which lays out the controller's buttons and calls initLevel() to compute geometry and
 * create the cache; until then draw() only logs. Buttons, dice, board and timer values all belong
 * to the GameController and are positioned and painted here.
 */
package yahtzee.reznic.net.controllers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.SurfaceHolder;

import framework.reznic.net.widgets.ClickObject;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import yahtzee.reznic.net.R;
import yahtzee.reznic.net.YahtzyActivity;
import yahtzee.reznic.net.anim.CombinationSelectAnimation;
import yahtzee.reznic.net.anim.GameOverAnimation;
import yahtzee.reznic.net.anim.StarAnimation;
import yahtzee.reznic.net.core.Board;
import yahtzee.reznic.net.core.objects.Combination;
import yahtzee.reznic.net.core.objects.Player;
import yahtzee.reznic.net.managers.BitmapManager;
import yahtzee.reznic.net.objects.UserModel;
import yahtzee.reznic.net.onlinemodule.GameModule;
import yahtzee.reznic.net.utils.Constants;
import yahtzee.reznic.net.utils.StringsFromResource;
import yahtzee.reznic.net.utils.Utils;
import yahtzee.reznic.net.widget.RollDiceClickObject;
import yahtzee.reznic.net.widget.ScoreDiceClickObject;

public class GameDrawer
{

	/**
	 * Set from outside before init(); every layout value in init() and initLevel() is derived from
	 * canvasH and canvasW.
	 */
	public int canvasH;
	public int canvasW;
	/**
	 * Chooses full or reduced dice alpha in drawDices and the segmented or plain timer bar style.
	 */
	public boolean myMove;
	/**
	 * When true, draw2 paints the help table and its close button last in the PLAY state, on top
	 * of everything else.
	 */
	public boolean isHelp;
	/**
	 * One third of the dice border bitmap height, set in initLevel and used as the gap between
	 * neighbouring roll dice.
	 */
	public int diceMargin;
	private int headerHeigth;
	public int headerOptionsOffset;
	// line offset
	public int line1X;
	/**
	 * line1X/line1Y and line2X/line2Y are computed in initLevel as the start points of two rows
	 * inside the header.
	 */
	public int line1Y;
	public int line2X;
	public int line2Y;
	// star anim
	public CopyOnWriteArrayList<StarAnimation> starAnimation = new CopyOnWriteArrayList<StarAnimation>();
	/**
	 * Bottom strip of the canvas, as tall as the dice background drawable; set in initLevel.
	 */
	public Rect dicesBgRect = new Rect();
	private SurfaceHolder mSurfaceHolder;
	private BitmapManager bm = BitmapManager.getInstance();
	private Resources res;
	private int headerPaddingTop;
	private int headerPaddingBottom;
	private int timerProgresHeight;
	private int gameOverTextYOffset;
	private Paint timerPaint;
	private Paint whoMovePaint;
	private Paint resultTextPaint;
	private Paint rollCounterPaint;
	private Paint totalScorePaint;
	private Paint helpTablePaint;
	private Paint gamePaint;
	private Paint playersTextPaint;
	private Paint playersPaint;
	public Paint popupPaint;
	private Paint menuPaint;
	private Paint messagePaint;
	private Paint gameOverLogoPaint;
	private Paint gameMessagePaint;
	public int dicesX;
	public int dicesY;
	private Rect resultArea = new Rect();
	private Rect result = new Rect();
	private Rect players = new Rect();
	private Rect playerRect = new Rect();
	private Rect profileRect = new Rect();
	private Rect gameOverBgRect = new Rect();
	/**
	 * Four profile colors indexed by a player's server index, so drawPlayers and drawTable need
	 * that index to be 0 to 3.
	 */
	private int[] colors = new int[4];
	/**
	 * Frame index into the wait animation; drawWait advances it each frame and wraps it back to 2
	 * after the last frame.
	 */
	private int waitIndex = 2;
	Paint profileRectPaint = new Paint();
	private GameController gc;
	/**
	 * Pixel widths of the four help table columns, filled in initLevel from a percentage resource.
	 */
	private int[] helpColumnWidths = new int[4];
	private int helpBorderOffset;
	// offsets & sizes
	public int circleRadius;
	private int lefTextPadding;
	private int backgorundElementsOffset;
	// states
	public boolean drawBackground = true;
	/**
	 * Lets drawScoreDices paint the score dice once; drawScoreDices clears it and drawAll,
	 * reDrawAll, drawWaitUsers and the PLAY background branch set it again.
	 */
	public boolean drawScoreDices = true;
	public boolean drawRollCup = true;
	/**
	 * Read only while stateGame is PLAY, to pick between a full redraw, star animation and
	 * roll-cup animation.
	 */
	public DRAW_STATE drawState = DRAW_STATE.DRAW_BOARD_STATE;
	/**
	 * Off-screen copy of the static layers, canvasW by canvasH in RGB_565 with no alpha channel;
	 * created, and created anew on each call, in initLevel.
	 */
	private Bitmap cachedBitmap;
	private Canvas cacheCanvas;
	private Board board;
	private Paint mockPaint;
	private Table helpTable;
	private int resultAreaMarginLR;
	private int resultAreaMarginTB;
	/**
	 * rezValueX is the x where the player score columns begin; firstLineY, lastLineY and
	 * lineHeight fix the score table rows.
	 */
	private int rezValueX;
	private int firstLineY;
	private int lastLineY;
	private int lineHeight;
	/**
	 * Rows of the score table: rows 0 to 13 hold combinations and the bonus line, row 14 holds the
	 * total score.
	 */
	private static final int TOTAL_LINES = 15;
	/**
	 * Frame counter the tutorial uses to blink its arrows.
	 */
	private int tutorialAnimIndex;
	private int progresPaddingL, progresPaddingR, progresW, progresRectsPadding, buttonPaddingBottom, buttonPaddingTop;

	/**
	 * Only reads sizes and builds Paints; anything that depends on the canvas size waits for
	 * init(). BitmapManager must already hold the header bitmap, because its height is read here.
	 * The board reference is taken once from the controller and kept for the life of this drawer.
	 */
	public GameDrawer(GameController gc, SurfaceHolder sh, Context context)
	{
		this.mSurfaceHolder = sh;
		this.gc = gc;
		this.res = context.getResources();
		board = gc.getBoard();
		headerHeigth = bm.backgroundHeaderBitmap.getIntrinsicHeight();
		headerPaddingTop = (int) res.getDimension(R.dimen.header_padding_top);
		headerPaddingBottom = (int) res.getDimension(R.dimen.header_padding_bottom);
		headerOptionsOffset = (int) res.getDimension(R.dimen.header_options_offset);
		// радиус круга очков для кубиков
		circleRadius = (int) res.getDimension(R.dimen.score_circle_radius);
		lefTextPadding = res.getDimensionPixelOffset(R.dimen.leftTextPading);
		// background offsets
		backgorundElementsOffset = (int) res.getDimension(R.dimen.background_elenents_offset);
		timerProgresHeight = (int) res.getDimension(R.dimen.time_line_size);
		gameOverTextYOffset = (int) res.getDimension(R.dimen.gm_logo_y);
		buttonPaddingBottom = (int) res.getDimension(R.dimen.button_padding_bottom);
		buttonPaddingTop = (int) res.getDimension(R.dimen.button_padding_top);

		mockPaint = new Paint();
		mockPaint.setAntiAlias(true);
		mockPaint.setDither(true);
		mockPaint.setColor(Color.BLACK);
		timerPaint = new Paint();
		timerPaint.setAntiAlias(true);
		timerPaint.setStrokeWidth(1f);
		timerPaint.setStyle(Paint.Style.FILL);
		whoMovePaint = new Paint();
		whoMovePaint.setAntiAlias(true);
		whoMovePaint.setStrokeWidth(1f);
		whoMovePaint.setColor(res.getColor(R.color.game_who_move_color));
		resultTextPaint = new Paint();
		resultTextPaint.setColor(Color.BLACK);
		resultTextPaint.setTextSize(res.getDimension(R.dimen.result_text_size));
		resultTextPaint.setAntiAlias(true);
		resultTextPaint.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);

		helpTablePaint = new Paint();
		helpTablePaint.setColor(Color.BLACK);
		helpTablePaint.setTextSize(res.getDimension(R.dimen.help_font_size));
		helpTablePaint.setAntiAlias(true);
		helpTablePaint.setStrokeWidth(0.7f);
		helpTablePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		helpTablePaint.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);

		helpBorderOffset = (int) res.getDimension(R.dimen.help_border_offset);
		rollCounterPaint = new Paint();
		rollCounterPaint.setColor(Color.BLACK);
		rollCounterPaint.setTextSize(res.getDimension(R.dimen.roll_text_size));
		rollCounterPaint.setAntiAlias(true);
		rollCounterPaint.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_BOLD);

		totalScorePaint = new Paint();
		totalScorePaint.setColor(Color.BLACK);
		totalScorePaint.setTextSize(res.getDimension(R.dimen.roll_text_size));
		totalScorePaint.setAntiAlias(true);
		totalScorePaint.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_BOLD);

		gamePaint = new Paint();
		gamePaint.setAntiAlias(true);
		gamePaint.setStrokeWidth(1f);
		gamePaint.setStyle(Paint.Style.FILL);
		gamePaint.setColor(Color.WHITE);
		gamePaint.setTextSize(res.getDimension(R.dimen.game_font));
		gamePaint.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);

		playersTextPaint = new Paint();
		playersTextPaint.setAntiAlias(true);
		playersTextPaint.setStrokeWidth(1);
		playersTextPaint.setStyle(Paint.Style.FILL);
		playersTextPaint.setColor(Color.BLACK);
		playersTextPaint.setTextSize(res.getDimension(R.dimen.header_name_font_size));
		playersTextPaint.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);

		playersPaint = new Paint();
		playersPaint.setStyle(Paint.Style.FILL);
		playersPaint.setColor(Color.WHITE);

		popupPaint = new Paint();
		popupPaint.setAntiAlias(true);
		popupPaint.setStyle(Paint.Style.FILL);
		popupPaint.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_BOLD);
		popupPaint.setColor(res.getColor(R.color.popup_text_color));
		popupPaint.setTextSize(res.getDimension(R.dimen.header_name_font_size));
		menuPaint = new Paint();
		menuPaint.setAntiAlias(true);
		menuPaint.setStrokeWidth(1f);
		menuPaint.setColor(Color.WHITE);
		menuPaint.setStyle(Paint.Style.FILL);
		menuPaint.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_BOLD);
		menuPaint.setTextSize(res.getDimension(R.dimen.menu_pause_font_size));
		messagePaint = new Paint();
		messagePaint.setAntiAlias(true);
		messagePaint.setStrokeWidth(1f);
		messagePaint.setColor(Color.WHITE);
		messagePaint.setStyle(Paint.Style.FILL);
		messagePaint.setTypeface(Typeface.SERIF);
		messagePaint.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);

		messagePaint.setTextSize(res.getDimension(R.dimen.menu_pause_font_size));
		gameOverLogoPaint = new Paint();
		gameOverLogoPaint.setAntiAlias(true);
		gameOverLogoPaint.setStrokeWidth(1f);
		gameOverLogoPaint.setTextSize(res.getDimension(R.dimen.gm_logo_size));
		gameOverLogoPaint.setColor(res.getColor(R.color.gm_logo_color));
		gameOverLogoPaint.setStyle(Paint.Style.FILL);
		gameOverLogoPaint.setTypeface(YahtzyActivity.FONT_GAME_OVER);

		gameMessagePaint = new Paint();
		gameMessagePaint.setAntiAlias(true);
		gameMessagePaint.setStrokeWidth(3f);
		gameMessagePaint.setTextSize(res.getDimension(R.dimen.game_font));
		gameMessagePaint.setColor(res.getColor(R.color.gm_logo_color));
		gameMessagePaint.setStyle(Paint.Style.FILL);
		gameMessagePaint.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);
		gameMessagePaint.setFakeBoldText(true);
		colors[0] = res.getColor(R.color.profile_cyan);
		colors[1] = res.getColor(R.color.profile_purple);
		colors[2] = res.getColor(R.color.profile_red);
		colors[3] = res.getColor(R.color.profile_yelow);
		// The two numbers are handed to Table's constructor; the table gets its column widths and
		// area later in initLevel.
		helpTable = new Table(9, 4, helpTablePaint);

		// timer constants
		progresPaddingL = (int) res.getDimension(R.dimen.progres_left_padding);
		progresPaddingR = (int) res.getDimension(R.dimen.progres_right_padding);
		progresRectsPadding = (int) res.getDimension(R.dimen.progres_rects_padding);

		// Both animations are created once; drawGameOver clips to gameOverAnimation's view rect
		// and drawTable asks comAnim whether a cell is being highlighted.
		gameOverAnimation = new GameOverAnimation();
		comAnim = new CombinationSelectAnimation();

	}

	
	// ===========================================================
	// Animation related utils
	// ===========================================================
	/**
	 * Уменьшает область на size/2 с каждой стороны
	 */
	public Rect editRect(Rect source, int size)
	{
		// Returns a new Rect and leaves source unchanged; the right and bottom come from
		// left+width and top+height. Example: source (0,0,100,50) with size 10 gives (5,5,95,45);
		// an odd size such as 5 gives offset 2 because of integer division.
		Rect tempRect = new Rect();
		int offsetP = size / 2;
		tempRect.left = source.left + offsetP;
		tempRect.top = source.top + offsetP;
		tempRect.right = (source.left + source.width()) - offsetP;
		tempRect.bottom = (source.top + source.height()) - offsetP;
		return tempRect;
	}

	/**
	 * Static, so it uses only its arguments; it changes the passed paint's color and leaves it at
	 * the last color used. The background fill comes first; callers here pass 0, a fully
	 * transparent color, so that fill leaves the canvas unchanged.
	 */
	public static final void drawHorizontalProgress(Canvas canvas, Paint paint, int x, int y, int width, int height, int backgroundColor, int proc, int padding, boolean isMyMove)
	{
		// Clamping keeps both branches inside width: -5 draws nothing and 130 draws the full bar.
		if (proc < 0)
			proc = 0;
		else if (proc > 100)
			proc = 100;

		
		
		paint.setColor(backgroundColor);
		canvas.drawRect(x, y, x+width, y+height, paint);
		// One percent of the width. Example: width 200, proc 50 gives rw 2 and fifty segments,
		// where segment i covers x+2i to x+2i+2-padding, so padding opens a gap between segments.
		float rw = width / 100f;
		RectF tempRect = new RectF();
		if (isMyMove)
		{
			for (int i = 0; i < proc; i++)
			{
				// Segments for the first 80 percent use one color and the rest a second one, so
				// the bar changes color in its last fifth.
				if (i < 80)
					paint.setColor(0xffffeeb4);
				else
					paint.setColor(0xffff533c);
				tempRect.set(x + i * rw, y, x + i * rw + rw - padding, y + height);
				canvas.drawRect(tempRect, paint);
			}
		}
		else
		{
			// For the other players' move a single rounded bar is drawn, width*proc/100 long, with
			// no segments and no padding.
			paint.setColor(0xffff533c);
			tempRect.set(x, y, x + (width / 100f) * proc, y + height);
			canvas.drawRoundRect(tempRect, 1f, 1f, paint);
		}
	}

	/**
	 * Its view rect is the clip region for the game-over screen.
	 */
	GameOverAnimation gameOverAnimation;
	/**
	 * When active, drawTable draws it behind the score of the matching player and combination.
	 */
	CombinationSelectAnimation comAnim;


	// ===========================================================
	// Draw Methods
	// ===========================================================
	private void drawWaitUsers(Canvas canvas)
	{
		// The wait overlay is drawn over the cached board, so both flags are set again to rebuild
		// the cache and score dice on the next frame.
		this.drawWait(canvas);
		drawScoreDices = true;
		drawBackground = true;
	}

	/**
	 * Dims the whole screen, clips to the animation rect (draw2 wraps this call in save/restore to
	 * undo the clip), then draws the head bitmap and foot drawable, the centred title, a winner
	 * line, the buttons and one name/score row per player. The foot's height is cut into fifths
	 * and rows step two thirds of a fifth. Example: foot 300 px tall gives height 60, so rows sit
	 * 0, 40, 80 px below y2.
	 */
	private void drawGameOver(Canvas canvas)
	{
		canvas.drawColor(0x80000000);
		canvas.clipRect(this.gameOverAnimation.getViewRect());

		canvas.drawBitmap(bm.gameOverHead, gameOverBgRect.left, gameOverBgRect.top, null);
		bm.gameOverFoot.draw(canvas);

		int left = gameOverBgRect.left;
		int top = gameOverBgRect.top;
		Rect topR = new Rect(left, top, gameOverBgRect.right, top + bm.gameOverHead.getHeight());
		Rect botR = bm.gameOverFoot.getBounds();
		int y = topR.top + gameOverTextYOffset;
		int x = canvasW / 2;

		int nameX = x;
		// Scores are right-aligned on this x, which lies one measured width of the text "250000"
		// right of the screen centre.
		int scoreX = (int) (nameX + gamePaint.measureText("250000"));

		int gmTextY = Utils.getTextY(y, topR.bottom - y, gameOverLogoPaint);
		int plSize = board.getPlayers().size();
		int height = botR.height() / 5;

		canvas.drawText(StringsFromResource.GM_GAME_OVER, x - gameOverLogoPaint.measureText(StringsFromResource.GM_GAME_OVER) / 2, gmTextY, gameOverLogoPaint);

		// If no player matches winnerID the winner line is skipped and gmTextY stays at the title
		// baseline, so the score rows below start from the title rather than from the winner line.
		Player pl = board.getPlayer(board.winnerID);
		if (pl != null)
		{
			gmTextY = Utils.getTextY(botR.top + height / 2, height, gameMessagePaint);
			String text = pl.getName().concat(" ").concat(StringsFromResource.MESSAGE_TEXT_WINNER);
			canvas.drawText(text, x - gameMessagePaint.measureText(text) / 2, gmTextY, gameMessagePaint);
		}
		// The restart button is drawn only in offline games and is made visible the first time it
		// is drawn; the menu button is drawn in both modes.
		if (!gc.isOnline())
		{
			if (!gc.gameOverRestartBtn.isVisible())
				gc.gameOverRestartBtn.setVisible(true);
			gc.gameOverRestartBtn.onDraw(canvas);
		}
		gc.gameOverMenuBtn.onDraw(canvas);

		int y2 = gmTextY;
		// Player 0 is the first candidate for widest name, so the board needs at least one player
		// here.
		String tempName = board.getPlayer(0).getName();
		float offsetName = gamePaint.measureText(tempName);
		int i;
		// Finds the widest name, so that all names start at one edge and the widest ends at nameX.
		for (i = 0; i < plSize; i++)
		{
			Player player = board.getPlayer(i);
			if (player == null)
				break;
			String name = player.getName();
			if (gamePaint.measureText(name) > offsetName)
			{
				tempName = name;
				offsetName = gamePaint.measureText(tempName);
			}

		}
		for (i = 0; i < plSize; i++)
		{
			Player player = board.getPlayer(i);
			if (player == null)
				break;
			// Baseline for row i. Example: height 60 and y2 200 put row 0 in the band 200..260 and
			// row 1 in 240..300, each vertically centred by Utils.getTextY.
			int yText = Utils.getTextY((i * 2 * height) / 3 + y2, height, gamePaint);
			String name = player.getName();
			canvas.drawText(name, nameX - offsetName, yText, gamePaint);
			name = String.valueOf(player.getScore());
			canvas.drawText(name, scoreX - gamePaint.measureText(name), yText, gamePaint);
		}

	}

	private void drawWait(Canvas canvas)
	{
		// The semi-transparent fill is drawn over whatever is already on the canvas, so the board
		// behind stays faintly visible.
		canvas.drawColor(0xA0CCCCCC);
		CopyOnWriteArrayList<Bitmap> arr = bm.getStartAnim(0);
		if (arr != null)
		{
			// Current frame is centred on the canvas; if the animation list is null only the dim
			// fill is drawn.
			Bitmap frame = arr.get(waitIndex);
			canvas.drawBitmap(frame, (canvasW - frame.getWidth()) / 2, (canvasH - frame.getHeight()) / 2, null);
			if (waitIndex < arr.size() - 1)
				waitIndex++;
			else
				waitIndex = 2;
		}
	}

	/**
	 * Stacks any banners from the banner manager down from the top and then lays out the three
	 * pause buttons in a centred row. Example with canvasW 600: butH 120 and gap 40 give vx 80, so
	 * the buttons, made 120 wide in init(), span 80-200, 240-360 and 400-520; banners are 400
	 * wide, 300 tall and start at y 40, 380, 720.
	 */
	private void drawPause(Canvas canvas)
	{
		int butH = canvasW / 5;
		int otstupY = butH / 3;
		int i;

		if (YahtzyActivity.bannerManager != null && YahtzyActivity.bannerManager.isBanners())
		{
			int w = canvasW - (canvasW / 6 * 2);
			int h = (int) (w * 0.75);
			i = 0;
			for (ClickObject ban : YahtzyActivity.bannerManager.getBanners())
			{
				Rect r = new Rect();
				r.top = otstupY + (h + otstupY) * i;
				r.bottom = r.top + h;
				r.left = (canvasW - w) / 2;
				r.right = r.left + w;
				ban.setBounce(r);
				ban.onDraw(canvas);
				i++;
			}
		}

		int vx = (canvasW - ((otstupY * 2) + (butH * 3))) / 2;
		gc.vContinue.setX(vx);

		// Each button's x depends on the previous button's right edge, so the three setX calls
		// must stay in this order.
		gc.vSound.setX(gc.vContinue.getBounds().right + otstupY);

		gc.vMenu.setX(gc.vSound.getBounds().right + otstupY);

		gc.vContinue.onDraw(canvas);
		gc.vSound.onDraw(canvas);
		gc.vMenu.onDraw(canvas);

	}

	/**
	 * Draws the score dice if their flag is set, then a move timer when online, then the roll
	 * dice. The local player's timer is the segmented full-width bar near the top; another
	 * player's timer is a half-height plain bar over that player's row in the side panel.
	 */
	private void drawPlayState(Canvas canvas)
	{
		drawScoreDices(canvas);
		if (UserModel.getInstance().isOnline() && gc.stateGame == GameController.STATE.PLAY)
		{
			if (GameModule.isMyID(gc.getBoard().getCurrentMoveID()))
			{
				drawHorizontalProgress(canvas, timerPaint, progresPaddingL, 1, progresW, timerProgresHeight, 0, gc.getMoveTimeProc(), progresRectsPadding, myMove);
			}
			else
			{
				Player pl = gc.getBoard().getPlayer(gc.getBoard().getCurrentMoveID());
				if (pl != null)
				{
					int si = pl.getServerIndex();
					int xx = playerRect.left;
					// Same row arithmetic as drawPlayers: each row is one playerRect height plus
					// backgorundElementsOffset below the row with the previous server index.
					int yy = playerRect.top + ((playerRect.height() + backgorundElementsOffset) * si);
					int height = timerProgresHeight / 2;

					drawHorizontalProgress(canvas, timerPaint, xx, yy, playerRect.width(), height, 0, gc.getMoveTimeProc(), 0, myMove);
				}
			}
		}

		drawDices(canvas);
	}

	private void drawHelp(Canvas canvas)
	{
		// The close button is drawn before the table, and both are drawn after the board so they
		// cover it.
		gc.gameCloseHelpBtn.onDraw(canvas);
		helpTable.draw(canvas);
	}

	/**
	 * Draws one row per player, placed by server index and not by list order. The profile shape is
	 * tinted with that index's color and stretched from three quarters of the canvas width to the
	 * row's left edge; the current mover gets alpha 250 and a vertical label, other players 125.
	 * It stops at the first null player.
	 */
	private void drawPlayers(Canvas canvas)
	{
		for (int i = 0; i < board.getPlayers().size(); i++)
		{

			Player pl = board.getPlayer(i);
			if (pl == null)
				break;
			int index = pl.getServerIndex();
			// Row for this server index: playerRect moved down by index × (row height + offset).
			Rect tempR = new Rect(playerRect.left, playerRect.top + (playerRect.height() + backgorundElementsOffset) * index, playerRect.right, playerRect.bottom + (playerRect.height() + backgorundElementsOffset) * index);

			bm.profile_shape.setBounds(canvasW * 3 / 4, tempR.top, tempR.left, tempR.bottom);

			// The drawable is shared by all rows, so color filter, bounds and alpha are set again
			// for each player before drawing.
			bm.profile_shape.setColorFilter(colors[index], PorterDuff.Mode.SRC_IN);

			if (pl.getId().equalsIgnoreCase(board.getCurrentMoveID()))
			{
				bm.profile_shape.setAlpha(250);
				playersPaint.setAlpha(250);
				playersTextPaint.setAlpha(250);
				bm.profile_shape.draw(canvas);
				canvas.save();
				// Rotating by 270° sends a point (x, y) to screen position (y, -x). With tX =
				// -centerY - textWidth/2 the text runs upward and is centred on the shape's
				// vertical centre, and tY places it inside the shape's horizontal band.
				canvas.rotate(270, 0, 0);
				int tX = (int) (-bm.profile_shape.getBounds().centerY() - (popupPaint.measureText(StringsFromResource.ROLL_STRING)) / 2);
				int tY = Utils.getTextY(bm.profile_shape.getBounds().left, bm.profile_shape.getBounds().width(), popupPaint);
				canvas.drawText(StringsFromResource.ROLL_STRING, tX, tY, popupPaint);
				canvas.restore();

			}
			else
			{
				bm.profile_shape.setAlpha(125);
				playersPaint.setAlpha(125);
				playersTextPaint.setAlpha(125);

				bm.profile_shape.draw(canvas);
			}
			canvas.drawRect(tempR, playersPaint);
			// canvasW - (rowWidth + textWidth)/2 centres the text in the row because the row ends
			// at canvasW. Example: canvasW 800, row 640..800, text 60 wide gives x 690.
			canvas.drawText(pl.getName(), canvasW - (tempR.width() + playersTextPaint.measureText(pl.getName())) / 2, tempR.top + playerRect.height() * 2 / 5, playersTextPaint);
			canvas.drawText(String.valueOf(pl.getScore()), canvasW - (tempR.width() + playersTextPaint.measureText(String.valueOf(pl.getScore()))) / 2, tempR.top + playerRect.height() * 4 / 5, playersTextPaint);
		}
	}

	/*
	 * Рисует таблицу очков всех игроков
	 */
	private void drawTable(Canvas canvas)
	{
		// area
		bm.resultTableArea.draw(canvas);
		// Draws the table and player strip drawables, then for each player a column of combination
		// scores, the upper-bonus row and the total, and finally the outer grid lines. Player
		// columns are right-aligned in a grid of four columns.
		bm.playersArea.draw(canvas);

		// Space right of rezValueX is split into four equal columns and result.right is cut back
		// to exactly four of them. Example: 203 px gives w 50, so result.right becomes
		// rezValueX+200.
		int w = (result.right - rezValueX) / 4;
		int y = firstLineY;
		result.right = rezValueX + w * 4;// max players =4
		// Empty columns are on the left: with two players startX is rezValueX+2w, so server
		// indices 0 and 1 land in the third and fourth columns.
		int startX = rezValueX + ((4 - board.getPlayers().size()) * w);

		// Row 14, below the fourteen combination and bonus rows, is the total row.
		int textY = Utils.getTextY(((lineHeight * 14) + y), lineHeight, totalScorePaint);
		canvas.drawText(StringsFromResource.TOTAL_SCORE, result.left + lefTextPadding / 2, textY, totalScorePaint);
		resultTextPaint.setStrokeWidth(1f);
		for (Player pl : board.getPlayers())
		{

			int index = pl.getServerIndex();
			int x = startX + w * index;

			// Online only, the current mover's column gets a half-transparent fill in that
			// player's color over all rows.
			if (gc.isOnline() && pl.getId().equalsIgnoreCase(board.getCurrentMoveID()))
			{
				whoMovePaint.setColor(colors[index]);
				whoMovePaint.setAlpha(128);
				canvas.drawRect(x, y, x + w, lastLineY, whoMovePaint);
			}

			// A bar in the player's color covers the middle half of the column inside the players
			// strip.
			profileRect.set(w / 4 + x, players.top, w * 3 / 4 + x, players.bottom);
			profileRectPaint.setColor(colors[index]);
			canvas.drawRect(profileRect, profileRectPaint);
			int textX = 0;

			// Rows below UPPER_RESULTS show combination i, row UPPER_RESULTS is the bonus line,
			// and later rows show combination i-1, so combination numbering skips the bonus row.
			for (int i = 0; i < (TOTAL_LINES - 1); i++)
			{
				resultTextPaint.setColor(Color.BLACK);
				textY = Utils.getTextY(((lineHeight * i) + y), lineHeight, resultTextPaint);
				// resultTextPaint is reset to black just above, so the row lines never take the
				// color of the previous score.
				canvas.drawLine(result.left, (lineHeight * i) + y, result.right, (lineHeight * i) + y, resultTextPaint);
				if (i < Constants.UPPER_RESULTS)
				{
					canvas.drawText(Constants.COMBINATIONS.valueOf(i).getName(), result.left + lefTextPadding, textY, resultTextPaint);
				}
				else if (i == Constants.UPPER_RESULTS)
				{
					// Offline the label becomes "Bonus" once the player has an upper bonus; online
					// it always reads "For Bonus".
					if (!gc.isOnline())
					{
						if (pl.getUpperBonus() > 0)
							canvas.drawText("Bonus", result.left + lefTextPadding, textY, totalScorePaint);
						else
							canvas.drawText("For Bonus", result.left + lefTextPadding, textY, totalScorePaint);
					}
					else
						canvas.drawText("For Bonus", result.left + lefTextPadding, textY, totalScorePaint);
				}
				else
				{
					canvas.drawText(Constants.COMBINATIONS.valueOf(i - 1).getName(), result.left + lefTextPadding, textY, resultTextPaint);
				}

				textY = Utils.getTextY(((lineHeight * i) + y), lineHeight, resultTextPaint);
				if (i == Constants.UPPER_RESULTS)
				{
					String sscore;
					// The bonus cell shows the points still missing to 63 in the upper section.
					// Example: upper sum 50 shows 13 in the unselected color; a sum of 63 or more
					// shows "+35" in the selected color.
					int upperRemaining = 63 - pl.getUpperSum();

					if (upperRemaining > 0)
					{
						resultTextPaint.setColor(0xff0000ff);
						sscore = String.valueOf(upperRemaining);
					}
					else
					{
						resultTextPaint.setColor(0x80006600);
						sscore = "+35";
					}
					textX = (int) (x + (w - resultTextPaint.measureText(sscore)) / 2);
					canvas.drawText(sscore, textX, textY, resultTextPaint);
				}
				else
				{
					// Maps the row back to a combination index by skipping the bonus row, as the
					// label branch above does.
					int combIndex=i<Constants.UPPER_RESULTS?i:i-1;
					Combination comb = pl.getCombinations().get(combIndex);

					// Selected (scored) combinations and open ones use two different colors.
					if (comb.getState() == Combination.COMBINATION_STATE.SELECTED)
						resultTextPaint.setColor(0x80006600);
					else
						resultTextPaint.setColor(0xff0000ff);

					// Inactive combinations leave their cell empty.
					if (comb.getState() != Combination.COMBINATION_STATE.INACTIVE)
					{
						String sscore = String.valueOf(comb.getScore());
						textX = (int) (x + (w - resultTextPaint.measureText(sscore)) / 2);
						// The highlight is drawn before the score text, so the number stays on
						// top; it needs the animation's number and id to match this cell and
						// player.
						if (comAnim.isActive() && combIndex == comAnim.number  && pl.getId().equals(comAnim.id))
						{
							comAnim.onDraw(canvas,x,y+(lineHeight * i),w,lineHeight);
						}
						canvas.drawText(sscore, textX, textY, resultTextPaint);
					}
				}

			}
			// Left border of this player's column, from the first row line to the bottom.
			resultTextPaint.setColor(Color.BLACK);
			canvas.drawLine(x, y, x, lastLineY, resultTextPaint);

			// for total score
			float oldTextSize = totalScorePaint.getTextSize();
			totalScorePaint.setTextSize(oldTextSize - 2);
			String score = String.valueOf(pl.getScore());
			textY = Utils.getTextY(((lineHeight * 14) + y), lineHeight, totalScorePaint);
			textX = (int) (x + (w - totalScorePaint.measureText(score)) / 2);
			canvas.drawText(score, textX, textY, totalScorePaint);
			totalScorePaint.setTextSize(oldTextSize);

		}

		// 0 line
		canvas.drawLine(result.left, firstLineY, result.left, lastLineY, resultTextPaint);
		// 1 lines
		canvas.drawLine(result.right, firstLineY, result.right, lastLineY, resultTextPaint);
		// for total score
		canvas.drawLine(result.left, (lineHeight * 14) + y, result.right, (lineHeight * 14) + y, resultTextPaint);
		// bottom
		canvas.drawLine(result.left, lastLineY, result.right, lastLineY, resultTextPaint);
	}

	/**
	 * Draws the dice strip background and then every non-null roll die at full alpha on the
	 * player's own move and at reduced alpha otherwise.
	 */
	private void drawDices(Canvas canvas)
	{
		bm.dicesBgBitmap.draw(canvas);
		for (RollDiceClickObject dice : gc.getRollDices())
		{
			if (dice != null)
			{
				if (myMove)
					dice.setAlpha(0xFF);
				else
					dice.setAlpha(0x7d);
				dice.onDraw(canvas);
			}
		}
	}

	/**
	 * Paints the score dice only when the flag is set and clears it, so a repeated call in the
	 * same frame draws nothing until some caller sets the flag again.
	 */
	private void drawScoreDices(Canvas canvas)
	{
		if (drawScoreDices)
		{
			for (ScoreDiceClickObject el : gc.getMyScoreDices())
				el.onDraw(canvas);
			drawScoreDices = false;
		}
	}

	/**
	 * Draws only while drawBackground is set and clears it afterwards, so later frames reuse the
	 * cached pixels until reDrawAll, drawAll or drawWaitUsers sets it again.
	 */
	private void drawBackground(Canvas canvas)
	{
		// Besides the background bitmap, LOADED and WAIT_USERS draw the whole board, PLAY draws
		// everything but the dice, and any other state draws only the background bitmap.
		if (drawBackground)
		{
			bm.backgroundBitmap.draw(canvas);
			switch (gc.stateGame)
			{
			case LOADED:
			case WAIT_USERS:

				gc.gameHelpBtn.onDraw(canvas);
				bm.backgroundHeaderBitmap.draw(canvas);

				// In these states draw2 passes cacheCanvas as canvas, so the score dice land in
				// the same cached bitmap as the rest.
				drawScoreDices(cacheCanvas);
				drawTable(canvas);
				int bigCx = (canvasW - bm.bigCircleBitmap.getWidth());
				int bigCy = resultArea.bottom - bm.bigCircleBitmap.getHeight() - backgorundElementsOffset;
				canvas.drawBitmap(bm.bigCircleBitmap, bigCx, bigCy, null);
				drawDices(canvas);
				if (gc.isOnline())
				{
					drawPlayers(canvas);
				}
				break;
			case PLAY:
				gc.gameHelpBtn.onDraw(canvas);
				if (gc.isOnline())
				{
					gc.chatBtn.onDraw(canvas);
				}
				bm.backgroundHeaderBitmap.draw(canvas);

				// The flag is set again right after drawing so the following drawPlayState call
				// paints the score dice once more, on top of the table.
				drawScoreDices(canvas);
				drawScoreDices = true;
				drawTable(canvas);

				bigCx = (canvasW - bm.bigCircleBitmap.getWidth());
				bigCy = resultArea.bottom - bm.bigCircleBitmap.getHeight() - backgorundElementsOffset;
				canvas.drawBitmap(bm.bigCircleBitmap, bigCx, bigCy, null);

				if (gc.isOnline())
				{
					drawPlayers(canvas);
				}
				// Only the strip background goes into this layer; the dice themselves are drawn
				// each frame by drawPlayState.
				bm.dicesBgBitmap.draw(canvas);
				break;
			default:
				break;
			}
			// Cleared last so that, until someone sets it again, later frames reuse the cached
			// pixels instead of drawing this whole layer.
			drawBackground = false;
		}
	}

	private void drawRollCounter(Canvas canvas)
	{
		// Circle and "xN" text take the roll button's alpha, so the counter fades together with
		// the button.
		bm.countCircle.setAlpha(gc.rollButton.getAlpha());
		rollCounterPaint.setAlpha(gc.rollButton.getAlpha());
		bm.countCircle.draw(canvas);
		// The text is centred horizontally on the circle's bounds and vertically by Utils.getTextY
		// inside the circle's height.
		canvas.drawText("x" + gc.getRollCounter(), bm.countCircle.copyBounds().centerX() - (rollCounterPaint.measureText("x" + gc.getRollCounter())) / 2,
				Utils.getTextY(bm.countCircle.getBounds().top, bm.countCircle.getBounds().height(), rollCounterPaint), rollCounterPaint);
	}

	/**
	 * Selects how a PLAY frame is put together: a full redraw straight to the surface, star
	 * animations over the cache, or the roll-cup animation over the cache.
	 */
	public enum DRAW_STATE
	{
		DRAW_BOARD_STATE, DRAW_STAR_ANIMATION_STATE, DRAW_ROLL_ANIMATION_STATE
	};

	/**
	 * Отвечает за рендеринг всей игры
	 */
	public void draw()
	{
		// Does nothing but log until initLevel has created the cache. The surface is unlocked in
		// finally even when draw2 throws, and exceptions are logged here and not rethrown.
		Canvas canvas = null;
		try
		{
			if (cacheCanvas != null && cachedBitmap != null)
			{
				canvas = mSurfaceHolder.lockCanvas();
				if (canvas != null)
				{
					draw2(cacheCanvas, canvas);
				}
				else
					Utils.logW(getClass(), "canvas is null");

			}
			else
				Utils.logW(getClass(), "cacheCanvas is null");
		}
		catch (Exception e)
		{
			Utils.logE(getClass(), e, "");
		}
		finally
		{
			if (canvas != null)
			{
				mSurfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}

	/**
	 * Picks the frame content from stateGame. Only the INIT, LOADED, WAIT_USERS and non-board PLAY
	 * paths refresh and use the cached bitmap; PAUSE, GAME_OVER and EXIT_GAME_DIALOG paint the
	 * background drawable straight onto the surface.
	 */
	private void draw2(Canvas cacheCanvas, Canvas canvas)
	{
		switch (gc.stateGame)
		{
		case INIT:
			// In INIT drawBackground reaches its default branch, so the cache gets only the
			// background bitmap while the surface shows the wait animation.
			Utils.logI(getClass(), "draw2.INIT");
			drawBackground(cacheCanvas);
			drawWait(canvas);
			break;
		case LOADED:
		case WAIT_USERS:
			drawBackground(cacheCanvas);
			// The cache is copied first and the roll button and wait overlay go on top;
			// drawWaitUsers sets the flags, so the cache is rebuilt on every waiting frame.
			canvas.drawBitmap(cachedBitmap, 0, 0, null);
			gc.rollButton.onDraw(canvas);
			drawWaitUsers(canvas);
			break;
		case PLAY:
			switch (drawState)
			{
			case DRAW_BOARD_STATE:
				// Board frames bypass the cache: drawAll paints the full scene straight onto the
				// surface canvas.
				drawAll(canvas);
				break;
			case DRAW_STAR_ANIMATION_STATE:
				drawBackground(cacheCanvas);
				drawPlayState(cacheCanvas);

				// starAnimation is a CopyOnWriteArrayList, so this loop iterates a snapshot and
				// additions during the frame do not disturb it. Each drawable star renders from
				// the cached bitmap into its own bitmap, which is copied to the surface with the
				// roll button above it.
				for (StarAnimation st : starAnimation)
				{
					if (st.canDraw())
					{
						st.draw(cachedBitmap);
						canvas.drawBitmap(st.getCachedBitmap(), 0, 0, mockPaint);
						gc.rollButton.onDraw(canvas);
					}
				}
				drawRollCounter(canvas);
				break;
			case DRAW_ROLL_ANIMATION_STATE:
				drawBackground(cacheCanvas);

				// The roll button renders the cached board plus its animation into its own bitmap,
				// and that bitmap becomes the whole frame.
				gc.rollButton.draw(cachedBitmap, myMove);
				canvas.drawBitmap(gc.rollButton.getCachedBitmap(), 0, 0, mockPaint);

				if (UserModel.getInstance().isOnline() && gc.stateGame == GameController.STATE.PLAY)
				{
					if (myMove)
					{
						drawHorizontalProgress(canvas, timerPaint, progresPaddingL, 1, progresW, timerProgresHeight, 0, gc.getMoveTimeProc(), progresRectsPadding, myMove);
					}
					else
					{
						// Looked up once: the mover can leave meanwhile, and then has no timer row.
						Player mover = gc.getBoard().getPlayer(gc.getBoard().getCurrentMoveID());
						if (mover != null)
						{
							timerPaint.setColor(0xffff0000);
							int si = mover.getServerIndex();
							int x = playerRect.left;
							int y = playerRect.top + ((playerRect.height() + backgorundElementsOffset) * si);
							int height = timerProgresHeight / 2;

							drawHorizontalProgress(canvas, timerPaint, x, y, playerRect.width(), height, 0, gc.getMoveTimeProc(), 0, myMove);
						}
					}
				}

				drawRollCounter(canvas);
				break;
			}
			// Help is drawn after whichever PLAY sub-state ran, so it covers the frame.
			if (isHelp)
				drawHelp(canvas);
			break;
		case PAUSE:
			bm.backgroundBitmap.draw(canvas);
			drawPause(canvas);
			break;
		case GAME_OVER:
			bm.backgroundBitmap.draw(canvas);
			// drawGameOver clips the canvas; restore removes that clip before the surface is
			// posted.
			canvas.save();
			drawGameOver(canvas);
			canvas.restore();
			break;
		case EXIT_GAME_DIALOG:
			bm.backgroundBitmap.draw(canvas);
			drawExitDialog(canvas);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets all flags so drawBackground and drawPlayState paint every layer straight onto the
	 * surface, then sets them again for the next frame. The tutorial text index is tutorialStep -
	 * 1, so steps count from 1.
	 */
	private void drawAll(Canvas canvas)
	{
		drawBackground = true;
		drawScoreDices = true;
		drawRollCup = true;
		drawBackground(canvas);
		drawPlayState(canvas);
		drawBackground = true;
		drawScoreDices = true;
		gc.rollButton.onDraw(canvas);
		drawRollCounter(canvas);
		if (gc.isTutorial)
			drawTutorial(canvas, StringsFromResource.TUTORIAL_TEXT[gc.tutorialStep - 1]);
	}

	/**
	 * Every step draws a text window just below the header, x 10 and width canvasW-40 (canvasW 600
	 * gives 10..570), and puts Skip at the window's left and Next at its right, just under it.
	 * Steps 6 to 10 draw a blinking arrow instead of Next and call reDrawAll every frame so the
	 * cache is rebuilt. The Skip button is drawn after the switch for every step.
	 */
	private void drawTutorial(Canvas canvas, String text)
	{
		int x;
		int y;
		switch (gc.tutorialStep)
		{
		case 1:
		{
			x = 10;
			int w = canvasW - 20 * 2;
			int h = drawWindow(canvas, text, x, headerHeigth, w, -1, popupPaint);
			gc.tutorialSkip.setX(x);
			gc.tutorialNext.setX(x + w - gc.tutorialNext.getWidth());
			gc.tutorialSkip.setY(headerHeigth + h);
			gc.tutorialNext.setY(headerHeigth + h);
			gc.tutorialNext.onDraw(canvas);
		}
		break;
		case 2:
		{
			x = 10;
			int w = canvasW - 20 * 2;
			int h = drawWindow(canvas, text, x, headerHeigth, w, -1, popupPaint);
			gc.tutorialSkip.setX(x);
			gc.tutorialNext.setX(x + w - gc.tutorialNext.getWidth());
			gc.tutorialSkip.setY(headerHeigth + h);
			gc.tutorialNext.setY(headerHeigth + h);
			gc.tutorialNext.onDraw(canvas);
		}
		break;
		case 3:
		{
			x = 10;
			int w = canvasW - 20 * 2;
			int h = drawWindow(canvas, text, x, headerHeigth, w, -1, popupPaint);
			gc.tutorialSkip.setX(x);;
			gc.tutorialNext.setX(x + w - gc.tutorialNext.getWidth());
			gc.tutorialSkip.setY(headerHeigth + h);
			gc.tutorialNext.setY(headerHeigth + h);
			gc.tutorialNext.onDraw(canvas);
		}
		break;
		case 4:
		{
			x = 10;
			int w = canvasW - 20 * 2;
			int h = drawWindow(canvas, text, x, headerHeigth, w, -1, popupPaint);
			gc.tutorialSkip.setX(x);;
			gc.tutorialNext.setX(x + w - gc.tutorialNext.getWidth());
			gc.tutorialSkip.setY(headerHeigth + h);
			gc.tutorialNext.setY(headerHeigth + h);
			gc.tutorialNext.onDraw(canvas);
		}
		break;
		case 5:
		{
			x = 10;
			int w = canvasW - 20 * 2;
			int h = drawWindow(canvas, text, x, headerHeigth, w, -1, popupPaint);
			gc.tutorialSkip.setX(x);;
			gc.tutorialNext.setX(x + w - gc.tutorialNext.getWidth());
			gc.tutorialSkip.setY(headerHeigth + h);
			gc.tutorialNext.setY(headerHeigth + h);
			gc.tutorialNext.onDraw(canvas);
		}
		break;
		case 6:
		{
			x = 10;
			int w = canvasW - 20 * 2;
			int h = drawWindow(canvas, text, x, headerHeigth, w, -1, popupPaint);
			gc.tutorialSkip.setX(x);;
			gc.tutorialNext.setX(x + w - gc.tutorialNext.getWidth());
			gc.tutorialSkip.setY(headerHeigth + h);
			gc.tutorialNext.setY(headerHeigth + h);
			// The arrow shows only when the counter is a multiple of 5 and the counter is then
			// reset, so it appears on one frame of every five.
			if (tutorialAnimIndex % 5 == 0)
			{
				Rect bo = gc.rollButton.getBounds();
				x = bo.left;
				y = bo.top - bm.tutorialArrow.getIntrinsicHeight();
				bm.tutorialArrow.setBounds(x, y, x + bm.tutorialArrow.getIntrinsicWidth(), bo.top);
				bm.tutorialArrow.draw(canvas);
				tutorialAnimIndex = 0;
			}
			reDrawAll();
			tutorialAnimIndex++;
		}
		break;
		case 7:
		{
			x = 10;
			// Step 7 narrows the window by the arrow and help button widths so the arrow over the
			// help button stays clear.
			int w = canvasW - bm.tutorialArrow.getIntrinsicWidth() - gc.gameHelpBtn.getWidth() - 10;

			int h = drawWindow(canvas, text, x, headerHeigth, w, -1, popupPaint);
			gc.tutorialSkip.setX(x);;
			gc.tutorialNext.setX(x + w - gc.tutorialNext.getWidth());
			gc.tutorialSkip.setY(headerHeigth + h);
			gc.tutorialNext.setY(headerHeigth + h);
			if (tutorialAnimIndex % 5 == 0)
			{
				Rect bo = gc.gameHelpBtn.getBounds();
				x = bo.left;
				y = bo.top - bm.tutorialArrow.getIntrinsicHeight();
				bm.tutorialArrow.setBounds(x, y, x + bm.tutorialArrow.getIntrinsicWidth(), bo.top);
				bm.tutorialArrow.draw(canvas);
				tutorialAnimIndex = 0;
			}
			reDrawAll();
			tutorialAnimIndex++;
		}
		break;
		case 8:
		{
			x = 10;
			int w = canvasW - 20 * 2;
			int h = drawWindow(canvas, text, x, headerHeigth, w, -1, popupPaint);
			gc.tutorialSkip.setX(x);;
			gc.tutorialNext.setX(x + w - gc.tutorialNext.getWidth());
			gc.tutorialSkip.setY(headerHeigth + h);
			gc.tutorialNext.setY(headerHeigth + h);
			if (tutorialAnimIndex % 5 == 0)
			{
				// Arrows go over roll dice 1 to 3, that is the second through the fourth die.
				for (int i = 1; i < 4; i++)
				{
					Rect b = gc.getRollDices()[i].getBounds();
					bm.tutorialArrow.setBounds(b.left, b.top - bm.tutorialArrow.getIntrinsicHeight(), b.left + bm.tutorialArrow.getIntrinsicWidth(), b.top);
					bm.tutorialArrow.draw(canvas);
				}
				tutorialAnimIndex = 0;
			}
			reDrawAll();
			tutorialAnimIndex++;
		}
		break;
		case 9:
		{
			x = 10;
			int w = canvasW - 20 * 2;
			int h = drawWindow(canvas, text, x, headerHeigth, w, -1, popupPaint);
			gc.tutorialSkip.setX(x);;
			gc.tutorialNext.setX(x + w - gc.tutorialNext.getWidth());
			gc.tutorialSkip.setY(headerHeigth + h);
			gc.tutorialNext.setY(headerHeigth + h);
			if (tutorialAnimIndex % 5 == 0)
			{
				Rect bo = gc.rollButton.getBounds();
				x = bo.left;
				y = bo.top - bm.tutorialArrow.getIntrinsicHeight();
				bm.tutorialArrow.setBounds(x, y, x + bm.tutorialArrow.getIntrinsicWidth(), bo.top);
				bm.tutorialArrow.draw(canvas);
				tutorialAnimIndex = 0;
			}
			reDrawAll();
			tutorialAnimIndex++;
		}

		break;
		case 10:
		{
			x = 10;
			int w = canvasW - 20 * 2;
			int h = drawWindow(canvas, text, x, headerHeigth, w, -1, popupPaint);
			gc.tutorialSkip.setX(x);;
			gc.tutorialNext.setX(x + w - gc.tutorialNext.getWidth());
			gc.tutorialSkip.setY(headerHeigth + h);
			gc.tutorialNext.setY(headerHeigth + h);

			// Step 10 blinks faster, one frame in four, over the combination click object at index
			// 9.
			if (tutorialAnimIndex % 4 == 0)
			{
				Rect bo = gc.combinationClickObjects.get(9).getBounds();
				x = bo.left;
				y = bo.top - bm.tutorialArrow.getIntrinsicHeight();
				bm.tutorialArrow.setBounds(x, y, x + bm.tutorialArrow.getIntrinsicWidth(), bo.top);
				bm.tutorialArrow.draw(canvas);
				tutorialAnimIndex = 0;
			}
			reDrawAll();
			tutorialAnimIndex++;
		}
		break;
		case 11:
		{
			x = 10;
			int w = canvasW - 20 * 2;
			int h = drawWindow(canvas, text, x, headerHeigth, w, -1, popupPaint);
			gc.tutorialSkip.setX(x);
			gc.tutorialNext.setX(x + w - gc.tutorialNext.getWidth());
			gc.tutorialSkip.setY(headerHeigth + h);
			gc.tutorialNext.setY(headerHeigth + h);

			gc.tutorialNext.onDraw(canvas);
		}
		break;
		case 12:
		{
			x = 10;
			int w = canvasW - 20 * 2;
			int h = drawWindow(canvas, text, x, headerHeigth, w, -1, popupPaint);
			// The last step renames Next to the play label.
			gc.tutorialNext.setButtonName(StringsFromResource.PLAY);
			gc.tutorialSkip.setX(x);
			gc.tutorialNext.setX(x + w - gc.tutorialNext.getWidth());
			gc.tutorialSkip.setY(headerHeigth + h);
			gc.tutorialNext.setY(headerHeigth + h);

			gc.tutorialNext.onDraw(canvas);
		}
		break;
		}
		gc.tutorialSkip.onDraw(canvas);
	}

	/**
	 * Draws a framed rounded box with wrapped text and returns its height, so callers can place
	 * buttons right under it. The paint's color, style and stroke width are changed and not
	 * restored. Example: text size 20 and three lines give a line step of 25 and height 100; text
	 * starts at y+12, with baselines at y+32, y+57 and y+82.
	 */
	private int drawWindow(Canvas canvas, String text, int x, int y, int width, int height, Paint paint)
	{
		if (width == -1)
		{
			// width -1 asks for the widest line after wrapping at 1000 px; since width starts at
			// -1, any line with a positive measured width replaces it.
			ArrayList<String> measured = gc.wrap(text, paint, 1000);
			int w;
			for (String line : measured)
			{
				w = (int) paint.measureText(line);
				if (w > width)
					width = w;
			}

		}
		// Text wraps three text sizes narrower than the box, leaving one text size of left padding
		// plus room on the right.
		ArrayList<String> lines = gc.wrap(text, paint, (int) (width - paint.getTextSize() * 3));

		int textSize = (int) (5 + paint.getTextSize());
		if (height == -1)
			height = (lines.size() +1) * textSize;

		RectF rect = new RectF(x, y, x + width, y + height);
		// The inner outline is inset 2 px from the outer one, giving a double border.
		RectF rect2 = new RectF((int) (rect.left + 2.f), (int) (rect.top + 2.f), (int) (rect.right - 2.f), (int) (rect.bottom - 2.f));
		RectF rect3 = new RectF((int) (rect.left), (int) (rect.top), (int) (rect.right), (int) (rect.bottom));
		paint.setColor(0xffffdfb2);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(rect3, 5, 5, paint);

		paint.setStrokeWidth(3);
		paint.setColor(0xffffffff);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRoundRect(rect, 5, 5, paint);
		paint.setStrokeWidth(1);
		paint.setColor(0xffb59e7e);
		canvas.drawRoundRect(rect2, 5, 5, paint);
		paint.setStyle(Paint.Style.FILL);
		// The block of lines is centred vertically; each line is drawn one text size below its
		// top.
		int textY = y + (height - (lines.size() * textSize)) / 2;
		int textX = (int) (x + paint.getTextSize());

		paint.setColor(Color.BLACK);
		for (String line: lines)
		{
			canvas.drawText(line, textX, textY + paint.getTextSize(), paint);
			textY += textSize;
		}
		return height;
	}

	public void reDrawAll()
	{
		// Asks the next cached frame to redraw background, score dice and roll cup; the tutorial
		// arrow steps call this on every frame.
		drawBackground = true;
		drawScoreDices = true;
		drawRollCup = true;
	}

	private void drawExitDialog(Canvas canvas)
	{
		// The confirmation text gains an extra sentence when the dialog was opened from PLAY or
		// PAUSE.
		canvas.drawColor(0x80000000);
		String data = StringsFromResource.ALERT_MESSAGE_CONFIRM_EXIT;
		if (gc.oldStateGame == GameController.STATE.PLAY || gc.oldStateGame == GameController.STATE.PAUSE)
			data += StringsFromResource.ALERT_MESSAGE_CONFIRM_EXIT_LOSE;
		ArrayList<String> wrapped = gc.wrap(data, messagePaint, canvasW);
		int ind = 0;

		for (String ss : wrapped)
		{
			// Lines are stacked upward from the Yes button: the first baseline is yesY -
			// textSize×lines, and each next one is textSize lower, so the last sits one text size
			// above the button.
			canvas.drawText(ss, (canvasW - messagePaint.measureText(ss)) / 2, gc.exitGameYesBtn.getY() - (messagePaint.getTextSize() * wrapped.size()) + (messagePaint.getTextSize() * ind), messagePaint);
			ind++;
		}
		gc.exitGameNoBtn.onDraw(canvas);
		gc.exitGameYesBtn.onDraw(canvas);

	}

	public void clear()
	{
		// Hands cleanup to BitmapManager.onStop; nothing else here is released.
		bm.onStop();
	}

	/**
	 * Sizes and places the controller's pause, help, close-help, exit-dialog, game-over, chat and
	 * tutorial buttons, then calls initLevel. Example with canvasW 600: butW 300 and butH 100 make
	 * Yes span 100-300 and No 300-500, both centred vertically.
	 */
	public void init()
	{
		int butW = canvasW / 2;
		int butH = butW / 3;
		// This y for the pause buttons holds only until initLevel sets them a fifth of a button
		// higher.
		int vy = canvasH - butH;

		int menuBtnWH = canvasW / 5;
		gc.vContinue.setWidth(menuBtnWH);
		gc.vSound.setWidth(menuBtnWH);
		gc.vMenu.setWidth(menuBtnWH);
		gc.vContinue.setHeight(menuBtnWH);
		gc.vSound.setHeight(menuBtnWH);
		gc.vMenu.setHeight(menuBtnWH);
		gc.vContinue.setY(vy);
		gc.vSound.setY(vy);
		gc.vMenu.setY(vy);

		gc.vContinue.setNormalBitmap(bm.pauseContinueNormal);
		gc.vContinue.setPressedBitmap(bm.pauseContinuePressed);

		gc.vMenu.setNormalBitmap(bm.pauseMenuNormal);
		gc.vMenu.setPressedBitmap(bm.pauseMenuPressed);

		// When sound is enabled the sound button shows the "off" bitmap, and otherwise the "on"
		// bitmap.
		if (gc.isSoundEnabled)
		{
			gc.vSound.setNormalBitmap(bm.pauseSoundOff);
		}
		else
		{
			gc.vSound.setNormalBitmap(bm.pauseSoundOn);
		}

		gc.vContinue.setPaint(menuPaint);
		gc.vMenu.setPaint(menuPaint);
		gc.vSound.setPaint(menuPaint);

		gc.vContinue.setPaddingBottom(buttonPaddingBottom);
		gc.vMenu.setPaddingBottom(buttonPaddingBottom);
		gc.vSound.setPaddingBottom(buttonPaddingBottom);

		gc.vContinue.setPaddingTop(buttonPaddingTop);
		gc.vMenu.setPaddingTop(buttonPaddingTop);
		gc.vSound.setPaddingTop(buttonPaddingTop);

		Paint buttonPaint = new Paint();
		buttonPaint.setTextSize(res.getDimension(R.dimen.gm_tap_size));
		buttonPaint.setColor(res.getColor(R.color.gm_tap_color));
		buttonPaint.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_BOLD);
		gc.gameHelpBtn.setWidth(bm.helpButtonNormal.getWidth());
		gc.gameHelpBtn.setHeight(bm.helpButtonNormal.getWidth());
		gc.gameHelpBtn.setNormalBitmap(bm.helpButtonNormal);
		gc.gameHelpBtn.setPressedBitmap(bm.helpButtonPressed);
		gc.gameHelpBtn.setPaint(buttonPaint);
		gc.gameHelpBtn.setX(canvasW - gc.gameHelpBtn.getWidth());
		gc.gameHelpBtn.setY(bm.backgroundHeaderBitmap.getIntrinsicHeight() + backgorundElementsOffset);

		gc.gameCloseHelpBtn.setWidth(butH);
		gc.gameCloseHelpBtn.setHeight(butH);
		gc.gameCloseHelpBtn.setNormalBitmap(bm.closeHelpNormalBitmap);
		gc.gameCloseHelpBtn.setPressedBitmap(bm.closeHelpPressedBitmap);
		gc.gameCloseHelpBtn.setX(canvasW - gc.gameCloseHelpBtn.getWidth());
		gc.gameCloseHelpBtn.setY(0);
		gc.gameCloseHelpBtn.setPaint(buttonPaint);
		gc.exitGameYesBtn.setWidth(butW- butH);
		gc.exitGameYesBtn.setHeight(butH);
		gc.exitGameYesBtn.setNormal9PatchBitmap(res, bm.buttonNormalBitmap);
		gc.exitGameYesBtn.setPressed9PatchBitmap(res, bm.buttonPressedBitmap);
		gc.exitGameYesBtn.setX(butH);
		gc.exitGameYesBtn.setY(canvasH / 2);
		gc.exitGameYesBtn.setPaint(buttonPaint);
		gc.exitGameYesBtn.setPaddingBottom(buttonPaddingBottom);
		gc.exitGameYesBtn.setPaddingTop(buttonPaddingTop);
		gc.exitGameNoBtn.setWidth(butW- butH);
		gc.exitGameNoBtn.setHeight(butH);
		gc.exitGameNoBtn.setNormal9PatchBitmap(res, bm.buttonNormalBitmap);
		gc.exitGameNoBtn.setPressed9PatchBitmap(res, bm.buttonPressedBitmap);
		gc.exitGameNoBtn.setX(canvasW - butH - gc.exitGameNoBtn.getWidth());
		gc.exitGameNoBtn.setY(canvasH / 2);
		gc.exitGameNoBtn.setPaint(buttonPaint);
		gc.exitGameNoBtn.setPaddingBottom(buttonPaddingBottom);
		gc.exitGameNoBtn.setPaddingTop(buttonPaddingTop);

		// The game-over panel covers the middle half of the screen height at full width.
		gameOverBgRect.left = 0;
		gameOverBgRect.top = canvasH/4;
		gameOverBgRect.right = canvasW ;
		gameOverBgRect.bottom = gameOverBgRect.top + canvasH/2;
		int leftButtonX = canvasW / 12;
		int center = canvasW / 2;

		Rect gmc = new Rect();
		gmc.left = leftButtonX;
		// Game-over buttons start half a button above the panel's bottom, so they straddle its
		// lower edge; restart takes the left half and menu the right.
		gmc.top = gameOverBgRect.bottom - butH / 2;
		gmc.right = center;
		gmc.bottom = gmc.top + butH;

		Paint gmp = new Paint();
		gmp.setTextSize(res.getDimension(R.dimen.gm_tap_size));
		gmp.setColor(res.getColor(R.color.gm_tap_color));
		gmp.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_BOLD);

		Rect gmr = new Rect();
		gmr.left = leftButtonX;
		gmr.top = gameOverBgRect.bottom - butH / 2;
		gmr.right = center;
		gmr.bottom = gmr.top + butH;

		gc.gameOverRestartBtn.setNormal9PatchBitmap(res, bm.buttonNormalBitmap);
		gc.gameOverRestartBtn.setBounce(gmr);
		gc.gameOverRestartBtn.setPaint(gmp);
		gc.gameOverRestartBtn.setDrawName(true);
		gc.gameOverRestartBtn.setPaddingBottom(buttonPaddingBottom);
		gc.gameOverRestartBtn.setPaddingTop(buttonPaddingTop);

		Rect gmmb = new Rect();
		gmmb.left = center;
		gmmb.top = gmc.top;
		gmmb.right = canvasW - leftButtonX;
		gmmb.bottom = gmc.top + butH;

		gc.gameOverMenuBtn.setNormal9PatchBitmap(res, bm.buttonNormalBitmap);
		gc.gameOverMenuBtn.setBounce(gmmb);
		gc.gameOverMenuBtn.setPaint(gmp);
		gc.gameOverMenuBtn.setDrawName(true);
		gc.gameOverMenuBtn.setPaddingBottom(buttonPaddingBottom);
		gc.gameOverMenuBtn.setPaddingTop(buttonPaddingTop);

		gc.chatBtn.setNormalBitmap(bm.chatBtnNormalBitmap);
		gc.chatBtn.setPressedBitmap(bm.chatBtnNormalBitmap);
		// Chat sits 5 px left of the help button on the same row.
		gc.chatBtn.setX(gc.gameHelpBtn.getX() - bm.chatBtnNormalBitmap.getWidth() - 5);
		gc.chatBtn.setY(gc.gameHelpBtn.getY());
		gc.chatBtn.setWidth(bm.chatBtnNormalBitmap.getWidth());
		gc.chatBtn.setHeight(bm.chatBtnNormalBitmap.getHeight());

		gc.tutorialSkip.setNormal9PatchBitmap(res, bm.buttonNormalBitmap);
		gc.tutorialNext.setNormal9PatchBitmap(res, bm.buttonNormalBitmap);

		initLevel();
	}

	/**
	 * Расчитываем расположение всех игровых элементов и сохраняем их
	 * координаты, для предотвращения дублирования просчета при отрисовке.
	 */
	public void initLevel()
	{
		// Computes all play-screen geometry from canvasW and canvasH, positions the roll dice and
		// roll button, prepares the help table, then creates the cache bitmap. Things that depend
		// on earlier results (dicesX before setRollDicesPositions, resultArea before playerRect
		// and the roll button) are computed in this order.
		Utils.logI(getClass(), "initLevel()");
		// With no roll dice bitmaps nothing is laid out and no cache is created, so draw() keeps
		// skipping frames.
		if (bm.rollDices.isEmpty())
			return;
		bm.backgroundBitmap.setBounds(0, 0, canvasW, canvasH);

		// Centres seven dice widths with six gaps. Example: canvasW 600, dice 60, gap 10 gives
		// (600-480)/2 = 60.
		line1X = (canvasW - (bm.diceHeight * 7 + headerOptionsOffset * 6)) / 2;
		line1Y = headerPaddingTop;
		line2X = line1X;
		line2Y = bm.backgroundHeaderBitmap.getIntrinsicHeight() - headerPaddingBottom - bm.diceHeight;

		dicesBgRect.set(0, canvasH - bm.dicesBgBitmap.getIntrinsicHeight(), canvasW, canvasH);
		bm.dicesBgBitmap.setBounds(dicesBgRect);

		int diceW = bm.dices_normal_border.getHeight();
		diceMargin = diceW / 3;
		// Centres dicesNr slots of die+margin. Example: die 60, margin 20, 5 dice, canvasW 600
		// gives 100.
		dicesX = (canvasW - (diceMargin + diceW) * Constants.dicesNr) / 2;
		// Equals the strip top plus (strip height − die height)/2, which centres the first die
		// vertically in the strip.
		dicesY = dicesBgRect.bottom - ((dicesBgRect.height() + (bm.rollDices.get(0).getHeight())) / 2);

		// The table area takes the left 70% of the width, between the header and the dice strip,
		// with offset gaps.
		resultArea.set(0, bm.backgroundHeaderBitmap.getIntrinsicHeight() + backgorundElementsOffset, (canvasW * 7) / 10, dicesBgRect.top - backgorundElementsOffset);

		bm.resultTableArea.setBounds(resultArea);


		resultAreaMarginLR = (resultArea.width() / 15);
		resultAreaMarginTB = (resultArea.height() / 12);

		result.set(resultArea.left + resultAreaMarginLR / 2, resultArea.top + resultAreaMarginTB,
				resultArea.right - resultAreaMarginLR,
				resultArea.bottom - resultAreaMarginTB / 2);
		

		players.set(result.left, resultArea.top + resultAreaMarginTB / 3, result.right, resultArea.top + resultAreaMarginTB * 3 / 4);
		bm.playersArea.setBounds(players);

		// Score columns start halfway across result, less half a margin; the left part holds the
		// row labels.
		rezValueX = result.left + (result.width() - resultAreaMarginLR) / 2;
		firstLineY = result.top;
		// Integer division can leave a few pixels unused. Example: 452 px of table gives
		// lineHeight 30 and lastLineY = firstLineY + 450.
		lineHeight = (result.bottom - firstLineY) / TOTAL_LINES;
		lastLineY = firstLineY + (lineHeight * TOTAL_LINES);

		// The player panel starts canvasW/20 right of the three-quarter mark and runs from below
		// the help button to the canvas edge.
		playerRect.set(canvasW * 3 / 4 + canvasW / 20, gc.gameHelpBtn.getBounds().bottom + backgorundElementsOffset, canvasW, gc.gameHelpBtn.getBounds().bottom + lineHeight * 2);

		Bitmap bit = bm.rollCups.get(0);
		gc.rollButton.setNormalBitmap(bit);
		gc.rollButton.setWidth(bit.getWidth());
		gc.rollButton.setHeight(bit.getHeight());
		// Roll button sits one ninth of its width in from the right and one ninth of its height
		// above the table area bottom. Example: 90 wide puts it at canvasW-100.
		gc.rollButton.setX(canvasW - ((bit.getWidth() * 10) / 9));

		gc.rollButton.setY(resultArea.bottom - ((bit.getHeight() * 10) / 9));
		bm.countCircle.setBounds(//
				(int) (gc.rollButton.getBounds().left + (gc.rollButton.getWidth() - res.getDimension(R.dimen.roll_counter_leftOffset)) / 2),//
				(int) (gc.rollButton.getBounds().bottom - res.getDimension(R.dimen.roll_counter_height)), //
				(int) (gc.rollButton.getBounds().left + (gc.rollButton.getWidth() + res.getDimension(R.dimen.roll_counter_rightOffset)) / 2), //
				gc.rollButton.getBounds().bottom//
				);

		// The foot fills the rest of the game-over rect below the head bitmap.
		bm.gameOverFoot.setBounds(gameOverBgRect.left, gameOverBgRect.top + bm.gameOverHead.getHeight(), gameOverBgRect.right, gameOverBgRect.bottom);

		// help table
		int tempWidth = 0;
		int[] tempAr = res.getIntArray(R.array.help_width_percent);

		// Every width but the last comes from a percentage entry, and the last column takes the
		// remainder, so the four sum to canvasW-10. Example: canvasW 610 with 30, 20, 25 gives
		// 180, 120, 150 and 150; the last entry of the array is not read.
		for (int i = 0; i < tempAr.length - 1; i++)
		{
			int width = ((canvasW - 10) * tempAr[i] / 100);
			helpColumnWidths[i] = width;
			tempWidth += width;
		}
		helpColumnWidths[helpColumnWidths.length - 1] = (canvasW - 10 - tempWidth);

		// The table area starts below the close-help button and is as tall as the screen less that
		// button.
		helpTable.init(helpColumnWidths, canvasH - gc.gameCloseHelpBtn.getHeight(), 5, gc.gameCloseHelpBtn.getHeight(), helpBorderOffset);

		setRollDicesPositions();

		// Created after layout; from here on draw() renders frames, and each call replaces the
		// previous cache.
		cachedBitmap = Bitmap.createBitmap(canvasW, canvasH, Bitmap.Config.RGB_565);
		cacheCanvas = new Canvas(cachedBitmap);

		progresW = canvasW - (progresPaddingL + progresPaddingR);
		bm.backgroundHeaderBitmap.setBounds(0, 0, canvasW, headerHeigth);

		int butH = canvasW / 5;
		// Overrides the y from init(), leaving a fifth of a button height below the pause row.
		int vy = canvasH - butH - (butH / 5);
		gc.vContinue.setY(vy);
		gc.vSound.setY(vy);
		gc.vMenu.setY(vy);

		gc.tutorialNext.setWidth(butH);
		gc.tutorialNext.setHeight(((int) (butH * 0.75)));
		gc.tutorialSkip.setWidth(butH);
		gc.tutorialSkip.setHeight((int) (butH * 0.75));

	}

	private void setRollDicesPositions()
	{
		int size = gc.getRollDices().length;
		// Dice are placed left to right: the first at dicesX, each next at the previous die's
		// right edge plus diceMargin, all at dicesY. Example: dicesX 100, die 60, margin 20 gives
		// 100, 180, 260. The loop stops at the first null die.
		for (int j = 0; j < size; j++)
		{
			RollDiceClickObject dice = gc.getRollDices()[j];
			if (dice == null)
				break;
			if (j == 0)
			{
				dice.setX(dicesX);
				dice.setY(dicesY);
			}
			else
			{
				dice.setX(gc.getRollDices()[j - 1].getX() + gc.getRollDices()[j - 1].getWidth() + diceMargin);
				dice.setY(dicesY);

			}

		}
	}

	public Table getHelpTable()
	{
		// Returns the one instance created in the constructor, so callers see the layout set by
		// initLevel.
		return helpTable;
	}
}
