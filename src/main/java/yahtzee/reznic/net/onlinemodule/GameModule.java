/*
 * Runs the game screen and links it to the network client. Player actions from the game controller
 * become JSON messages queued on the server data model. Incoming packets are split into a header
 * and a JSON payload, then dispatched by their action byte to the controller and board. onStart
 * must run first, because it binds the layout, the chat widgets, the input method manager and the
 * controller that the other methods use. Most incoming actions are applied only when the
 * controller is in the state they expect, so that state gates the message flow; when offline,
 * player events go straight to the local controller instead.
 */
package yahtzee.reznic.net.onlinemodule;

import android.content.Context;
import android.graphics.PixelFormat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import framework.reznic.net.module.AbstractModule;
import framework.reznic.net.module.chat.ChatModel;
import framework.reznic.net.module.chat.IChatModelNotifier;
import framework.reznic.net.module.chat.MessageAdapter;
import framework.reznic.net.module.chat.MessageObject;
import framework.reznic.net.online.ClientNIO;
import framework.reznic.net.online.ManagerNIO;
import framework.reznic.net.online.ServerDataModel;
import framework.reznic.net.utils.ConstantsAPI;
import framework.reznic.net.view.IGameViewResponder;

import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yahtzee.reznic.net.R;
import yahtzee.reznic.net.YahtzyActivity;
import yahtzee.reznic.net.controllers.GameController;
import yahtzee.reznic.net.core.Board;
import yahtzee.reznic.net.core.objects.Combination;
import yahtzee.reznic.net.core.objects.Player;
import yahtzee.reznic.net.managers.BitmapManager;
import yahtzee.reznic.net.managers.SettingsManager;
import yahtzee.reznic.net.objects.Room;
import yahtzee.reznic.net.objects.UserModel;
import yahtzee.reznic.net.utils.Constants;
import yahtzee.reznic.net.utils.StringsFromResource;
import yahtzee.reznic.net.utils.Utils;
import yahtzee.reznic.net.view.GameView;

/**
 * Acts as the network module for a game in progress and as the chat listener, so ChatModel calls
 * back into it when messages arrive.
 */
public class GameModule extends AbstractModule implements IChatModelNotifier {
	public static final int	GAME_TYPE_SINGLE_PLAYER	= 1;
	public static final int	GAME_TYPE_MULTI_PLAYER	= 2;

	/**
	 * Null until onStart fetches it, which is why hideChat and onChatButtonPressed check it before
	 * use.
	 */
	private InputMethodManager inputManager;

	private GameController gameController;
	private UserModel model;
	private SettingsManager settingsManager;

	private ListView chatListView;

	private MessageAdapter chatListAdapter;

	private LinearLayout chatLayout;

	private Button chatButton;

	/** Use for send button in chat. */
	protected CharSequence sendText;
	/** Use for hide button in chat. */
	private String hideText;

	private EditText chatInput;
	private YahtzyActivity activity;
	/**
	 * Replaced by connected() on each reconnection, so outgoing messages always go to the latest
	 * model handed in.
	 */
	protected ServerDataModel serverModel;
	private GameView gameView;

	/**
	 * Only stores singletons and the activity; the view and controller stay null until onStart
	 * binds the layout.
	 */
	public GameModule(YahtzyActivity main) {
		super();
		settingsManager = SettingsManager.getInstance();
		model = UserModel.getInstance();
		activity = main;
		gameController = null;
		gameView = null;
	}

