/*
 * Hosts a scene made of a land part and an optional sky part, fitted to a viewport and placed by a
 * transform of scale and pan. init stores the stage and info and creates the animal atlas tasks.
 * attach connects a host and listens for stage-model, info and option changes, and detach removes
 * those listeners. doLayout picks a default transform per orientation, or a user transform, then
 * places the land, lays out the sky, derives the box size and reflects parallax through the part
 * tree. Zoom, pan, assignTransform and transform animation all edit the user transform, clamp it
 * with fitPan and apply it with reflectTransform.
 */
package yo.lib.yogl.stage.landscape;

import android.animation.TimeInterpolator;
import android.support.annotation.NonNull;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.task.CompositeTask;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;
import rs.lib.view.box.ActorSizer;
import rs.lib.view.box.HorseSource;
import rs.lib.view.box.RsBox;
import rs.lib.texture.TextureAtlas;
import rs.lib.texture.TextureAtlasLoadTask;

import yo.lib.yogl.animals.horse.Horse;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.parts.HouseSmokePart;
import yo.lib.yogl.stage.landscape.photo.PhotoLandscape;
import yo.lib.yogl.stage.model.ILandscapeModel;
import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.model.YoStageModelDelta;
import yo.lib.yogl.stage.sky.ClassicSky;
import yo.lib.yogl.stage.sky.SkyPart;
import yo.lib.yogl.stage.sky.model.SkyModel;

/**
 * Subclasses plug in through the empty do* hooks; the final public methods call those hooks at
 * fixed points, so the base bookkeeping runs around them.
 */
public class Landscape extends RsBox implements ILandscapeModel {
	/**
	 * Starting value of myVectorScale, about 1.333. It multiplies manifest coordinates (pivot,
	 * undisclosed size, horizon level) and the parallax radii.
	 */
	public static final float DEFAULT_FLASH_SCALE = 4 / 3F;
	/**
	 * Static switch read by addHouseSmokePart; while true, no smoke part is created for any
	 * landscape.
	 */
	public static boolean DISABLE_SMOKE = false;
	public Signal onInit = new Signal();
	public Signal onHostEvent = new Signal();
	public Signal onSeasonLoadFinish = new Signal();
	public Signal onParallaxChange = new Signal();
	public SkyLine skyLine = null;
	/**
	 * Divides a child's pseudoZ in nestAtDistance to turn it into a distance.
	 */
	public float pixelsPerMeter = 1;
	public String assetsDir;
	public LandscapeInfo info;
	/**
	 * Records the call stack at construction; it is created and stored but never thrown.
	 */
	public Exception constructionStack = null;
	protected LandscapeRootPart myRootPart;
	protected LandPart myLandPart;
	protected SkyPart mySkyPart;
	protected ILandscapeHost myHost;
	/**
	 * -1 means no viewport has been set yet, and doLayout returns early while either size is -1.
	 */
	protected int myViewportWidth = -1;
	protected int myViewportHeight = -1;
	private CompositeTask myContentTask;
	private float myVectorScale = DEFAULT_FLASH_SCALE;
	private boolean myIsInitialised = false;
	/**
	 * 0 until the first layout; doLayout only computes 1 or 2, so the first layout always takes
	 * the orientation-change branch.
	 */
	private int myOrientation = 0;
	private boolean myOwnParallaxAnimation = false;
	private float myParallaxFocalLength = 1;
	private float myParallaxDistanceToLand = 500;
	private Point2 myParallaxProjectResult = new Point2();
	private Point2 myLandParallaxVector;
	/**
	 * Largest land shift per axis from parallax, before the vector scale is applied. It also
	 * reduces the pan range and raises the minimum zoom.
	 */
	private Point2 myLandParallaxRadiusVector = new Point2(40, 10);
	private HorseSource[] myHorseSources;
	private TextureAtlasLoadTask[] myHorseAtlasTasks;
	private ArrayList<TaskEvent> myContentErrorEvents = new ArrayList<TaskEvent>();
	private boolean myWantSky = true;
	private int mySeasonLoadRequestCounter = 0;
	private String myClimateId = null;
	protected YoStage myYoStage;
	protected Point2 myTempPoint = new Point2();
	/**
	 * Records each failed content task event and consumes it; resumeContentTasks later resolves
	 * the recorded events.
	 */
	private final EventListener onContentError = new EventListener() {

		public void onEvent(Event event) {
			TaskEvent taskEvent = (TaskEvent)event;
			myContentErrorEvents.add(taskEvent);
			taskEvent.consume();

		}
	};

