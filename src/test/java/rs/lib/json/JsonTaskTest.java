/*
 * Runs the JSON tasks. One test saves an object to a temporary file and loads it back. The other
 * downloads over HTTP from a local server that answers with either data or an error body. Each
 * task is started, waited on with RsTestSupport.waitFor and then read.
 */
package rs.lib.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.RsTestSupport;

@RunWith(RobolectricTestRunner.class)
public class JsonTaskTest {
	@Before
	public void setUp() {
		// Each test needs the app set up before any task starts.
		RsTestSupport.initApp();
	}

	@Test
	public void saveThenLoadOnDisk() throws Exception {
		File file = new File(Files.createTempDirectory("json").toFile(), "options.json");
		JSONObject json = new JSONObject().put("name", "Home").put("count", 3);
		JsonDiskSaveTask save = new JsonDiskSaveTask(file.getAbsolutePath(), json);
		save.start();
		// The load must wait until the save has finished, or the file may not exist yet.
		RsTestSupport.waitFor(save::isFinished);
		assertTrue(save.isSuccess());

		JsonDiskLoadTask load = new JsonDiskLoadTask();
		load.setFile(file);
		load.start();
		RsTestSupport.waitFor(load::isFinished);
		assertTrue(load.isSuccess());
		// The parsed object is read from the load task's json field.
		assertEquals("Home", load.json.getString("name"));
		assertEquals(3, load.json.getInt("count"));
	}

	@Test
	public void downloadOverHttpAndServerSideError() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The query string decides which body is sent.
			boolean bad = exchange.getRequestURI().getQuery().contains("id=bad");
			// Both answers go out with status 200, so the error shows only in the body's top-level
			// "error" object.
			byte[] body = (bad ? "{\"error\":{\"$t\":\"unknown id\"}}" : "{\"l\":{\"id\":\"gn:1\"}}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/info?id=";
			JsonDownloadTask ok = new JsonDownloadTask(base + "good");
			ok.start();
			RsTestSupport.waitFor(ok::isFinished);
			assertTrue(ok.isSuccess());
			// The good body's l.id, "gn:1".
			assertEquals("gn:1", ok.getJson().getJSONObject("l").getString("id"));

			JsonDownloadTask bad = new JsonDownloadTask(base + "bad");
			bad.start();
			RsTestSupport.waitFor(bad::isFinished);
			// The error body becomes a load error whose id is "error", even though the HTTP status
			// was success.
			assertEquals("error", bad.getError().getId());
		} finally {
			// Stops the server even when an assertion fails.
			server.stop(0);
		}
	}
}
