package yahtzee.reznic.net;

import framework.reznic.net.online.ClientNIO;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/** A second player for the tests: the app's framing (ClientNIO) driven by hand. */
public final class ProtocolClient {
	private final ClientNIO client = new ClientNIO();
	public final String id;
	/** Received packets not taken yet, as {kind, action, body}. */
	private final List<Object[]> received = new ArrayList<>();

	public ProtocolClient(int port, String deviceId, String name) throws Exception {
		id = deviceId;
		client.connect("localhost", port, 3000);
		Thread reader = new Thread(() -> {
			try {
				byte[] p;
				while ((p = client.read()) != null) {
					JSONObject body = new JSONObject(new String(p, 5, p.length - 5, StandardCharsets.UTF_8));
					synchronized (received) {
						received.add(new Object[] {p[0], p[1], body});
						received.notifyAll();
					}
				}
			} catch (Exception e) {
				// closed
			}
		});
		reader.setDaemon(true);
		reader.start();
		send(10, "{\"na\":\"" + name + "\",\"id\":\"" + deviceId + "\"}");
		await(10);
	}

	/** Sends a command (kind 7); params go to header bytes 2.. . */
	public void send(int action, String json, int... params) throws Exception {
		send(7, action, json, params);
	}

	public void send(int kind, int action, String json, int... params) throws Exception {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		byte[] p = new byte[5 + body.length];
		p[0] = (byte) kind;
		p[1] = (byte) action;
		for (int i = 0; i < params.length; i++) p[2 + i] = (byte) params[i];
		System.arraycopy(body, 0, p, 5, body.length);
		client.send(p);
	}

	/** Takes the first received packet with this action (any kind), waiting up to 10 s. */
	public JSONObject await(int action) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		synchronized (received) {
			while (true) {
				for (Object[] r : received) {
					if ((Byte) r[1] == action) {
						received.remove(r);
						return (JSONObject) r[2];
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) throw new AssertionError("no packet " + action);
				received.wait(left);
			}
		}
	}

	/** Whether a packet with this action is waiting, without taking it. */
	public boolean has(int action) {
		synchronized (received) {
			for (Object[] r : received) {
				if ((Byte) r[1] == action) return true;
			}
			return false;
		}
	}

	public void close() {
		client.close();
	}
}
