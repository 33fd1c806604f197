package framework.reznic.net.online;

import android.os.Handler;
import android.os.Looper;

import framework.reznic.net.utils.AbstractUtilsAPI;
import framework.reznic.net.utils.ConstantsAPI;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Picks the server to play on. On a background thread it times a TCP connect to each "host:port"
 * entry (an entry without a port uses ConstantsAPI.SERVER_PORT), then reports the fastest
 * reachable one on the UI thread, or null when none answered. The work starts in the
 * constructor.
 */
public class HttpManager
{
	/** How long one connect attempt may take, in milliseconds. */
	public static final int CONNECT_TIMEOUT = 3000;

	public interface Response
	{
		/** The fastest reachable server, or null. Runs on the UI thread. */
		void onFinish(IpPort server);
	}

	/** A server address and the time its connect took. */
	public static class IpPort
	{
		private final String ip;
		private final int port;
		private final int ping;

		public IpPort(String ip, int port, int ping)
		{
			this.ip = ip;
			this.port = port;
			this.ping = ping;
		}

		public String getIp()
		{
			return ip;
		}

		public int getPort()
		{
			return port;
		}

		/** Milliseconds the TCP connect took. */
		public int getPing()
		{
			return ping;
		}

		@Override
		public String toString()
		{
			return ip + ":" + port + " (" + ping + "ms)";
		}
	}

	public HttpManager(final String[] hosts, final Response response)
	{
		final Handler ui = new Handler(Looper.getMainLooper());
		Thread worker = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final IpPort best = findFastest(hosts);
				ui.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (response != null) response.onFinish(best);
					}
				});
			}
		}, "HttpManager");
		worker.setDaemon(true);
		worker.start();
	}

	/** Times each host in turn; null when the array is empty or nothing is reachable. */
	static IpPort findFastest(String[] hosts)
	{
		IpPort best = null;
		if (hosts == null) return null;
		for (String entry : hosts)
		{
			IpPort candidate = measure(entry);
			if (candidate != null && (best == null || candidate.getPing() < best.getPing()))
			{
				best = candidate;
			}
		}
		return best;
	}

	/** One entry's connect time, or null when it is malformed or unreachable. */
	static IpPort measure(String entry)
	{
		if (entry == null || entry.trim().length() == 0) return null;
		String host = entry.trim();
		int port = ConstantsAPI.SERVER_PORT;
		int colon = host.lastIndexOf(':');
		if (colon > 0)
		{
			try
			{
				port = Integer.parseInt(host.substring(colon + 1).trim());
			}
			catch (NumberFormatException e)
			{
				AbstractUtilsAPI.logW(HttpManager.class, "bad server entry " + entry);
				return null;
			}
			host = host.substring(0, colon).trim();
		}

		Socket socket = new Socket();
		try
		{
			long start = System.nanoTime();
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			int ping = (int) ((System.nanoTime() - start) / 1000000L);
			return new IpPort(host, port, ping);
		}
		catch (IOException e)
		{
			AbstractUtilsAPI.logD(HttpManager.class, "unreachable " + entry + ": " + e.getMessage());
			return null;
		}
		catch (RuntimeException e)
		{
			// e.g. a port out of range
			AbstractUtilsAPI.logW(HttpManager.class, "bad server entry " + entry + ": " + e.getMessage());
			return null;
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				// nothing to do
			}
		}
	}
}
