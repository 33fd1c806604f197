// STAND-IN for the pause-menu banner host, for running here; not the real service.
// A small HTTP host on this machine: GET /<name> answers the file <name> from a folder (by default
// stubs/banner: banners.json, the list the app reads, and banner.png, its one image), 404 else.
// Start: java -cp target/classes banner.BannerHostStub [port (7780)] [folder (stubs/banner)]
package banner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class BannerHostStub {

	private BannerHostStub() {
	}

	/** Serves the files of folder on localhost:port (0 picks a free port) until stopped. */
	public static HttpServer start(final int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(final String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7780;
		File folder = new File(args.length > 1 ? args[1] : "stubs/banner");
		start(port, folder);
		System.out.println("Banner host on http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
	}
}
