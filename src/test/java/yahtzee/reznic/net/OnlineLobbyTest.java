/*
 * Tests the app's online lobby under Robolectric against a GameServerStub listening on a free
 * local port. Each test starts a fresh server, launches the app pointed at that port, and clicks
 * through the main menu, register dialog, profile, room list and create-room dialog. A
 * ProtocolClient acting as a second player, bob, creates and closes rooms and reads the server's
 * room list, so the tests can check what the app sent. Because the app's replies come back
 * asynchronously, most steps end with AppHost.idle or a waitFor poll. Some tests overwrite static
 * settings such as ConstantsAPI.IPS and Constants.DEVICE_ID.
 */
package yahtzee.reznic.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yahtzee.reznic.net.AppHost.alertMessage;
import static yahtzee.reznic.net.AppHost.dialogWith;
import static yahtzee.reznic.net.AppHost.waitFor;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import framework.reznic.net.utils.ConstantsAPI;
import framework.reznic.net.utils.ConstantsAPI.CURRENT_VIEW;
import java.net.ServerSocket;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import server.GameServerStub;
import yahtzee.reznic.net.managers.SettingsManager;
import yahtzee.reznic.net.objects.Room;
import yahtzee.reznic.net.utils.Constants;
import yahtzee.reznic.net.utils.StringsFromResource;

