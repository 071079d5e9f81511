/*
 * Builds a photo-based landscape. cleanInit first sets up a placeholder manifest with sky, photo
 * land and balloon parts. The preload task it adds to the stage may delete stale cached files,
 * then loads the real manifest; that result replaces the placeholder info and fires onInit on the
 * landscape's thread controller. While attached, it listens to stage model changes and, when
 * parallax animation is allowed, turns a rotation angle on each tick of the model ticker. It also
 * samples the land mask bitmap to report how transparent a point is, and builds download tasks for
 * a cache folder named by the short id taken from the URI path.
 */
package yo.lib.yogl.stage.landscape.photo;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.MainThread;

import java.io.File;
import java.util.List;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.Range;
import rs.lib.ScreenInfo;
import rs.lib.display.Point2;
import rs.lib.download.CacheTask;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.task.CompositeTask;
import rs.lib.task.DelayTask;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;
import rs.lib.task.TaskBuilder;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.view.box.ActorSizer;

import yo.lib.model.server.LandscapeServer;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;
import yo.lib.yogl.stage.landscape.LandscapeManifest;
import yo.lib.yogl.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.yogl.stage.landscape.LocalLandscapeInfo;
import yo.lib.yogl.stage.landscape.ParallaxInfo;
import yo.lib.yogl.stage.landscape.RemoveLandscapeFilesTask;
import yo.lib.yogl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.model.YoStageModelDelta;
import yo.lib.yogl.stage.sky.SkyPart;

