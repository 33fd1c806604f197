/*
 * Robolectric tests of online play against a GameServerStub on a free local port. The app,
 * launched against that port, plays as Alice, and ProtocolClient connections play Bob and Carol.
 * The clients send numbered packets with JSON bodies and await the server's numbered replies. The
 * tests create and join rooms, roll, hold, score, chat, leave, pause and restore, and finish
 * games. They check the board, toasts and screens the app shows. The server answers on other
 * threads, so checks on the app poll with waitFor instead of asserting at once. tearDown stops the
 * surfaces, the app's network manager, the clients and then the server.
 */
package yahtzee.reznic.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static yahtzee.reznic.net.AppHost.waitFor;

import android.graphics.Rect;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.openfeint.api.resource.Achievement;
import framework.reznic.net.manager.SettingsManagerAPI.RestoreState;
import framework.reznic.net.online.ManagerNIO;
import framework.reznic.net.utils.ConstantsAPI.CURRENT_VIEW;
import framework.reznic.net.widgets.ClickObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import server.GameServerStub;
import yahtzee.reznic.net.controllers.GameController;
import yahtzee.reznic.net.controllers.GameController.STATE;
import yahtzee.reznic.net.controllers.GameController.STATE_MOVE;
import yahtzee.reznic.net.core.Board;
import yahtzee.reznic.net.core.objects.Combination;
import yahtzee.reznic.net.managers.BitmapManager;
import yahtzee.reznic.net.managers.OpenFeintManager;
import yahtzee.reznic.net.objects.UserModel;
import yahtzee.reznic.net.utils.Constants;
import yahtzee.reznic.net.utils.StringsFromResource;
import yahtzee.reznic.net.view.GameView;

