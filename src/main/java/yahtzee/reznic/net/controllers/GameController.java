/*
 * Runs one dice-game screen, with or without a network opponent. The controller owns the board,
 * the drawer, every on-screen button and the sound pool, and runs a loop on its own thread that
 * detects game over and draws each frame. Touches are routed by the screen state to the buttons,
 * whose listeners either change the board directly or pass the action to gameModule. Roll and star
 * animations report back through onRollAnimFinish and onStarAnimFinish, which move the turn on.
 * The expected order is: constructor, setGameModule, onInit (starts the loop), onShow (loads
 * sounds, sets LOADED), surfaceChanged (layout), then initLevel; onDestroy stops the loop, and the
 * thread then releases resources itself.
 */
package yahtzee.reznic.net.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import framework.reznic.net.banner.BannerClickObject;
import framework.reznic.net.manager.SettingsManagerAPI;
import framework.reznic.net.view.FPS;
import framework.reznic.net.widgets.ClickObject;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.acra.ErrorReporter;

import yahtzee.reznic.net.R;
import yahtzee.reznic.net.YahtzyActivity;
import yahtzee.reznic.net.anim.RollAnimation;
import yahtzee.reznic.net.anim.StarAnimation;
import yahtzee.reznic.net.core.Board;
import yahtzee.reznic.net.core.RollButton;
import yahtzee.reznic.net.core.objects.Combination;
import yahtzee.reznic.net.core.objects.Dice;
import yahtzee.reznic.net.core.objects.Player;
import yahtzee.reznic.net.managers.BitmapManager;
import yahtzee.reznic.net.managers.OpenFeintManager;
import yahtzee.reznic.net.managers.SettingsManager;
import yahtzee.reznic.net.objects.UserModel;
import yahtzee.reznic.net.onlinemodule.GameModule;
import yahtzee.reznic.net.utils.Constants;
import yahtzee.reznic.net.utils.StringsFromResource;
import yahtzee.reznic.net.utils.Utils;
import yahtzee.reznic.net.view.GameView;
import yahtzee.reznic.net.widget.RollDiceClickObject;
import yahtzee.reznic.net.widget.ScoreDiceClickObject;

public class GameController implements Runnable, RollAnimation.IAnimResponder, StarAnimation.IStarAnimResponder {

    /**
     * Screen-level state. onTouchEvent switches on it to decide which buttons may receive a touch,
     * and run checks for game over only while it is PLAY. setStateGame keeps the previous value in
     * oldStateGame unless the value being left is PAUSE.
     */
    public static enum STATE {
        INIT, LOADED, PLAY, PAUSE, READY, WAIT_USERS, GAME_OVER, OPPONENT_EXIT, EXIT_GAME_DIALOG
    }

    /**
     * Whose turn it is. Roll, hold and score taps work only in MY_MOVE. ROLL_ANIM is set while the
     * dice animate, so taps are ignored until onRollAnimFinish chooses the next value.
     */
    public static enum STATE_MOVE {
        INIT, MY_MOVE, OPPONENT_MOVE, ROLL_ANIM
    }

    private Board board;
    private Context context;
    private GameView gameView;
    private UserModel model;
    private BitmapManager bm;
    public GameModule gameModule;
    private boolean online;
    /**
     * Start of the current move in milliseconds, moved back by any time already used (see
     * startTimer). Zero means no timer is running, and getMoveTimeProc then reports 0.
     */
    private long moveTime = 0;
    /**
     * Paces the game loop. Each iteration calls startIteration, draws only when isFramePossible,
     * then calls compensate.
     */
    private final FPS fps = new FPS(20);
    private Thread gameThread;
    /**
     * Loop condition for run. endThread clears it, and the thread then leaves the loop and calls
     * clearData itself.
     */
    private boolean running;
    public GameDrawer gameDrawer;
    /**
     * Tutorial position, starting at 1. Next moves through 1-5 and 11. Roll moves 6 to 7 and 9 to
     * 10, closing help moves 7 to 8, a matching hold moves 8 to 9, and scoring the small straight
     * moves 10 to 11.
     */
    public int tutorialStep = 1;
    public boolean isTutorial;
    public STATE_MOVE stateMove = STATE_MOVE.INIT;
    public STATE stateGame = STATE.INIT;
    /**
     * State that Continue (vContinue) and the exit dialog's No button return to.
     */
    public STATE oldStateGame;

    /**
     * One button per combination of this device's player, rebuilt by fillCombinationsDices.
     * onSelectCombination looks a button up using the combination type as the list index, so the
     * list order must follow the types.
     */
    public CopyOnWriteArrayList<ScoreDiceClickObject> combinationClickObjects;
    /**
     * One hold button per roll dice, sized by Constants.dicesNr and filled by initRollDices.
     * fillRolls and onTouchEvent expect every slot to be filled.
     */
    private RollDiceClickObject[] rollClickObject;

    public ClickObject gameOverMenuBtn;

    public ClickObject gameOverRestartBtn;

    public ClickObject exitGameYesBtn;
    public ClickObject exitGameNoBtn;

    public ClickObject vContinue = new ClickObject();
    public ClickObject vSound = new ClickObject();
    public ClickObject vMenu = new ClickObject();

    public RollButton rollButton;
    public ClickObject gameHelpBtn;
    public ClickObject gameCloseHelpBtn;


    public ClickObject chatBtn;


    public ClickObject tutorialNext;
    public ClickObject tutorialSkip;
    private boolean isVisibleChat;


    /**
     * Sample ids for the six hold sounds, indexed by dice type 0-5 and played when a dice is
     * tapped.
     */
    public int[] audioStreamHold = new int[6];
    public int audioStreamRoll;
    public int audioStreamYouMove;
    public int audioStreamScore;
    private int audioStreamBonus;
    private int audioStreamYahtzee;
    public int audioStreamGameOver;
    public int audioStreamWinner;
    /**
     * Static and shared by all instances, but set up again by each constructor call. It is passed
     * to every score button for drawing numbers.
     */
    private static Paint scorePaint;

    /**
     * Created in initSound and released, then set to null, in clearData.
     */
    private SoundPool player;

    /**
     * Read from the saved settings and flipped by the sound button. initSound also forces it off
     * for the session if the pool cannot be set up; that is not saved.
     */
    public boolean isSoundEnabled;

    private SettingsManager settingsManager;

