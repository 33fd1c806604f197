package server;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yahtzee.reznic.net.core.objects.Combination;
import yahtzee.reznic.net.core.objects.Dice;
import yahtzee.reznic.net.core.objects.Player;
import yahtzee.reznic.net.utils.Constants;

/**
 * STAND-IN for the game's server, for running here (the real server is not part of the
 * project). Plain Java: it uses only org.json and the game's own core objects (Combination, Dice,
 * Player, Constants), none of which log through android.util.Log on the paths used here.
 * <p>
 * Wire format (the same as framework.reznic.net.online.ClientNIO): every packet is preceded by
 * its length as a 4-byte big-endian int; a packet is a 5-byte header (byte 0 kind: 7 command,
 * 6 chat, 8 server message; byte 1 action; bytes 2..4 parameters) and a UTF-8 JSON body.
 * <p>
 * Requests and what they get back (all with header byte 0 = 7 unless noted):
 * <ul>
 * <li>10 {na,id} identifies the device. A device seated in a running game gets 21 (restore)
 * only; otherwise 10 {na,tp,ws,ls,av} (name, games, wins, losses, app version).</li>
 * <li>11 {id}: 11 {na} with the name registered for the device, or the text "null".</li>
 * <li>12 {na} registers the name for the device: 12 {st:true}, or {st:false} when another device
 * has it (or it is blank).</li>
 * <li>1: 1 {ro:[{rd,na,rs,tt,pc,hn}] rooms still waiting for players, po: players online, pc:
 * registered players}.</li>
 * <li>2 {na} with header[2] = size, header[3] = turn time in seconds (0 gives 60): 3 {st:true,rd}.</li>
 * <li>3 {rd}: 3 {st:true,rd}, or 3 {st:false} when the room is missing, full or playing.</li>
 * <li>4 {rd} leaves: no reply when the device was seated there (the others get 25 {id}, or 4 when
 * only one player would be left in a running game), else 4 {st:false}.</li>
 * <li>30 {rd} roll, 31 {rv,rd} hold, 32 {ct,rd} score: only from the player whose move it is;
 * the room gets 30 {rv,id,rc}, 31 {rv,id}, 32 {id,ct,cs} then 23 {id} or 22 {wi,wn,wc}.</li>
 * <li>chat [6,51] {tm,tx,na,rd}: relayed as [6,51] {tm,tx,na} to everyone seated in room rd.</li>
 * <li>100 {er}: a request the server could not take (bad JSON, unidentified device, ...).</li>
 * </ul>
 * When a room fills the room gets 24 {pl:[{id,na}]}, 20 {pl:[{id,na,pi}]} and 23 {id}. A move
 * left longer than the room's turn time is played by the server (roll if not rolled, then the
 * best open box). sendServerMessage pushes [8,...] {mg,mgt} to everyone connected.
 * <p>
 * Run: java -cp target/classes:&lt;android-all jar&gt; server.GameServerStub [port [bind address
 * [message]]]; console lines: "msg [title|]text", "rooms", "quit" (see main).
 */
public class GameServerStub
{
	public static final int DEFAULT_PORT = 7779;

	public static final byte KIND_CHAT = 6;
	public static final byte KIND_COMMAND = 7;
	public static final byte KIND_SERVER_MESSAGE = 8;

	public static final byte ACTION_ROOM_LIST = 1;
	public static final byte ACTION_ROOM_CREATE = 2;
	public static final byte ACTION_ROOM_JOIN = 3;
	public static final byte ACTION_ROOM_LEAVE = 4;
	public static final byte ACTION_PROFILE = 10;
	public static final byte ACTION_DEVICE_NAME = 11;
	public static final byte ACTION_REGISTER = 12;
	public static final byte ACTION_GAME_START = 20;
	public static final byte ACTION_GAME_RESTORE = 21;
	public static final byte ACTION_GAME_OVER = 22;
	public static final byte ACTION_GAME_WHO_MOVE = 23;
	public static final byte ACTION_GAME_PLAYERS = 24;
	public static final byte ACTION_GAME_PLAYER_LEFT = 25;
	public static final byte ACTION_GAME_ROLL = 30;
	public static final byte ACTION_GAME_HOLD = 31;
	public static final byte ACTION_GAME_SCORE = 32;
	public static final byte ACTION_CHAT_MESSAGE = 51;
	public static final byte ACTION_ERROR = 100;

	/** Turn time of a room created with 0. */
	public static final int DEFAULT_TURN_TIME = 60;

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final int MAX_PACKET_LENGTH = 1 << 20;

	private final int requestedPort;
	private final InetAddress bindAddress;
	private ServerSocket serverSocket;
	private Thread acceptThread;
	private volatile boolean running;
	private final ScheduledExecutorService timers;

