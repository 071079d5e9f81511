/*
 * Loads a landscape photo, with an optional mask bitmap and optional depth and parallax textures,
 * and installs it as a rotated, light-tinted sprite. Until the photo arrives, a 1024x768 sky-only
 * placeholder is shown. The preload task waits for landscape init if needed, then runs a
 * PhotoLoadTask whose finish callback builds the content, sets size, horizon and vector scale, and
 * fades in when attached. A GL context recreation disposes the content and textures, re-enters sky
 * mode and starts a fresh load; if the part is detached at that moment, the reload is deferred to
 * the next attach. Parallax quality, focus and radius come from the manifest's parallax info and
 * can be overridden by debug setters.
 */
package yo.lib.yogl.stage.landscape.photo;

import android.graphics.Bitmap;

import rs.lib.Logger;
import rs.lib.color.ColorTransforms;
import rs.lib.display.BaseTexture;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.SceneRenderer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.CallbackTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.BaseTask;
import rs.lib.task.BaseTask.FinishListener;
import rs.lib.task.TaskEvent;
import rs.lib.task.TimeoutTask;
import rs.lib.util.DelayTimer;

import yo.lib.yogl.stage.landscape.DepthInfo;
import yo.lib.yogl.stage.landscape.LandPart;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeStubOfSky;
import yo.lib.yogl.stage.landscape.ParallaxInfo;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class PhotoLand extends LandPart {
	private static final String LOG_TAG = "PhotoLand";
	private BaseTexture myPhotoTexture;
	/**
	 * Recycled in detachContent, so a bitmap obtained from getMaskBitmap8 is unusable after a
	 * reload or dispose.
	 */
	private Bitmap myMaskBitmap8;
	private BaseTexture myDepthTexture;
	private BaseTexture myParallaxTexture;
	private PhotoSprite myPhotoSprite;
	/**
	 * Set in the finish callback from the texture size for each rotation; for example, 90 degrees
	 * gives (texture height, 0).
	 */
	private Point2 myRotationShift = new Point2();
	/**
	 * Fade factor passed with the ambient light color to the color transform, from 0 at fade start
	 * to 1 when fully shown.
	 */
	private float myContentAlpha = 1;
	private LandscapeStubOfSky myLandscapeStub;
	private DelayTimer myFadeInTimer;
	private DisplayObject myContent;
	private PhotoLoadTask myPhotoLoadTask;
	/**
	 * Reusable output point for findLandscapeParallaxRadiusVector, so no Point2 is allocated per
	 * update.
	 */
	private Point2 myTempPoint = new Point2();
	
	private boolean myIsParallaxEnabled;
	
	/**
	 * Debug overrides: -1, NaN and null each mean "no override, use the manifest value".
	 */
	private int myDebugParallaxQuality = -1;
	private float myDebugParallaxFocus = Float.NaN;
	private Point2 myDebugParallaxRadius = null;

    /**
     * Set when a GL restore arrives while detached, so doAttach reloads instead of re-adding stale
     * content.
     */
    private boolean myGlContextRestorePending = false;

    public PhotoLand (String id) {
		super(id);
	}
	
	@Override
	protected BaseTask doCreatePreloadTask() {
		final CompositeTask c = new CompositeTask();
		c.setName("PhotoLand.preloadTask");
	
		// An initialised landscape already has its info, so the photo load can be queued directly.
		if (myLandscape.isInitialised()) {
			
			myPhotoLoadTask = createPhotoLoadTask();
			c.add(myPhotoLoadTask);
			
		} else {
		
			// The landscape is not initialised yet, so lets do two-step task.
			// First task is waiting for the landscape init.
			// Second one loading the content.
			final CallbackTask manifestWaitTask = new CallbackTask();
			// Started at once and marked done only in the onInit listener, after the load task has
			// been added to the composite.
			manifestWaitTask.start();
			c.add(manifestWaitTask);
			
			myLandscape.onInit.addOnceListener(new EventListener() {
				@Override
				public void onEvent(Event event) {
					
					myPhotoLoadTask = createPhotoLoadTask();
					c.add(myPhotoLoadTask);
					
					manifestWaitTask.done();
				}
			});
		
		}
		
		// The whole preload, including any wait for init, is bounded by a TimeoutTask with a limit
		// of 2000.
		return new TimeoutTask(2000, c);
	}

	
	@Override
	protected void doDispose() {
		SceneRenderer renderer = myLandscape.getYoStage().getRenderer();
		// The listener is only added in doStart, so it is removed only when present.
		if (renderer.createdSignal.hasListener(onGlContextRestored)) {
			renderer.createdSignal.removeListener(onGlContextRestored);
		}
		
		// Read into a local before cancelling, then the field is cleared so no later callback sees
		// the cancelled task.
		PhotoLoadTask task = myPhotoLoadTask;
		if (task != null) {
			task.cancel();
			myPhotoLoadTask = null;
		}
		if (myContent != null) detachContent();
	}

	@Override
	protected void doInit() {
		super.doInit();
		enterSkyMode();
	}
	
	@Override
	protected void doStart() {

		SceneRenderer renderer = myLandscape.getYoStage().getRenderer();
		renderer.createdSignal.addListener(onGlContextRestored);
	}
	
	private EventListener onGlContextRestored = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Logger.log(LOG_TAG + ".onGlContextRestored()");
			// A reload needs the content container, so while detached only the pending flag is
			// set.
			if (myIsAttached) reloadContent();
			else myGlContextRestorePending = true;
		}
		
	};
	
	@Override
	protected void doAttach() {
		super.doAttach();
		
		// A pending restore discards the old content through reloadContent rather than re-adding
		// it.
		if (myGlContextRestorePending) {
			myGlContextRestorePending = false;
			reloadContent();
		} else {
			if (myContent != null) {
				getContentContainer().addChild(myContent);
				updateLight();
			}
		}
	}
	
	@Override
	protected void doDetach() {
		if(myContent != null) getContentContainer().removeChild(myContent);
		if(myLandscapeStub != null) detachLandscapeStub();
		super.doDetach();
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}
	
	@Override
	protected void doReflectParallax() {
		
		// myPhotoSprite is created together with myContent, so both are safe to use past this
		// check.
		if (myContent == null) return;
		
		Point2 landParallaxRadiusVector = myLandscape.getLandParallaxRadiusVector();
		
		boolean isActive = myLandscape.getYoStage().isParallaxEnabled() && myIsParallaxEnabled;
		
		if (isActive) {
			float vectorScale = myLandscape.getVectorScale();
			Point2 landParallaxVector = myLandscape.getLandParallaxVector();
			// Example: a vector of (10, 4) with vector scale 2 and factor 0.5 gives an offset of
			// (10, -4).
			float parallaxFactor = myLandscape.findParallaxFactorAtDistance(myParallaxDistance);
						
			// flip Y value
			float offsetX = 0;
			float offsetY = 0;
			if (landParallaxVector != null) {
				offsetX = landParallaxVector.x * vectorScale * parallaxFactor;
				offsetY = -landParallaxVector.y * vectorScale * parallaxFactor;
			}
			myPhotoSprite.setParallaxOffset(offsetX, offsetY);
			
			float radiusX = landParallaxRadiusVector.x * vectorScale * parallaxFactor;
			float radiusY = landParallaxRadiusVector.y * vectorScale * parallaxFactor;
					
			myPhotoSprite.setParallaxRadius(radiusX, radiusY);
		} else {
			
			myPhotoSprite.setParallaxRadius(0, 0);
			myPhotoSprite.setParallaxOffset(0, 0);
		}

	}
	
	private void reloadContent() {
		
		if (myContent != null) detachContent();
		
		// Resets to the sky-only placeholder before invalidate/apply, so the landscape shows sky
		// while the new load runs.
		enterSkyMode();
		myLandscape.invalidate();
		myLandscape.apply();
		
		// Cancels any load still in flight so its finish callback does not install older content.
		if (myPhotoLoadTask != null) myPhotoLoadTask.cancel();
		
		myPhotoLoadTask = createPhotoLoadTask();
		Logger.log(LOG_TAG + ".reloadContent(), before myPhotoLoadTask.start()");
		myPhotoLoadTask.start();
	}

	private void detachContent() {
		// Callers must check myContent first; this removes the content and releases every texture
		// and the mask.
		if (myContent == null) throw new IllegalStateException("myContent is null");
		
		// The fade timer is stopped first so no further tick calls updateLight on disposed
		// content.
		if (myFadeInTimer != null) {
			myFadeInTimer.stop();
			myFadeInTimer.onTick.removeListener(onFadeTick );
			myFadeInTimer = null;
		}
		
		if(myLandscapeStub != null) detachLandscapeStub();
		
		if (myContent.parent != null) getContentContainer().removeChild(myContent);
		
		myContent.dispose();
		myContent = null;
		
		// dispose object textures
		if (myPhotoTexture != null) {
			myPhotoTexture.dispose();
			myPhotoTexture = null;
		}
		
		if (myMaskBitmap8 != null) {
			myMaskBitmap8.recycle();
			myMaskBitmap8 = null;
		}
		if (myDepthTexture != null) {
			myDepthTexture.dispose();
			myDepthTexture = null;
		}
		if (myParallaxTexture != null) {
			myParallaxTexture.dispose();
			myParallaxTexture = null;
		}

	}
	
	private void detachLandscapeStub() {
		
		if (myLandscapeStub == null) throw new IllegalStateException("myLandscapeStub is null");
		
		getContentContainer().removeChild(myLandscapeStub);
		myLandscapeStub.dispose();
		myLandscapeStub = null;
	}
	
	public void fadeIn() {
		
		// With animation disabled, alpha goes straight to 1 and no timer or stub is created.
		if (myLandscape.getHost() != null && myLandscape.getHost().getStageModel().isAnimationDisabled()) {
			
			// do not need to fade in
			if (myLandscapeStub != null) {
				myLandscapeStub.dispose();
				myLandscapeStub = null;
			}
			myContentAlpha = 1;
			updateLight();
			return;
		}
		
		// Alpha starts at 0 and rises on each tick of the 16-delay timer below.
		myContentAlpha = 0;
		updateLight();
		
		myFadeInTimer = new DelayTimer(16);
		myFadeInTimer.onTick.addListener(onFadeTick);
		myFadeInTimer.start();
		
		// cover the land below the horizon for a duration of fade-in
		myLandscapeStub = new LandscapeStubOfSky(myLandscape);
		float y = getSkyHorizonLevel();		
		myLandscapeStub.setY(y - 1 * getLandscape().getVectorScale());
		
		myLandscapeStub.setWidth(getWidth());
		myLandscapeStub.setHeight(getHeight() - getSkyHorizonLevel());
		getContentContainer().addChildAt(myLandscapeStub, 0);
	}
	
	private EventListener onFadeTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			
			// Each tick adds delay/600; with a delay of 16 that is about 0.027, so alpha passes 1
			// on the 38th tick.
			myContentAlpha += myFadeInTimer.getDelay() / 600f;
			
			// Clamps to 1, then removes the timer and the stub so the fade ends exactly once.
			if (myContentAlpha > 1f) {
				myContentAlpha = 1;

				myFadeInTimer.stop();
				myFadeInTimer.onTick.removeListener(this);
				myFadeInTimer = null;
				
				if(myLandscapeStub != null) {
					myLandscapeStub.dispose();
					myLandscapeStub = null;
				}
			}
			
			updateLight();
		}
	};
	
	private EventListener onPhotoLoadStart = new EventListener() {
		@Override
		public void onEvent(Event event) {
			BaseTask finish = ((TaskEvent)event).getTask();
			// Reports the starting load task to the landscape.
			myLandscape.contentLoadTaskStart(finish);
		}
		
	};
	
	private FinishListener onPhotoLoadFinish = new FinishListener() {

		@Override
		public void onFinish(TaskEvent event) {

			// Listeners are removed and the field cleared before the success check, so a failed
			// load leaves no dangling task.
			myPhotoLoadTask.onStartSignal.removeListener(onPhotoLoadStart );
			myPhotoLoadTask.onFinishCallback = null;
			PhotoLoadTask task = myPhotoLoadTask;
			myPhotoLoadTask = null;
			
			// On failure the part stays in sky mode and no content is installed.
			if (task.isSuccess() == false) return;
			 
			myPhotoTexture = task.getTexture();
			myMaskBitmap8 = task.getMaskBitmap8();
			
			Logger.log(LOG_TAG + ", texture size=" + myPhotoTexture.getWidth() + ", " + myPhotoTexture.getHeight());
			
			DisplayObjectContainer content = new DisplayObjectContainer();
			myContent = content;
		
			myDepthTexture = task.getDepthTexture();
			
			if (myDepthTexture != null) Logger.log("myDepthTexture size=" + myDepthTexture.getWidth() + ", " + myDepthTexture.getHeight());
			
			myParallaxTexture = task.getParallaxTexture();
			if (myParallaxTexture != null) Logger.log("myParallaxTexture size=" + myParallaxTexture.getWidth() + ", " + myParallaxTexture.getHeight());
			
			DepthInfo depthInfo = getLandscape().info.getManifest().getDepthInfo();
			
			PhotoSprite sprite = new PhotoSprite(myLandscape.getYoStage().getRenderer(), stageModel, depthInfo, myPhotoTexture, myDepthTexture, myParallaxTexture);
			myPhotoSprite = sprite;
			
			// Quality and focus use the manifest values unless a debug override is set.
			int quality = findQuality();
			myPhotoSprite.setParallaxQuality(quality);
			float focus = findFocus();
			myPhotoSprite.setParallaxFocus(focus);
			// Needs myPhotoSprite and myPhotoTexture, both assigned just above.
			updateLandscapeParallaxRadius();
			
			content.addChild(sprite);
			
			LandscapeInfo landscapeInfo = getLandscape().info;
			
			int rotation = landscapeInfo.getManifest().getRotation();
			
			// A value such as 45 fails here; a negative multiple such as -90 passes and reaches
			// the final else.
			if (rotation % 90 != 0) throw new RuntimeException("Rotation must be a multiple of 90, rotation=" + rotation);
			
			if (rotation == 0) {
				myRotationShift.x = 0;
				myRotationShift.y = 0;
			} else if (rotation == 90) {
				myRotationShift.x = myPhotoTexture.getHeight();
				myRotationShift.y = 0;
			} else if (rotation == 180) {
				myRotationShift.x = myPhotoTexture.getWidth();
				myRotationShift.y = myPhotoTexture.getHeight();
			} else if (rotation == 270) {
				myRotationShift.x = 0;
				myRotationShift.y = myPhotoTexture.getWidth();
			} else if (rotation == 360) {
				myRotationShift.x = 0;
				myRotationShift.y = 0;
			} else {
				throw new RuntimeException("Unexpected rotation value=" + rotation);
			}
			
			// Degrees to radians, e.g. 90 becomes π/2.
			content.setRotation((float)(((double)rotation) * Math.PI / 180.));
			
			// The part takes the unrotated texture size.
			setSize(myPhotoTexture.getWidth(), myPhotoTexture.getHeight());
				
			float scale = task.scale;
			// The manifest horizon is scaled and truncated to an int, e.g. 600 * 0.5 = 300.
			int yo = (int) (landscapeInfo.getManifest().getHorizonLevel() * scale);
			setSkyHorizonLevel(yo);
			getLandscape().setVectorScale(scale);
			
			getLandscape().setWantSky(landscapeInfo.getManifest().wantSky());
			
			// When detached, the content is added later by doAttach.
			if (myIsAttached) {
				getContentContainer().addChild(myContent);
				myLandscape.invalidate();
				myLandscape.getYoStage().invalidate();
			}
			
			getLandscape().setReadyToTransform(true);

			// The fade needs the content container, so it runs only when attached.
			if (myIsAttached == false) return;
			
			fadeIn();
		}
	};
	
	
	private float[] colorTransform = ColorTransforms.create();
	private void updateLight() {
		
		if (myContent == null) return;
		
		int light = stageModel.light.getAmbientLightColor();
		
		// Replaces the field with the content's own transform array, which is then edited in
		// place.
		colorTransform = myContent.requestColorTransform();
		ColorTransforms.setAmbientLight(colorTransform, light, myContentAlpha);
		myContent.updateColorTransform();
	}

	private PhotoLoadTask createPhotoLoadTask() {
		
		LandscapeInfo info = getLandscape().info;
		
		// The landscape must be a PhotoLandscape; any other type fails this cast.
		PhotoLandscape landscape = (PhotoLandscape)(getLandscape());
		
		PhotoLoadTask task = new PhotoLoadTask(landscape, info);
		task.onStartSignal.addListener(onPhotoLoadStart);
		task.onFinishCallback = onPhotoLoadFinish;
		
		return task;
	}

	private void enterSkyMode() {
		// Placeholder size, with the horizon at the full height so the whole area counts as sky.
		setSize(1024, 768);
		
		setSkyHorizonLevel(getHeight());
		
		getLandscape().setWantSky(true);
		apply();
	}

	@Override
	public void setScale(float value) {
		super.setScale(value);
	}
	
	
	
	// PARALLAX STARTS HERE /////////////////////////////////////////////////////////

	private ParallaxInfo getParallaxInfo() {
		return myLandscape.info.getManifest().getParallaxInfo();
	}
	
	public void setDebugParallaxQuality(int value) {
		if(myDebugParallaxQuality == value) return;
		myDebugParallaxQuality = value;
		updateParallaxQuality();
	}
	
	public void setDebugParallaxFocus(float value) {
		if(myDebugParallaxFocus == value) return;
		myDebugParallaxFocus = value;
		updateFocus();
	}
	
	private void updateParallaxQuality() {
		if (myPhotoSprite == null) return;
		int quality = findQuality();
		myPhotoSprite.setParallaxQuality(quality);
	}

	private void updateFocus() {
		if (myPhotoSprite == null) return;
		
		float focus = findFocus();
		// findFocus yields NaN only when the manifest focus is NaN; the sprite then receives 0.
		if (Float.isNaN(focus)) focus = 0;
		myPhotoSprite.setParallaxFocus(focus);
	}
	
	/**
	 * Returns the manifest quality, -1 without parallax info, or the debug value when it is not
	 * -1.
	 */
	private int findQuality() {
		int quality;
		ParallaxInfo parallaxInfo = getParallaxInfo();
		if (parallaxInfo != null) {
			quality = parallaxInfo.getQuality();
		} else {
			quality = -1;
		}
		if (myDebugParallaxQuality != -1) quality = myDebugParallaxQuality;
		return quality;
	}
	
	/**
	 * Returns the manifest focus, 0 without parallax info, or the debug value when it is not NaN.
	 */
	private float findFocus() {
		float focus;
		ParallaxInfo parallaxInfo = getParallaxInfo();
		if (parallaxInfo != null) {
			focus = parallaxInfo.getFocus();
		} else {
			focus = 0;
		}
		if (Float.isNaN(myDebugParallaxFocus) == false) focus = myDebugParallaxFocus;
		return focus;
	}

	private void updateLandscapeParallaxRadius() {
		findLandscapeParallaxRadiusVector(myTempPoint);
		myLandscape.setLandParallaxRadiusVector(myTempPoint.x, myTempPoint.y);
		doReflectParallax();
	}
	
	private void findLandscapeParallaxRadiusVector(Point2 landParallaxRadiusVector) {
		// Without a sprite the output point is left unchanged.
		if (myPhotoSprite == null) return;
		
		Point2 radiusFactor;
		
		float vectorScale = myLandscape.getVectorScale();
		float landWidth = ((float)myPhotoTexture.getWidth() / vectorScale);
		// Example: texture width 2048 and vector scale 2 give a land width of 1024 and a point
		// scale of 51.2; a radius factor of (1, 0.5) then yields (51.2, 25.6).
		float pointScale = 0.05f * landWidth;
		float x = 0;
		float y = 0;
		
		ParallaxInfo parallaxInfo = getParallaxInfo();
		if (parallaxInfo != null && parallaxInfo.getRadiusFactor() != null) {
			radiusFactor = parallaxInfo.getRadiusFactor();
			x = pointScale * radiusFactor.x;
			y = pointScale * radiusFactor.y;
		}

		// A debug radius replaces the manifest radius factor entirely.
		if (myDebugParallaxRadius != null) {
			x = pointScale * myDebugParallaxRadius.x;
			y = pointScale * myDebugParallaxRadius.y;
		}
		landParallaxRadiusVector.x = x;
		landParallaxRadiusVector.y = y;
	}

	public void setParallaxEnabled(boolean value) {
		if (myIsParallaxEnabled == value) return;
		myIsParallaxEnabled = value;
		doReflectParallax();
	}

	/**
	 * Values are copied into a point this class owns, so later changes to the caller's object have
	 * no effect.
	 */
	public void setDebugParallaxRadius(Point2 debugParallaxRadius) {
		if (debugParallaxRadius == null) {
			myDebugParallaxRadius = null;
		} else {
			if (myDebugParallaxRadius == null) myDebugParallaxRadius = new Point2();
			myDebugParallaxRadius.x = debugParallaxRadius.x;
			myDebugParallaxRadius.y = debugParallaxRadius.y;
		}
		updateLandscapeParallaxRadius();
	}

	public PhotoSprite getPhotoSprite() {
		return myPhotoSprite;
	}
	
	public Bitmap getMaskBitmap8() {
		return myMaskBitmap8;
	}

	public boolean haveParallaxTexture() {
		return myParallaxTexture != null;
	}
	
	public boolean isContentInstalled() {
		return myContent != null;
	}

}
