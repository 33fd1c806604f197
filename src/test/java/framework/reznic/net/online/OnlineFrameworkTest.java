/*
 * Exercises the online layer over real local sockets: ClientNIO's length-prefixed framing in both
 * directions, ManagerNIO's re-offering of packets a module declined, and HttpManager's choice
 * among candidate hosts. packet builds a frame, body strips its length again, and Recorder logs
 * each offered action byte while declining the room list until accept is set.
 */
package framework.reznic.net.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static yahtzee.reznic.net.AppHost.waitFor;

import framework.reznic.net.module.AbstractModule;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.GameServerStub;
import yahtzee.reznic.net.AppHost;
import yahtzee.reznic.net.YahtzyActivity;

/** The online framework's rules: framing, the retry queue, choosing the server. */
@RunWith(RobolectricTestRunner.class)
public class OnlineFrameworkTest {

	@Test
	public void framingKeepsPacketsWholeWhenSplitOrJoined() throws Exception {
		// The client connects before accept is called, so the listen backlog holds the connection
		// until the peer socket is taken.
		try (ServerSocket listener = new ServerSocket(0)) {
			ClientNIO client = new ClientNIO();
			client.connect("localhost", listener.getLocalPort(), 3000);
			try (Socket peer = listener.accept()) {
				byte[] a = packet(1, "{}");
				byte[] b = packet(51, "{\"tx\":\"hi\"}");
				// c carries a 12-byte JSON, so it is 4 + 5 + 12 = 21 bytes; it arrives as 2, then
				// 7 (rest of length plus header), then 12 bytes, and read must still return it
				// whole.
				byte[] c = packet(10, "{\"na\":\"Ann\"}");
				OutputStream out = peer.getOutputStream();
				out.write(ByteBuffer.allocate(b.length + 2).put(b, 0, b.length).put(c, 0, 2).array());
				out.flush(); // b whole, c's length only half
				Thread.sleep(50);
				out.write(c, 2, 7);
				out.flush();
				Thread.sleep(50);
				out.write(c, 9, c.length - 9);
				out.flush();
				assertArrayEquals(body(b), client.read());
				assertArrayEquals(body(c), client.read());

				// send must add the length itself: the peer reads a four-byte int, then exactly
				// that many bytes.
				client.send(body(a));
				DataInputStream in = new DataInputStream(peer.getInputStream());
				byte[] sent = new byte[in.readInt()];
				in.readFully(sent);
				assertArrayEquals(body(a), sent);

				peer.close();
				assertNull(client.read());
			} finally {
				client.close();
			}
		}
	}

	@Test
	public void declinedPacketIsOfferedAgainEveryRetryDelayUntilTaken() throws Exception {
		GameServerStub server = new GameServerStub(0);
		server.setVerbose(false);
		YahtzyActivity activity = AppHost.launchOnline(server.start()).get();
		try {
			ManagerNIO manager = activity.getManagerNIO();
			Recorder m = new Recorder();
			manager.setModule(m);
			waitFor("connected", manager::isConnected);
			m.send(1, null); // declined while accept is false
			waitFor("room list", () -> m.offers.size() == 1);
			m.send(11, "{\"id\":\"d1\"}"); // its arrival offers the room list again first
			waitFor("name", () -> m.offers.size() == 3);
			assertEquals(Arrays.asList((byte) 1, (byte) 1, (byte) 11), m.offers);
			AppHost.idle();
			assertEquals(3, m.offers.size());
			// One retry delay of looper time re-offers the declined room list, making four offers;
			// the plain idle before it added none.
			AppHost.idleFor(ManagerNIO.RETRY_DELAY);
			assertEquals(4, m.offers.size());
			m.accept = true;
			AppHost.idleFor(ManagerNIO.RETRY_DELAY);
			// Once accept is set, the next retry is taken, and further delays add no offer, so a
			// taken packet leaves the queue.
			AppHost.idleFor(4 * ManagerNIO.RETRY_DELAY);
			assertEquals(5, m.offers.size());

			m.accept = false;
			m.send(1, null);
			waitFor("declined", () -> m.offers.size() == 6);
			Recorder next = new Recorder();
			manager.setModule(next); // drops what the old module declined
			AppHost.idleFor(4 * ManagerNIO.RETRY_DELAY);
			assertTrue(next.offers.isEmpty());
		} finally {
			activity.getManagerNIO().onStop();
			server.stop();
		}
	}

	@Test
	public void httpManagerPicksTheReachableHostOrReportsNone() throws Exception {
		// The port of a socket already closed gives a host with nothing listening; "no:port" gives
		// one whose port is not a number.
		int dead;
		try (ServerSocket s = new ServerSocket(0)) {
			dead = s.getLocalPort();
		}
		try (ServerSocket live = new ServerSocket(0)) {
			assertEquals(live.getLocalPort(), choose("localhost:" + dead, "no:port", "localhost:" + live.getLocalPort()).getPort());
		}
		assertNull(choose("localhost:" + dead));
	}

	private static HttpManager.IpPort choose(String... hosts) {
		// One-element arrays let the callback set the result and the done flag; waitFor idles the
		// main looper until done.
		Object[] result = new Object[1];
		boolean[] done = new boolean[1];
		new HttpManager(hosts, url -> {
			result[0] = url;
			done[0] = true;
		});
		waitFor("HttpManager", () -> done[0]);
		return (HttpManager.IpPort) result[0];
	}

	private static byte[] packet(int action, String json) {
		byte[] j = json.getBytes(StandardCharsets.UTF_8);
		// The length counts the header and the JSON but not itself: packet(1, "{}") gives 7, then
		// 7, 1, 0, 0, 0 and the two JSON bytes, 11 bytes in all.
		return ByteBuffer.allocate(4 + 5 + j.length).putInt(5 + j.length).put(new byte[] {7, (byte) action, 0, 0, 0}).put(j)
				.array();
	}

	/** The packet without its length. */
	private static byte[] body(byte[] framed) {
		return framed.length < 4 ? framed : Arrays.copyOfRange(framed, 4, framed.length);
	}

	/** Records the actions offered to it; declines the room list (1) until accept. */
	private static class Recorder extends AbstractModule {
		final List<Byte> offers = new ArrayList<>();
		ServerDataModel model;
		boolean accept;

		void send(int action, String json) {
			// Uses the ServerDataModel kept by onStart or connected; it is null until one of them
			// has run.
			model.addMessage(getSystemBytes((byte) action), json);
		}

		@Override
		public AbstractModule onStart(ServerDataModel serverModel) {
			model = serverModel;
			return this;
		}

		@Override
		public byte[] getSystemBytes(byte cmdId) {
			return new byte[] {7, cmdId, 0, 0, 0};
		}

		@Override
		public boolean onReceiveData(byte[] input) {
			// input starts with the header, so input[1] is the action byte; returning false
			// declines the packet, which is then offered again.
			offers.add(input[1]);
			return accept || input[1] != 1;
		}

		@Override
		public void connected(ServerDataModel serverModel) {
			model = serverModel;
		}

		@Override
		public boolean isOnline() {
			return true;
		}

		@Override
		public void sendDataToServer(byte actionID) {
		}

		@Override
		public void onStop() {
		}

		@Override
		public void onPostExecute(Integer code) {
		}

		@Override
		public void onRequestStart(byte actionID) {
		}

		@Override
		public void onRequestFinish(byte actionID) {
		}
	}
}