	private final List<Client> clients = new CopyOnWriteArrayList<Client>();
	private final Map<String, String> namesByDevice = new HashMap<String, String>();
	/** games, wins, losses by name */
	private final Map<String, int[]> stats = new HashMap<String, int[]>();
	private final Map<Integer, GameRoom> rooms = new LinkedHashMap<Integer, GameRoom>();
	private int nextRoomId = 1;
	private int appVersion = 0;
	private boolean turnTimeouts = true;
	private Random random = new Random();
	private volatile boolean verbose = true;
	/** A server message each app gets after its first profile reply; null for none. */
	private byte[] greeting;

	/** A server for localhost:port; port 0 picks a free one (see start()). */
	public GameServerStub(int port)
	{
		this(port, InetAddress.getLoopbackAddress());
	}

	public GameServerStub(int port, InetAddress bindAddress)
	{
		this.requestedPort = port;
		this.bindAddress = bindAddress;
		this.timers = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
		{
			@Override
			public Thread newThread(Runnable r)
			{
				Thread t = new Thread(r, "GameServerStub-timer");
				t.setDaemon(true);
				return t;
			}
		});
	}

	// ---- life cycle and control ----

	/** Binds and starts accepting connections; returns the port listened on. */
	public synchronized int start() throws IOException
	{
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(bindAddress, requestedPort));
		running = true;
		acceptThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				acceptLoop();
			}
		}, "GameServerStub-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
		log("listening on " + bindAddress.getHostAddress() + ":" + getPort());
		return getPort();
	}

	public int getPort()
	{
		ServerSocket s = serverSocket;
		return (s == null) ? requestedPort : s.getLocalPort();
	}

	/** Closes the listening socket and every connection. */
	public void stop()
	{
		running = false;
		try
		{
			if (serverSocket != null) serverSocket.close();
		}
		catch (IOException e)
		{
			// closing anyway
		}
		for (Client c : clients)
		{
			c.close();
		}
		timers.shutdownNow();
	}

	/** Waits until the server is stopped. */
	public void join() throws InterruptedException
	{
		Thread t = acceptThread;
		if (t != null) t.join();
	}

	/** Pushes [8,0,0,0,0] {mg: message, mgt: title} to everyone connected. */
	public void sendServerMessage(String title, String message)
	{
		byte[] packet = serverMessage(title, message);
		for (Client c : clients)
		{
			c.send(packet);
		}
		log("server message to " + clients.size() + " connection(s): " + title + " | " + message);
	}

	private static byte[] serverMessage(String title, String message)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("mg", message);
			json.put("mgt", title);
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
		return packet(KIND_SERVER_MESSAGE, (byte) 0, json);
	}

	/** The "av" of profile replies; a value above the app's versionCode makes it offer an update. */
	public synchronized void setAppVersion(int appVersion)
	{
		this.appVersion = appVersion;
	}

	/** Dice source, e.g. new Random(seed) for repeatable games. */
	public synchronized void setRandom(Random random)
	{
		this.random = random;
	}

	/** Whether the server plays a move left longer than the room's turn time (default true). */
	public synchronized void setTurnTimeouts(boolean turnTimeouts)
	{
		this.turnTimeouts = turnTimeouts;
	}

	public void setVerbose(boolean verbose)
	{
		this.verbose = verbose;
	}

	/** Registers name for the device, as request 12 does; false when another device has it. */
	public synchronized boolean register(String deviceId, String name)
	{
		if (isBlank(deviceId) || isBlank(name)) return false;
		for (Map.Entry<String, String> e : namesByDevice.entrySet())
		{
			if (e.getValue().equalsIgnoreCase(name) && !e.getKey().equals(deviceId)) return false;
		}
		namesByDevice.put(deviceId, name);
		statsOf(name);
		return true;
	}

	/** The name registered for the device, or null. */
	public synchronized String getName(String deviceId)
	{
		return namesByDevice.get(deviceId);
	}

	/** {games, wins, losses} of the name (zeros when unknown). */
	public synchronized int[] getStats(String name)
	{
		int[] s = stats.get(name);
		return (s == null) ? new int[3] : s.clone();
	}

	/** Ids of the rooms that exist, waiting or playing. */
	public synchronized List<Integer> getRoomIds()
	{
		return new ArrayList<Integer>(rooms.keySet());
	}

	// ---- connections ----

	private void acceptLoop()
	{
		while (running)
		{
			try
			{
				Socket socket = serverSocket.accept();
				final Client client = new Client(socket);
				clients.add(client);
				Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						client.readLoop();
					}
				}, "GameServerStub-client");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				if (running) log("accept failed: " + e);
			}
		}
	}

	/** One connected app. */
	private class Client
	{
		final Socket socket;
		final DataOutputStream out;
		String deviceId;
		String name;
		boolean greeted;

		Client(Socket socket) throws IOException
		{
			this.socket = socket;
			socket.setTcpNoDelay(true);
			this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		void readLoop()
		{
			try
			{
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (running)
				{
					int length;
					try
					{
						length = in.readInt();
					}
					catch (EOFException e)
					{
						break;
					}
					if (length < 5 || length > MAX_PACKET_LENGTH)
					{
						log("bad packet length " + length + ", closing");
						break;
					}
					byte[] packet = new byte[length];
					in.readFully(packet);
					handle(this, packet);
				}
			}
			catch (IOException e)
			{
				// connection gone
			}
			close();
			onDisconnect(this);
		}

		void send(byte[] packet)
		{
			synchronized (out)
			{
				try
				{
					out.writeInt(packet.length);
					out.write(packet);
					out.flush();
				}
				catch (IOException e)
				{
					close();
				}
			}
		}

		void close()
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				// closed anyway
			}
		}

		@Override
		public String toString()
		{
			return (name != null ? name : "?") + "/" + (deviceId != null ? deviceId : "?");
		}
	}

	// ---- rooms ----

	private static class Seat
	{
		final String deviceId;
		final String name;
		Client client;
		final Player player;

		Seat(Client client)
		{
			this.client = client;
			this.deviceId = client.deviceId;
			this.name = client.name;
			this.player = new Player(deviceId, name);
		}
	}

	private static class GameRoom
	{
		final int id;
		final String name;
		final int size;
		final int turnTime;
		String hostName;
		final List<Seat> seats = new ArrayList<Seat>();
		boolean started;
		int current;
		int rollsLeft;
		final int[] dice = new int[5];
		final boolean[] held = new boolean[5];
		long moveStart;
		/** Counts moves, so a timer of an earlier move does nothing. */
		int moveSerial;
		ScheduledFuture<?> turnTimer;

		GameRoom(int id, String name, int size, int turnTime, String hostName)
		{
			this.id = id;
			this.name = name;
			this.size = size;
			this.turnTime = turnTime;
			this.hostName = hostName;
		}

		Seat seatOf(String deviceId)
		{
			for (Seat s : seats)
			{
				if (s.deviceId.equals(deviceId)) return s;
			}
			return null;
		}

		/** {rd, na, rs, tt, pc, hn}, the keys of yahtzee.reznic.net.objects.Room. */
		JSONObject toJSON() throws JSONException
		{
			JSONObject json = new JSONObject();
			json.put("rd", id);
			json.put("na", name);
			json.put("rs", size);
			json.put("tt", turnTime);
			json.put("pc", seats.size());
			json.put("hn", hostName);
			return json;
		}
	}

	// ---- request handling ----

	private synchronized void handle(Client client, byte[] packet)
	{
		byte kind = packet[0];
		byte action = packet[1];
		JSONObject json;
		try
		{
			String body = new String(packet, 5, packet.length - 5, UTF_8).trim();
			json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
		}
		catch (JSONException e)
		{
			error(client, "bad request");
			return;
		}
		log("<< " + client + " [" + kind + "," + action + "] " + json);
		try
		{
			if (kind == KIND_CHAT)
			{
				if (action == ACTION_CHAT_MESSAGE) chat(client, json);
				return;
			}
			if (kind != KIND_COMMAND) return;
			switch (action)
			{
				case ACTION_PROFILE:
					profile(client, json);
					break;
				case ACTION_DEVICE_NAME:
					deviceName(client, json);
					break;
				case ACTION_REGISTER:
					registerName(client, json);
					break;
				case ACTION_ROOM_LIST:
					roomList(client);
					break;
				case ACTION_ROOM_CREATE:
					createRoom(client, json, packet[2] & 0xFF, packet[3] & 0xFF);
					break;
				case ACTION_ROOM_JOIN:
					joinRoom(client, json);
					break;
				case ACTION_ROOM_LEAVE:
					leaveRoom(client, json);
					break;
				case ACTION_GAME_ROLL:
					roll(client, json);
					break;
				case ACTION_GAME_HOLD:
					hold(client, json);
					break;
				case ACTION_GAME_SCORE:
					score(client, json);
					break;
				default:
					log("unknown action " + action);
					break;
			}
		}
		catch (JSONException e)
		{
			error(client, "bad request: " + e.getMessage());
		}
	}

	private void identify(Client client, String deviceId)
	{
		client.deviceId = deviceId;
		String registered = namesByDevice.get(deviceId);
		if (registered != null) client.name = registered;
	}

	private void profile(Client client, JSONObject json) throws JSONException
	{
		String id = json.optString("id", client.deviceId);
		if (isBlank(id))
		{
			error(client, "no device id");
			return;
		}
		identify(client, id);
		String name = json.optString("na", "");
		if (client.name == null && !isBlank(name))
		{
			// a name registered with an earlier server keeps working when nobody else took it
			if (!register(id, name)) log("name " + name + " is taken; " + id + " plays unregistered");
			client.name = name;
		}

		Seat seat = findSeat(id, true);
		if (seat != null)
		{
			seat.client = client;
			restore(client, roomOf(seat), seat);
			return;
		}
		String shown = (client.name != null) ? client.name : name;
		int[] s = getStats(shown);
		JSONObject reply = new JSONObject();
		reply.put("na", shown);
		reply.put("tp", s[0]);
		reply.put("ws", s[1]);
		reply.put("ls", s[2]);
		reply.put("av", appVersion);
		send(client, ACTION_PROFILE, reply);
		if (greeting != null && !client.greeted)
		{
			client.greeted = true;
			client.send(greeting);
		}
	}

	private void deviceName(Client client, JSONObject json) throws JSONException
	{
		String id = json.optString("id", client.deviceId);
		if (isBlank(id))
		{
			error(client, "no device id");
			return;
		}
		identify(client, id);
		String registered = namesByDevice.get(id);
		send(client, ACTION_DEVICE_NAME, new JSONObject().put("na", registered != null ? registered : "null"));
	}

	private void registerName(Client client, JSONObject json) throws JSONException
	{
		if (client.deviceId == null)
		{
			error(client, "no device id");
			return;
		}
		String name = json.optString("na", "").trim();
		boolean ok = register(client.deviceId, name);
		if (ok) client.name = name;
		send(client, ACTION_REGISTER, new JSONObject().put("st", ok));
	}

	private void roomList(Client client) throws JSONException
	{
		JSONArray list = new JSONArray();
		for (GameRoom room : rooms.values())
		{
			if (!room.started) list.put(room.toJSON());
		}
		int online = 0;
		for (Client c : clients)
		{
			if (c.deviceId != null) online++;
		}
		JSONObject reply = new JSONObject();
		reply.put("ro", list);
		reply.put("po", online);
		reply.put("pc", namesByDevice.size());
		send(client, ACTION_ROOM_LIST, reply);
	}

	private void createRoom(Client client, JSONObject json, int size, int turnTime) throws JSONException
	{
		if (!identified(client)) return;
		String name = json.optString("na", "").trim();
		if (isBlank(name) || size < 1)
		{
			error(client, "bad room");
			return;
		}
		if (findSeat(client.deviceId, true) != null)
		{
			error(client, "already in a game");
			return;
		}
		leaveWaitingRoom(client.deviceId);
		GameRoom room = new GameRoom(nextRoomId++, name, size, turnTime == 0 ? DEFAULT_TURN_TIME : turnTime, client.name);
		rooms.put(room.id, room);
		room.seats.add(new Seat(client));
		log("room " + room.id + " " + name + " created by " + client);
		send(client, ACTION_ROOM_JOIN, new JSONObject().put("st", true).put("rd", room.id));
		if (room.seats.size() == room.size) startGame(room);
	}

	private void joinRoom(Client client, JSONObject json) throws JSONException
	{
		if (!identified(client)) return;
		GameRoom room = rooms.get(json.optInt("rd", -1));
		if (room != null && room.seatOf(client.deviceId) != null && !room.started)
		{
			room.seatOf(client.deviceId).client = client;
			send(client, ACTION_ROOM_JOIN, new JSONObject().put("st", true).put("rd", room.id));
			return;
		}
		if (room == null || room.started || room.seats.size() >= room.size || findSeat(client.deviceId, true) != null)
		{
			send(client, ACTION_ROOM_JOIN, new JSONObject().put("st", false));
			return;
		}
		leaveWaitingRoom(client.deviceId);
		room.seats.add(new Seat(client));
		log(client + " joined room " + room.id);
		send(client, ACTION_ROOM_JOIN, new JSONObject().put("st", true).put("rd", room.id));
		if (room.seats.size() == room.size) startGame(room);
	}

	private void leaveRoom(Client client, JSONObject json) throws JSONException
	{
		GameRoom room = rooms.get(json.optInt("rd", -1));
		Seat seat = (room == null || client.deviceId == null) ? null : room.seatOf(client.deviceId);
		if (seat == null)
		{
			send(client, ACTION_ROOM_LEAVE, new JSONObject().put("st", false));
			return;
		}
		leave(room, seat);
	}

	private void chat(Client client, JSONObject json) throws JSONException
	{
		GameRoom room = rooms.get(json.optInt("rd", -1));
		if (room == null || client.deviceId == null || room.seatOf(client.deviceId) == null)
		{
			log("chat from " + client + " outside its room dropped");
			return;
		}
		JSONObject message = new JSONObject();
		message.put("tm", json.optLong("tm", System.currentTimeMillis()));
		message.put("tx", json.optString("tx", ""));
		message.put("na", client.name != null ? client.name : json.optString("na", ""));
		byte[] packet = packet(KIND_CHAT, ACTION_CHAT_MESSAGE, message);
		for (Seat s : room.seats)
		{
			if (s.client != null) s.client.send(packet);
		}
	}

	// ---- the game ----

	private void startGame(GameRoom room) throws JSONException
	{
		room.started = true;
		JSONArray joined = new JSONArray();
		JSONArray players = new JSONArray();
		for (int i = 0; i < room.seats.size(); i++)
		{
			Seat s = room.seats.get(i);
			s.player.setServerIndex(i);
			joined.put(new JSONObject().put("id", s.deviceId).put("na", s.name));
			players.put(new JSONObject().put("id", s.deviceId).put("na", s.name).put("pi", i));
		}
		for (int i = 0; i < 5; i++)
		{
			room.dice[i] = random.nextInt(6);
		}
		log("room " + room.id + " starts with " + room.seats.size() + " player(s)");
		broadcast(room, ACTION_GAME_PLAYERS, new JSONObject().put("pl", joined));
		broadcast(room, ACTION_GAME_START, new JSONObject().put("pl", players));
		room.current = 0;
		startMove(room);
	}

	private void startMove(final GameRoom room) throws JSONException
	{
		room.rollsLeft = 3;
		for (int i = 0; i < 5; i++)
		{
			room.held[i] = false;
		}
		room.moveStart = System.currentTimeMillis();
		final int serial = ++room.moveSerial;
		if (room.turnTimer != null) room.turnTimer.cancel(false);
		room.turnTimer = null;
		if (turnTimeouts && !timers.isShutdown())
		{
			room.turnTimer = timers.schedule(new Runnable()
			{
				@Override
				public void run()
				{
					onTurnTimeout(room, serial);
				}
			}, room.turnTime, TimeUnit.SECONDS);
		}
		broadcast(room, ACTION_GAME_WHO_MOVE, new JSONObject().put("id", room.seats.get(room.current).deviceId));
	}

	private Seat mover(Client client, JSONObject json)
	{
		GameRoom room = rooms.get(json.optInt("rd", -1));
		if (room == null || !room.started || client.deviceId == null) return null;
		Seat seat = room.seats.get(room.current);
		return seat.deviceId.equals(client.deviceId) ? seat : null;
	}

	private void roll(Client client, JSONObject json) throws JSONException
	{
		Seat seat = mover(client, json);
		if (seat == null || rooms.get(json.optInt("rd")).rollsLeft <= 0)
		{
			log("roll from " + client + " ignored");
			return;
		}
		doRoll(rooms.get(json.optInt("rd")), seat);
	}

	private void doRoll(GameRoom room, Seat seat) throws JSONException
	{
		for (int i = 0; i < 5; i++)
		{
			if (!room.held[i]) room.dice[i] = random.nextInt(6);
		}
		room.rollsLeft--;
		broadcast(room, ACTION_GAME_ROLL, new JSONObject().put("rv", diceValue(room)).put("id", seat.deviceId)
				.put("rc", room.rollsLeft));
	}

	private void hold(Client client, JSONObject json) throws JSONException
	{
		Seat seat = mover(client, json);
		GameRoom room = rooms.get(json.optInt("rd", -1));
		if (seat == null || room.rollsLeft >= 3 || !json.has("rv"))
		{
			log("hold from " + client + " ignored");
			return;
		}
		int[] values = decode(json.getInt("rv"));
		for (int i = 0; i < 5; i++)
		{
			room.held[i] = values[i] >= 10;
		}
		broadcast(room, ACTION_GAME_HOLD, new JSONObject().put("rv", diceValue(room)).put("id", seat.deviceId));
	}

	private void score(Client client, JSONObject json) throws JSONException
	{
		Seat seat = mover(client, json);
		GameRoom room = rooms.get(json.optInt("rd", -1));
		int type = json.optInt("ct", -1);
		if (seat == null || room.rollsLeft >= 3 || type < 0 || type >= Constants.TOTAL_COMBINATIONS
				|| seat.player.getCombinationByType(type).getState() == Combination.COMBINATION_STATE.SELECTED)
		{
			log("score from " + client + " ignored");
			return;
		}
		doScore(room, seat, type);
	}

	private void doScore(GameRoom room, Seat seat, int type) throws JSONException
	{
		Player player = seat.player;
		int points = scoreFor(player, type, room.dice);
		if (fiveOfAKind(room.dice) >= 0)
		{
			Combination yahtzee = player.getCombinationByType(Constants.COMBINATIONS.YAHTZEE.getValue());
			if (yahtzee.getState() == Combination.COMBINATION_STATE.SELECTED && yahtzee.getScore() > 0)
			{
				player.setYahtzeeCounterBonus(player.getYahtzeeCounterBonus() + 1);
			}
		}
		Combination box = player.getCombinationByType(type);
		box.setScore(points);
		box.setState(Combination.COMBINATION_STATE.SELECTED);
		player.recalcScore();
		broadcast(room, ACTION_GAME_SCORE, new JSONObject().put("id", seat.deviceId).put("ct", type).put("cs", points));

		if (allScored(room))
		{
			gameOver(room);
		}
		else
		{
			nextMover(room);
			startMove(room);
		}
	}

	/** Moves current to the next player who still has an open box. */
	private void nextMover(GameRoom room)
	{
		int n = room.seats.size();
		for (int step = 1; step <= n; step++)
		{
			int i = (room.current + step) % n;
			if (openBoxes(room.seats.get(i).player) > 0)
			{
				room.current = i;
				return;
			}
		}
	}

	/**
	 * The box's score for these dice, by the game's Combination rules; with five of a kind, a
	 * scored Yahtzee box and the face's upper box scored, full house and the straights take their
	 * fixed 25, 30 and 40 (as Board.highliteCombinations offers them).
	 */
	static int scoreFor(Player player, int type, int[] faces)
	{
		Dice[] dice = new Dice[faces.length];
		for (int i = 0; i < faces.length; i++)
		{
			dice[i] = new Dice(faces[i]);
		}
		Constants.COMBINATIONS kind = Constants.COMBINATIONS.valueOf(type);
		int face = fiveOfAKind(faces);
		if (face >= 0
				&& player.getCombinationByType(Constants.COMBINATIONS.YAHTZEE.getValue()).getState() == Combination.COMBINATION_STATE.SELECTED
				&& player.getCombinationByType(face).getState() == Combination.COMBINATION_STATE.SELECTED)
		{
			switch (kind)
			{
				case FULL_HOUSE:
					return Constants.FULL_HOUSE_VALUE;
				case SMALL_STRAIGHT:
					return Constants.SMALL_STRAIGHT_VALUE;
				case LARGE_STRAIGHT:
					return Constants.LARGE_STRAIGHT_VALUE;
				default:
					break;
			}
		}
		Combination probe = new Combination(kind);
		return (probe.checkCanbeState(dice) == Combination.COMBINATION_STATE.CANBE) ? probe.getScore() : 0;
	}

	/** The face all five dice show, or -1. */
	private static int fiveOfAKind(int[] faces)
	{
		for (int i = 1; i < faces.length; i++)
		{
			if (faces[i] != faces[0]) return -1;
		}
		return faces[0];
	}

	private static int openBoxes(Player player)
	{
		int open = 0;
		for (Combination c : player.getCombinations())
		{
			if (c.getState() != Combination.COMBINATION_STATE.SELECTED) open++;
		}
		return open;
	}

	private static boolean allScored(GameRoom room)
	{
		for (Seat s : room.seats)
		{
			if (openBoxes(s.player) > 0) return false;
		}
		return true;
	}

	/** 22 {wi, wn, wc} to the room; the first highest score wins; counts games, wins and losses. */
	private void gameOver(GameRoom room) throws JSONException
	{
		Seat winner = room.seats.get(0);
		for (Seat s : room.seats)
		{
			if (s.player.getScore() > winner.player.getScore()) winner = s;
		}
		for (Seat s : room.seats)
		{
			int[] st = statsOf(s.name);
			st[0]++;
			if (s == winner) st[1]++;
			else st[2]++;
		}
		log("room " + room.id + " over, " + winner.name + " wins with " + winner.player.getScore());
		broadcast(room, ACTION_GAME_OVER, new JSONObject().put("wi", winner.deviceId).put("wn", winner.name)
				.put("wc", winner.player.getScore()));
		closeRoom(room);
	}

	/** The player whose move ran out of time: roll if not rolled, then score the best open box. */
	private synchronized void onTurnTimeout(GameRoom room, int serial)
	{
		if (rooms.get(room.id) != room || !room.started || room.moveSerial != serial) return;
		try
		{
			Seat seat = room.seats.get(room.current);
			log("move of " + seat.name + " timed out in room " + room.id);
			if (room.rollsLeft >= 3) doRoll(room, seat);
			int best = -1;
			int bestPoints = -1;
			for (Combination c : seat.player.getCombinations())
			{
				if (c.getState() == Combination.COMBINATION_STATE.SELECTED) continue;
				int points = scoreFor(seat.player, c.getType().getValue(), room.dice);
				if (points > bestPoints)
				{
					best = c.getType().getValue();
					bestPoints = points;
				}
			}
			if (best >= 0) doScore(room, seat, best);
		}
		catch (JSONException e)
		{
			log("timeout: " + e);
		}
	}

	/** 21: the room's fields plus wm (whose move), rv (dice), pl (players with pr and co), pt. */
	private void restore(Client client, GameRoom room, Seat seat) throws JSONException
	{
		JSONObject json = room.toJSON();
		Seat mover = room.seats.get(room.current);
		json.put("wm", mover.deviceId);
		json.put("rv", diceValue(room));
		JSONArray players = new JSONArray();
		for (int i = 0; i < room.seats.size(); i++)
		{
			Seat s = room.seats.get(i);
			JSONArray boxes = new JSONArray();
			for (Combination c : s.player.getCombinations())
			{
				if (c.getState() == Combination.COMBINATION_STATE.SELECTED) boxes.put(c.toJSONObject());
			}
			players.put(new JSONObject().put("id", s.deviceId).put("na", s.name).put("pi", i)
					.put("pr", s == mover ? room.rollsLeft : 3).put("co", boxes));
		}
		json.put("pl", players);
		json.put("pt", System.currentTimeMillis() - room.moveStart);
		log("restoring " + client + " into room " + room.id);
		send(client, ACTION_GAME_RESTORE, json);
	}

	/**
	 * A player leaves for good. A waiting room just loses the seat (the rest get 25 {id}); a
	 * running game goes on with 25 {id, pl:[{id,pi}]} while two or more are left, else the last
	 * one gets 4 and the room closes.
	 */
	private void leave(GameRoom room, Seat seat) throws JSONException
	{
		int index = room.seats.indexOf(seat);
		room.seats.remove(index);
		log(seat.name + " left room " + room.id);
		if (room.seats.isEmpty())
		{
			closeRoom(room);
			return;
		}
		if (!room.started)
		{
			if (seat.name != null && seat.name.equals(room.hostName)) room.hostName = room.seats.get(0).name;
			broadcast(room, ACTION_GAME_PLAYER_LEFT, new JSONObject().put("id", seat.deviceId));
			return;
		}
		if (room.seats.size() == 1)
		{
			broadcast(room, ACTION_ROOM_LEAVE, new JSONObject().put("id", seat.deviceId));
			closeRoom(room);
			return;
		}
		JSONArray indexes = new JSONArray();
		for (int i = 0; i < room.seats.size(); i++)
		{
			Seat s = room.seats.get(i);
			s.player.setServerIndex(i);
			indexes.put(new JSONObject().put("id", s.deviceId).put("pi", i));
		}
		broadcast(room, ACTION_GAME_PLAYER_LEFT, new JSONObject().put("id", seat.deviceId).put("pl", indexes));
		if (allScored(room))
		{
			gameOver(room);
		}
		else if (index == room.current)
		{
			room.current = (index - 1 + room.seats.size()) % room.seats.size();
			nextMover(room);
			startMove(room);
		}
		else if (index < room.current)
		{
			room.current--;
		}
	}

	private void leaveWaitingRoom(String deviceId) throws JSONException
	{
		Seat seat = findSeat(deviceId, false);
		if (seat != null) leave(roomOf(seat), seat);
	}

	private void closeRoom(GameRoom room)
	{
		if (room.turnTimer != null) room.turnTimer.cancel(false);
		room.moveSerial++;
		rooms.remove(room.id);
	}

	/**
	 * A dropped connection leaves waiting rooms; in a running game the seat waits for the device
	 * to come back (10 then restores it), and a game nobody is connected to any more is closed.
	 */
	private synchronized void onDisconnect(Client client)
	{
		clients.remove(client);
		log("disconnected " + client);
		try
		{
			for (GameRoom room : new ArrayList<GameRoom>(rooms.values()))
			{
				for (Seat seat : new ArrayList<Seat>(room.seats))
				{
					if (seat.client != client) continue;
					if (!room.started)
					{
						leave(room, seat);
						continue;
					}
					seat.client = null;
					boolean anyone = false;
					for (Seat s : room.seats)
					{
						if (s.client != null) anyone = true;
					}
					if (!anyone)
					{
						log("room " + room.id + " abandoned");
						closeRoom(room);
					}
				}
			}
		}
		catch (JSONException e)
		{
			log("disconnect: " + e);
		}
	}

	// ---- helpers ----

	private Seat findSeat(String deviceId, boolean started)
	{
		if (deviceId == null) return null;
		for (GameRoom room : rooms.values())
		{
			if (room.started != started) continue;
			Seat s = room.seatOf(deviceId);
			if (s != null) return s;
		}
		return null;
	}

	private GameRoom roomOf(Seat seat)
	{
		for (GameRoom room : rooms.values())
		{
			if (room.seats.contains(seat)) return room;
		}
		return null;
	}

	private boolean identified(Client client)
	{
		if (client.deviceId == null || client.name == null)
		{
			error(client, "unknown player, send 10 first");
			return false;
		}
		return true;
	}

	private int[] statsOf(String name)
	{
		int[] s = stats.get(name);
		if (s == null)
		{
			s = new int[3];
			stats.put(name, s);
		}
		return s;
	}

	/** The dice as the client's Board encodes them: a nibble each, held dice + 10, first die highest. */
	private static int diceValue(GameRoom room)
	{
		int value = 0;
		for (int i = 0; i < 5; i++)
		{
			value = (value << 4) | (room.dice[i] + (room.held[i] ? 10 : 0));
		}
		return value;
	}

	private static int[] decode(int value)
	{
		int[] res = new int[5];
		for (int i = 0; i < 5; i++)
		{
			res[i] = (value >> (4 * (4 - i))) & 0xF;
		}
		return res;
	}

	private void broadcast(GameRoom room, byte action, JSONObject json)
	{
		byte[] packet = packet(KIND_COMMAND, action, json);
		log(">> room " + room.id + " [" + action + "] " + json);
		for (Seat s : room.seats)
		{
			if (s.client != null) s.client.send(packet);
		}
	}

	private void send(Client client, byte action, JSONObject json)
	{
		log(">> " + client + " [" + action + "] " + json);
		client.send(packet(KIND_COMMAND, action, json));
	}

	private void error(Client client, String message)
	{
		try
		{
			send(client, ACTION_ERROR, new JSONObject().put("er", message));
		}
		catch (JSONException e)
		{
			// cannot happen with a string
		}
	}

	private static byte[] packet(byte kind, byte action, JSONObject json)
	{
		byte[] body = (json == null) ? new byte[0] : json.toString().getBytes(UTF_8);
		byte[] packet = new byte[5 + body.length];
		packet[0] = kind;
		packet[1] = action;
		System.arraycopy(body, 0, packet, 5, body.length);
		return packet;
	}

	private static boolean isBlank(String s)
	{
		return s == null || s.trim().isEmpty() || "null".equals(s);
	}

	private void log(String line)
	{
		if (verbose) System.out.println("[server] " + line);
	}

	private synchronized String describeRooms()
	{
		StringBuilder buf = new StringBuilder();
		for (GameRoom room : rooms.values())
		{
			buf.append("room ").append(room.id).append(' ').append(room.name).append(' ').append(room.seats.size())
					.append('/').append(room.size).append(room.started ? " playing:" : " waiting:");
			for (Seat s : room.seats)
			{
				buf.append(' ').append(s.name).append('=').append(s.player.getScore()).append(s.client == null ? "(away)" : "");
			}
			buf.append('\n');
		}
		return buf.length() == 0 ? "no rooms\n" : buf.toString();
	}

	/**
	 * Starts a server: args [port [bind address [message]]], the message "[title|]text" being one
	 * each app gets after its first profile reply. Console: "msg [title|]text" pushes a server
	 * message to everyone connected, "rooms" lists the rooms, "quit" stops. Without a console it
	 * just keeps running.
	 */
	public static void main(String[] args) throws Exception
	{
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		InetAddress address = (args.length > 1) ? InetAddress.getByName(args[1]) : InetAddress.getLoopbackAddress();
		final GameServerStub server = new GameServerStub(port, address);
		if (args.length > 2)
		{
			String[] m = titleAndText(args[2]);
			server.greeting = serverMessage(m[0], m[1]);
		}
		server.start();
		System.out.println("[server] console: msg [title|]text, rooms, quit");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, UTF_8));
		String line;
		while ((line = console.readLine()) != null)
		{
			line = line.trim();
			if (line.equals("quit") || line.equals("exit"))
			{
				server.stop();
				return;
			}
			else if (line.equals("rooms"))
			{
				System.out.print(server.describeRooms());
			}
			else if (line.startsWith("msg "))
			{
				String[] m = titleAndText(line.substring(4));
				server.sendServerMessage(m[0], m[1]);
			}
			else if (!line.isEmpty())
			{
				System.out.println("[server] unknown command: " + line);
			}
		}
		server.join();
	}

	/** "title|text", or text alone titled "Server". */
	private static String[] titleAndText(String s)
	{
		int bar = s.indexOf('|');
		return (bar >= 0) ? new String[] { s.substring(0, bar).trim(), s.substring(bar + 1).trim() }
				: new String[] { "Server", s.trim() };
	}
}
