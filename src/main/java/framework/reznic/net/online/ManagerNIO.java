package framework.reznic.net.online;

import android.os.Handler;
import android.os.Looper;

import framework.reznic.net.AbstractOnlineActivity;
import framework.reznic.net.module.AbstractModule;
import framework.reznic.net.module.chat.ChatModel;
import framework.reznic.net.module.chat.MessageObject;
import framework.reznic.net.utils.AbstractUtilsAPI;
import framework.reznic.net.utils.ConstantsAPI;
import framework.reznic.net.utils.StringsFromResourceAPI;
import framework.reznic.net.utils.UtilsAPI;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects the current module to the game server. Everything a module or the activity sees
 * happens on the UI thread; the socket is read and written on two threads of the connection.
 * <p>
 * Received packets by header byte 0: 6 (chat) goes to ChatModel, 8 (server message, body
 * {mg, mgt}) to AbstractOnlineActivity.onServerMessage, anything else (7, commands) to the
 * module's onRequestFinish(action) and then onReceiveData. A packet the module declines (false)
 * stays queued and is offered again, in arrival order with the others: when the next packet
 * arrives, every RETRY_DELAY ms for a while, and to the next module. setModule drops what the old
 * module declined, except the packet it is handling when it switches modules (e.g. action 21,
 * which the profile and room modules pass on to the game module); packets not yet offered are
 * kept.
 * <p>
 * Each connection has its own ServerDataModel (the outgoing queue); modules get it in onStart and
 * again in connected after every (re)connect. Command packets (byte 0 == 7) are announced to
 * the module with onRequestStart(action) when they are sent.
 */
public class ManagerNIO
{
	/** Header byte 0 of a chat packet. */
	public static final byte KIND_CHAT = 6;
	/** Header byte 0 of a command packet. */
	public static final byte KIND_COMMAND = 7;
	/** Header byte 0 of a message from the server's operator, body {mg, mgt}. */
	public static final byte KIND_SERVER_MESSAGE = 8;

	/** How long connecting may take, in milliseconds. */
	public static final int CONNECT_TIMEOUT = 5000;
	/** Delay between offers of declined packets, in milliseconds. */
	public static final long RETRY_DELAY = 250;
	/** Offers of a declined packet after which only a new packet or module offers it again. */
	public static final int MAX_OFFERS = 120;

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private final AbstractOnlineActivity activity;
	private final Handler ui = new Handler(Looper.getMainLooper());

	private AbstractModule module;
	/** The live connection's queue, or a detached one while there is none. */
	private ServerDataModel serverModel = new ServerDataModel();
	/** The connection being opened or open; null when there is none. */
	private Connection connection;
	private boolean connected;

	/** Received packets not handled yet, oldest first. */
	private final ArrayList<Received> received = new ArrayList<Received>();
	private boolean delivering;
	private boolean retryPosted;
	private final Runnable retry = new Runnable()
	{
		@Override
		public void run()
		{
			retryPosted = false;
			deliver();
		}
	};

	private volatile Set<Byte> pingActions = new HashSet<Byte>();
	private final ConcurrentHashMap<Byte, Long> pingRequests = new ConcurrentHashMap<Byte, Long>();
	private volatile int ping;

	public ManagerNIO(AbstractOnlineActivity activity)
	{
		this.activity = activity;
	}

	public AbstractModule getModule()
	{
		return module;
	}

	/**
	 * Stops the old module and starts the new one with the current queue. When the new module
	 * needs the server and there is no connection (nor one being opened), the activity's
	 * tryToConnect() is called; once connected the module gets connected(serverModel). A module
	 * set while connected only gets onStart, which sees isConnected() true. Queued packets the
	 * old module did not decline are then offered to the new one.
	 */
	public void setModule(AbstractModule newModule)
	{
		AbstractModule old = module;
		if (old != null && old != newModule)
		{
			old.onStop();
		}
		for (Iterator<Received> it = received.iterator(); it.hasNext();)
		{
			Received r = it.next();
			if (r.declined)
			{
				it.remove();
			}
			r.offers = 0;
		}
		module = newModule;
		if (newModule == null) return;

		AbstractUtilsAPI.logD(getClass(), "setModule " + newModule);
		newModule.onStart(serverModel);
		if (module != newModule) return; // onStart switched to yet another module

		if (newModule.isOnline() && !connected && connection == null)
		{
			activity.tryToConnect();
		}
		deliver();
	}

