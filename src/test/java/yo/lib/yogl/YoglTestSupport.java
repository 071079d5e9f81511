/*
 * Drives a scene renderer from a test without a real GL surface. The constructor starts the app
 * services and a GL handler thread, then builds the renderer on that thread and sizes it to
 * 480x800. Every GL call goes through onGl, which posts a FutureTask to the GL looper and keeps
 * idling the main looper while it waits, so work posted to the main thread still runs. frames
 * draws by calling onDrawFrame on the GL thread, and run repeats frames until a task finishes.
 * createStage needs the renderer, fills momentModel and stage, and dispose later releases them
 * before the thread quits.
 */
package yo.lib.yogl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.robolectric.RuntimeEnvironment;

import localserver.AppServerSetting;
import rs.lib.App;
import rs.lib.ScreenInfo;
import rs.lib.RsTestSupport;
import rs.lib.app.ThreadControllerBase;
import rs.lib.bitmap.BitmapManager;
import rs.lib.display.SceneRenderer;
import rs.lib.task.BaseTask;

import yo.lib.YoSession;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.server.LocationServer;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;
import yo.lib.yogl.stage.YoStage;

/**
 * Plays the GL host for the scene: a GL thread whose frames the test draws by calling the
 * renderer's callbacks, while the main looper (where loads report back) is run in between.
 */
public class YoglTestSupport {
	public static final int WIDTH = 480;
	public static final int HEIGHT = 800;

	public final HandlerThread glThread = new HandlerThread("gl");
	public final Handler glHandler;
	public final SceneRenderer renderer;
	public MomentModel momentModel;
	public YoStage stage;

	/**
	 * Sends the library's queued events to the GL handler, so work queued through this controller
	 * runs on the same thread as onGl's tasks.
	 */
	private static class GlController extends ThreadControllerBase {
		private final Handler myHandler;

		GlController(Handler handler) {
			myHandler = handler;
		}

		@Override
		public void queueEvent(Runnable r) {
			myHandler.post(r);
		}
	}

	public YoglTestSupport() throws Exception {
		RsTestSupport.initApp();
		// the app's services, as the host starts them: the screen metrics, bitmaps, the weather cache and the servers
		// (the local replacement on 127.0.0.1)
		ScreenInfo.init(RuntimeEnvironment.getApplication());
		BitmapManager.init(RuntimeEnvironment.getApplication());
		WeatherDatabaseHolder.init(RuntimeEnvironment.getApplication());
		AppServerSetting.apply();
		LocationServer.init(RuntimeEnvironment.getApplication(), () -> "test");
		// The thread is started before its looper is read, so glHandler posts to a running thread.
		glThread.start();
		glHandler = new Handler(glThread.getLooper());
		final GlController gl = new GlController(glHandler);
		renderer = onGl(() -> {
			// Runs inside the posted callable, so Thread.currentThread() is the GL thread rather
			// than the test thread; the controller, the session and the renderer are all bound to
			// it.
			gl.setThread(Thread.currentThread());
			YoSession.create(Thread.currentThread());
			SceneRenderer r = new SceneRenderer(gl, "test");
			// The surface callbacks get null for the GL objects; only the WIDTH by HEIGHT size is
			// passed.
			r.onSurfaceCreated(null, null);
			r.onSurfaceChanged(null, WIDTH, HEIGHT);
			return r;
		});
	}

	/**
	 * A moment model of Oxford and a stage over it with its textures loaded, showing the stub (sky)
	 * landscape, added to the renderer's stage.
	 */
	public YoStage createStage() throws Exception {
		LocationManager manager = new LocationManager();
		LocationInfoDownloadTask info = new LocationInfoDownloadTask(new ServerLocationInfoRequest("2640729"), manager);
		info.start();
		// Polls for up to 20 s, idling the main looper on each pass so the download's results
		// posted there are delivered; assertTrue fails with "timed out" once the deadline passes.
		long end = System.currentTimeMillis() + 20000;
		while (!info.isFinished()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idleMain();
			Thread.sleep(5);
		}
		momentModel = onGl(() -> {
			Location location = new Location(manager, "test");
			location.setId(info.getInfo().getId());
			MomentModel m = new MomentModel(location, "test");
			// The model is applied before YoStage is given it on the next call.
			m.apply();
			return m;
		});
		stage = onGl(() -> new YoStage(momentModel, renderer, null));
		// The texture load task is only obtained on the GL thread; run then starts it there and
		// draws frames until it finishes, so the textures exist before init.
		run(onGl(() -> stage.getTextureController().requestLoadTask()));
		onGl(() -> {
			stage.init();
			stage.selectStubLandscape();
			renderer.stage.addChild(stage);
			stage.setSize(WIDTH, HEIGHT);
			stage.setPlay(true);
			return null;
		});
		// Two frames are drawn, so the added, playing stage has been drawn before it is returned.
		frames(2);
		return stage;
	}

	/**
	 * Runs the code on the GL thread and returns its result.
	 */
	public <T> T onGl(Callable<T> code) throws Exception {
		// The FutureTask captures the callable's result or exception; get rethrows a failure
		// wrapped in ExecutionException, so an error on the GL thread fails the calling test.
		FutureTask<T> task = new FutureTask<T>(code);
		glHandler.post(task);
		long end = System.currentTimeMillis() + 20000;
		// The main looper is idled during the wait, so anything the GL code posts to the main
		// thread runs now instead of after the 20 s deadline.
		while (!task.isDone()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idleMain();
			Thread.sleep(2);
		}
		return task.get();
	}

	public void frames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			onGl(() -> {
				renderer.onDrawFrame(null);
				return null;
			});
			// The main looper is idled after each frame, so whatever the frame posted there is
			// handled before the next frame.
			idleMain();
		}
	}

	/**
	 * Starts the task on the GL thread and draws frames until it has finished.
	 */
	public void run(BaseTask task) throws Exception {
		onGl(() -> {
			task.start();
			return null;
		});
		long end = System.currentTimeMillis() + 20000;
		// isFinished is read on the GL thread as well, where the task runs; each check that fails
		// draws one frame and sleeps 5 ms, for up to 20 s.
		while (!onGl(() -> task.isFinished())) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			frames(1);
			Thread.sleep(5);
		}
	}

	/**
	 * Runs the main looper, letting 16 ms of its time pass (one frame).
	 */
	public static void idleMain() {
		// shadowOf gives Robolectric's shadow of the paused main looper; idleFor moves its clock
		// forward and runs every task that becomes due, delayed ones included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	public void dispose() throws Exception {
		onGl(() -> {
			// stage is null unless createStage ran; the session is released only when one is
			// current on the GL thread.
			if (stage != null) stage.dispose();
			YoSession current = YoSession.getCurrent();
			if (current != null) current.release();
			return null;
		});
		// quit comes only after the disposal has run, because onGl blocks until it completes.
		glThread.quit();
	}
}