	@Override
	public GameModule onStart(final ServerDataModel _serverModel) {
		serverModel = _serverModel;
		// Fetched before initChat and hideChat run below, both of which use it to show or hide the
		// soft keyboard.
		inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		activity.setCurrentView(ConstantsAPI.CURRENT_VIEW.GAME);
		// Must precede every findViewById call here, since the game view and chat widgets exist
		// only once this layout is set.
		activity.setContentView(R.layout.game_view);
		YahtzyActivity.bannerManager.load();
		// Asks the network manager to measure ping on the hold, roll and combination actions;
		// checkConnectionPing later reads that value.
		activity.getManagerNIO().calcPingFor(//
				Constants.ACTION_GAME_HOLD, //
				Constants.ACTION_GAME_ROLL, //
				Constants.ACTION_GAME_SELECT_COMBINATION//
				);
		gameView = (GameView) activity.findViewById(R.id.gameView);
		// Registers this module for chat arrivals before initChat builds the adapter over the same
		// shared message list.
		ChatModel.getInstance().setNotifier(this);
		// Chat
		initChat();
		// Copies the current window attributes so that only the pixel format changes and the other
		// settings are kept.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(activity.getWindow().getAttributes());
		lp.format = PixelFormat.RGB_565;
		activity.getWindow().setAttributes(lp);
		gameView.setResponder(new IGameViewResponder() {

			@Override
			public void onReturn(int code) {
				// Code 1 returns to the main menu; code 2 clears the selected room and opens the
				// profile view. onReceiveData also calls code 2 on an opponent exit and on a login
				// reply while waiting.
				switch (code) {
					case 1:
						Utils.logI(GameModule.class, "GO_TO_MAIN_MENU");
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								activity.showBannerView(ConstantsAPI.CURRENT_VIEW.MAIN_MENU);
							}
						});

						break;

					case 2:
						Utils.logI(GameModule.class, "GO_TO_MULTIPLAYER_MENU");
						model.setSelectedRoom(null);
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								activity.showBannerView(ConstantsAPI.CURRENT_VIEW.PROFILE);
							}
						});
						break;

					default:
						break;
				}
			}

			@Override
			public void onLoaded() {
				gameController.initLevel();
				if (model.isOnline()) {
					gameController.setStateGame(GameController.STATE.WAIT_USERS);
				} else {
					gameController.gameDrawer.myMove = true;
				}
			}
		});
		sendText = activity.getString(R.string.send);
		hideText = activity.getString(R.string.hide);
		// The controller belongs to the view and gets a back reference here, so it can raise the
		// on*Event methods below.
		gameController = gameView.getGameController();
		gameController.setGameModule(this);
		if (model.isOnline()) {
			activity.hideAds();
		}
		// The chat overlay starts hidden; the chat button in the game view opens it through
		// onChatButtonPressed.
		hideChat();
		return this;
	}

	public int getPing() {
		return activity.getManagerNIO().getPing();
	}

	private void initChat() {
		// Binds the chat overlay widgets. The send button doubles as a hide button, depending on
		// whether the input holds text.
		chatLayout = (LinearLayout) activity.findViewById(R.id.chat_layout);
		chatButton = (Button) activity.findViewById(R.id.chat_send_btn);
		chatInput = (EditText) activity.findViewById(R.id.chat_input_text);
		chatListView = (ListView) activity.findViewById(R.id.chat_listview);

		chatInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The label follows the input: typing "hi" shows the send text, and clearing the
				// field back to empty shows the hide text.
				if (Utils.isNotEmpty(s.toString())) {
					chatButton.setText(sendText);
				} else {
					chatButton.setText(hideText);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		chatInput.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inputManager.showSoftInput(chatInput, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		chatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a selected room there is no room id to address the message to, so
				// nothing is sent and the overlay stays open.
				if (model.getSelectedRoom() == null) {
					Utils.logW(getClass(), "model.selectedRoom is NULL");
				} else {
					String text = chatInput.getText().toString();
					// A blank input means the button is acting as hide, so it closes the chat
					// instead of sending.
					if (Utils.isNotBlank(text)) {
						MessageObject m = new MessageObject(text, model.getUserName());

						try {
							// chat command header: server command 6, chat command 51
							byte[] system = new byte[ClientNIO.HEADER_LENGTH];
							system[0] = ManagerNIO.KIND_CHAT;
							system[1] = 51;
							JSONObject obj = m.toJSON();
							// Adds the room id under "rd", the same key every game message in this
							// module uses for the room.
							obj.put("rd", model.getSelectedRoom().getId());

							serverModel.addMessage(system, obj.toString());
							// The input is cleared only once the message is queued; on a JSON
							// error the text stays so the user can retry.
							chatInput.setText("");
						} catch (JSONException e) {
							Utils.logE(getClass(), e, "chatButton OnClick");
						}
					} else {
						hideChat();
					}
				}
			}
		});

		// The adapter wraps the ChatModel message list directly, so notifyDataSetChanged after a
		// new message is enough to refresh it.
		chatListAdapter = new MessageAdapter(activity, R.layout.message, ChatModel.getInstance().getMessages());
		chatLayout.setBackgroundColor(0xC0FFFFFF);
		chatListView.setAdapter(chatListAdapter);
		chatListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				view.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.no_border_lyout));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void notifyOnChatReceiveMessage() {
		chatListAdapter.notifyDataSetChanged();
		// The scroll is delayed 100 ms so the list can first lay out the new row; with 5 messages
		// it selects index 4.
		chatListView.postDelayed(new Runnable() {

			@Override
			public void run() {
				chatListView.setSelection(chatListAdapter.getCount() - 1);
			}
		}, 100);

		if (chatLayout.getVisibility() != View.VISIBLE) {
			gameController.chatBtn.setNormalBitmap(BitmapManager.getInstance().chatBtnUnreadBitmap);
		}
	}

	/**
	 * Toggles the overlay. Either way the chat button goes back to its normal bitmap, which clears
	 * any unread mark set on message arrival.
	 */
	public void onChatButtonPressed() {
		if (chatLayout.getVisibility() == View.VISIBLE) {
			hideChat();
		} else {
			chatButton.setText(activity.getString(R.string.hide));
			chatLayout.setVisibility(View.VISIBLE);
			chatInput.requestFocusFromTouch();
			if (inputManager != null && chatInput != null) {
				// Clears leftover text so the button label set just above matches the now empty
				// input.
				chatInput.setText("");
				inputManager.showSoftInput(chatInput, InputMethodManager.SHOW_IMPLICIT);
			} else {
				Utils.logW(getClass(), "inputManager or chatInput is null " + chatLayout.getVisibility());
			}
		}
		gameController.chatBtn.setNormalBitmap(BitmapManager.getInstance().chatBtnNormalBitmap);
	}

	public void hideChat() {
		// GONE removes the overlay from layout as well as hiding it; the keyboard is then
		// dismissed from the input's window.
		chatLayout.setVisibility(View.GONE);
		if (inputManager != null && chatInput != null) {
			inputManager.hideSoftInputFromWindow(chatInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			Utils.logW(getClass(), "inputManager or chatInput is null " + chatLayout.getVisibility());
		}
	}

	/**
	 * Online, only the combination type and room id are sent, and the score comes back in the
	 * server's reply; offline, the controller applies the type and score at once and hands the
	 * move back to the local player.
	 */
	public void onSelectCombinationEvent(String playersId, Combination combination) {
		Utils.logD(getClass(), "onSelectCombinationEvent(" + playersId + ", " + combination + ")");
		try {
			if (model.isOnline()) {
				JSONObject sendObj = new JSONObject();
				sendObj.put("ct", combination.getType().getValue());
				sendObj.put("rd", model.getSelectedRoom().getId());
				serverModel.addMessage(getSystemBytes(Constants.ACTION_GAME_SELECT_COMBINATION), sendObj.toString());
			} else {
				gameController.onSelectCombination(playersId, combination.getType().getValue(), combination.getScore());
				gameController.gameDrawer.myMove = true;
			}
		} catch (JSONException e) {
			Utils.logE(getClass(), e, "sendMove");
		}
	}

	/**
	 * Sends the dice values as they would be with the given dice toggled, leaving the board unchanged.
	 */
	public void onHoldEvent(int diceIndex) {
		try {
			if (model.isOnline()) {
				JSONObject sendObj = new JSONObject();
				// The two calls toggle the same die and undo each other, so only the toggled dice
				// value is captured for the message.
				gameController.getBoard().rollDiceClicked(diceIndex);
				sendObj.put("rv", gameController.getBoard().getRollDicesValue());
				gameController.getBoard().rollDiceClicked(diceIndex);
				sendObj.put("rd", model.getSelectedRoom().getId());
				serverModel.addMessage(getSystemBytes(Constants.ACTION_GAME_HOLD), sendObj.toString());
			}
		} catch (JSONException e) {
			Utils.logE(getClass(), e, "sendHold");
			ErrorReporter.getInstance().handleSilentException(e);
		}
	}

	/**
	 * Online, a roll is requested only when this device's player is on the board and may still
	 * roll; otherwise nothing is sent. Offline, the controller rolls locally.
	 */
	public void onRollEvent() {
		Utils.logI(getClass(), "onRollEvent");
		try {
			if (model.isOnline()) {
				Player pl = gameController.getBoard().getPlayer(Constants.DEVICE_ID);
				if (pl != null) {
					if (pl.canRoll()) {
						JSONObject sendObj = new JSONObject();
						sendObj.put("rd", model.getSelectedRoom().getId());
						serverModel.addMessage(getSystemBytes(Constants.ACTION_GAME_ROLL), sendObj.toString());
					}
				}
			} else {
				gameController.startRollLocal();
			}

		} catch (JSONException e) {
			Utils.logE(getClass(), e, "onRollEvent");
			ErrorReporter.getInstance().handleSilentException(e);
		}
	}

	@Override
	public void sendDataToServer(byte actionID) {
		if (model.isOnline()) {
			try {
				switch (actionID) {
					case 4:
						if (model.getSelectedRoom() == null) {
							Utils.logW(getClass(), "selectedRoom is null");
						} else {
							JSONObject obj = new JSONObject();
							obj.put("rd", model.getSelectedRoom().getId());
							serverModel.addMessage( //
									getSystemBytes((byte) 4), //
									obj.toString());
						}
					break;
					case 10:
						JSONObject o = new JSONObject();
						o.put("na", settingsManager.getUserName());
						o.put("id", Constants.DEVICE_ID);
						byte[] system = getSystemBytes((byte) 10);
						serverModel.addMessage(system, o.toString());
					break;
				}
			} catch (JSONException e) {
				Utils.logE(getClass(), e, "JSONException");
				ErrorReporter.getInstance().handleException(e);
			} catch (Exception e) {
				Utils.logE(getClass(), e, "Exception");
				ErrorReporter.getInstance().handleException(e);
			}
		}
	}

	@Override
	public void onRequestStart(byte actionID) {
	}

	@Override
	public void onRequestFinish(byte actionID) {
	}

	@Override
	public void onPostExecute(Integer code) {
	}

	@Override
	public synchronized boolean onReceiveData(byte[] input) {
		try {
			// first 5 bytes are the system header, the rest is the JSON payload
			byte[] newData = new byte[input.length - ClientNIO.HEADER_LENGTH];
			System.arraycopy(input, ClientNIO.HEADER_LENGTH, newData, 0, newData.length);

			byte[] systemData = new byte[ClientNIO.HEADER_LENGTH];
			System.arraycopy(input, 0, systemData, 0, systemData.length);

			// Decodes the payload with the platform default charset.
			String sdata = new String(newData);
			Utils.logI(getClass(), ">>GM " + Utils.getInstance().debugReceiveData(input));
			// The action id sits in header byte 1, the same slot getSystemBytes fills for outgoing
			// messages.
			switch (systemData[1]) {
				case Constants.ACTION_GAME_ROLL: {
					// The highlighted score is reset before the roll is applied, so earlier
					// highlights do not carry over to the new dice.
					if (gameController.getStateGame() == GameController.STATE.PLAY) {
						gameController.resetHighlightedScore();
						JSONObject jo = new JSONObject(sdata);
						int rollValue = jo.getInt("rv");
						String id = jo.getString("id");
						int rollCounter = jo.getInt("rc");
						gameController.onRollEventFromServer(id, rollValue, rollCounter);
						return true;
					} else {
						Utils.logW(getClass(), "ACTION_GAME_ROLL returned state: " + gameController.getStateGame());
						return false;
					}
				}

				case Constants.ACTION_GAME_HOLD: {
					if (gameController.getStateGame() == GameController.STATE.PLAY) {
						JSONObject jo = new JSONObject(sdata);
						int rollValue = jo.getInt("rv");
						String id = jo.getString("id");
						gameController.onHoldFromServer(id, rollValue);
						return true;
					} else {
						Utils.logW(getClass(), "ACTION_GAME_ROLL returned state: " + gameController.getStateGame());
						return false;
					}
				}

				case Constants.ACTION_GAME_SELECT_COMBINATION: {
					if (gameController.getStateGame() == GameController.STATE.PLAY) {
						JSONObject jo = new JSONObject(sdata);
						String id = jo.getString("id");
						// Unlike the outgoing request, the reply carries the score under "cs" next
						// to the type under "ct".
						int score = jo.getInt("cs");
						int type = jo.getInt("ct");
						gameController.onSelectCombination(id, type, score);
						return true;
					} else {
						Utils.logW(getClass(),
								"ACTION_GAME_SELECT_COMBINATION returned state: " + gameController.getStateGame());
						return false;
					}
				}

				case 22: {
					// Accepted in any state but those not listed; it marks the board as over and
					// stores the winner's score. The winner is added as a new player if the board
					// does not know them yet.
					if (gameController.getStateGame() == GameController.STATE.GAME_OVER
							|| gameController.getStateGame() == GameController.STATE.PLAY
							|| gameController.getStateGame() == GameController.STATE.WAIT_USERS) {
						JSONObject jo = new JSONObject(sdata);
						String wid = jo.getString("wi");
						String name = jo.getString("wn");
						int score = jo.getInt("wc");

						gameController.getBoard().gameOver = true;
						gameController.getBoard().winnerID = wid;
						Player pl = gameController.getBoard().getPlayer(wid);
						if (pl == null) {
							Player newPl = new Player(wid, name);
							newPl.setScore(score);
							gameController.addPlayer(newPl);
						} else {
							pl.setScore(score);
						}
						return true;
					} else {
						Utils.logW(getClass(), "ACTION_GAME_GAMEOVER returned state: " + gameController.getStateGame());
						return false;
					}
				}

				case 24: {
					if (gameController.getStateGame() == GameController.STATE.WAIT_USERS) {
						JSONObject mainJO = new JSONObject(sdata);
						JSONArray array = mainJO.getJSONArray("pl");
						int size = array.length();
						for (int i = 0; i < size; i++) {
							JSONObject playerJO = array.getJSONObject(i);
							String playerID = playerJO.getString("id");
							String name = playerJO.getString("na");
							Player pl = new Player(playerID, name);
							// Each new player gets the board's current player count as its server
							// index. Starting from an empty board with two entries, they get 0 and
							// 1, and the player with index 0 takes the first move.
							pl.setServerIndex(gameController.getBoard().getPlayers().size());

							if (pl.getServerIndex() == 0) {
								gameController.getBoard().setCurrentMoveID(pl.getId());
							}
							gameController.getBoard().addPlayer(pl);
						}

						// Combination dice are filled only once at least one player exists.
						if (!gameController.getBoard().getPlayers().isEmpty()) {
							gameController.fillCombinationsDices();
						}
						return true;
					} else {
						Utils.logW(getClass(),
								"ACTION_GAME_PLAYER_JOIN_ROOM returned state: " + gameController.getStateGame());
						return false;
					}
				}

				case 25: {
					// Handled whenever a board exists, and reported as handled even when it does
					// not.
					if (gameController.getBoard() != null) {
						JSONObject mainJO = new JSONObject(sdata);
						String playerID = mainJO.getString("id");
						Player pl = gameController.getBoard().getPlayer(playerID);
						// The name is read before removal, since the player cannot be looked up
						// afterward; it stays empty for an unknown id.
						String name = "";
						if (pl != null) {
							name = pl.getName();
						}
						gameController.getBoard().removePlayer(playerID);
						// When present, "pl" carries new server indexes ("pi") for the remaining
						// players, and each one is applied only if that player is still on the
						// board.
						if (mainJO.has("pl")) {
							JSONArray array = mainJO.getJSONArray("pl");
							int size = array.length();
							for (int i = 0; i < size; i++) {
								JSONObject jp = array.getJSONObject(i);
								String plID = jp.getString("id");
								int sindex = jp.getInt("pi");
								Player bpl = gameController.getBoard().getPlayer(plID);
								if (bpl != null) {
									bpl.setServerIndex(sindex);
								}
							}
						}

						Utils.logI(getClass(), "board" + gameController.getBoard().toString());
						gameController.gameDrawer.reDrawAll();

						if (gameController.stateGame == GameController.STATE.PLAY) {
							// The exit notice is shown only during play, not while waiting or
							// after the game has ended.
							Toast.makeText(activity, name + " exit from game", 2000).show();
						}
					}
					return true;
				}

				case 4: {
					// Accepted in any state. The state is set to OPPONENT_EXIT before code 2
					// clears the room and returns to the profile view.
					gameController.setStateGame(GameController.STATE.OPPONENT_EXIT);
					gameView.getResponder().onReturn(2);
					Toast.makeText(activity, StringsFromResource.ERROR_MESSAGE_OPPONENT_EXIT, Toast.LENGTH_LONG).show();
					return true;
				}

				case 23: {
					if (gameController.getStateGame() == GameController.STATE.PLAY) {
						JSONObject jo = new JSONObject(sdata);
						String id = jo.getString("id");
						// On this device's turn, it plays the turn sound, clears the star
						// animation and checks the ping. Either way the turn timer restarts from
						// zero.
						if (isMyID(id)) {
							gameController.setStateMove(GameController.STATE_MOVE.MY_MOVE, id);
							gameController.playSound(gameController.audioStreamYouMove);
							gameController.gameDrawer.starAnimation.clear();
							checkConnectionPing();
						} else {
							gameController.setStateMove(GameController.STATE_MOVE.OPPONENT_MOVE, id);
						}
						gameController.startTimer(0);

						return true;
					} else {
						Utils.logW(getClass(),
								"ACTION_GAME_WHO_MOVE returned state: " + gameController.getStateGame());
						return false;
					}
				}

				case 20: {
					if (gameController.getStateGame() == GameController.STATE.WAIT_USERS) {
						// Resets the level before adding the players from the "pl" array. Play
						// then starts with the opponent to move until a turn message says
						// otherwise.
						gameController.initLevel();

						JSONObject mainJO = new JSONObject(sdata);
						JSONArray array = mainJO.getJSONArray("pl");
						addPlayerToBoard(array, gameController.getBoard());
						gameController.setStateGame(GameController.STATE.PLAY);
						gameController.setStateMove(GameController.STATE_MOVE.OPPONENT_MOVE);
						gameController.fillCombinationsDices();
						return true;
					} else {
						Utils.logW(getClass(),
								"ACTION_GAME_START_INFO returned state: " + gameController.getStateGame());
						return false;
					}
				}

				case 21: {
					// Accepted only while waiting, which connected() ensures by dropping PLAY back
					// to WAIT_USERS before sending action 10. It rebuilds the board, room, dice
					// and players from the payload.
					if (gameController.getStateGame() == GameController.STATE.WAIT_USERS) {
						JSONObject mainJO = new JSONObject(sdata);
						Utils.logI(getClass(), "restore state \n" + mainJO.toString(5));

						gameController.getBoard().clearBoard();
						gameController.gameDrawer.initLevel();
						gameController.initRollDices();

						model.setOnline(true);
						gameController.setOnline(true);
						model.setSelectedRoom(new Room(mainJO));
						String whoMoveId = mainJO.getString("wm");
						int rollValue = mainJO.getInt("rv");
						JSONArray players = mainJO.getJSONArray("pl");
						addPlayerToBoard(players, gameController.getBoard());
						gameController.getBoard().setRollDices(rollValue);

						Player pl = gameController.getBoard().getPlayer(whoMoveId);
						// Highlights the combinations for the player whose turn it is, found by
						// the "wm" id.
						gameController.getBoard().highliteCombinations(pl);
						gameController.setStateGame(GameController.STATE.PLAY);

						long passedTime = mainJO.getLong("pt");
						// "pt" is the time already passed in the turn, so the timer resumes
						// instead of starting from zero.
						gameController.startTimer(passedTime);

						if (isMyID(whoMoveId)) {
							gameController.getBoard().setCurrentMoveID(whoMoveId);
							gameController.setStateMove(GameController.STATE_MOVE.MY_MOVE);
							Player ppl = gameController.getBoard().getPlayer(whoMoveId);
							if (ppl != null) {
								// fillRolls gets true only when the mover's roll counter is
								// exactly 3. A counter of 2, or a mover missing from the board,
								// gives false.
								if (ppl.getRollCounter() == 3) {
									gameController.fillRolls(true);
								} else {
									gameController.fillRolls(false);
								}
							} else {
								gameController.fillRolls(false);
							}
						} else {
							gameController.setStateMove(GameController.STATE_MOVE.OPPONENT_MOVE, whoMoveId);
						}
						gameController.fillCombinationsDices();
						gameController.gameDrawer.reDrawAll();
						Utils.logI(getClass(), gameController.getBoard().toString());
						return true;
					} else {
						Utils.logW(getClass(),
								"ACTION_GAME_RESTORE_STATE returned state: " + gameController.getStateGame());
						return false;
					}
				}

				case 10: {
					// Always closes the progress dialog. Only while still waiting does it leave
					// the game for the profile view.
					activity.dismissProgressDialog();
					if (gameController.getStateGame() == GameController.STATE.WAIT_USERS) {
						if (gameView.getResponder() != null) {
							gameView.getResponder().onReturn(2);
						}
					}
					return true;
				}

				default: {
				}
					break;
			}
		} catch (Exception e) {
			Utils.logE(getClass(), e, "gameModule");
			ErrorReporter.getInstance().handleException(e);
		}
		return false;
	}

	private void checkConnectionPing() {
		// When the measured ping is above 300, it adds a local notice to the chat list under the
		// sender name "Server"; nothing is sent to the server.
		if (getPing() > 300) {
			MessageObject mo = new MessageObject(System.currentTimeMillis(), StringsFromResource.SLOW_INTERNET_MESSAGE,
					"Server");
			ChatModel.getInstance().addMessage(mo);
		}

	}

	/**
	 * Reads "id", "na" and "pi" for each entry, plus an optional roll counter "pr" and optional
	 * selected combinations "co". Throws JSONException on a missing required key.
	 */
	public void addPlayerToBoard(JSONArray array, Board board) throws JSONException {
		int size = array.length();
		for (int i = 0; i < size; i++) {
			JSONObject jp = array.getJSONObject(i);
			String playerID = jp.getString("id");
			String name = jp.getString("na");
			int sindex = jp.getInt("pi");
			Player player = new Player(playerID, name);
			if (jp.has("pr")) {
				int rollCounter = jp.getInt("pr");
				player.setRollCounter(rollCounter);
			}

			if (jp.has("co")) {
				JSONArray jsCombArray = jp.getJSONArray("co");
				int num = jsCombArray.length();
				for (int j = 0; j < num; j++) {
					JSONObject jsCombs = jsCombArray.getJSONObject(j);
					int combType = jsCombs.getInt("ct");
					int combScore = jsCombs.getInt("cs");
					// Each listed combination is marked SELECTED with the server's score; this
					// assumes the player already has a combination for every type the server
					// sends.
					Combination comb = player.getCombinationByType(combType);
					comb.setState(Combination.COMBINATION_STATE.SELECTED);
					comb.setScore(combScore);
				}
			}

			// The total is recalculated after the combinations are set, so it includes the
			// restored scores.
			player.recalcScore();
			player.setServerIndex(sindex);
			gameController.getBoard().addPlayer(player);
		}
	}

	public static boolean isMyID(String id) {
		// A case-insensitive match against this device's id; a null id gives false.
		return Constants.DEVICE_ID.equalsIgnoreCase(id);
	}

	@Override
	public void onStop() {
		// Empties the shared chat history so that the next game starts without old messages.
		ChatModel.getInstance().clear();
	}

	public GameController getGameController() {
		return gameController;
	}

	@Override
	public void connected(ServerDataModel sm) {
		this.serverModel = sm;
		activity.dismissProgressDialog();
		activity.dismissAlertDialog();
		if (gameController.stateGame == GameController.STATE.PLAY) {
			gameController.setStateGame(GameController.STATE.WAIT_USERS);
		}
		this.sendDataToServer((byte) 10);
	}

	@Override
	public String toString() {
		return "GameModule";
	}

	public GameView getGameView() {
		return gameView;
	}

	@Override
	public boolean isOnline() {
		return this.model.isOnline();
	}

	@Override
	public byte[] getSystemBytes(byte cmdId) {
		// game command header: server command 7, then the action id
		byte[] rez = new byte[ClientNIO.HEADER_LENGTH];
		rez[0] = ManagerNIO.KIND_COMMAND;
		rez[1] = cmdId;
		return rez;
	}
}
