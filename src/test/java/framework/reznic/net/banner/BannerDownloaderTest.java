/*
 * Checks that BannerDownloader, given several list URLs, skips a missing list and every entry
 * lacking "mu", and returns only the banner whose entry has both "mu" and "iu". A local stub HTTP
 * host serves the temporary folder, so each file written there becomes a URL.
 */
package framework.reznic.net.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import banner.BannerHostStub;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerDownloaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private void write(String name, String text) throws Exception {
		Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void skipsEntriesWithoutMarketUrlAndFallsThroughToNextUrl() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the host's address.
		HttpServer host = BannerHostStub.start(0, folder.getRoot());
		String base = "http://localhost:" + host.getAddress().getPort() + "/";
		try {
			Files.copy(new File("stubs/banner/banner.png").toPath(), new File(folder.getRoot(), "b.png").toPath());
			String noMu = "{\"iu\":\"" + base + "b.png\"}";
			write("none.json", "{\"gm\":[" + noMu + "]}");
			write("one.json", "{\"gm\":[" + noMu + ",{\"mu\":\"market://x\",\"iu\":\"" + base + "b.png\"}]}");
			List<BannerObject> got = new BannerDownloader(null).doInBackground(base + "missing.json", base + "none.json", base + "one.json");
			assertEquals(1, got.size());
			assertEquals("market://x", got.get(0).getUrl());
			assertEquals(160, got.get(0).getImage().getWidth());
		} finally {
			host.stop(0);
		}
		// With the host stopped, the same list is unreachable, and the result is empty rather than
		// an error.
		assertTrue(new BannerDownloader(null).doInBackground(base + "one.json").isEmpty());
	}
}