	/**
	 * Closes the connection, stops the module and forgets it and every queued packet. Nothing is
	 * reported for a connection closed this way.
	 */
	public void onStop()
	{
		closeConnection();
		clearReceivedData();
		AbstractModule old = module;
		module = null;
		if (old != null) old.onStop();
	}

	/** Drops every received packet not handled yet. */
	public void clearReceivedData()
	{
		received.clear();
		ui.removeCallbacks(retry);
		retryPosted = false;
	}

	/**
	 * Opens the connection to ConstantsAPI.SERVER_IP:SERVER_PORT on a background thread. On
	 * success the activity's onConnect() runs, then the module's connected(serverModel); on
	 * failure, or when the server drops the connection later, the user is told with an
	 * UNABLE_TO_CONNECT alert, whose retry calls tryToConnect() again. Does nothing while
	 * connected or connecting, or when no module needs the server (e.g. the user went back to the
	 * menu while HttpManager was still choosing the server).
	 */
	public void connect()
	{
		if (connection != null)
		{
			AbstractUtilsAPI.logD(getClass(), "connect: already " + (connected ? "connected" : "connecting"));
			return;
		}
		if (module == null || !module.isOnline())
		{
			AbstractUtilsAPI.logD(getClass(), "connect: " + module + " does not need the server");
			return;
		}
		Connection c = new Connection(ConstantsAPI.SERVER_IP, ConstantsAPI.SERVER_PORT);
		connection = c;
		c.start();
	}

	public boolean isConnected()
	{
		return connected;
	}

	/** Measures the ping with requests of these actions (replaces the earlier choice). */
	public void calcPingFor(byte... actions)
	{
		Set<Byte> set = new HashSet<Byte>();
		if (actions != null)
		{
			for (byte action : actions)
			{
				set.add(action);
			}
		}
		pingRequests.clear();
		pingActions = set;
	}

	/**
	 * Milliseconds from the last measured request (of an action given to calcPingFor) to the
	 * first following packet with the same action; 0 before any.
	 */
	public int getPing()
	{
		return ping;
	}

	private void closeConnection()
	{
		Connection c = connection;
		connection = null;
		connected = false;
		serverModel = new ServerDataModel();
		pingRequests.clear();
		if (c != null) c.close();
	}

	// ---- UI-thread side of a connection ----

	private void onConnected(Connection c)
	{
		if (connection != c)
		{
			c.close();
			return;
		}
		AbstractUtilsAPI.logD(getClass(), "connected to " + c.host + ":" + c.port);
		connected = true;
		serverModel = c.model;
		AbstractModule before = module;
		activity.onConnect();
		if (before != null && module == before && connection == c)
		{
			before.connected(serverModel);
		}
	}

	/** The connect failed or the server closed the connection. */
	private void onConnectionLost(Connection c, boolean wasOpen)
	{
		if (connection != c) return;
		AbstractUtilsAPI.logW(getClass(), (wasOpen ? "connection lost " : "unable to connect ") + c.host + ":" + c.port);
		closeConnection();
		if (module == null || module.isOnline())
		{
			activity.dismissProgressDialog();
			activity.showAlertDialog(ConstantsAPI.DIALOG_TYPE.UNABLE_TO_CONNECT, StringsFromResourceAPI.TITLE_ERROR,
					StringsFromResourceAPI.ALERT_MESSAGE_SERVER_DOWN);
		}
	}

	private void onRequestSent(Connection c, byte action)
	{
		if (connection == c && module != null) module.onRequestStart(action);
	}

	private void onPacket(Connection c, byte[] packet)
	{
		if (connection != c) return;
		byte kind = packet[0];
		byte action = packet[1];
		switch (kind)
		{
			case KIND_CHAT:
				try
				{
					JSONObject json = new JSONObject(new String(packet, ClientNIO.HEADER_LENGTH,
							packet.length - ClientNIO.HEADER_LENGTH, UTF_8));
					ChatModel.getInstance().addMessage(MessageObject.fromJSON(json));
				}
				catch (JSONException e)
				{
					UtilsAPI.logE(getClass(), e, "bad chat packet");
				}
				return;
			case KIND_SERVER_MESSAGE:
				activity.onServerMessage(packet);
				return;
			default:
				break;
		}

		Long sent = pingRequests.remove(action);
		if (sent != null)
		{
			ping = (int) (System.currentTimeMillis() - sent);
		}
		if (kind == KIND_COMMAND && module != null)
		{
			module.onRequestFinish(action);
		}
		received.add(new Received(packet));
		deliver();
	}