	/**
	 * Runs the subclass hook before the root part. Any exception is logged as a warning with its
	 * stack trace, so it does not reach the signal that dispatched it.
	 */
	private EventListener onStageModelChange = new EventListener() {
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta)((ObjectEvent)event).payload;
			try {
				doStageModelChange(delta);
				myRootPart.stageModelChange(delta);
			} catch (Exception e) {
				Logger.logWarning("Landscape.onStageModelChange(), landscape=" + this + ", errorId=" + e.getMessage() + "\nstack trace...\n"
						+ CoreUtil.getStackTraceString(e));
			}
		}
	};
	/**
	 * Reused and overwritten by every layoutDefaultTransform call, so callers of
	 * getDefaultTransform see it change.
	 */
	private LandscapeTransform myDefaultTransform = new LandscapeTransform();
	/**
	 * Null until the user edits the view or a saved per-orientation transform is loaded; while
	 * non-null it overrides the default.
	 */
	private LandscapeTransform myUserTransform = null;
	private LandscapeTransform myStartAnimationTransform = new LandscapeTransform();
	private LandscapeTransform myEndAnimationTransform = new LandscapeTransform();
	private TimeInterpolator myTransformInterpolator = new AccelerateDecelerateInterpolator();
	private boolean myIsTransformAnimating = false;
	/**
	 * Runs from 0 to 1 during an animation and is fed to the interpolator.
	 */
	private float myTransformAnimationPhase = 0;
	private float myTransformAnimationSpeed = 0.001F;
	private boolean myIsReadyToTransform = true;

	/**
	 * Starts paused. The watcher composite collects errors from every task later passed to
	 * contentLoadTaskStart.
	 */
	public Landscape() {
		myIsPlay = false;
		myRootPart = new LandscapeRootPart(this);
		myContentTask = new CompositeTask();
		myContentTask.setName("Landscape content watcher");
		myContentTask.setWatcher(true);
		myContentTask.onErrorSignal.addListener(onContentError);
		this.constructionStack = new Exception();
	}

	/**
	 * Order matters: stage and info are set before initHorseTasks, which needs the renderer. The
	 * root part is initialised after doInit so that parts added by the subclass exist, and onInit
	 * fires last.
	 */
	public final void init(YoStage yostage, LandscapeInfo info) {
		myIsInitialised = true;

		myYoStage = yostage;
		this.info = info;
		assetsDir = info.getLocalPath();

		initHorseTasks(yostage);

		doInit();

		myRootPart.init();

		onInit.dispatch(null);
	}

	/**
	 * Index 0 loads the horse atlas and index 1 the cow atlas, matching the role index used by
	 * requestHorseSource and getHorseSource. The tasks are not started here; requestHorseSource
	 * starts them on demand.
	 */
	private void initHorseTasks(YoStage yoStage) {
		int variantIndex = -1;

		// Size buckets 2, 3 and 4 select variant 3; any other bucket leaves -1.
		if (ScreenInfo.screenSizeBucket == 4
				|| ScreenInfo.screenSizeBucket == 3
				|| ScreenInfo.screenSizeBucket == 2) variantIndex = 3;

		myHorseAtlasTasks = new TextureAtlasLoadTask[2];
		myHorseSources = new HorseSource[2];
		TextureAtlasLoadTask task = new TextureAtlasLoadTask(yoStage.getRenderer(), "horse");
		task.variantIndex = variantIndex;
		task.filterMode = 1;
		myHorseAtlasTasks[0] = task;
		task = new TextureAtlasLoadTask(yoStage.getRenderer(), "cow");
		task.variantIndex = variantIndex;
		task.filterMode = 1;
		myHorseAtlasTasks[1] = task;
	}

	protected void doInit() {
	}

	/**
	 * A running animation is cancelled so its ticker listener is removed. Loaded atlases and horse
	 * sources are disposed, and the stage reference is dropped before the base class disposes.
	 */
	protected void doDispose() {
		myContentTask.onErrorSignal.removeListener(onContentError);
		if (myIsTransformAnimating) cancelTransformAnimation();
		if (myHorseAtlasTasks != null) {
			TextureAtlas atlas = myHorseAtlasTasks[0].getAtlas();
			if (atlas != null) atlas.dispose();
			atlas = myHorseAtlasTasks[1].getAtlas();
			if (atlas != null) atlas.dispose();
			myHorseAtlasTasks = null;
		}

		if (myHorseSources != null) {
			if (myHorseSources[0] != null) myHorseSources[0].dispose();
			if (myHorseSources[1] != null) myHorseSources[1].dispose();
			myHorseSources = null;
		}

		myYoStage = null;
		super.doDispose();
	}

	/**
	 * The subclass's contributions are added before the root part's composite preload task.
	 */
	public final BaseTask createPreloadTask(YoStage stage) {
		CompositeTask task = new CompositeTask();
		task.setName("Landscape preload, landscape=" + this);
		doContributePreloadTask(task, stage);
		task.add(myRootPart.getCompositePreloadTask());

		return task;
	}

	protected void doContributePreloadTask(CompositeTask task, YoStage stage) {
	}

	protected void doContentPlay(boolean play) {
		myRootPart.setPlay(play);
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
	}

	@Override
	public boolean wantSkyMist() {
		return true;
	}

	@Override
	public boolean wantMist() {
		return false;
	}

	public final void attach(ILandscapeHost host) {
		attach(host, null);
	}

	/**
	 * Info listeners are registered only when info is passed in; the one-argument overload skips
	 * them.
	 */
	public final void attach(ILandscapeHost host, LandscapeInfo info) {
		myHost = host;
		invalidate();
		doAttach();
		if (info != null) {
			this.info = info;
			info.onChange.addListener(onInfoChange);
			info.getOptions().onChange.addListener(onOptionsChange);
		}
		getStageModel().onChange.addListener(onStageModelChange);
	}

	protected void doAttach() {
	}

	/**
	 * Unhooks listeners in the reverse order of attach, then detaches the root part before the
	 * subclass hook runs.
	 */
	public final void detach() {
		getStageModel().onChange.removeListener(onStageModelChange);
		if (info != null) {
			info.onChange.removeListener(onInfoChange);
			info.getOptions().onChange.removeListener(onOptionsChange);
		}
		myRootPart.detach();
		myHost = null;
		doDetach();
	}

	protected void doDetach() {
	}

	/**
	 * Disposes the part tree before the display children are disposed.
	 */
	@Override
	protected void doBeforeChildrenDispose() {
		myRootPart.dispose();
	}

	public boolean haveContentTasks() {
		return myContentErrorEvents.size() != 0;
	}

	/**
	 * If a retried task fails again, onContentError adds it to the new list, not to the one being
	 * iterated here.
	 */
	public void resumeContentTasks(boolean force, boolean force2) {
		if (myContentErrorEvents.size() == 0) return;

		ArrayList<TaskEvent> contentErrorEvents = myContentErrorEvents;
		// replace the list before retrying the collected tasks
		myContentErrorEvents = new ArrayList<TaskEvent>();
		int n = contentErrorEvents.size();

		for (int i = 0; i < n; i++) {
			TaskEvent event = contentErrorEvents.get(i);
			event.resolver.resolve(true, true);
		}
	}

	public void setupScreenshot(String localPath) {
	}

	public void setupVideoCapture(String localPath) {
	}

	public final void setViewport(int viewportWidth, int viewportHeight) {
		// An unchanged size returns before invalidate, so no relayout is queued.
		if (myViewportWidth == viewportWidth && myViewportHeight == viewportHeight) return;
		if (Float.isNaN(viewportWidth) || Float.isNaN(viewportHeight)) {
			Logger.logSevere("Landscape.setViewWidth(), unexpected input, viewportWidth=" + viewportWidth + ", viewportHeight=" + viewportHeight);
			return;
		}
		myViewportWidth = viewportWidth;
		myViewportHeight = viewportHeight;
		invalidate();
	}

	public float getViewportWidth() {
		return myViewportWidth;
	}

	public float getViewportHeight() {
		return myViewportHeight;
	}

	@Override
	protected void doLayout() {
		// Layout needs visible content, a host and both viewport sizes; until then nothing is
		// placed.
		if (!isContentVisible() || getHost() == null || myViewportWidth == -1 || myViewportHeight == -1) return;

		int landWidth = myLandPart.getWidth();
		int landHeight = myLandPart.getHeight();
		int horizonLevel = myLandPart.getSkyHorizonLevel();
		YoStageModel stageModel = getYoStage().getStageModel();

		// 1 - portrait, 2 - landscape
		int orientation = myViewportWidth < myViewportHeight ? 1 : 2;
		boolean isOrientationChanged = myOrientation != orientation;
		// On an orientation change, the user transform is replaced by a copy of the saved
		// transform for that orientation. It stays null when there is no local info, no saved
		// transform, or appRole is 4, so the default is used. A running animation is stopped first
		// because it writes into the user transform.
		if (isOrientationChanged) {
			if (myIsTransformAnimating) cancelTransformAnimation();
			LocalLandscapeInfo localInfo = info.getLocalInfo();
			myUserTransform = null;
			if (localInfo != null && stageModel.appRole != 4) {
				LocalLandscapeInfo.OrientationInfo orientationInfo = localInfo.getOrientationInfo(orientation);
				LandscapeTransform transform = orientationInfo.transform;
				if (transform != null) myUserTransform = new LandscapeTransform(transform);
			}
			myOrientation = orientation;
		}
		LandscapeTransform transform = layoutDefaultTransform(orientation);
		if (myUserTransform != null) transform = myUserTransform;
		// Example: a 1000x600 land at scale 1.5 covers 1500x900 on screen; the minimal sizes are
		// these values truncated to ints.
		float landScale = transform.scale;
		float landOnScreenWidth = landWidth * landScale;
		int minimalWidth = (int)landOnScreenWidth;
		float landOnScreenHeight = landHeight * landScale;
		int minimalHeight = (int)landOnScreenHeight;
		SkyModel skyModel = getHost().getStageModel().getSkyModel();

		myLandPart.setScale(landScale);
		// Centres the land and then adds the pan: a 1080-wide viewport and 1500-wide land give 540
		// - 750 = -210 plus pan.x.
		int posX = (int)(myViewportWidth / 2F - landOnScreenWidth / 2 + transform.pan.x);
		myLandPart.setX(posX);
		// Aligns the land bottom with the viewport bottom, shifted by pan.y: a 1920-high viewport
		// and 900-high land give 1020 plus pan.y.
		int landY = (int)(myViewportHeight - landOnScreenHeight + transform.pan.y);
		myLandPart.setY(landY);
		myLandPart.setFullHeight(minimalHeight);

		if (mySkyPart != null) {
			layoutSky();
			// A horizon level of -1 is kept unscaled. Otherwise the box height becomes the land
			// below the scaled horizon plus the sky height times the sky scale.
			int srcHorizonLevel = horizonLevel == -1 ? horizonLevel : (int)(horizonLevel * landScale);
			minimalHeight = (int)(landOnScreenHeight - srcHorizonLevel + skyModel.getHeight() * skyModel.getScale());
		}

		boolean isSizeChanged = myWidth != minimalWidth || myHeight != minimalHeight;
		if (isSizeChanged) {
			myWidth = minimalWidth;
			myHeight = minimalHeight;
		}

		// The root part is attached lazily on the first full layout and laid out only once it has
		// started.
		if (!myRootPart.isAttached()) myRootPart.attach();

		if (myRootPart.isStarted()) myRootPart.layout();

		// Resize is dispatched after the root layout, so listeners see parts already placed.
		if (isSizeChanged) {
			Event evt = new Event("resize");
			onResize.dispatch(evt);
		}

		reflectParallax();
	}

	/**
	 * Repeats doLayout's land placement with the current transform, without recomputing the
	 * default transform or the box size. Zoom, pan and animation changes use this. It does nothing
	 * while the land size is -1.
	 */
	private void reflectTransform() {
		LandscapeTransform transform = getTransform();

		float landWidth = myLandPart.getWidth();
		float landHeight = myLandPart.getHeight();
		if (landWidth == -1 || landHeight == -1) return;

		myLandPart.setScale(transform.scale);
		int posX = (int)(myViewportWidth / 2F - landWidth * transform.scale / 2 + transform.pan.x);
		myLandPart.setX(posX);
		int landY = (int)(myViewportHeight - landHeight * transform.scale + transform.pan.y);
		myLandPart.setY(landY);
		if (mySkyPart != null) {
			layoutSky();
		}
	}

	/**
	 * Fills and returns the shared myDefaultTransform.
	 */
	private LandscapeTransform layoutDefaultTransform(int orientation) {

		LandscapeTransform result = myDefaultTransform;

		int landWidth = myLandPart.getWidth();
		int landHeight = myLandPart.getHeight();

		// Without a sky the land covers the viewport. Example: a 1080x1920 viewport and 1000x600
		// land give ratios 1.08 and 3.2, so the scale is 3.2 with no pan.
		if (!wantSky()) {
			float horizontalRatio = (float)myViewportWidth / landWidth;
			float verticalRatio = (float)myViewportHeight / landHeight;
			float landScale = Math.max(horizontalRatio, verticalRatio);
			result.scale = landScale;
			result.pan.x = 0;
			result.pan.y = 0;

			return result;
		}

		float vs = myVectorScale;

		LandscapeManifest.OrientationInfo oi = info.getManifest().getOrientationInfo(orientation);
		float stageWidth = stage.getWidth();
		// The land fills the stage width. With parallax, both side margins are subtracted first:
		// 1080 / (1000 - 40*4/3*2) is about 1.209.
		float landScale = stageWidth / landWidth;
		if (myYoStage.isParallaxEnabled()) landScale = stageWidth / (landWidth - myLandParallaxRadiusVector.x * getVectorScale() * 2);

		// When the manifest gives an undisclosed size and content has not failed, that area is
		// fitted into the viewport width and the height above the HUD disclosure line. The scale
		// is not allowed below the one that keeps the parallax margins off screen.
		if (oi != null && oi.getUndisclosedSize() != null && myContentTask.getError() == null) {
			Point2 sz = oi.getUndisclosedSize();
			int hudY = myViewportHeight - myYoStage.getHudDisclosureY();

			// Example: width gives 1080/(600*4/3) = 1.35, and hudY 1500 gives 1500/(900*4/3) =
			// 1.25. The smaller value, 1.25, is kept because it is above the minimum of about
			// 1.209.
			landScale = myViewportWidth / (sz.x * vs);

			float horRatio = hudY / (sz.y * vs);

			if (landScale > horRatio) {
				landScale = horRatio;
			}

			float minScale = myViewportWidth / (landWidth - myLandParallaxRadiusVector.x * getVectorScale() * 2);

			if (landScale < minScale) {
				landScale = minScale;
			}
		}

		result.scale = landScale;

		if (oi != null) {
			// Moves the pivot to the horizontal centre: (500 - 300*4/3) * 1.25 = 125 for a
			// 1000-wide land with pivot x 300. When oi is null, the pan keeps whatever the reused
			// transform held before.
			result.pan.x = (int)((landWidth / 2 - oi.getPivot().x * vs) * landScale);
		}

		if (oi != null) {
			// Same idea vertically, bringing the pivot to the bottom edge before fitPan clamps it.
			result.pan.y = (int)((landHeight - oi.getPivot().y * vs) * landScale);
		}

		fitPan(result);

		return result;
	}

	/**
	 * The sky spans the viewport width and reaches from the viewport top down to the scaled
	 * horizon line of the land.
	 */
	private void layoutSky() {
		SkyModel skyModel = mySkyPart.stageModel.getSkyModel();

		float scale = myLandPart.getScale();
		float sy = myLandPart.getSkyHorizonLevel() * scale;
		float sx = myViewportWidth;

		float y = (int)(myLandPart.getY() + sy);

		float daParallaxY = myLandParallaxRadiusVector.y * myVectorScale * scale;

		int skyY = 0;
		if (myYoStage.isParallaxEnabled()) {
			// With parallax the sky height grows by the vertical margin; for photo landscapes the
			// sky also moves up by that margin.
			if (this instanceof PhotoLandscape) {
				skyY = (int)(0 - daParallaxY);
			}
			y += daParallaxY;
		}

		sy = y;

		// A horizon at or above the viewport top leaves the sky model untouched.
		if (sy <= 0) return;

		// Example: ScreenInfo.dpi 320 gives a sky scale of 320/160*0.8 = 1.6, and the sky size is
		// divided by it.
		float dpi = ScreenInfo.dpi;
		float denseRatio = dpi / 160;
		float denseFoo = 0.8F;
		dpi = denseRatio * denseFoo;

		skyModel.setScale(dpi);
		skyModel.setSize(sx / dpi, sy / dpi);
		// Uses the shorter viewport side, in sky units.
		float azimuthWidth = Math.min(myViewportWidth, myViewportHeight) / dpi;
		skyModel.setSunAzimuthWidth(azimuthWidth);
		skyModel.setLocation(0, skyY);

		ClassicSky sky = mySkyPart.getView();
		if (sky != null) {
			sky.setX(0);
			sky.setY(skyY);
		}
	}

	public void setZoom(float zoom, float pivotX, float pivotY) {
		if (myIsTransformAnimating) cancelTransformAnimation();

		LandscapeTransform transform = requestUserTransform();

		int w = myLandPart.getWidth();
		// Zoom is clamped between the scale at which the land minus both parallax margins just
		// fills the viewport width, and four times that scale.
		float minZoom = myViewportWidth / (w - myLandParallaxRadiusVector.x * myVectorScale * 2);
		if (zoom < minZoom) zoom = minZoom;
		float maxZoom = minZoom * 4;
		if (zoom > maxZoom) zoom = maxZoom;
		float scaleRatio = zoom / transform.scale;
		transform.scale = zoom;
		// Shifts the pan so the point under the pivot stays put. The anchors are the viewport
		// centre for x and the viewport bottom for y, matching the placement formulas. Example:
		// ratio 2, pivotX 100 right of centre and pan.x 0 give pan.x = -100.
		transform.pan.x -= (pivotX - myViewportWidth / 2F - transform.pan.x) * (scaleRatio - 1);
		transform.pan.y -= (pivotY - myViewportHeight - transform.pan.y) * (scaleRatio - 1);
		fitPan(transform);
		reflectTransform();
	}

	public float getZoom() {
		return getTransform().scale;
	}

	private void setPan(float x, float y) {
		if (myIsTransformAnimating) cancelTransformAnimation();
		LandscapeTransform transform = requestUserTransform();
		transform.pan.x = x;
		transform.pan.y = y;
		fitPan(transform);
		reflectTransform();
	}

	public void shiftPan(float x, float y) {
		if (myIsTransformAnimating) cancelTransformAnimation();

		LandscapeTransform transform = requestUserTransform();
		transform.pan.x += x;
		transform.pan.y += y;
		fitPan(transform);
		reflectTransform();
	}

	/**
	 * A ratio of 0 pans to +radius, 0.5 to the centre and 1 to -radius: with radius 200, 0.25
	 * gives (0.25)*400 = 100. The y pan is reset to 0 and then raised by fitPan.
	 */
	public void setXPanRatio(float x) {
		LandscapeTransform transform = requestUserTransform();
		float xPanRadius = computeXPanRadius(transform.scale);
		x = (0.5F - x) * xPanRadius * 2;
		setPan(x, 0);
	}

	/**
	 * Half the horizontal overflow, minus the parallax margin when parallax is on, never negative.
	 * Example: 1000*1.25 - 1080 gives 85, minus 40*4/3*1.25, leaving about 18.3.
	 */
	private float computeXPanRadius(float scale) {
		int landWidth = myLandPart.getWidth();
		float scaledWidth = landWidth * scale;
		float panRadiusX = (scaledWidth - myViewportWidth) / 2;

		if (myYoStage.isParallaxEnabled()) panRadiusX -= myLandParallaxRadiusVector.x * myVectorScale * scale;

		if (panRadiusX < 0) panRadiusX = 0;

		return panRadiusX;
	}

	/**
	 * x is kept within ±computeXPanRadius. y must be at least the vertical parallax margin (0
	 * without parallax) and at most that same margin, unless the manifest type is "picture", which
	 * allows up to the full scaled height.
	 */
	private void fitPan(LandscapeTransform transform) {
		float scale = transform.scale;
		myLandPart.getWidth();
		int landHeight = myLandPart.getHeight();
		float scaledHeight = landHeight * scale;
		float panRadiusX = computeXPanRadius(scale);

		if (transform.pan.x < -panRadiusX) {
			transform.pan.x = -panRadiusX;
		} else if (transform.pan.x > panRadiusX) {
			transform.pan.x = panRadiusX;
		}

		float panRadiusY = 0;

		if (myYoStage.isParallaxEnabled()) {
			panRadiusY = myLandParallaxRadiusVector.y * myVectorScale * scale;
		}

		if (transform.pan.y < panRadiusY) {
			transform.pan.y = panRadiusY;
		}

		if ("picture".equals(info.getManifest().getType())) {
			panRadiusY = scaledHeight;
		}

		if (transform.pan.y > panRadiusY) {
			transform.pan.y = panRadiusY;
		}
	}

	/**
	 * The first edit copies the default, so later layouts that overwrite the default do not undo
	 * the user's view.
	 */
	@NonNull
	private LandscapeTransform requestUserTransform() {
		if (myUserTransform == null) {
			myUserTransform = new LandscapeTransform(myDefaultTransform);
		}
		return myUserTransform;
	}

	/**
	 * Returns the live object, not a copy.
	 */
	public LandscapeTransform getTransform() {
		if (myUserTransform != null) {
			return myUserTransform;
		}
		return myDefaultTransform;
	}

	public void assignTransform(LandscapeTransform value) {
		LandscapeTransform currentTransform = requestUserTransform();
		currentTransform.pan.copyFrom(value.pan);
		currentTransform.scale = value.scale;
		fitPan(currentTransform);
		reflectTransform();
	}

	/**
	 * Captures the current transform as the start and copies the target as the end, then advances
	 * the animation on every stage tick.
	 */
	public void animateTransform(LandscapeTransform value, float durationInS) {
		if (myIsTransformAnimating) cancelTransformAnimation();
		myStartAnimationTransform.assign(getTransform());
		myEndAnimationTransform.assign(value);
		myTransformAnimationPhase = 0;
		myTransformAnimationSpeed = durationInS;
		myIsTransformAnimating = true;
		getStageModel().ticker.eventDispatcher.addListener(onStageTick);
	}

	/**
	 * Jumps the user transform straight to the end values instead of leaving it partway.
	 */
	public void cancelTransformAnimation() {
		if (!myIsTransformAnimating) {
			Logger.logWarning("Animation is not in progress");
			return;
		}
		LandscapeTransform value = myEndAnimationTransform;
		LandscapeTransform currentTransform = requestUserTransform();
		currentTransform.assign(value);
		finishTransformAnimation();
	}

	private void finishTransformAnimation() {
		myIsTransformAnimating = false;
		getStageModel().ticker.eventDispatcher.removeListener(onStageTick);
	}

	private EventListener onStageTick = new EventListener() {
		public void onEvent(Event event) {
			if (myIsDisposed) return;
			long deltaTimeMs = getStageModel().ticker.delta;
			// The phase grows by the ticker delta times the stored speed. Past 1 it is clamped and
			// the listener removed, but this last frame is still applied so the end values are
			// reached.
			float phase = myTransformAnimationPhase + deltaTimeMs * myTransformAnimationSpeed;
			if (phase > 1) {
				finishTransformAnimation();
				phase = 1;
			}
			myTransformAnimationPhase = phase;
			// The accelerate-decelerate curve maps phase 0.5 to 0.5, so scale 1 going to 2 reads
			// 1.5 there.
			float k = myTransformInterpolator.getInterpolation(phase);
			LandscapeTransform transform = requestUserTransform();
			transform.scale = myStartAnimationTransform.scale + (myEndAnimationTransform.scale - myStartAnimationTransform.scale) * k;
			transform.pan.x = myStartAnimationTransform.pan.x + (myEndAnimationTransform.pan.x - myStartAnimationTransform.pan.x) * k;
			transform.pan.y = myStartAnimationTransform.pan.y + (myEndAnimationTransform.pan.y - myStartAnimationTransform.pan.y) * k;
			reflectTransform();
		}
	};

	/**
	 * Runs the subclass hook and then invalidates, so layout reruns with the new info.
	 */
	private EventListener onInfoChange = new EventListener() {
		public void onEvent(Event event) {
			LandscapeInfoDelta delta = (LandscapeInfoDelta)((ObjectEvent)event).payload;
			doInfoChange(delta);
			invalidate();
		}
	};

	protected void doInfoChange(LandscapeInfoDelta delta) {
	}

	private EventListener onOptionsChange = new EventListener() {
		public void onEvent(Event event) {
			doOptionsChange();
		}
	};

	protected void doOptionsChange() {
	}

	public void setReadyToTransform(boolean value) {
		myIsReadyToTransform = value;
	}

	public boolean isReadyToTransform() {
		return myIsReadyToTransform;
	}

	public void setWantSky(boolean value) {
		if (myWantSky == value) return;
		myWantSky = value;
		invalidate();
	}

	public boolean wantSky() {
		return myWantSky;
	}

	@Override
	public float getSunShineThroughLevel(float x, float y, float radius) {
		return doGetSunShineThroughLevel(x, y, radius);
	}

	/**
	 * Samples the centre and 8 points on a circle of the given radius. Only points above the
	 * horizon line count as blockers, and the count is scaled by 4/9. Example: 2 covered points
	 * give 8/9; 3 or more give 1. Without an attached land or a horizon level, the result is 1.
	 */
	protected float doGetSunShineThroughLevel(float x, float y, float radius) {
		if (!myLandPart.isAttached()) {
			return 1.0F;
		}
		if (myLandPart.getDob() == null) {
			Logger.analyticsAssertLabeled("Landscape.doGetSunShineThroughLevel(), myLandPart.getDob() is null", "skipped, landscape=" + this
					+ ", log...\n" + Logger.getLogBuffer());
			return 1.0F;
		}
		LandscapeManifest manifest = info.getManifest();
		int horizonLevel = manifest.getHorizonLevel();
		if (horizonLevel == -1) {
			return 1;
		}

		Point2 p = myTempPoint;
		p.x = 0;
		// Converts the manifest horizon level to a global y through the land display object.
		p.y = (int)(horizonLevel * getVectorScale());
		p = ActorSizer.localToGlobal(myLandPart.getDob(), p);
		float ht = p.y;
		int numSteps = 8;
		float blockerCount = 0;

		for (int i = 0; i < numSteps + 1; i++) {
			if (i == 0) {
				p.x = x;
				p.y = y;
			} else {
				// Steps of 45 degrees. i = 1 has angle 0, which puts the point at y + radius.
				float angle = (float)((i - 1) * Math.PI * 2 / numSteps);
				p.x = (float)(x + radius * Math.sin(angle));
				p.y = (float)(y + radius * Math.cos(angle));
			}

			// only points below the horizon line are checked
			float py = (float)Math.ceil(p.y);
			if (py <= ht - 1) {
				blockerCount += 1 - doGetLandPointAlpha(p.x, p.y);
			}
		}

		float result = Math.min(1, (blockerCount * 4) / (numSteps + 1));

		return result;
	}

	/**
	 * Converts a global point to land coordinates, removes the land part's parallax shift and
	 * shrinks the point. Returns 1 if the sky line covers it and 0 otherwise, including when there
	 * is no sky line.
	 */
	protected float doGetLandPointAlpha(float x, float y) {
		Point2 p = myTempPoint;
		p.x = x;
		p.y = y;
		p = ActorSizer.globalToLocal(myLandPart.getDob(), p, p);
		Point2 parallaxShift = myLandPart.projectShiftAtDistance(Float.NaN);
		p.x -= parallaxShift.x;
		p.y -= parallaxShift.y;

		float shrinkFactor = 0.75F;// factor scales p to make it smaller to compare to skyLine
		p.x *= shrinkFactor;
		p.y *= shrinkFactor;

		return skyLine != null && skyLine.isCovered(p) ? 1 : 0;
	}

	/**
	 * Only stored for findParallaxFactorAtDistance; no relayout is triggered.
	 */
	public void setParallaxFocalLength(float value) {
		if (myParallaxFocalLength == value) return;
		myParallaxFocalLength = value;
	}

	public void setParallaxDistanceToLand(float value) {
		if (myParallaxDistanceToLand == value) return;
		myParallaxDistanceToLand = value;
	}

	public void setOwnParallaxAnimation(boolean value) {
		if (myOwnParallaxAnimation == value) return;
		myOwnParallaxAnimation = value;
	}

	public boolean isOwnParallaxAnimation() {
		return myOwnParallaxAnimation;
	}

	/**
	 * The angles go through sine, so the shift never exceeds the radius: π/6 gives 0.5*40 = 20.
	 * The first call allocates the vector, and an unchanged vector returns before reflecting.
	 */
	public void setParallaxRotation(float rx, float ry) {
		rx = (float)(Math.sin(rx) * myLandParallaxRadiusVector.x);
		ry = (float)(Math.sin(ry) * myLandParallaxRadiusVector.y);
		if (myLandParallaxVector == null)
			myLandParallaxVector = new Point2(0, 0);
		else {
			if (myLandParallaxVector.x == rx && myLandParallaxVector.y == ry) return;
		}
		myLandParallaxVector.x = rx;
		myLandParallaxVector.y = ry;

		reflectParallax();
	}

	public Point2 getLandParallaxVector() {
		return myLandParallaxVector;
	}

	/**
	 * Invalidates because the radius changes the default scale, the zoom limits and the pan
	 * limits.
	 */
	public void setLandParallaxRadiusVector(float x, float y) {
		if (myLandParallaxRadiusVector.x == x && myLandParallaxRadiusVector.y == y) return;
		myLandParallaxRadiusVector.x = x;
		myLandParallaxRadiusVector.y = y;
		invalidate();
	}

	public Point2 getLandParallaxRadiusVector() {
		return myLandParallaxRadiusVector;
	}

	protected void reflectParallax() {
		deepReflectParallax(myRootPart);

		onParallaxChange.dispatch(null);
	}

	/**
	 * A part reflects parallax itself when none of its descendants sets parallax and it has a
	 * display object; otherwise the walk descends into its children.
	 */
	private void deepReflectParallax(LandscapePart part) {
		if (part == null) return;
		if (!part.isParallaxSetInDescendant() && part.getDob() != null) {
			part.reflectParallax();
		} else {
			ArrayList<LandscapePart> children = part.myChildren;
			int n = children.size();
			for (int i = 0; i < n; i++) {
				LandscapePart childPart = children.get(i);
				deepReflectParallax(childPart);
			}
		}
	}

	/**
	 * Returns a shared point that the next call overwrites, so callers must copy it before calling
	 * again. The shift opposes the parallax vector. Example: vector x 20 with the default focal
	 * length and distance gives -20*4/3*1 = -26.7, and distance 1000 gives about -13.4. A NaN
	 * distance gives no shift.
	 */
	public Point2 projectShiftAtDistance(float distance, float z) {
		Point2 result = myParallaxProjectResult;
		result.x = 0;
		result.y = 0;

		float factor = findParallaxFactorAtDistance(distance);

		if (myYoStage.isParallaxEnabled()) {
			if (myLandParallaxVector == null) return result;
			if (Float.isNaN(distance)) return result;
			result.x -= myLandParallaxVector.x * getVectorScale() * factor;
			result.y -= myLandParallaxVector.y * getVectorScale() * factor;
		}

		return result;
	}

	public float findParallaxFactorAtDistance(float distance) {
		if (Float.isNaN(distance)) {
			return 1;
		}

		// Distances beyond the land give factors below 1, so farther objects move less.
		return (myParallaxDistanceToLand + myParallaxFocalLength) / (distance + myParallaxFocalLength);
	}

	/**
	 * Null until requestHorseSource has delivered a source for that role.
	 */
	public HorseSource getHorseSource(int role) {
		return myHorseSources[role];
	}

	/**
	 * Uses the cached source if there is one, continues at once if the task has finished, and
	 * otherwise waits once for the finish signal and starts the task if it is not already running.
	 */
	public void requestHorseSource(final int role, final HorseSource.ReadyListener callback) {
		if (myHorseSources[role] != null) {
			callback.onReady(myHorseSources[role]);
			return;
		}
		final TextureAtlasLoadTask task = myHorseAtlasTasks[role];
		if (task.isFinished()) {
			requestHorseSource(role, task, callback);
			return;
		}
		task.onFinishSignal.addListener(new EventListener() {
			public void onEvent(Event event) {
				task.onFinishSignal.removeListener(this);
				requestHorseSource(role, task, callback);
			}
		});
		if (!task.isRunning()) task.start();
	}

	private void requestHorseSource(final int role, final TextureAtlasLoadTask task, final HorseSource.ReadyListener callback) {
		task.whenReady(new TextureAtlasLoadTask.AtlasReadyListener() {
			public void onReady(TextureAtlas atlas) {
				// A missing atlas, or a landscape already disposed, is reported to the callback as
				// null.
				if (atlas == null) {
					callback.onReady(null);
					return;
				}
				if (myHorseSources == null) {
					Logger.failWith("myHorseSources is null");
					callback.onReady(null);
					return;
				}
				myHorseSources[role] = Horse.createHorseSource(role, atlas);
				callback.onReady(myHorseSources[role]);
			}
		});
	}

	public void specialEvent(String code) {
		myRootPart.specialEvent(code);
	}

	public final ILandscapeHost getHost() {
		return myHost;
	}

	public final LandscapeRootPart getRootPart() {
		return myRootPart;
	}

	public final LandPart getLand() {
		return myLandPart;
	}

	public final YoStageModel getStageModel() {
		return myYoStage.getModel();
	}

	public void setVectorScale(float scale) {
		myVectorScale = scale;
	}

	public float getVectorScale() {
		return myVectorScale;
	}

	/**
	 * Keeps children ordered by decreasing distance. The scan stops at the first visible child
	 * nearer than the given distance; invisible children are passed over. Example: distances 100,
	 * 50, 10 and a new distance 30 give index 2. A non-NaN pseudoZ, divided by pixelsPerMeter,
	 * replaces a child's distance.
	 */
	public void nestAtDistance(DisplayObjectContainer container, DisplayObject child, float distance) {
		int index = 0;

		for (int i = 0; i < container.children.size(); i++) {
			float childDistance = 0;
			DisplayObject obj = container.getChildAt(i);
			if (obj.isVisible()) {
				childDistance = obj.distance;
				if (!Float.isNaN(obj.pseudoZ)) {
					childDistance = obj.pseudoZ / pixelsPerMeter;
				}
				if (childDistance < distance) break;
			}
			index++;
		}

		container.addChildAt(child, index);
	}

	public boolean isSeasonLoading() {
		return mySeasonLoadRequestCounter != 0;
	}

	/**
	 * Calls must pair with notifyOnSeasonLoadFinish; nested loads are counted.
	 */
	public void notifyOnSeasonLoadStart() {
		mySeasonLoadRequestCounter++;
	}

	/**
	 * onSeasonLoadFinish fires only when the count returns to zero; an extra finish call throws.
	 */
	public void notifyOnSeasonLoadFinish(BaseTask callbacks) {
		mySeasonLoadRequestCounter--;
		if (mySeasonLoadRequestCounter < 0) {
			throw new RuntimeException("mySeasonLoadRequestCounter < 0, log...\n" + Logger.logBuffer);
		} else if (mySeasonLoadRequestCounter == 0) {
			onSeasonLoadFinish.dispatch(null);
		}
	}

	public String getAssetsTextureDir() {
		return assetsDir;
	}

	public String toString() {
		return super.toString();
	}

	/**
	 * Must run on the render thread; the task is then added to the watcher so its failures reach
	 * onContentError.
	 */
	public void contentLoadTaskStart(BaseTask task) {
		boolean renderThread = getThreadController().isCurrentThread() || myThread == Thread.currentThread();
		if (!renderThread) {
			throw new IllegalThreadStateException("GL thread expected");
		}

		myContentTask.add(task);
	}

	public void dispatchHostEvent(LandscapeHostEvent event) {
		onHostEvent.dispatch(event);
	}

	public CompositeTask getContentTask() {
		return myContentTask;
	}

	public boolean isInitialised() {
		return myIsInitialised;
	}

	public YoStage getYoStage() {
		return myYoStage;
	}

	/**
	 * The smoke part is placed at the given offset inside the part.
	 */
	public static void addHouseSmokePart(LandscapePart part, float addX, float addY, float radius) {
		if (DISABLE_SMOKE) return;
		HouseSmokePart smokePart = new HouseSmokePart(radius);
		smokePart.setLocation(addX, addY);

		part.add(smokePart);
	}

	public void setClimateId(String climateId) {
		myClimateId = climateId;
	}

	public String getClimateId() {
		return myClimateId;
	}

	public SkyPart getSkyPart() {
		return mySkyPart;
	}

	public LandscapeTransform getDefaultTransform() {
		return myDefaultTransform;
	}
}