    /**
     * Builds the board, drawer, paint and all fixed buttons with their listeners. It neither
     * starts the loop nor loads sounds; onInit and onShow do that. Listeners that call gameModule
     * need setGameModule to have run first.
     */
    public GameController(GameView gameview, SurfaceHolder surfaceHolder, Context context) {
        this.gameView = gameview;
        this.context = context;
        model = UserModel.getInstance();
        bm = BitmapManager.getInstance();
        rollClickObject = new RollDiceClickObject[Constants.dicesNr];
        combinationClickObjects = new CopyOnWriteArrayList<>();

        board = new Board();
        gameDrawer = new GameDrawer(this, surfaceHolder, context);
        settingsManager = new SettingsManager(context);
        scorePaint = new Paint();
        scorePaint.setColor(Color.WHITE);
        scorePaint.setTextSize(context.getResources().getDimension(R.dimen.score_text_size));
        scorePaint.setStrokeWidth(1);
        scorePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        scorePaint.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);
        scorePaint.setAntiAlias(true);

        // Read once here; later changes come only through the sound button.
        isSoundEnabled = settingsManager.getSound();

        // Resumes the state saved before the pause. setStateGame does not overwrite oldStateGame
        // while leaving PAUSE, so the value from before the pause is still there.
        vContinue.setOnClickListener(new ClickObject.OnTouchListener() {

            @Override
            public void onClickObjectPressed(ClickObject button) {
                YahtzyActivity.mediaPlayer.start();
                setStateGame(oldStateGame);

            }
        });

        // Icon chosen from the current flag. The toggle listener below uses the same mapping, so
        // the icon stays in step after each tap.
        if (isSoundEnabled) {
            vSound.setNormalBitmap(bm.pauseSoundOff);
        } else {
            vSound.setNormalBitmap(bm.pauseSoundOn);
        }
        vSound.setOnClickListener(new ClickObject.OnTouchListener() {

            @Override
            public void onClickObjectPressed(ClickObject button) {
                YahtzyActivity.mediaPlayer.start();
                // Flips the flag and saves it at once, so the choice outlasts this screen.
                isSoundEnabled = (!isSoundEnabled);
                settingsManager.setSound(isSoundEnabled);
                if (isSoundEnabled) {
                    vSound.setNormalBitmap(bm.pauseSoundOff);

                } else {
                    vSound.setNormalBitmap(bm.pauseSoundOn);
                }
            }
        });
        // Online, Menu asks for confirmation through the exit dialog. Offline, it returns to the
        // responder with code 1 at once.
        vMenu.setOnClickListener(new ClickObject.OnTouchListener() {

            @Override
            public void onClickObjectPressed(ClickObject button) {
                YahtzyActivity.mediaPlayer.start();
                if (online) {
                    setStateGame(STATE.EXIT_GAME_DIALOG);
                } else {
                    gameView.getResponder().onReturn(1);
                }
            }
        });
        // Game-over Menu button. Online, it returns with code 2 only when both the screen and the
        // board are over; otherwise it opens the exit dialog.
        gameOverMenuBtn = new ClickObject(
                StringsFromResource.MENU_BUTTON);
        gameOverMenuBtn.setOnClickListener(new ClickObject.OnTouchListener() {

            @Override
            public void onClickObjectPressed(ClickObject button) {
                YahtzyActivity.mediaPlayer.start();
                if (online) {
                    if (stateGame == GameController.STATE.GAME_OVER && board.gameOver) {
                        gameView.getResponder().onReturn(2);
                    } else {
                        setStateGame(STATE.EXIT_GAME_DIALOG);
                    }
                } else {
                    gameView.getResponder().onReturn(1);
                }
            }
        });

        gameOverRestartBtn = new ClickObject(
                (StringsFromResource.GM_RESTART_BUTTON));
        // Restart works only offline; online the button does nothing.
        gameOverRestartBtn.setOnClickListener(new ClickObject.OnTouchListener() {

            @Override
            public void onClickObjectPressed(ClickObject button) {
                YahtzyActivity.mediaPlayer.start();
                if (!online) {
                    restart();
                }
            }
        });

        exitGameYesBtn = new ClickObject(
                (StringsFromResource.ALERT_BUTTON_YES));
        // Confirms leaving an online game by sending byte 4 to the server, then returning with
        // code 2. Offline it does nothing.
        exitGameYesBtn.setOnClickListener(new ClickObject.OnTouchListener() {

            @Override
            public void onClickObjectPressed(ClickObject button) {
                YahtzyActivity.mediaPlayer.start();
                if (online) {
                    gameModule.sendDataToServer((byte) 4);
                    gameView.getResponder().onReturn(2);
                }
            }
        });

        exitGameNoBtn = new ClickObject(
                (StringsFromResource.ALERT_BUTTON_NO));
        // Cancels the exit dialog by going back to the state saved before it opened.
        exitGameNoBtn.setOnClickListener(new ClickObject.OnTouchListener() {

            @Override
            public void onClickObjectPressed(ClickObject button) {
                YahtzyActivity.mediaPlayer.start();
                if (online) {
                    setStateGame(oldStateGame);
                }
            }
        });

        rollButton = new RollButton(this);
        // The roll is handed to gameModule and taken only on this device's move. In the tutorial,
        // only steps 6 and 9 accept a roll, each moving to the next step; any other step ignores
        // the tap.
        rollButton.setOnClickListener(new ClickObject.OnTouchListener() {

            @Override
            public void onClickObjectPressed(ClickObject button) {
                if (stateMove == STATE_MOVE.MY_MOVE) {


                    if (isTutorial) {
                        if (tutorialStep == 6) {
                            gameModule.onRollEvent();
                            tutorialStep = 7;
                        } else if (tutorialStep == 9) {
                            gameModule.onRollEvent();
                            tutorialStep = 10;
                        }
                    } else {
                        gameModule.onRollEvent();
                    }
                }
            }
        });


        gameHelpBtn = new ClickObject();
        // Opens the help table. In the tutorial this works only at step 7, which is the step that
        // asks for it.
        gameHelpBtn.setOnClickListener(new ClickObject.OnTouchListener() {
            @Override
            public void onClickObjectPressed(ClickObject button) {
                YahtzyActivity.mediaPlayer.start();
                if (isTutorial) {
                    if (tutorialStep == 7) {
                        gameDrawer.isHelp = true;
                    }
                } else {
                    gameDrawer.isHelp = true;
                }

            }
        });

        gameCloseHelpBtn = new ClickObject();
        // Closes help and redraws. If the tutorial is waiting at step 7, this moves it to 8.
        gameCloseHelpBtn.setOnClickListener(new ClickObject.OnTouchListener() {
            @Override
            public void onClickObjectPressed(ClickObject button) {
                gameDrawer.isHelp = false;
                if (isTutorial) {
                    if (tutorialStep == 7) {
                        tutorialStep = 8;
                    }
                }
                gameDrawer.reDrawAll();
            }
        });

        chatBtn = new ClickObject();
        // Online only. Sets isVisibleChat so that the next touch anywhere hides the chat in
        // onTouchEvent.
        chatBtn.setOnClickListener(new ClickObject.OnTouchListener() {

            @Override
            public void onClickObjectPressed(ClickObject button) {
                if (online) {
                    gameModule.onChatButtonPressed();
                    isVisibleChat = true;
                }
            }
        });


