package framework.reznic.net.online;

import java.nio.charset.Charset;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The outgoing queue of one connection. Modules add packets from any thread; ManagerNIO's writer
 * sends them in order. A queue whose connection is gone is never sent, so each (re)connect hands
 * the modules a new one through AbstractModule.connected.
 */
public class ServerDataModel
{
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();

	/** Queues a packet that is the 5-byte header alone. */
	public void addMessage(byte[] header)
	{
		addMessage(header, null);
	}

	/** Queues the 5-byte header followed by the UTF-8 bytes of json (nothing for null). */
	public void addMessage(byte[] header, String json)
	{
		byte[] body = (json == null) ? new byte[0] : json.getBytes(UTF_8);
		byte[] packet = new byte[ClientNIO.HEADER_LENGTH + body.length];
		System.arraycopy(header, 0, packet, 0, Math.min(header.length, ClientNIO.HEADER_LENGTH));
		System.arraycopy(body, 0, packet, ClientNIO.HEADER_LENGTH, body.length);
		queue.add(packet);
	}

	/** The next packet, waiting for one. */
	byte[] take() throws InterruptedException
	{
		return queue.take();
	}
}