/** The online game through the app, which plays Alice; protocol clients play Bob and Carol. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.Screen.class, AppHost.ServerAddress.class})
public class OnlineGameTest {
	// Alice's id is the device id the app reports, so the server matches the app with the Alice
	// registration.
	private static final String ME = AppHost.DEVICE_ID;
	private static final String BOB = "bob-device";
	private static final String CAROL = "carol-device";
	// Index of the chance box, used both as a board combination type and as the ct value sent by
	// the app.
	private static final int CHANCE = Constants.COMBINATIONS.CHANCE.getValue();
	private GameServerStub server;
	private int port;
	private ActivityController<YahtzyActivity> controller;
	private YahtzyActivity activity;
	private GameView gameView;
	// Every game view given a surface; a restored game adds a second one, and all are stopped in
	// tearDown.
	private final List<GameView> surfaces = new ArrayList<>();
	// Every client opened through client(), closed in tearDown.
	private final List<ProtocolClient> clients = new ArrayList<>();
	private ProtocolClient bob;

	@Before
	public void setUp() throws Exception {
		server = new GameServerStub(0);
		server.setVerbose(false);
		// With turn timeouts off, the server does not end a move while a test is waiting on the
		// app.
		server.setTurnTimeouts(false);
		server.setRandom(new Random(3)); // with the moves below Alice wins the full game
		port = server.start();
		// Alice is registered before the launch so the profile screen can show her name.
		server.register(ME, "Alice");
		bob = client(BOB, "Bob");
		controller = AppHost.launchOnline(port);
		activity = controller.get();
	}

	@After
	public void tearDown() {
		for (GameView v : surfaces) AppHost.stopSurface(v);
		activity.getManagerNIO().onStop();
		for (ProtocolClient c : clients) c.close();
		server.stop();
	}

	@Test
	public void onlineGamePlaysMovesBothWays() throws Exception {
		openRooms();
		click(R.id.roomsview_create_btn);
		// The create-room dialog is found by its room_name field.
		android.app.Dialog dialog = AppHost.dialogWith(R.id.room_name);
		((TextView) dialog.findViewById(R.id.room_name)).setText("Ab");
		dialog.findViewById(R.id.create_ok_btn).performClick();
		enterGame();
		assertEquals(STATE.WAIT_USERS, gc().getStateGame());

		// Bob joins the room the app created; it is the first id the server lists.
		bob.send(3, "{\"rd\":" + server.getRoomIds().get(0) + "}");
		waitFor("my move", () -> gc().getStateGame() == STATE.PLAY && gc().stateMove == STATE_MOVE.MY_MOVE);
		assertEquals("Bob", board().getPlayer(BOB).getName());
		assertEquals(30, UserModel.getInstance().getSelectedRoom().getTurnTime()); // the timer bar's span

		roll();
		// The rv Bob receives in packet 30 must equal the app's dice value, so both sides agree on
		// the roll.
		assertEquals(bob.await(30).getInt("rv"), board().getRollDicesValue());
		tap(gc().getRollDices()[0]);
		// Holding die 0 sends packet 31 with a new rv. Waiting until the board shows the same
		// value orders the check after the app applied the hold.
		int held = bob.await(31).getInt("rv");
		waitFor("hold shown", () -> board().getRollDicesValue() == held);
		assertTrue(board().getRollDice(0).isSelected());
		int points = score(CHANCE);
		// Bob learns the chance score as cs in packet 32, and it must match the app's own.
		assertEquals(bob.await(32).getInt("cs"), points);
		waitFor("opponent's move", () -> gc().stateMove == STATE_MOVE.OPPONENT_MOVE);

		// Now Bob moves: a roll, a hold with a changed rv, then box 0. Each step must appear on
		// the app's board before the next.
		bob.send(30, "{\"rd\":" + room() + "}");
		int bobRoll = bob.await(30).getInt("rv");
		waitFor("bob's roll", () -> board().getRollDicesValue() == bobRoll);
		bob.send(31, "{\"rd\":" + room() + ",\"rv\":" + (bobRoll + 0xA0000) + "}");
		waitFor("bob's hold", () -> board().getRollDice(0).isSelected());
		bob.send(32, "{\"rd\":" + room() + ",\"ct\":0}");
		int bobPoints = bob.await(32).getInt("cs");
		// After Bob scores, the move returns to the app and Bob's box 0 holds his points.
		waitFor("my move again", () -> gc().stateMove == STATE_MOVE.MY_MOVE);
		assertScored(BOB, 0, bobPoints);
	}

	@Test
	public void turnsFollowSeatsRollsCountDownAndLeaversAreShown() throws Exception {
		// With three seats, the game waits until Carol joins too.
		int rd = joinBobsRoom(3);
		assertEquals(STATE.WAIT_USERS, gc().getStateGame());
		ProtocolClient carol = client(CAROL, "Carol");
		carol.send(3, "{\"rd\":" + rd + "}");
		// The first move goes to Bob, the creator.
		waitFor("bob's move", () -> gc().getStateGame() == STATE.PLAY && BOB.equals(board().getCurrentMoveID()));
		assertEquals(3, board().getPlayers().size());
		// Three rolls use up Bob's counter, which the app then shows as 0.
		for (int i = 0; i < 3; i++) bob.send(30, "{\"rd\":" + rd + "}");
		waitFor("bob's rolls", () -> board().getPlayer(BOB).getRollCounter() == 0);
		bob.send(32, "{\"rd\":" + rd + ",\"ct\":0}");
		waitFor("my move", () -> gc().stateMove == STATE_MOVE.MY_MOVE && ME.equals(board().getCurrentMoveID()));
		// Each of the app's three rolls lowers its counter: 2, then 1, then 0.
		for (int left = 2; left >= 0; left--) {
			roll();
			assertEquals(left, board().getPlayer(ME).getRollCounter());
		}
		// With no rolls left, the roll button is drawn at alpha 125.
		waitFor("roll button dimmed", () -> gc().rollButton.getAlpha() == 125);
		score(CHANCE);
		// After Alice the move goes to Carol, so the order is Bob, Alice, Carol.
		waitFor("carol's move", () -> CAROL.equals(board().getCurrentMoveID()) && gc().stateMove == STATE_MOVE.OPPONENT_MOVE);

		carol.send(4, "{\"rd\":" + rd + "}");
		// Carol leaving in her move removes her from the board, hands the move to Bob and shows a
		// toast naming her.
		waitFor("carol gone", () -> board().getPlayer(CAROL) == null && BOB.equals(board().getCurrentMoveID()));
		assertEquals("Carol exit from game", ShadowToast.getTextOfLatestToast());
		bob.send(4, "{\"rd\":" + rd + "}");
		// When the last opponent leaves, the game ends on the banner screen with the opponent-exit
		// message, and continue opens the profile.
		waitFor("banner", () -> activity.getCurrentView() == CURRENT_VIEW.BANNER);
		assertEquals(StringsFromResource.ERROR_MESSAGE_OPPONENT_EXIT, ShadowToast.getTextOfLatestToast());
		click(R.id.banner_view_continue_button);
		assertEquals(CURRENT_VIEW.PROFILE, activity.getCurrentView());
	}

	@Test
	public void menuAsksBeforeLeavingTheGame() throws Exception {
		joinBobsRoom(2);
		waitFor("start", () -> gc().getStateGame() == STATE.PLAY);
		openExitDialog();
		// No closes the dialog and play goes on; Yes sends the leave packet 4 that Bob receives.
		tap(gc().exitGameNoBtn);
		assertEquals(STATE.PLAY, gc().getStateGame());
		openExitDialog();
		tap(gc().exitGameYesBtn);
		bob.await(4); // Bob was the last opponent
		waitFor("banner", () -> activity.getCurrentView() == CURRENT_VIEW.BANNER);
		click(R.id.banner_view_continue_button);
		assertEquals(CURRENT_VIEW.PROFILE, activity.getCurrentView());
	}

	@Test
	public void gameOverShowsTheWinnerAndCountsIt() throws Exception {
		Achievement.reset();
		OpenFeintManager.load();
		// Bob creates the room, so he moves first in each round. This connection is closed before
		// the app opens the profile, so the app takes over Alice's seat.
		ProtocolClient me = client(ME, "Alice"); // the app's device plays the first 12 rounds by hand
		int rd = playTwelveRounds(bob, me);
		// Bob's box 12 is scored too, leaving only Alice's last box.
		move(bob, rd, 12);
		me.close();

		click(R.id.multiplayBtn); // the profile finds the running game
		enterGame();
		waitFor("restored", () -> gc().stateMove == STATE_MOVE.MY_MOVE);
		roll();
		score(12);
		waitFor("game over", () -> gc().getStateGame() == STATE.GAME_OVER);
		assertEquals(ME, board().winnerID);
		// Counts are total games, wins and losses, as the profile rows below show: Alice gains a
		// win and Bob a loss.
		assertArrayEquals(new int[] {1, 1, 0}, server.getStats("Alice"));
		assertArrayEquals(new int[] {1, 0, 1}, server.getStats("Bob"));

		tap(gc().gameOverMenuBtn);
		waitFor("banner", () -> activity.getCurrentView() == CURRENT_VIEW.BANNER);
		click(R.id.banner_view_continue_button);
		waitFor("profile", () -> "1".equals(text(R.id.profile_totalgames_value_textview)));
		assertEquals("1", text(R.id.profile_wins_value_textview));
		assertEquals("0", text(R.id.profile_loses_value_textview));
		// The win also unlocks an OpenFeint achievement.
		assertTrue(Achievement.isUnlocked("1000101"));
	}

	@Test
	public void gameOverComesWhenTheOpponentRollsDuringMyLastScore() throws Exception {
		ProtocolClient me = client(ME, "Alice"); // the app's device plays the first 12 rounds by hand
		// Alice creates this room, so her last score comes while Bob still has his thirteenth move
		// to make.
		int rd = playTwelveRounds(me, bob);
		me.close();

		click(R.id.multiplayBtn);
		enterGame();
		waitFor("restored", () -> gc().stateMove == STATE_MOVE.MY_MOVE);
		roll();
		// The last box is tapped without waiting for the score, so Bob's move overlaps the app's
		// score display.
		tap(gc().combinationClickObjects.get(12));
		bob.await(32); // my score; Bob rolls while its stars still shine
		move(bob, rd, 12);
		// Packet 22 carries the winner id wi; the app must reach GAME_OVER naming the same winner.
		String winner = bob.await(22).getString("wi");
		waitFor("game over", () -> gc().getStateGame() == STATE.GAME_OVER);
		assertEquals(winner, board().winnerID);
	}

	@Test
	public void pausedGameIsRestoredOnTheNextStart() throws Exception {
		int rd = joinBobsRoom(2);
		waitFor("start", () -> gc().getStateGame() == STATE.PLAY);
		bob.send(30, "{\"rd\":" + rd + "}");
		bob.send(32, "{\"rd\":" + rd + ",\"ct\":0}");
		int bobPoints = bob.await(32).getInt("cs");
		waitFor("my move", () -> gc().stateMove == STATE_MOVE.MY_MOVE);
		roll();
		tap(gc().getRollDices()[1]);
		int dice = bob.await(31).getInt("rv");
		waitFor("hold shown", () -> board().getRollDicesValue() == dice);

		AppHost.stopSurface(gameView);
		controller.pause().stop();
		// Stopping during an online game records GAME_VIEW_ONLINE as the restore state.
		assertEquals(RestoreState.GAME_VIEW_ONLINE, activity.settingsManager.getRestoredState());
		Thread.sleep(1100); // time passes on the move
		controller.restart().resume();
		// Resuming lands on the profile, from which the running game is entered again.
		assertEquals(CURRENT_VIEW.PROFILE, activity.getCurrentView());
		enterGame();
		waitFor("restored", () -> gc().getStateGame() == STATE.PLAY);
		assertEquals("Bob", board().getPlayer(BOB).getName());
		assertScored(BOB, 0, bobPoints);
		// Bob's score, the held dice, Alice's move and her two remaining rolls all come back after
		// the restart.
		assertEquals(dice, board().getRollDicesValue());
		assertEquals(STATE_MOVE.MY_MOVE, gc().stateMove);
		assertEquals(2, board().getPlayer(ME).getRollCounter());
		// The move timer is a percentage: over 1 s of a 30 s move is at least 1/30, about 3.3,
		// which gives 3.
		assertTrue(gc().getMoveTimeProc() >= 3); // at least 1 s of the 30 s move
	}

	@Test
	public void chatRelaysInTheRoomOnlyAndFlagsUnread() throws Exception {
		ProtocolClient carol = client(CAROL, "Carol");
		// Carol's separate room checks that chat stays within one room.
		createRoom(carol, "Cx", 2); // another room
		int rd = joinBobsRoom(2);
		waitFor("start", () -> gc().getStateGame() == STATE.PLAY);
		View chat = activity.findViewById(R.id.chat_layout);
		tap(gc().chatBtn);
		assertEquals(View.VISIBLE, chat.getVisibility());
		((EditText) activity.findViewById(R.id.chat_input_text)).setText("hello");
		click(R.id.chat_send_btn);
		assertEquals("hello", bob.await(51).getString("tx"));
		// Carol's packet 1 round trip comes after the chat, so any chat relayed to her would
		// already be there for has(51).
		carol.send(1, "{}");
		carol.await(1);
		assertFalse(carol.has(51));
		ListView list = (ListView) activity.findViewById(R.id.chat_listview);
		waitFor("own message", () -> list.getAdapter().getCount() == 1);
		assertEquals("Alice:hello", rowText(list, 0));
		// Sending with an empty input hides the panel instead of sending.
		click(R.id.chat_send_btn); // empty: hides
		assertEquals(View.GONE, chat.getVisibility());

		bob.send(6, 51, "{\"tx\":\"hi\",\"rd\":" + rd + "}");
		waitFor("bob's message", () -> list.getAdapter().getCount() == 2);
		assertEquals("Bob:hi", rowText(list, 1));
		// A message from Bob while the panel is hidden switches the chat button to the unread
		// bitmap, read through its private normalBitmap field.
		assertTrue(bitmapOf(gc().chatBtn) == BitmapManager.getInstance().chatBtnUnreadBitmap);

		move(bob, rd, 0);
		waitFor("my move", () -> gc().stateMove == STATE_MOVE.MY_MOVE);
		roll();
		// Holding the server's monitor for 350 ms delays its reply to the score. The app then adds
		// a Server row with the slow-internet message.
		synchronized (server) { // a slow reply to my score
			tap(gc().combinationClickObjects.get(CHANCE));
			Thread.sleep(350);
		}
		waitFor("scored", () -> board().getPlayer(ME).getCombinationByType(CHANCE).getState() == Combination.COMBINATION_STATE.SELECTED);
		move(bob, rd, 1);
		waitFor("slow note", () -> list.getAdapter().getCount() == 3);
		assertEquals("Server:" + StringsFromResource.SLOW_INTERNET_MESSAGE, rowText(list, 2));
	}

	@Test
	public void serverMessageShowsAsHtmlAlert() {
		click(R.id.multiplayBtn);
		waitFor("profile", () -> "Alice".equals(text(R.id.profile_name_textview)));
		// The tags are dropped from the shown text and the link becomes a single URLSpan.
		server.sendServerMessage("News", "<b>Big</b> news: http://example.com/x");
		waitFor("alert", () -> "Big news: http://example.com/x".equals(AppHost.alertMessage()));
		android.app.Dialog alert = AppHost.dialogWith(R.id.center_layout);
		assertEquals("News", ((TextView) alert.findViewById(R.id.title)).getText().toString());
		TextView message = (TextView) ((android.view.ViewGroup) alert.findViewById(R.id.center_layout)).getChildAt(0);
		assertEquals(1, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);
		alert.findViewById(R.id.negativeBtn).performClick();
		assertNull(AppHost.alertMessage());
	}

	// ---- helpers ----

	private ProtocolClient client(String id, String name) throws Exception {
		ProtocolClient c = new ProtocolClient(port, id, name);
		clients.add(c);
		return c;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int createRoom(ProtocolClient client, String name, int size) throws Exception {
		// Packet 2 creates a room with this name, seat count and a turn time of 30. The reply,
		// packet 3, carries the new room's id as rd.
		client.send(2, "{\"na\":\"" + name + "\"}", size, 30);
		return client.await(3).getInt("rd");
	}

	/** Bob creates a room of this size and the app joins it from the list; returns its id. */
	private int joinBobsRoom(int size) throws Exception {
		int rd = createRoom(bob, "Bo", size);
		openRooms();
		ListView rooms = (ListView) activity.findViewById(R.id.roomsview_listview);
		// Only the row whose room has Bob's id is clicked; other rooms listed are skipped.
		for (int i = 0; i < rooms.getCount(); i++) {
			if (((yahtzee.reznic.net.objects.Room) rooms.getItemAtPosition(i)).getId() == rd) rooms.performItemClick(null, i, i);
		}
		enterGame();
		return rd;
	}

	/** The first creates a room, the second joins, and they play 12 rounds; returns the room id. */
	private static int playTwelveRounds(ProtocolClient first, ProtocolClient second) throws Exception {
		int rd = createRoom(first, "Ro", 2);
		second.send(3, "{\"rd\":" + rd + "}");
		// The joiner waits for packet 23 before any move is sent.
		second.await(23);
		// Twelve rounds fill boxes 0 to 11 for both players, leaving box 12 for each.
		for (int box = 0; box < 12; box++) {
			move(first, rd, box);
			move(second, rd, box);
		}
		return rd;
	}

	/** A move by a protocol client: one roll, then the box. */
	private static void move(ProtocolClient c, int rd, int box) throws Exception {
		c.send(30, "{\"rd\":" + rd + "}");
		c.send(32, "{\"rd\":" + rd + ",\"ct\":" + box + "}");
		// Score packets go to every player in the room, so those naming another player are read
		// and skipped until this client's own arrives.
		while (!c.id.equals(c.await(32).getString("id"))) {
			// an earlier move's score
		}
	}

	private void openExitDialog() {
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// vMenu is tapped only once it has a position (x above 0), since a tap at unset bounds
		// would miss it.
		waitFor("pause", () -> gc().getStateGame() == STATE.PAUSE && gc().vMenu.getX() > 0);
		tap(gc().vMenu);
		assertEquals(STATE.EXIT_GAME_DIALOG, gc().getStateGame());
	}

	private static String rowText(ListView list, int position) {
		// Builds a fresh row view from the adapter and joins the name and message texts with
		// nothing between them.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.message_name)).getText() + ""
				+ ((TextView) row.findViewById(R.id.message_text)).getText();
	}

	private static Object bitmapOf(ClickObject o) throws Exception {
		java.lang.reflect.Field f = ClickObject.class.getDeclaredField("normalBitmap");
		f.setAccessible(true);
		return f.get(o);
	}

	private GameController gc() {
		return gameView.getGameController();
	}

	private Board board() {
		return gc().getBoard();
	}

	private int room() {
		return UserModel.getInstance().getSelectedRoom().getId();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		AppHost.idle();
	}

	private void assertScored(String id, int box, int points) {
		Combination c = board().getPlayer(id).getCombinationByType(box);
		assertEquals(Combination.COMBINATION_STATE.SELECTED, c.getState());
		assertEquals(points, c.getScore());
	}

	/** Taps the roll button and waits until the roll has been shown. */
	private void roll() {
		// The expected counter is read before the tap: 3 before the first roll gives 2 once it is
		// shown.
		int left = board().getPlayer(ME).getRollCounter() - 1;
		tap(gc().rollButton);
		// A roll counts as shown only when the counter dropped, the move is still Alice's and the
		// roll button's animation has ended.
		waitFor("roll shown", () -> board().getPlayer(ME).getRollCounter() == left && gc().stateMove == STATE_MOVE.MY_MOVE
				&& !gc().rollButton.isAnimationActive());
	}

	/** Taps the box and waits until it is scored; returns its points. */
	private int score(int box) {
		tap(gc().combinationClickObjects.get(box));
		// The combination is fetched once and polled until the server's reply marks it selected.
		Combination c = board().getPlayer(ME).getCombinationByType(box);
		waitFor("scored", () -> c.getState() == Combination.COMBINATION_STATE.SELECTED);
		return c.getScore();
	}

	/** Profile as Alice, then the room list. */
	private void openRooms() {
		click(R.id.multiplayBtn);
		waitFor("profile", () -> "Alice".equals(((TextView) activity.findViewById(R.id.profile_name_textview)).getText().toString()));
		click(R.id.profile_play_btn);
		waitFor("room list", () -> ((TextView) activity.findViewById(R.id.rooms_online_info)).getText().length() > 0);
	}

	/** Waits for the game view, gives it its surface and lets declined packets come again. */
	private void enterGame() {
		waitFor("game view", () -> activity.getCurrentView() == CURRENT_VIEW.GAME);
		gameView = (GameView) activity.findViewById(R.id.gameView);
		surfaces.add(gameView);
		AppHost.startSurface(gameView);
		// Waits until the controller is past INIT and LOADED before idling for
		// ManagerNIO.RETRY_DELAY.
		waitFor("loaded", () -> gc().getStateGame() != STATE.INIT && gc().getStateGame() != STATE.LOADED);
		AppHost.idleFor(ManagerNIO.RETRY_DELAY);
	}

	/** A finger down and up on the object's centre. */
	private void tap(ClickObject o) {
		Rect b = o.getBounds();
		// Both events use the integer centre of the bounds, and idling afterwards runs whatever
		// the tap posted.
		gameView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, b.centerX(), b.centerY(), 0));
		gameView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, b.centerX(), b.centerY(), 0));
		AppHost.idle();
	}
}