        tutorialNext = new ClickObject(StringsFromResource.NEXT);
        tutorialNext.setOnClickListener(new ClickObject.OnTouchListener() {
            @Override
            public void onClickObjectPressed(ClickObject button) {
                if (isTutorial) {
                    // Next advances steps 1 to 5 and step 11. Steps 6 to 10 advance only through
                    // the roll, help, hold and score actions. Step 12 ends the tutorial and reloads
                    // the level.
                    if (tutorialStep > 5 && tutorialStep != 11) {
                        if (tutorialStep == 12) {
                            model.setTutorialPlay(false);
                            initLevel();
                        }
                    } else {
                        tutorialStep++;
                    }
                }
            }
        });


        tutorialSkip = new ClickObject(StringsFromResource.SKIP);
        // Skip ends the tutorial from any step and reloads the level as a normal game.
        tutorialSkip.setOnClickListener(new ClickObject.OnTouchListener() {
            @Override
            public void onClickObjectPressed(ClickObject button) {
                if (isTutorial) {
                    model.setTutorialPlay(false);
                    initLevel();
                }
            }
        });


    }

    /**
     * Loads all thirteen samples and keeps the returned ids for playSound. If any step throws,
     * sound is turned off for this session.
     */
    private void initSound() {

        Utils.logI(getClass(), "****Init Sound****");

        try {
            // A pool of at most five streams playing at once, on the music stream. SoundPool loads
            // samples asynchronously, so a play before loading finishes stays silent.
            player = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

            audioStreamHold[0] = player.load(context, R.raw.dice1, 1);
            audioStreamHold[1] = player.load(context, R.raw.dice2, 1);
            audioStreamHold[2] = player.load(context, R.raw.dice3, 1);
            audioStreamHold[3] = player.load(context, R.raw.dice4, 1);
            audioStreamHold[4] = player.load(context, R.raw.dice5, 1);
            audioStreamHold[5] = player.load(context, R.raw.dice6, 1);
            audioStreamRoll = player.load(context, R.raw.roll, 1);
            audioStreamYouMove = player.load(context, R.raw.move, 1);
            audioStreamScore = player.load(context, R.raw.combination, 1);
            audioStreamBonus = player.load(context, R.raw.bonus, 1);
            audioStreamYahtzee = player.load(context, R.raw.yahtzee, 1);
            audioStreamGameOver = player.load(context, R.raw.losemid, 1);
            audioStreamWinner = player.load(context, R.raw.winmid, 1);
        } catch (Exception e) {
            isSoundEnabled = false;
        }

    }

    /**
     * Stores the new canvas size before gameDrawer.initLevel, so the drawer lays out against the
     * current surface size.
     */
    private void initDisplay(int width, int height) {
        Utils.logI(getClass(), "initDisplay " + width + "x" + height);
        gameDrawer.canvasW = width;
        gameDrawer.canvasH = height;
        gameDrawer.initLevel();
    }

    /**
     * Enters INIT and starts the loop thread. Each call creates a new Thread.
     */
    public void onInit() {
        setStateGame(STATE.INIT);
        startThread();
    }

    /**
     * Loads sounds, lets the drawer set itself up, reads the online flag, then marks the screen
     * LOADED.
     */
    public void onShow() {
        Utils.logI(getClass(), "onShow()");
        initSound();
        init();
        setStateGame(STATE.LOADED);
    }

    private void init() {
        gameDrawer.init();
        online = model.isOnline();
    }

    /**
     * Offline restart. Going to INIT first stops the loop's game-over check, which runs only in
     * PLAY, from firing while board.gameOver is still true. Players are reset, queued stars
     * dropped, dice shown blank, and the winner cleared before returning to PLAY. stateMove is not
     * changed here.
     */
    public void restart() {
        setStateGame(GameController.STATE.INIT);
        for (Player pl : board.getPlayers()) {
            pl.resetAll();
        }
        gameDrawer.starAnimation.clear();
        fillRolls(true);
        board.gameOver = false;
        board.winnerID = "";
        setStateGame(GameController.STATE.PLAY);
    }

    /**
     * Clears the board, redoes the drawer layout and rebuilds the hold buttons. Online, nothing
     * more happens; players and state come in later. Offline, it restores a saved game if the
     * settings ask for one, otherwise it starts a fresh single-player board.
     */
    public void initLevel() {
        isTutorial = model.isTutorialPlay();
        board.clearBoard();
        online = model.isOnline();
        gameDrawer.initLevel();
        initRollDices();
        if (!online) {
            //restore or load def

            boolean loadDefault = true;
            // The restore flag is reset before reading, so a read that throws is not tried again
            // on the next load.
            if (settingsManager.getRestoredState() == SettingsManagerAPI.RestoreState.GAME_VIEW) {
                settingsManager.setRestoredState(SettingsManagerAPI.RestoreState.NONE);
                try {
                    settingsManager.readBoard(board);
                    loadDefault = false;
                    Player pl = board.getPlayer(Constants.DEVICE_ID);
                    if (pl != null) {
                        // Full alpha (255) means rolls are left; 125 shows the button dimmed.
                        if (pl.canRoll()) {
                            rollButton.setAlpha(255);
                        } else {
                            rollButton.setAlpha(125);
                        }
                        board.setCurrentMoveID(Constants.DEVICE_ID);
                        board.highliteCombinations(pl);
                        fillCombinationsDices();
                        // The counter holds the rolls left. At 3 none has been used this turn, so
                        // the dice are drawn blank rather than with faces.
                        if (pl.getRollCounter() == 3) {
                            fillRolls(true);
                        } else {
                            fillRolls(false);
                        }
                        gameDrawer.myMove = true;
                        setStateMove(STATE_MOVE.MY_MOVE);
                        setStateGame(STATE.PLAY);
                    }
                } catch (Exception e) {
                    Utils.logE(getClass(), e);
                }
            }
            if (loadDefault) {
                Utils.logI(getClass(), "loadDefault");
                // A fresh game has only this device's player, named from the settings.
                Player pl = new Player(Constants.DEVICE_ID, settingsManager.getUserName(), 0);
                addPlayer(pl);
                board.initOfflineLevel();
                fillCombinationsDices();
                setStateGame(STATE.PLAY);
                // The two-argument setStateMove does nothing unless the game is in PLAY, so it
                // must come after setStateGame(PLAY). It sets the roll counter to 3.
                setStateMove(STATE_MOVE.MY_MOVE, Constants.DEVICE_ID);
            }
        }

        Utils.logD(getClass(), "------ INIT LEVEL ------");
        Utils.logD(getClass(), "online: " + online);
        Utils.logD(getClass(), board.toString());
        Utils.logD(getClass(), "------ INIT LEVEL ------");
    }

    /**
     * Makes one hold button per board roll dice, all on the row at dicesY. The first sits at
     * dicesX and each next one starts after the previous width plus diceMargin: with dicesX 10,
     * width 60 and margin 5, x is 10, 75, 140 and so on. initLevel calls gameDrawer.initLevel
     * first, so these layout values are current.
     */
    public void initRollDices() {
        Dice[] dices = board.getRollDices();
        for (int i = 0; i < dices.length; i++) {
            final Dice dice = dices[i];
            RollDiceClickObject temp = new RollDiceClickObject(dice);
            Bitmap b = bm.nullDiceBitmap;
            temp.setIndex(i);

            temp.setNormalBitmap(b);
            temp.setNormalMargin(bm.diceNormalBitmap);
            temp.setSelectedMargin(bm.diceSelectedBitmap);
            temp.setWidth(b.getWidth());
            temp.setHeight(b.getHeight());//целый размер кнопки, чтобы хранить границы
            if (i == 0) {
                temp.setX(gameDrawer.dicesX);
                temp.setY(gameDrawer.dicesY);
            } else {
                // placed right after the previous dice
                temp.setX(rollClickObject[i - 1].getX()
                        + rollClickObject[i - 1].getWidth() + gameDrawer
                        .diceMargin);
                temp.setY(gameDrawer.dicesY);


            }
            // Hit rectangle for the button, fixed from the position just set.
            final Rect button = new Rect(temp.getX(), temp.getY(), temp.getX()
                    + temp.getWidth(), temp.getY() + temp.getHeight());
            temp.setBounce(button);

            temp.setOnClickListener(new ClickObject.OnTouchListener() {

                @Override
                public void onClickObjectPressed(ClickObject button) {
                    // In the tutorial, holds are taken only at step 8. A dice of type 5 plays its
                    // sound but is not toggled, and once the board's encoded dice value equals the
                    // fixed value the step moves to 9. Outside the tutorial, an online hold goes
                    // to the server and leaves the board unchanged, while offline it toggles on
                    // the board directly.
                    if (isTutorial) {
                        if (tutorialStep == 8) {
                            RollDiceClickObject dice = ((RollDiceClickObject) button);
                            playSound(audioStreamHold[dice.getDice().getType()]);
                            if (dice.getDice().getType() != 5) {
                                board.rollDiceClicked(dice.getIndex());
                            }
                            if (board.getRollDicesValue() == 376261) {
                                tutorialStep = 9;
                            }
                        }
                    } else {
                        RollDiceClickObject dice = ((RollDiceClickObject) button);
                        playSound(audioStreamHold[dice.getDice().getType()]);
                        if (online) {
                            gameModule.onHoldEvent(dice.getIndex());
                        } else {
                            board.rollDiceClicked(dice.getIndex());
                        }
                    }

                }
            });

            rollClickObject[i] = temp;
        }
    }

    /**
     * Rebuilds the score buttons from this device's combinations; with none, the list stays empty.
     * Buttons before UPPER_RESULTS go on row 1 from line1X, and the rest on row 2 from line2X,
     * each stepping by the bitmap width plus headerOptionsOffset. For example, with width 50 and
     * offset 10, button i on a row sits 60*i pixels from that row's start.
     */
    public void fillCombinationsDices() {
        Utils.logI(getClass(), "fillCombinationsDices");
        combinationClickObjects.clear();

        if (!board.getMyCombinations().isEmpty()) {
            CopyOnWriteArrayList<Combination> myCombinations = board.getMyCombinations();
            int size = myCombinations.size();
            for (int i = 0; i < size; i++) {
                final Combination comb = myCombinations.get(i);
                ScoreDiceClickObject scoreDiceCl = new ScoreDiceClickObject(comb, scorePaint, gameDrawer.circleRadius, context.getResources());
                Bitmap normalBitmap = bm.getDiceBitmap(comb.getType());
                scoreDiceCl.setNormalBitmap(normalBitmap);
                scoreDiceCl.setScoreNormalBorderBitmap(bm.getDiceBorderBitmap(comb.getType(),
                        Constants.STATES.NORMAL, 1));
                scoreDiceCl.setScoreHighlightedBorderBitmap(bm.getDiceBorderBitmap(comb
                        .getType(), Constants.STATES.HIGHLIGHTED, 1));

                scoreDiceCl.setScoreSellectedBorderBitmapBottom(bm.getDiceBorderBitmap(
                        comb.getType(), Constants.STATES.SCORED, 1));
                scoreDiceCl.setScoreSellectedBorderBitmapTop(bm.getDiceBorderBitmap(
                        comb.getType(), Constants.STATES.SCORED, 2));
                scoreDiceCl.setWidth(normalBitmap.getWidth());
                scoreDiceCl.setHeight(normalBitmap.getHeight());


                if (i < Constants.UPPER_RESULTS) {
                    scoreDiceCl.setX(gameDrawer.line1X
                            + (normalBitmap.getWidth() + gameDrawer.headerOptionsOffset) * i);
                    scoreDiceCl.setY(gameDrawer.line1Y);
                } else {
                    scoreDiceCl.setX(gameDrawer.line2X
                            + ((i - Constants.UPPER_RESULTS) * (normalBitmap.getWidth() + gameDrawer.headerOptionsOffset)));
                    // Index 12 keeps its row-2 x position but is drawn on row 1's y.
                    if (i == 12) {
                        scoreDiceCl.setY(gameDrawer.line1Y);
                    } else {
                        scoreDiceCl.setY(gameDrawer.line2Y);
                    }
                }

                scoreDiceCl.setBorderBounds(scoreDiceCl.getBounds());

                //set count shapes

                final int w = normalBitmap.getWidth() / 3;

                Rect rect = new Rect((scoreDiceCl.getBounds().right - w),
                        (scoreDiceCl.getBounds().bottom - w),
                        scoreDiceCl.getBounds().right,
                        scoreDiceCl.getBounds().bottom);

                // Both badge shapes come from getCountRedShape, with variant 1 for red and 2 for
                // green.
                scoreDiceCl.setCountShapeRed(BitmapManager.getCountRedShape(context.getResources(), 1));
                scoreDiceCl.setCountShapeGreen(BitmapManager.getCountRedShape(context.getResources(), 2));
                scoreDiceCl.setCountShapeBounce(rect);

                scoreDiceCl.setNormalBackgroundRect(scoreDiceCl.getBounds());

                scoreDiceCl.setOnClickListener(new ClickObject.OnTouchListener() {

                    @Override
                    public void onClickObjectPressed(ClickObject button) {
                        // Scoring is taken only on this device's move. In the tutorial, only step
                        // 10 accepts a tap and only on the small straight, moving to step 11.
                        // Outside it, any combination not already SELECTED is sent to gameModule
                        // together with the device id.
                        if (stateMove == STATE_MOVE.MY_MOVE) {
                            if (isTutorial) {
                                if (tutorialStep == 10) {
                                    Combination comb = ((ScoreDiceClickObject) button).getCombination();
                                    if (comb.getType() == Constants.COMBINATIONS.SMALL_STRAIGHT) {
                                        playSound(audioStreamScore);
                                        gameModule
                                                .onSelectCombinationEvent(
                                                        Constants.DEVICE_ID, comb);
                                        tutorialStep = 11;
                                    }
                                }
                            } else {
                                Combination comb = ((ScoreDiceClickObject) button).getCombination();
                                Utils.logI(getClass(), "onClickObjectPressed(" + comb);
                                if (comb.getState() != Combination.COMBINATION_STATE.SELECTED) {
                                    playSound(audioStreamScore);
                                    gameModule.onSelectCombinationEvent(Constants.DEVICE_ID, comb);
                                }
                            }
                        }
                    }
                });
                combinationClickObjects.add(scoreDiceCl);
            }
        }
    }

    public void addPlayer(Player player) {
        board.addPlayer(player);
    }

    /**
     * Game loop. While running, it checks for game over in PLAY and draws when a frame is allowed.
     * After running is cleared, it waits 200 ms and releases resources. Any exception is logged,
     * shown as a toast, reported silently and sent back to the responder with code 1, and
     * resources are released as well.
     */
    @Override
    public void run() {
        try {
            int count = 0;

            while (running) {
                fps.startIteration();

                if (fps.isFramePossible()) {
                    if (stateGame == STATE.PLAY) {
                        // Offline, every player's score is checked against the stored record, and
                        // the winner is set to this device.
                        if (board.gameOver) {
                            if (!online) {
                                for (Player pl : board.getPlayers()) {
                                    if (pl.getScore() > settingsManager.getRecord()) {
                                        settingsManager.setRecord(pl.getScore());
                                    }
                                    board.winnerID = Constants.DEVICE_ID;
                                }
                            }
                            // GAME_OVER is entered only once the star queue is empty, so the last
                            // score's stars play first. Until then this check repeats, and logs,
                            // on every frame.
                            if (gameDrawer.starAnimation.isEmpty()) {
                                if (GameModule.isMyID(board.winnerID)) {
                                    writeWins(board.winnerID, online);
                                }
                                setStateGame(STATE.GAME_OVER);
                            }
                            Utils.logI(getClass(), "board.gameOver " + gameDrawer.starAnimation.size());
                        }
                    }
                    count++;
                    gameDrawer.draw();
                }
                fps.compensate();
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            clearData();
        } catch (Exception e) {
            Utils.logE(getClass(), e);

            // The toast is posted to the main looper because this code runs on the game thread,
            // and a Toast needs a Looper thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "UUPPSSS error!!!", 2000).show();
                }
            });
            gameView.getResponder().onReturn(1);
            ErrorReporter.getInstance().handleSilentException(e);
            clearData();
        }
    }

    /**
     * Sends the winner's score as the winning score, then checks the point-count achievement. If
     * the player is not on the board, no winning score is sent and 0 is checked.
     */
    public void writeWins(String winnerGameID, boolean online) {
        Player pl = board.getPlayer(winnerGameID);
        int score = 0;
        if (pl != null) {
            score = pl.getScore();
            OpenFeintManager.getInstance().updateScoreWinner(score);
        }
        OpenFeintManager.getInstance().checkToUnlock(OpenFeintManager.AchievementType.POINT_COUNT,
                score, false);
    }


    /**
     * Percent of the room's turn time used, from whole elapsed seconds: 12 s elapsed with a 60 s
     * turn gives 100*12/60 = 20. It can go past 100 once the turn time runs out. It is 0 with no
     * selected room or no running timer.
     */
    public int getMoveTimeProc() {
        int percent = 0;

        if ((model.getSelectedRoom() != null) && (moveTime != 0)) {
            long elapsedSeconds = (System.currentTimeMillis() - moveTime) / 1000;
            percent = (int) (100 * elapsedSeconds / model.getSelectedRoom().getTurnTime());
        }
        return percent;
    }

    /**
     * Take a tract and a width and return an arraylist of strings that
     * represent the textlines you should print out
     *
     * @param str   - The string you want to wrap
     * @param p     - The paint object that you are using to draw with
     * @param width - The width in pixels of the bounding box for the text
     * @return the text lines
     */
    public ArrayList<String> wrap(String str, Paint p, int width) {
        // A space is appended so the loop ends the last word. At each space or newline, the
        // current line plus the pending word is measured. If it is too wide, the line is emitted
        // without the word, which then starts the next line; a newline emits the line with the
        // word. Lines keep a trailing space. A first word wider than the width alone produces an
        // empty first line. An empty input runs the loop once and returns one empty line.
        str = str.concat(" ");
        ArrayList<String> lines = new ArrayList<>();

        String tempStr = "";
        String tempWord = "";
        char[] chars = str.toCharArray();
        int i = 0;

        do {
            if (chars[i] == ' ' || chars[i] == '\n') {
                if ((p.measureText(tempStr + tempWord) > width) || chars[i] == '\n') {
                    if (chars[i] != '\n') {
                        lines.add(tempStr);
                        tempStr = tempWord + " ";
                        tempWord = "";
                    } else {
                        lines.add(tempStr + tempWord);
                        tempStr = "";
                        tempWord = "";
                    }
                } else {
                    tempStr += tempWord + " ";
                    tempWord = "";
                }
            } else {
                tempWord += chars[i];
            }
            i++;

        } while (i != chars.length);
        lines.add(tempStr + tempWord);
        return lines;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        initDisplay(width, height);
    }

    /**
     * Takes a sample id from initSound and plays it at full left and right volume, priority 0, no
     * loop and normal rate. An exception, such as the pool being null after clearData, is only
     * printed.
     */
    public void playSound(int resourceId) {
        try {
            if (isSoundEnabled) {
                player.play(resourceId, 1, 1, 0, 0, 1f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startThread() {
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Only clears the flag. The loop notices on its next check, and the thread itself then calls
     * clearData.
     */
    private void endThread() {
        running = false;
    }

    /**
     * Acts only in PLAY, WAIT_USERS or PAUSE. An open help table is closed first, without pausing.
     * Otherwise PAUSE goes to PLAY and anything else goes to PAUSE, so a pause from WAIT_USERS
     * resumes into PLAY here, while Continue would restore oldStateGame instead.
     */
    public void onPause() {
        Utils.logI(getClass(), "onPause");
        if (stateGame == STATE.PLAY || (stateGame == STATE.WAIT_USERS)
                || (stateGame == STATE.PAUSE)) {

            if (gameDrawer.isHelp) {
                gameDrawer.isHelp = false;
                gameDrawer.reDrawAll();
            } else {
                setStateGame((stateGame == STATE.PAUSE) ? STATE.PLAY : STATE.PAUSE);
            }
        }
    }

    public void onStop() {
        // Saves in PLAY or PAUSE outside the tutorial.
        // settingsManager is null after clearData, so no save happens once the thread has cleaned
        // up.
        if (((stateGame == STATE.PLAY) || (stateGame == STATE.PAUSE)) && (!isTutorial) &&
                (settingsManager != null)) {
            settingsManager.saveBoard(board);
        }
    }

    /**
     * Stops the loop only; resources are released on the game thread once it leaves the loop.
     */
    public void onDestroy() {
        Utils.logI(getClass(), "game onDestroy()");
        endThread();
    }

    /**
     * Called on the game thread after the loop ends. Once settingsManager is null, onStop saves
     * nothing more, and once the pool is null, playSound fails inside its own catch.
     */
    private void clearData() {
        Utils.logI(getClass(), "clearData");
        if (gameDrawer != null) {
            gameDrawer.clear();
        }
        gameView = null;
        settingsManager = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Any touch first hides an open chat. In PLAY, the order is: tutorial buttons, chat, then
     * help, which takes all touches while open, then roll, score and hold buttons on this device's
     * move, and the help button last. The method returns true in every state.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (isVisibleChat) {
            gameModule.hideChat();
            isVisibleChat = false;
        }

        switch (stateGame) {
            case INIT:
                break;
            case LOADED:
                break;
            case PLAY: {

                if (isTutorial) {
                    tutorialNext.onTouch(event);
                    tutorialSkip.onTouch(event);
                }


                chatBtn.onTouch(event);

                //touch help
                if (gameDrawer.isHelp) {
                    // A tap inside the help table's border closes it. It counts as finishing
                    // tutorial step 7, just like the close button.
                    if (gameDrawer.getHelpTable().getBorderRect().contains(event.getX(), event
                            .getY())) {
                        gameDrawer.isHelp = false;
                        gameDrawer.reDrawAll();
                        if (isTutorial) {
                            if (tutorialStep == 7) {
                                tutorialStep = 8;
                            }
                        }
                    }
                    gameCloseHelpBtn.onTouch(event);
                    break;
                }


                if (stateMove == STATE_MOVE.MY_MOVE) {

                    // A touch taken by the roll button ends handling, so the same touch cannot
                    // also reach a dice or score button.
                    if (rollButton.onTouch(event)) {
                        break;
                    }

                    // select a combination
                    if (getRollCounter() < 3) {
                        for (ScoreDiceClickObject diceBut : combinationClickObjects) {
                            if (diceBut.onTouch(event)) {
                                return true;
                            }
                        }
                    }

                    if (getRollCounter() < 3) {
                        for (RollDiceClickObject diceBut : rollClickObject) {
                            if (diceBut.onTouch(event)) {
                                return true;
                            }
                        }
                    }
                }
                gameHelpBtn.onTouch(event);
                break;
            }
            case PAUSE: {
                // Banners get touches only while paused and only if the banner manager exists and
                // has banners.
                if (YahtzyActivity.bannerManager != null && (YahtzyActivity.bannerManager
                        .isBanners())) {
                    for (BannerClickObject bb : YahtzyActivity.bannerManager.getBanners()) {
                        bb.onTouch(event);
                    }
                }

                chatBtn.onTouch(event);
                vContinue.onTouch(event);
                vSound.onTouch(event);
                vMenu.onTouch(event);

                break;
            }
            case READY:
                break;
            case WAIT_USERS: {

                chatBtn.onTouch(event);

                break;
            }
            case GAME_OVER:
                chatBtn.onTouch(event);
                gameOverMenuBtn.onTouch(event);
                gameOverRestartBtn.onTouch(event);
                break;
            case EXIT_GAME_DIALOG:
                exitGameNoBtn.onTouch(event);
                exitGameYesBtn.onTouch(event);
                break;
        }
        return true;
    }


    /**
     * Only shrinks a bitmap: a scale of 1 or more returns the same instance. At 0.5, a 200x100
     * bitmap becomes a filtered 100x50 copy.
     */
    public static Bitmap scaleBitmap(Bitmap src, float scale) {
        if (scale >= 1) {
            return src;
        } else {
            Matrix m = new Matrix();
            m.setScale(scale, scale);
            return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        }
    }

    /**
     * Sets the turn state without the PLAY check and without touching the current mover, roll
     * counter or holds. It updates only the roll button alpha and the drawer's myMove flag, then
     * redraws.
     */
    public void setStateMove(STATE_MOVE stateMove) {
        Utils.logI(getClass(), "stateMove(1) changed from " + this.stateMove + " to: " + stateMove);
        this.stateMove = stateMove;
        switch (stateMove) {
            case MY_MOVE:
                rollButton.setAlpha(255);
                gameDrawer.myMove = true;
                break;

            case OPPONENT_MOVE:
                rollButton.setAlpha(125);
                gameDrawer.myMove = false;
                break;
            default:
                break;
        }
        gameDrawer.reDrawAll();
    }

    /**
     * Starts a new turn state for playerID, but only in PLAY; otherwise it just logs a warning. It
     * clears the last player's highlighted scores before switching the current mover, derives
     * myMove from the id and clears holds. INIT sets that player's counter to 0 and dims the roll
     * button; MY_MOVE sets the counter to 3 with the button at full alpha.
     */
    public void setStateMove(STATE_MOVE moveState, String playerID) {
        Utils.logI(getClass(), "stateMove changed from " + stateMove + " to: "
                + moveState + " id:" + playerID);

        if (stateGame != STATE.PLAY) {
            Utils.logW(getClass(), "setStateMove(stateGame != PLAY");
        } else {
            this.stateMove = moveState;

            // Runs before setCurrentMoveID, so it clears the player whose turn is ending.
            resetHighlightedScore();
            board.setCurrentMoveID(playerID);

            if (GameModule.isMyID(playerID)) {
                gameDrawer.myMove = true;
            } else {
                gameDrawer.myMove = false;
            }

            resetHold();

            switch (stateMove) {
                case INIT:
                    rollButton.setAlpha(125);
                    setRollCounter(playerID, 0);
                    break;
                case MY_MOVE:
                    setRollCounter(playerID, 3);
                    rollButton.setAlpha(255);
                    break;

                case OPPONENT_MOVE:
                    rollButton.setAlpha(125);
                    break;
                default:
                    rollButton.setAlpha(125);
                    break;
            }
            gameDrawer.reDrawAll();
        }

    }

    /**
     * Offline roll for this device's player, ignored while a roll animation is running. If rolls
     * are left, it enters ROLL_ANIM, clears highlights, uses one roll and animates from the
     * current dice to new values. Tutorial steps 6 and 9 replace the values with fixed dice. With
     * no rolls left it only dims the button.
     */
    public void startRollLocal() {
        if (!rollButton.isAnimationActive()) {
            Player pl = board.getPlayer(Constants.DEVICE_ID);
            if (pl != null) {
                if (pl.canRoll()) {
                    rollButton.setAlpha(255);
                    setStateMove(STATE_MOVE.ROLL_ANIM);
                    resetHighlightedScore();

                    pl.decRollCounter();

                    int[] newRolls = board.generateNewRollValue();
                    //// presentation
                    if (isTutorial) {
                        if (tutorialStep == 6) {
                            board.setRollDices(Board.encode(5, 1, 3, 2, 5));

                            newRolls = board.getRollDicesValueArray();
                        } else if (tutorialStep == 9) {
                            board.setRollDices(Board.encode(2, 11, 13, 12, 4));
                            newRolls = board.getRollDicesValueArray();

                        }
                    }
                    ////presentation

                    startRollAnimation(board.getRollDicesValueArray(), newRolls);
                } else {
                    rollButton.setAlpha(125);
                }
            }
        }
    }

    /**
     * Applies a roll sent by the server: the mover and their counter are taken from the message,
     * and the encoded value is decoded into the animation's final dice.
     */
    public void onRollEventFromServer(String id, int rollValue, int rollCounter) {
        setStateMove(STATE_MOVE.ROLL_ANIM);
        Utils.logI(getClass(), "onRollEventFromServer: " + board.rollDiceToString());

        board.setCurrentMoveID(id);
        Player pl = board.getPlayer(id);
        if (pl != null) {
            pl.setRollCounter(rollCounter);
        }

        startRollAnimation(board.getRollDicesValueArray(), Board.decode(rollValue));
    }

    /**
     * Replaces the board dice with the server's encoded value and redraws the buttons with faces;
     * no animation runs.
     */
    public void onHoldFromServer(String id, int rollValue) {

        board.setRollDices(rollValue);
        fillRolls(false);


        Utils.logD(getClass(), "onHoldFromServer: " + board.rollDiceToString());
    }

    /**
     * Records a chosen score for any player. A running roll animation is stopped first. For this
     * device, a star animation is queued at the score button, and a bonus animation too when this
     * score first makes the upper bonus positive; an opponent's score runs the drawer's
     * combination animation instead. After that, online waits in INIT for the server to name the
     * next mover, while offline checks for game over and starts a new move with 3 rolls.
     */
    public void onSelectCombination(String playerID, int type, int score) {

        Utils.logD(getClass(), "onSelectCombinationFromServerEvent(",
                playerID, ", ", String.valueOf(type), ", ",
                String.valueOf(score));

        if (rollButton.isAnimationActive()) {
            rollButton.stop();
        }

        StarAnimation anim;
        if (GameModule.isMyID(playerID)) {
            // The combination type is used as the list index, so the button list order must follow
            // the types.
            Rect bounds = combinationClickObjects.get(type).getBounds();

            anim = new StarAnimation(this);
            // Star size is the button width, with a quarter of it as the second value, centred on
            // the button: a 60-pixel button gives 60 and 15.
            anim.initAnim(bounds.width(), bounds.width() / 4, bounds.centerX(),
                    bounds.centerY(), StarAnimation.TYPE.SELECT_SCORE);
            addStartAnimation(anim);

            Utils.logI(getClass(), "starAnimation.size: "
                    + gameDrawer.starAnimation.size());

            Player pl = board.getPlayer(playerID);
            if (pl != null) {
                // The bonus is read before putScore, so the bonus animation is queued only on the
                // score that first makes it positive.
                boolean hadUpperBonus = (pl.getUpperBonus() > 0) ? true : false;
                board.putScore(pl, type, score);
                if (!hadUpperBonus && (pl.getUpperBonus() > 0)) {
                    Utils.logI(getClass(), "add bonus anim");
                    StarAnimation anim2 = new StarAnimation(this);
                    anim2.initAnim(gameDrawer.canvasW / 2,
                            bm.bonusYahtzee.getIntrinsicWidth() / 4, gameDrawer.canvasW / 2,
                            gameDrawer.canvasH / 2, StarAnimation.TYPE.BONUS);
                    addStartAnimation(anim2);
                }

            } else {
                Utils.logI(getClass(), "player null");
            }

        } else {
            Player pl = board.getPlayer(playerID);
            if (pl != null) {
                board.putScore(pl, type, score);
                gameDrawer.comAnim.start(type, playerID);
            } else {
                Utils.logI(getClass(), "player null");
            }
        }

        if (online) {
            setStateMove(STATE_MOVE.INIT, playerID);
        } else {

            board.setGameOver();
            setStateMove(STATE_MOVE.MY_MOVE, playerID);
        }

        // The dice go blank for the next turn.
        fillRolls(true);
        gameDrawer.reDrawAll();
    }

    /**
     * Rebinds each hold button to the board dice with the same index, drawing either the blank
     * bitmap or the face for the dice's type. The buttons must have been created by initRollDices.
     */
    public void fillRolls(boolean isNullBitmap) {
        int index = 0;
        for (RollDiceClickObject cl : rollClickObject) {

            cl.setDice(board.getRollDice(index));
            if (isNullBitmap) {
                cl.setNormalBitmap(bm.nullDiceBitmap);
            } else {
                cl.setNormalBitmap(bm.rollDices.get(cl.getDice().getType()));
            }
            index++;
        }
    }

    /**
     * Plays the roll sound and starts the dice animation on the roll button from oldRoll to
     * newRoll; this class's onRollAnimFinish handles its end. The drawer is switched to the
     * roll-animation draw state.
     */
    private void startRollAnimation(int[] oldRoll, int[] newRoll) {
        Utils.logI(getClass(), "startRollAnimation");
        playSound(audioStreamRoll);
        rollButton.startAnim(rollClickObject, oldRoll, newRoll);
        // The roll animation cuts off any star animation; its queue is dropped so it can't hold
        // back game over.
        gameDrawer.starAnimation.clear();
        gameDrawer.drawState = GameDrawer.DRAW_STATE.DRAW_ROLL_ANIMATION_STATE;
    }




    public Board getBoard() {
        return board;
    }

    public STATE getStateGame() {
        return stateGame;
    }

    /**
     * Going from PLAY to GAME_OVER starts the game-over animation and plays the winner or loser
     * sound, depending on whether this device won. oldStateGame is not overwritten while leaving
     * PAUSE. For example, PLAY to PAUSE saves PLAY, and a following PAUSE to EXIT_GAME_DIALOG
     * keeps PLAY, so No returns to play.
     */
    public void setStateGame(STATE newState) {
        Utils.logI(getClass(), "setStateGame(" + newState + ")");
        if (stateGame == STATE.PLAY && newState == STATE.GAME_OVER) {
            gameDrawer.gameOverAnimation.start(gameDrawer.canvasW, gameDrawer.canvasH);
            if (GameModule.isMyID(board.winnerID)) {
                playSound(audioStreamWinner);
            } else {
                playSound(audioStreamGameOver);
            }
        }
        if (stateGame != STATE.PAUSE) {
            oldStateGame = stateGame;
        }
        stateGame = newState;
        gameDrawer.reDrawAll();
    }

    public void setGameModule(GameModule gModule) {
        this.gameModule = gModule;
    }

    /**
     * time is how many milliseconds of the move have already passed: 5000 sets moveTime five
     * seconds in the past, so getMoveTimeProc counts from there.
     */
    public void startTimer(long time) {
        moveTime = System.currentTimeMillis() - time;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * call on start move and on change move
     */
    public void resetHighlightedScore() {
        // Turns every CANBE combination of the current mover back to INACTIVE with score 0, and
        // clears the Yahtzee-bonus-increased flag. SELECTED combinations keep their scores.
        Utils.logI(getClass(), "resetHighlightedScore");
        Player pl = board.getPlayer(board.getCurrentMoveID());

        if (pl == null) {
            Utils.logW(getClass(), ".resetHighlightedScore pls == null");
        } else {
            pl.setYahttzeBonusIncreased(false);
            for (Combination com : pl.getCombinations()) {
                if (com.getState() == Combination.COMBINATION_STATE.CANBE) {
                    com.setScore(0);
                    com.setState(Combination.COMBINATION_STATE.INACTIVE);
                }
            }
        }

    }

    private void resetHold() {
        board.resetHold();
    }

    public CopyOnWriteArrayList<ScoreDiceClickObject> getMyScoreDices() {
        return combinationClickObjects;
    }

    public void setMyScoreDices(CopyOnWriteArrayList<ScoreDiceClickObject> myScoreDices) {
        this.combinationClickObjects = myScoreDices;
    }

    /**
     * Defaults to 3 when there is no mover or the mover is not on the board. onTouchEvent reads 3
     * as no roll yet, so score and hold taps are blocked.
     */
    public int getRollCounter() {
        int rolcounter = 3;
        String moveId = board.getCurrentMoveID();
        if (moveId == null) {
            Utils.logW(getClass(), "getRollCounter moveID == null");
        } else {
            Player pl = board.getPlayer(board.getCurrentMoveID());
            if (pl != null) {
                rolcounter = pl.getRollCounter();
            }
        }

        return rolcounter;
    }

    /**
     * Sets the counter only if the player is on the board; otherwise it just logs a warning.
     */
    private void setRollCounter(String playerID, int num) {
        Utils.logI(getClass(), ".resetRollCounter[", playerID, "]");
        Player pl = board.getPlayer(playerID);
        if (pl != null) {
            pl.setRollCounter(num);

        } else {
            Utils.logW(getClass(), ".resetRollCounter pl == null");
        }
    }

    public RollDiceClickObject[] getRollDices() {
        return rollClickObject;
    }

    @Override
    public void onRollAnimFinish(int[] newRolls) {

        board.setRollDices(Board.encode(newRolls));
        fillRolls(false);
        Utils.logI(getClass(), "onRollAnimFinish");
        Player pl = board.getPlayer(board.getCurrentMoveID());
        if (pl == null) {
            Utils.logW(getClass(), "onFinishRollAnimation pl == null");
        } else {
            StarAnimation anim;
            board.highliteCombinations(pl);
            if (gameDrawer.myMove) {
                // The Yahtzee combination is found by using its enum value as the index into the
                // player's combinations.
                if (pl.getCombinations().get(Constants.COMBINATIONS.YAHTZEE.getValue()).getState()
                        == Combination.COMBINATION_STATE.CANBE
                        || (pl.isYahttzeBonusIncreased())) {

                    //add yahtzee animation

                    anim = new StarAnimation(this);
                    anim.initAnim(gameDrawer.canvasW / 2, bm.bonusYahtzee.getIntrinsicWidth() / 4,
                            gameDrawer.canvasW / 2, gameDrawer.canvasH / 2, StarAnimation.TYPE.YAHTZEE);
                    addStartAnimation(anim);
                } else {
                    gameDrawer.drawState = GameDrawer.DRAW_STATE.DRAW_BOARD_STATE;
                }
                setStateMove(GameController.STATE_MOVE.MY_MOVE);
            } else {
                gameDrawer.drawState = GameDrawer.DRAW_STATE.DRAW_BOARD_STATE;
                setStateMove(GameController.STATE_MOVE.OPPONENT_MOVE);
            }
            if (!pl.canRoll()) {
                rollButton.setAlpha(125);
            }
            gameDrawer.reDrawAll();
        }
    }

    @Override
    public void onStarAnimFinish() {
        gameDrawer.drawState = GameDrawer.DRAW_STATE.DRAW_BOARD_STATE;
        gameDrawer.reDrawAll();
        clearAndStartStarAnim();
    }

    /**
     * Treats the drawer's star list as a queue. Removing entries while looping is allowed because
     * the list is a CopyOnWriteArrayList, whose iterator walks a snapshot. The head is then
     * started, with the bonus or Yahtzee sound for those types and no sound for score stars.
     */
    private void clearAndStartStarAnim() {
        for (StarAnimation sta : gameDrawer.starAnimation) {
            if (sta.state == StarAnimation.STATE.FINISHED) {
                gameDrawer.starAnimation.remove(sta);
            }
        }
        if (!gameDrawer.starAnimation.isEmpty()) {
            StarAnimation anim = gameDrawer.starAnimation.get(0);
            if (anim.getAnimationType() == StarAnimation.TYPE.BONUS) {
                playSound(audioStreamBonus);
            } else if (anim.getAnimationType() == StarAnimation.TYPE.YAHTZEE) {
                playSound(audioStreamYahtzee);
            }
            anim.startAnim();
            gameDrawer.drawState = GameDrawer.DRAW_STATE.DRAW_STAR_ANIMATION_STATE;
        }
    }

    /**
     * Appends to the queue and starts its head, which is the new animation only when the queue was
     * empty or held only finished ones.
     */
    private void addStartAnimation(StarAnimation starAnimation) {
        gameDrawer.starAnimation.add(starAnimation);
        clearAndStartStarAnim();
    }

    public boolean isRunning() {
        return running;
    }

    public Thread getGameThread() {
        return gameThread;
    }

}