public class PhotoLandscape extends Landscape {
	private Uri myUrl;
	private BaseTask myLoadTask;
	/**
	 * Re-evaluates parallax animation only when a stage model change carries the
	 * animatePhotoLandscapes flag.
	 */
	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta)((ObjectEvent)event).payload;
			if (delta.animatePhotoLandscapes) {
				updateParallaxAnimation();
			}
		}
	};
	
	/**
	 * Runs when the manifest load task finishes; cancelled, failed or disposed cases are dropped
	 * silently, so onInit is never dispatched for them.
	 */
	private BaseTask.FinishListener onLandscapeManifestLoad = new BaseTask.FinishListener() {
		@Override
		@MainThread
		public void onFinish(rs.lib.task.TaskEvent event) {
			final LandscapeManifestLoadTask loadTask = (LandscapeManifestLoadTask)event.getTask();
			if (loadTask.isCancelled()) {
				return;
			}
			if (loadTask.getError() != null) {
				return;
			}
			if (myIsDisposed) return;
			// The info swap is queued onto the landscape's thread controller, and myIsDisposed is
			// checked again inside because disposal can happen between queueing and running.
			getThreadController().queueEvent(new Runnable() {
				@Override
				public void run() {
					if (myIsDisposed) return;
					LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(loadTask.getLandscapeId());
					if (landscapeInfo == null) {
						Logger.logNonFatalDetail("info is null", "myUrl=" + myUrl + ", loadTask.getLandscapeId()=" + loadTask.getLandscapeId());
						return;
					}
					// Replaces the placeholder info built in cleanInit with the collection's
					// entry, so the manifest read by updateParallaxAnimation and toString becomes
					// the loaded one.
					info = landscapeInfo;
					assetsDir = landscapeInfo.getLocalPath();
					onInit.dispatch(null);
				}
				
			});
		}
		
	};
	
	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			long deltaMs = myYoStage.getModel().ticker.delta;
			// Clamps the step to at least 40 ms. Example: speed 0.1 rps and a 16 ms tick give 0.04
			// * 360 * 0.1 = 1.44 degrees added to the angle.
			if (deltaMs < 40) deltaMs = 40;
			float delta = deltaMs / 1000f * 360 * myParallaxSpeedRps;
			myParallaxRotationAngle += delta;
			float cosA = (float) Math.cos(myParallaxRotationAngle * Math.PI/180);
			float sinA = (float) Math.sin(myParallaxRotationAngle * Math.PI/180);
			// The cosine and sine of the accumulated angle in degrees are passed on as the
			// parallax rotation vector.
			setParallaxRotation(cosA, sinA);
		}
	};
	
	public PhotoLandscape(Uri uri) {
		myUrl = uri;
		
		setReadyToTransform(false);
		
		setOwnParallaxAnimation(true);
		
		// Land radius vector zero, focal length 1 and distance 1000; the distance matches the
		// parallax distance later given to the sky and land parts.
		setLandParallaxRadiusVector(0, 0);
		setParallaxFocalLength(1);
		setParallaxDistanceToLand(1000);
	}
	
	@Override
	protected void doInit () {
		
	}
	
	
	@Override
	protected void doDispose() {
		// Cancels only a still-running load task; a finished one is just released.
		if (myLoadTask != null) {
			if (!myLoadTask.isFinished()) {
				myLoadTask.cancel();
			}
			myLoadTask = null;
		}
		super.doDispose();
	}
	
	/**
	 * Init to minimum while task loads content
	 */
	public void cleanInit(YoStage yoStage) {
		// Must run before attach and before any parallax update, since doAttach and
		// updateParallaxAnimation read myYoStage and info.getManifest().
		myYoStage = yoStage;
		
		float scale = ScreenInfo.density;
		LandscapeInfo info = new LandscapeInfo(myUrl.toString());
		LandscapeManifest manifest = new LandscapeManifest();
		manifest.setWantSky(true);
		// Placeholder size scales by screen density: density 2 gives 2048 by 1536.
		manifest.setWidth((int)(1024 * scale));
		manifest.setHeight((int)(768 * scale));
		info.setManifest(manifest);
		this.info = info;

        mySkyPart = new SkyPart("sky");
        mySkyPart.setParallaxDistance(1000);
        myRootPart.add(mySkyPart);
		

		myLandPart = new PhotoLand("land");
		myLandPart.setParallaxDistance(1000);
        myRootPart.add(myLandPart);

        BalloonsPart balloonsPart = new BalloonsPart("balloons", "#first");
        balloonsPart.zRange = new Range(300, 800);
        myLandPart.add(balloonsPart);
		
        // Initializes the whole part tree once all parts are added.
        myRootPart.init();
	}
	
	@Override
	protected void doAttach() {
		myYoStage.getModel().onChange.addListener(onStageModelChange);
		updateParallaxAnimation();
	}
	
	@Override
	protected void doDetach() {
		myYoStage.getModel().onChange.removeListener(onStageModelChange);
		// The tick listener is present only while animation runs, so it is removed only if found.
		if (myYoStage.getModel().ticker.eventDispatcher.hasListener(tick)) {
			myYoStage.getModel().ticker.eventDispatcher.removeListener(tick);
		}
	}
	

	
	@Override
	protected void doContributePreloadTask(CompositeTask o, YoStage yoStage) {
		// The preload task is built lazily through a ThreadSwitchTask because createPreloadTask
		// throws unless called on the controller's second thread.
		myLoadTask = new ThreadSwitchTask(App.getInstance().threadController, new TaskBuilder() {

			@Override
			public BaseTask build() {
				return createPreloadTask();
			}});
		
		myLoadTask.setName("PhotoLandscape.myLoadTask, myUri=" + myUrl);
		// contentLoadTaskStart is told about myLoadTask once, when it actually starts.
		myLoadTask.onStartSignal.addOnceListener(new EventListener() {
			@Override
			public void onEvent(Event event) {
				contentLoadTaskStart(myLoadTask);
			}});
	
		// The load is wrapped in a DelayTask with a 2000 delay and runs successively inside the
		// stage's composite task.
		o.add(new DelayTask(2000, myLoadTask), false, "successive");
		myLoadTask.setName("PhotoLandscape.doContributePreloadTask(), loadTask, myUri=" + myUrl);
	}


	@MainThread
	private CompositeTask createPreloadTask() {
		if (App.getInstance().threadController.getThread2() != Thread.currentThread()) {
			throw new RuntimeException("Not main thread");
		}
		CompositeTask preloadTask = new CompositeTask();
		preloadTask.setName("PhotoLandscape.preloadTask()");
		String landscapeId = this.myUrl.toString();
		final LocalLandscapeInfo localInfo = LandscapeInfoCollection.geti().getLocalInfo(landscapeId);
		
		// Stale files are deleted only when a reload is pending and the cache folder exists; the
		// manifest load is queued after the deletion.
		if (localInfo != null && localInfo.isReloadPending()) {
			File dir = LandscapeServer.resolveFile("landscape/" + parseShortId(landscapeId));
			if (dir.exists()) {
				
				final RemoveLandscapeFilesTask deleteLandscapeFilesTask = new RemoveLandscapeFilesTask(landscapeId);
				preloadTask.add(deleteLandscapeFilesTask, false, "successive");
				deleteLandscapeFilesTask.onFinishSignal.addOnceListener(new EventListener() {
					
					@Override
					public void onEvent(Event e) {
						// The pending flag is cleared only on successful deletion, so a failed
						// delete is tried again on the next preload.
						if (deleteLandscapeFilesTask.isSuccess()) {
							localInfo.setReloadPending(false);
							LandscapeInfoCollection.geti().dispatchLocalInfoChange();
						}
					}
				});
			}
		}
		
		LandscapeManifestLoadTask loadTask = new LandscapeManifestLoadTask(myUrl.toString());
		loadTask.onFinishCallback = this.onLandscapeManifestLoad;
		
		preloadTask.add(loadTask, false, "successive");
		
		return preloadTask;
	}

	@Override 
	protected float doGetLandPointAlpha(float x, float y) {
		PhotoLand l = (PhotoLand)myLandPart;
		PhotoSprite sprite = l.getPhotoSprite();
		Bitmap bm = l.getMaskBitmap8();
		// Returns 0 when the mask or sprite is missing, or when the point, converted to
		// sprite-local coordinates, falls outside the mask.
		if (bm == null) return 0;
		if (sprite == null) return 0;
		myTempPoint.set(x, y);
		ActorSizer.globalToLocal(sprite, myTempPoint, myTempPoint);
		x = myTempPoint.x;
		y = myTempPoint.y;
		int xi = (int) x;
		int yi = (int) y;
		if (yi < 0 || yi >= bm.getHeight() || xi < 0 || xi >= bm.getWidth()) {
			return 0;
		}
		int value = bm.getPixel(xi, yi);
		int alpha = 255 & (value >> 24);
		// Inverts mask alpha: alpha 255 gives 0, alpha 51 gives 1 - 0.2 = 0.8, fully transparent
		// gives 1.
		return 1 - alpha/255f;
	}

	private void updateParallaxAnimation() {
		ParallaxInfo parallaxInfo = info.getManifest().getParallaxInfo();
		
		final YoStageModel model = myYoStage.getModel();
		// Animation needs own-animation mode, the model and the stage both allowing it, and either
		// manifest parallax info or the debug flag with a loaded parallax texture.
		boolean isPossible =
				isOwnParallaxAnimation() &&
				model.toAnimatePhotoLanscapes() &&
				myYoStage.isParallaxEnabled() &&
				(parallaxInfo != null ||
					myIsDebugParallaxAnimation && getPhotoLand().haveParallaxTexture()
					);
		
		Signal tickSignal = myYoStage.getModel().ticker.eventDispatcher;
		
		getPhotoLand().setParallaxEnabled(isPossible);
		
		if (isPossible) {
			// Speed precedence: default SPEED_RPS, then the manifest value, then a debug speed
			// that is not NaN.
			myParallaxSpeedRps = ParallaxInfo.SPEED_RPS;
			if (parallaxInfo != null) {
				myParallaxSpeedRps = parallaxInfo.getSpeedRps();
			}
			if (!Float.isNaN(myDebugParallaxSpeedRps)) {
				myParallaxSpeedRps = myDebugParallaxSpeedRps;
			}
			if (!tickSignal.hasListener(tick)) {
				tickSignal.addListener(tick);
			}
		}
		else {
			if (tickSignal.hasListener(tick)) {
				tickSignal.removeListener(tick);
				// Rotation is reset to (0, 0) only when the listener was actually removed.
				setParallaxRotation(0, 0);
			}
		}
	}
	

	/**
	 * Creates task to download a landscape file
	 */
	@MainThread
	public CacheTask createFileDownloadTask(String file) {
		String url = info.getUrl();
		// URL and cache folder both use the short id, and the folder is the same one
		// createPreloadTask may delete.
		url = LandscapeServer.resolvePhotoFileUrl(parseShortId(url), file);
		File dir = LandscapeServer.resolveFile("landscape/" + parseShortId(info.getUrl()));
		return new CacheTask(url, dir);
	}
	
	public static String parseShortId(String s) {
		return parseShortId(Uri.parse(s));
	}

	public static String parseShortId(Uri uri) {
		List<String> parts = uri.getPathSegments();
		// Example: a path of /x/abc yields segments x and abc and returns abc; fewer than two
		// segments throw.
		if (parts.size() < 2) {
			throw new RuntimeException("pathSegments.size() is less than 2, url: " + uri);
		}
		String shortId = parts.get(1);
		return shortId;
		
	}
	
	public void setUrl(Uri uri) {
		myUrl = uri;
	}
	
	public Uri getUrl() {
		return myUrl;
	}

	
	
	private float myParallaxRotationAngle = 0;
	private float myParallaxSpeedRps;
	private boolean myIsDebugParallaxAnimation = false;
	private float myDebugParallaxSpeedRps = Float.NaN;
	private Point2 myTempPoint = new Point2();
	

	public PhotoLand getPhotoLand() {
		return (PhotoLand) myLandPart;
	}
	
	@Override
	public String toString() {
		// Prefers the manifest name, then the URI, then the default text.
		if (info != null && info.getManifest().getName() != null) return info.getManifest().getName();
		if (myUrl != null) return myUrl.toString();
		return super.toString();
	}

	public void setDebugParallaxAnimation(boolean b) {
		if (myIsDebugParallaxAnimation == b) return;
		myIsDebugParallaxAnimation = b;
		updateParallaxAnimation();
	}

	public void setDebugParallaxSpeed(float value) {
		// Passing NaN clears the debug override: NaN never equals the stored value, so the update
		// always runs, and updateParallaxAnimation ignores a NaN speed.
		if (myDebugParallaxSpeedRps == value) return;
		myDebugParallaxSpeedRps = value;
		updateParallaxAnimation();
	}
}
