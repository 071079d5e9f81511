/*
 * Base class for host tests. Before each test it starts the local server (once per JVM) and takes
 * Robolectric's application as the Host. Tests write options.json, then call load() or waitUntil,
 * and run job services themselves through jobParameters and waitForJob. All waiting goes through
 * waitUntil, which idles the main looper and fails after 20 seconds.
 */
package yo.host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Looper;
import android.os.PersistableBundle;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/**
 * Starts the app as Android would (the Host application under Robolectric), with options.json
 * pointing its servers at the local server replacement. The app's singletons live for the JVM,
 * so each test class loads the host once (surefire reuseForks=false).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public abstract class HostTestSupport {
    /**
     * The Host instance that Robolectric created as the application, read again before each test.
     */
    protected Host host;
    /**
     * URL of the local server, written into every options file as debug.serverUrl.
     */
    protected String serverUrl;

    @Before
    public void startServer() throws Exception {
        serverUrl = startLocalServer();
        host = (Host) RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the local server once per JVM and returns its URL.
     */
    public static String startLocalServer() throws Exception {
        // A null URL means the server has not started yet, so starting and host routing happen
        // once per JVM; later calls just return the same URL.
        if (LocalServer.getUrl() == null) {
            LocalServer.start();
            // the landscape and appdata hosts too (before the host builds its HTTP client)
            LocalServer.routeServerHosts();
        }
        return LocalServer.getUrl();
    }

    /**
     * Writes options.json: the server setting plus the given entries.
     */
    protected void writeOptions(JSONObject options) throws Exception {
        // The caller's object is changed in place, and any serverUrl it already had under debug is
        // replaced; tests call this before load() or launch.
        options.put("debug", new JSONObject().put("serverUrl", serverUrl));
        try (FileWriter w = new FileWriter(new File(host.getFilesDir(), "options.json"))) {
            w.write(options.toString());
        }
    }

    protected void load() {
        final boolean[] loaded = new boolean[1];
        // The callback only sets a flag; waitUntil then idles the main looper until the host has
        // run it.
        host.runWhenLoaded(() -> loaded[0] = true);
        waitUntil(() -> loaded[0]);
    }

    protected static JobParameters jobParameters(int jobId, PersistableBundle extras) {
        // Only jobId and extras carry meaning; every other argument of this constructor is null, 0
        // or false.
        return new JobParameters(null, null, jobId, extras, null, null, 0, false, false, false, null, null, null);
    }

    protected static void waitForJob(JobService service) {
        // The shadow reports the job finished once the service calls jobFinished; waiting is
        // capped by the 20-second limit of waitUntil.
        waitUntil(() -> shadowOf(service).getIsJobFinished());
    }

    /**
     * Runs the main looper until the condition holds; downloads and disk work run on other
     * threads meanwhile.
     */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before any idling: if it already holds, only the final idle
        // runs.
        while (!condition.getAsBoolean()) {
            // The time limit is checked before each idle, so a condition that never holds fails
            // after about 20 s of wall-clock time.
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives threads off the main looper, such as downloads and disk
                // work, time to finish and post results.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs the work posted by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
