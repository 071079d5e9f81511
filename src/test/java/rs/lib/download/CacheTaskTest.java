/*
 * Serves 20000 bytes from a local HttpServer and downloads them into a folder with CacheTask. It
 * checks the file's content and location and the local uri. It also checks that no partial file
 * stays behind and that progress reaches 100 units.
 */
package rs.lib.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.RsTestSupport;

@RunWith(RobolectricTestRunner.class)
public class CacheTaskTest {
	@Test
	public void downloadsFileIntoCacheDirWithProgress() throws Exception {
		RsTestSupport.initApp();
		final byte[] content = new byte[20000];
		// Bytes run from 0 to 255 and repeat, so any shifted or lost byte changes the comparison.
		for (int i = 0; i < content.length; i++) content[i] = (byte) i;
		// Port 0 lets the system choose a free port; the real port is read back for the url.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, content.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(content);
			}
		});
		server.start();
		try {
			// The folder does not exist yet; the file ending up in it shows that the task creates
			// it.
			File dir = new File(Files.createTempDirectory("cache").toFile(), "landscape");
			// Only the last path segment, photo.jpg, names the cached file.
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/l/photo.jpg";
			CacheTask task = new CacheTask(url, dir);
			final int[] lastUnits = new int[1];
			// Keeps the units seen at the latest progress signal.
			task.onProgressSignal.add(e -> lastUnits[0] = task.getUnits());
			task.start();
			RsTestSupport.waitFor(task::isFinished);

			assertTrue(task.isSuccess());
			File file = new File(dir, "photo.jpg");
			assertEquals(file.getAbsolutePath(), task.getLocalUri().getPath());
			assertTrue(java.util.Arrays.equals(content, Files.readAllBytes(file.toPath())));
			// The ".download" file is gone once the task succeeds.
			assertFalse(new File(dir, "photo.jpg.download").exists());
			assertEquals(100, lastUnits[0]);
		} finally {
			// Stops the server even when an assertion fails.
			server.stop(0);
		}
	}
}
