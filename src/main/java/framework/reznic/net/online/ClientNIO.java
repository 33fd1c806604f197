package framework.reznic.net.online;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The socket to the game server. On the wire every packet is preceded by its length as a 4-byte
 * big-endian int; a packet is the 5-byte header (byte 0 kind, byte 1 action, bytes 2..4
 * parameters) followed by the UTF-8 JSON body, if any. Reads block until a whole packet is in,
 * however the stream splits or joins packets.
 */
public class ClientNIO
{
	/** Bytes in a packet header. */
	public static final int HEADER_LENGTH = 5;
	/** Longest packet accepted from the server; a longer length means a broken stream. */
	public static final int MAX_PACKET_LENGTH = 1 << 20;

	/** Bytes sent and received by every connection of this process, length prefixes included. */
	private static final AtomicLong allTraffic = new AtomicLong();

	private final Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	public ClientNIO()
	{
		socket = new Socket();
	}

	/** Opens the connection; blocks at most timeoutMs. */
	public void connect(String host, int port, int timeoutMs) throws IOException
	{
		socket.connect(new InetSocketAddress(host, port), timeoutMs);
		socket.setTcpNoDelay(true);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	/** Writes one packet (header plus body) with its length in front. Safe from any thread. */
	public void send(byte[] packet) throws IOException
	{
		synchronized (this)
		{
			out.writeInt(packet.length);
			out.write(packet);
			out.flush();
		}
		allTraffic.addAndGet(4 + packet.length);
	}

	/** Blocks until the next whole packet arrives; null when the server closed the stream. */
	public byte[] read() throws IOException
	{
		int length;
		try
		{
			length = in.readInt();
		}
		catch (EOFException e)
		{
			return null;
		}
		if (length < HEADER_LENGTH || length > MAX_PACKET_LENGTH)
		{
			throw new IOException("bad packet length " + length);
		}
		byte[] packet = new byte[length];
		in.readFully(packet);
		allTraffic.addAndGet(4 + length);
		return packet;
	}

	/** Closes the socket; a blocked read then ends with an exception. */
	public void close()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			// already closed
		}
	}

	/** Bytes sent plus bytes received since the process started. */
	public static long getAllTrafic()
	{
		return allTraffic.get();
	}
}