/** The online lobby through the app, with the server stand-in: multiplayer, connect, profile, rooms. */
@RunWith(RobolectricTestRunner.class)
public class OnlineLobbyTest {
	/**
	 * Recreated for each test, so registered names and rooms never carry over between tests.
	 */
	private GameServerStub server;
	private int port;
	private ActivityController<YahtzyActivity> controller;
	private YahtzyActivity activity;
	/**
	 * Only the room tests open this second connection, which is why tearDown checks it for null.
	 */
	private ProtocolClient bob;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the operating system pick a free port, and start returns the port actually
		// bound.
		server = new GameServerStub(0);
		server.setVerbose(false);
		port = server.start();
		// The app is launched only after the server is listening, so its first connect can
		// succeed.
		controller = AppHost.launchOnline(port);
		activity = controller.get();
	}

	@After
	public void tearDown() {
		// The app's network manager is stopped before the server, so the teardown is not reported
		// to the app as a server drop.
		activity.getManagerNIO().onStop();
		if (bob != null) bob.close();
		server.stop();
	}

	@Test
	public void multiplayerOpensProfileWithinLitePeriodThenOffersFullVersion() {
		// Within the lite period, Multiplayer goes straight to the profile view, which asks for a
		// name before anything else.
		click(R.id.multiplayBtn);
		assertEquals(CURRENT_VIEW.PROFILE, activity.getCurrentView());
		waitFor("register dialog", () -> dialogWith(R.id.name_editor) != null);
		dialogWith(R.id.name_editor).findViewById(R.id.register_cancelBtn).performClick();
		assertEquals(CURRENT_VIEW.MAIN_MENU, activity.getCurrentView());

		// Writing an availability time one second in the past ends the lite period, so the next
		// Multiplayer click shows the buy alert instead.
		RuntimeEnvironment.getApplication().getSharedPreferences("yahtzyonline", Context.MODE_PRIVATE).edit()
				.putLong(SettingsManager.PREFS_LITE_AVAILABLE_TIME, System.currentTimeMillis() - 1000).commit();
		click(R.id.multiplayBtn);
		assertEquals(StringsFromResource.BUY_FULL_MESSAGE_LITE_OVER, alertMessage());
		dialogWith(R.id.negativeBtn).findViewById(R.id.negativeBtn).performClick();
		assertNull(alertMessage());
		assertEquals(CURRENT_VIEW.MAIN_MENU, activity.getCurrentView());

		click(R.id.multiplayBtn);
		dialogWith(R.id.positiveBtn).findViewById(R.id.positiveBtn).performClick();
		// The positive button starts a store intent and finishes the activity.
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details?id="));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void secondInstanceLeavesTheFirstConnectingItself() {
		// The first activity is stopped and restarted around building a second instance, and it
		// must still connect on its own afterwards.
		controller.pause().stop();
		Robolectric.buildActivity(YahtzyActivity.class); // constructed, not started
		controller.restart().resume();
		// Points the app at the test server explicitly, after the second instance was built.
		ConstantsAPI.IPS = new String[] {"localhost:" + port};
		click(R.id.multiplayBtn);
		waitFor("register dialog", () -> dialogWith(R.id.name_editor) != null);
		assertEquals(CURRENT_VIEW.PROFILE, activity.getCurrentView());
	}

	@Test
	public void connectPicksServerOrOffersRetryAndReportsDrop() throws Exception {
		int dead;
		// The socket is closed when the block ends, which leaves a port that nothing listens on
		// for the failed-connect case.
		try (ServerSocket s = new ServerSocket(0)) {
			dead = s.getLocalPort();
		}
		// back before the server is chosen: the late choice must not open the profile again
		activity.findViewById(R.id.multiplayBtn).performClick();
		// Back is pressed right after the click, so the server choice is still pending when the
		// view returns to the menu.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor("ping toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Ping"));
		// Gives the late server choice time to finish and its posted work time to run, so the
		// assert after it checks that the profile was not reopened.
		Thread.sleep(300);
		AppHost.idle();
		assertEquals(CURRENT_VIEW.MAIN_MENU, activity.getCurrentView());
		ShadowToast.reset();

		// With only the dead address listed, the connect fails and the progress dialog is replaced
		// by the no-connection alert.
		ConstantsAPI.IPS = new String[] {"localhost:" + dead};
		activity.findViewById(R.id.multiplayBtn).performClick();
		assertEquals(StringsFromResource.PD_MESSAGE_CONNECTING, AppHost.progressMessage());
		waitFor("no server alert", () -> alertMessage() != null);
		assertEquals(framework.reznic.net.utils.StringsFromResourceAPI.ALERT_MESSAGE_NO_INTERNET_CONNECTION, alertMessage());

		// The list is changed before Retry is pressed, so the retry tries the dead address, then
		// the live one, and ends in the register dialog.
		ConstantsAPI.IPS = new String[] {"localhost:" + dead, "localhost:" + port};
		dialogWith(R.id.positiveBtn).findViewById(R.id.positiveBtn).performClick();
		waitFor("connected", () -> dialogWith(R.id.name_editor) != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ping"));

		// Stopping the server while the app is connected must produce the server-down alert, and
		// its negative button returns to the menu.
		server.stop();
		waitFor("drop alert", () -> alertMessage() != null);
		assertEquals(framework.reznic.net.utils.StringsFromResourceAPI.ALERT_MESSAGE_SERVER_DOWN, alertMessage());
		dialogWith(R.id.negativeBtn).findViewById(R.id.negativeBtn).performClick();
		assertEquals(CURRENT_VIEW.MAIN_MENU, activity.getCurrentView());
	}

	@Test
	public void profileRegistersNameThenShowsStatsAndLiteTime() {
		// Reserving the name for another device makes the app's first registration attempt fail
		// with the in-use error.
		server.register("other-device", "Alice");
		click(R.id.multiplayBtn);
		register("Alice");
		// The dialog stays open after the refusal, and the error is set on its name field instead
		// of closing it.
		waitFor("in-use error", () -> dialogWith(R.id.name_editor) != null && nameEditor().getError() != null);
		assertEquals(StringsFromResource.ERROR_MESSAGE_NAME_IS_ALREADY_IN_USE, nameEditor().getError().toString());
		register("Bobby");
		waitFor("profile", () -> "Bobby".equals(text(R.id.profile_name_textview)));
		assertEquals("Bobby", server.getName(AppHost.DEVICE_ID));
		assertEquals("0", text(R.id.profile_totalgames_value_textview));
		assertEquals("0", text(R.id.profile_wins_value_textview));
		assertEquals("0", text(R.id.profile_loses_value_textview));
		// A fresh install still has its whole lite period left, and the profile formats that
		// remaining time into the lite alert.
		assertEquals(String.format(StringsFromResource.BUY_FULL_MESSAGE_LITE, "9 days 23 hours"), alertMessage());

		click(R.id.profile_facebook_btn);
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("facebook"));
		click(R.id.profile_feedback_btn);
		assertTrue(dialogWith(R.id.fd_email_textedit) != null);
		dialogWith(R.id.fd_cancel_btn).findViewById(R.id.fd_cancel_btn).performClick();
		click(R.id.profile_menu_btn);
		assertEquals(CURRENT_VIEW.MAIN_MENU, activity.getCurrentView());
	}

	@Test
	public void profileShowsServerErrorAsToastAndNewerVersionAsUpdate() {
		Constants.DEVICE_ID = null; // a device with no id: the server refuses 11
		click(R.id.multiplayBtn);
		waitFor("error toast", () -> "no device id".equals(ShadowToast.getTextOfLatestToast()));
		click(R.id.profile_menu_btn);

		Constants.DEVICE_ID = AppHost.DEVICE_ID;
		server.register(AppHost.DEVICE_ID, "Carl");
		// Reporting a higher app version than the client's own makes the profile open with an
		// update alert.
		server.setAppVersion(2);
		click(R.id.multiplayBtn);
		waitFor("profile", () -> "Carl".equals(text(R.id.profile_name_textview)));
		assertEquals(StringsFromResource.ALERT_MESSAGE_UPDATE_AVAILABLE, alertMessage());
	}

	@Test
	public void registerDialogChecksTheName() {
		click(R.id.multiplayBtn);
		waitFor("register dialog", () -> dialogWith(R.id.name_editor) != null);
		// Clicking OK with an empty name already reports too short and disables the button.
		Button ok = (Button) dialogWith(R.id.name_editor).findViewById(R.id.register_okBtn);
		ok.performClick();
		assertEquals(StringsFromResource.ERROR_MESSAGE_NAME_TO_SHORT, nameEditor().getError().toString());
		assertFalse(ok.isEnabled());
		// Each row pairs an input with its expected error, where null means valid; 3 letters are
		// too short, 7 too long, and 5 with an underscore and digit pass.
		String[][] cases = {{"Abc", StringsFromResource.ERROR_MESSAGE_NAME_TO_SHORT},
				{"Abcdefg", StringsFromResource.ERROR_MESSAGE_NAME_TO_LONG},
				{"abC1", StringsFromResource.ERROR_MESSAGE_NAME_NOT_MATCH}, {"Abc_1", null}};
		for (String[] c : cases) {
			nameEditor().setText(c[0]);
			// The input is passed as the assertion message, so a failure names the case that
			// broke.
			assertEquals(c[0], c[1], nameEditor().getError() == null ? null : nameEditor().getError().toString());
			assertEquals(c[0], c[1] == null, ok.isEnabled());
		}
	}

	@Test
	public void roomListShowsCountsRefreshesAndJoins() throws Exception {
		bob = new ProtocolClient(port, "bob-device", "Bob");
		// Bob's room exists before the list is opened, so the first listing already contains it.
		int first = createRoom(bob, "Bo", 3);
		openRooms();
		assertEquals(StringsFromResource.ROOMS_ONLINE_INFO + "2/2", text(R.id.rooms_online_info));
		assertEquals("Bo", room(0).getName());
		click(R.id.roomsview_back_btn);
		assertEquals(CURRENT_VIEW.PROFILE, activity.getCurrentView());
		// Reopening the room view from the profile loads the list again, with the one room still
		// there.
		click(R.id.profile_play_btn);
		waitFor("rooms", () -> rooms().getCount() == 1);

		bob.send(4, "{\"rd\":" + first + "}"); // the listed room closes
		waitFor("room closed", () -> server.getRoomIds().isEmpty());
		// The list still shows the closed room, so clicking it asks the server to join a room it
		// no longer has.
		clickRoom(0);
		waitFor("refused", () -> StringsFromResource.ALERT_MESSAGE_ROOM_UNAVAILABLE.equals(ShadowToast.getTextOfLatestToast()));

		int second = createRoom(bob, "Bx", 3);
		// Refresh must replace the stale entry, and the wait checks the new room id, not just the
		// count.
		click(R.id.roomsview_refresh_btn);
		waitFor("refreshed", () -> rooms().getCount() == 1 && room(0).getId() == second);
		clickRoom(0);
		waitFor("game view", () -> activity.getCurrentView() == CURRENT_VIEW.GAME);
		// Bob requests the room list, and the room's pc field shows 2 once the app has joined it.
		bob.send(1, "{}");
		assertEquals(2, bob.await(1).getJSONArray("ro").getJSONObject(0).getInt("pc"));
	}

	@Test
	public void createRoomDialogChecksNameAndSendsChoice() throws Exception {
		openRooms();
		click(R.id.roomsview_create_btn);
		Dialog dialog = dialogWith(R.id.room_name);
		EditText name = (EditText) dialog.findViewById(R.id.room_name);
		Button ok = (Button) dialog.findViewById(R.id.create_ok_btn);
		assertFalse(ok.isEnabled());
		String[][] cases = {{"A", StringsFromResource.ERROR_MESSAGE_ROOM_NAME_TO_SHORT},
				{"Abcde", StringsFromResource.ERROR_MESSAGE_ROOM_NAME_TO_LONG},
				{"aB", StringsFromResource.ERROR_MESSAGE_ROOM_NAME_NOT_MATCH}, {"Ab_1", null}};
		for (String[] c : cases) {
			name.setText(c[0]);
			assertEquals(c[0], c[1], name.getError() == null ? null : name.getError().toString());
			assertEquals(c[0], c[1] == null, ok.isEnabled());
		}
		((Spinner) dialog.findViewById(R.id.time_spiner)).setSelection(1);
		ok.performClick();
		waitFor("game view", () -> activity.getCurrentView() == CURRENT_VIEW.GAME);

		// Bob connects only after the room is created, so his list request sees the room the app
		// just made.
		bob = new ProtocolClient(port, "bob-device", "Bob");
		bob.send(1, "{}");
		// The room entry carries the name, size and time sent by the dialog, and the host's
		// registered name.
		JSONObject room = bob.await(1).getJSONArray("ro").getJSONObject(0);
		assertEquals("Ab_1", room.getString("na"));
		assertEquals(2, room.getInt("rs"));
		assertEquals(60, room.getInt("tt"));
		assertEquals("Alice", room.getString("hn"));
	}

	@Test
	public void cancellingTheWaitLeavesTheRoom() throws Exception {
		leavesWhileJoining(() -> AppHost.dialogWithProgress().cancel());
	}

	@Test
	public void creatingAnotherRoomLeavesTheJoinedOne() throws Exception {
		leavesWhileJoining(() -> click(R.id.roomsview_create_btn));
	}

	/** Joins a listed room while the server is held up, does the action during the wait: the server sees 3 then 4. */
	private void leavesWhileJoining(Runnable action) throws Exception {
		bob = new ProtocolClient(port, "bob-device", "Bob");
		createRoom(bob, "Bo", 3);
		openRooms();
		// Holding the server's lock keeps the join unanswered, so the app stays in its waiting
		// progress while the action runs.
		synchronized (server) { // the server handles no request meanwhile
			clickRoom(0);
			waitFor("waiting progress", () -> StringsFromResource.PD_MESSAGE_WAITING.equals(AppHost.progressMessage()));
			// The action runs while the join is still pending, so the app must leave the room
			// before any join reply arrives.
			action.run();
			AppHost.idle();
		}
		// Read outside the lock, because the server handles the queued join and leave only after
		// the lock is released; bob then gets a packet with action 25 carrying the app's device
		// id.
		assertEquals(AppHost.DEVICE_ID, bob.await(25).getString("id"));
	}

	// ---- helpers ----

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Idling after each click runs the work the click posted before the next assertion.
		AppHost.idle();
	}

	private String text(int id) {
		TextView v = (TextView) activity.findViewById(id);
		// Returns null when the view is not on screen, so waitFor lambdas can poll a view that is
		// not there yet.
		return v == null ? null : v.getText().toString();
	}

	private EditText nameEditor() {
		// Looks the dialog up again on each call, so it always uses the dialog currently shown.
		return (EditText) dialogWith(R.id.name_editor).findViewById(R.id.name_editor);
	}

	private void register(String name) {
		waitFor("register dialog", () -> dialogWith(R.id.name_editor) != null);
		nameEditor().setText(name);
		dialogWith(R.id.name_editor).findViewById(R.id.register_okBtn).performClick();
		AppHost.idle();
	}

	private static int createRoom(ProtocolClient client, String name, int size) throws Exception {
		// The room size and the value 30 go into header bytes 2 and 3, and the room name goes into
		// the JSON body.
		client.send(2, "{\"na\":\"" + name + "\"}", size, 30);
		// The server's reply with action 3 carries the new room's id under rd.
		return client.await(3).getInt("rd");
	}

	/** Profile as Alice, then the room list. */
	private void openRooms() {
		// Registering the name for this device in advance lets the profile open directly, without
		// the register dialog.
		server.register(AppHost.DEVICE_ID, "Alice");
		click(R.id.multiplayBtn);
		waitFor("profile", () -> "Alice".equals(text(R.id.profile_name_textview)));
		click(R.id.profile_play_btn);
		assertEquals(CURRENT_VIEW.ROOM, activity.getCurrentView());
		// The online-info text stays empty until the first room list arrives.
		waitFor("room list", () -> text(R.id.rooms_online_info).length() > 0);
	}

	private ListView rooms() {
		return (ListView) activity.findViewById(R.id.roomsview_listview);
	}

	private Room room(int position) {
		return (Room) rooms().getAdapter().getItem(position);
	}

	private void clickRoom(int position) {
		// Passes no item view and uses the position as the id, which is enough for the list's
		// click listener.
		rooms().performItemClick(null, position, position);
		AppHost.idle();
	}
}