	/**
	 * Offers every queued packet, oldest first, to the module; starts over when a packet makes
	 * the module change.
	 */
	private void deliver()
	{
		if (delivering) return; // the running pass notices a module change itself
		delivering = true;
		try
		{
			boolean again = true;
			while (again)
			{
				again = false;
				AbstractModule m = module;
				if (m == null) break;
				for (Received r : new ArrayList<Received>(received))
				{
					if (module != m)
					{
						break;
					}
					if (!received.contains(r)) continue; // dropped meanwhile
					r.offers++;
					boolean done;
					try
					{
						done = m.onReceiveData(r.data);
					}
					catch (RuntimeException e)
					{
						UtilsAPI.logE(getClass(), e, "onReceiveData of " + m);
						done = true;
					}
					if (done)
					{
						received.remove(r);
					}
					else if (module == m)
					{
						r.declined = true;
					}
				}
				again = (module != m);
			}
		}
		finally
		{
			delivering = false;
		}
		scheduleRetry();
	}

	private void scheduleRetry()
	{
		if (retryPosted || module == null) return;
		for (Received r : received)
		{
			if (r.offers < MAX_OFFERS)
			{
				retryPosted = true;
				ui.postDelayed(retry, RETRY_DELAY);
				return;
			}
		}
	}

	/** A received packet and how it fared with the modules. */
	private static class Received
	{
		final byte[] data;
		/** The current module returned false for it. */
		boolean declined;
		int offers;

		Received(byte[] data)
		{
			this.data = data;
		}
	}

	/** One connection: its socket, its outgoing queue, a reader and a writer thread. */
	private class Connection implements Runnable
	{
		final String host;
		final int port;
		final ServerDataModel model = new ServerDataModel();
		final ClientNIO client = new ClientNIO();
		private volatile boolean closed;
		private Thread reader;
		private Thread writer;

		Connection(String host, int port)
		{
			this.host = host;
			this.port = port;
		}

		void start()
		{
			reader = new Thread(this, "ManagerNIO-reader");
			reader.setDaemon(true);
			reader.start();
		}

		void close()
		{
			closed = true;
			client.close();
			Thread w = writer;
			if (w != null) w.interrupt();
		}

		/** Connects, starts the writer, then reads until the connection ends. */
		@Override
		public void run()
		{
			try
			{
				client.connect(host, port, CONNECT_TIMEOUT);
			}
			catch (IOException e)
			{
				AbstractUtilsAPI.logD(ManagerNIO.class, "connect failed: " + e);
				lost(false);
				return;
			}
			if (closed)
			{
				client.close();
				return;
			}
			post(new Runnable()
			{
				@Override
				public void run()
				{
					onConnected(Connection.this);
				}
			});

			writer = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					write();
				}
			}, "ManagerNIO-writer");
			writer.setDaemon(true);
			writer.start();

			try
			{
				while (!closed)
				{
					final byte[] packet = client.read();
					if (packet == null) break;
					post(new Runnable()
					{
						@Override
						public void run()
						{
							onPacket(Connection.this, packet);
						}
					});
				}
			}
			catch (IOException e)
			{
				if (!closed) AbstractUtilsAPI.logD(ManagerNIO.class, "read failed: " + e);
			}
			lost(true);
		}

		private void write()
		{
			try
			{
				while (!closed)
				{
					byte[] packet = model.take();
					final byte action = packet[1];
					if (packet[0] == KIND_COMMAND)
					{
						if (pingActions.contains(action))
						{
							pingRequests.put(action, System.currentTimeMillis());
						}
						post(new Runnable()
						{
							@Override
							public void run()
							{
								onRequestSent(Connection.this, action);
							}
						});
					}
					client.send(packet);
				}
			}
			catch (InterruptedException e)
			{
				// closed
			}
			catch (IOException e)
			{
				if (!closed)
				{
					AbstractUtilsAPI.logD(ManagerNIO.class, "write failed: " + e);
					client.close(); // ends the reader, which reports the loss
				}
			}
		}

		private void lost(final boolean wasOpen)
		{
			client.close();
			Thread w = writer;
			if (w != null) w.interrupt();
			if (closed) return;
			post(new Runnable()
			{
				@Override
				public void run()
				{
					onConnectionLost(Connection.this, wasOpen);
				}
			});
		}

		private void post(Runnable task)
		{
			ui.post(task);
		}
	}
}
