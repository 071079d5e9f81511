/*
 * The root box of the scene. It builds the stage model and texture controller, then stacks a
 * landscape container and a sun glow box, and init adds the cover box after the sky atlas has
 * loaded. selectLandscape swaps the current landscape, uses the stub sky landscape when given null
 * or when attach throws, updates the model, lays out and dispatches onLandscapeChange. doLayout
 * sizes the landscape to the viewport, centres it vertically when it is shorter, applies parallax,
 * and clips drawing to where the stage and landscape overlap.
 */
package yo.lib.yogl.stage;

import android.content.Context;

import rs.lib.Logger;
import rs.lib.display.DisplayObject;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.display.SceneRenderer;
import rs.lib.text.cache.FontStyle;
import rs.lib.event.Signal;
import rs.lib.sound.SoundManager;
import rs.lib.sound.SoundPool;
import rs.lib.util.CoreUtil;
import rs.lib.view.box.RsBox;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.yogl.stage.cover.CoverBox;
import yo.lib.yogl.stage.landscape.ILandscapeHost;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeTransform;
import yo.lib.yogl.stage.landscape.SkyLandscape;
import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.sky.ClassicSky;
import yo.lib.yogl.stage.sky.space.SunGlowBox;

/**
 * Holds the landscape, the classic sky, the sun glow and the cover box.
 */
public final class YoStage extends RsBox implements ILandscapeHost {

    /**
     * Dispatches a LandscapeChangeEvent after every landscape swap in selectLandscape.
     */
    public Signal onLandscapeChange = new Signal();
	private YoStageModel myModel;
	private SceneRenderer myRenderer;
	private YoStageTextureController myTextureController;
	private ClassicSky myClassicSky;
	private SunGlowBox mySunGlowBox;
	private CoverBox myCoverBox;
	private Landscape myLandscape;
	private boolean myIsParallaxEnabled = false;
	private Point2 myParallaxRotation = new Point2(0, 0);
	private float myScrollXRatio = 0.5f;
	private SkyLandscape myStubLandscape;
	private RsBox myLandscapeContainer;
	public FontStyle smallFontStyle;
	public FontStyle mediumFontStyle;
	private SoundPool mySoundPool;
    public boolean landscapePreview;
    public int myHudDisclosureY = 0;
    public Context activityContext;

	public YoStage(MomentModel momentModel, SceneRenderer renderer, SoundManager soundManager) {
		myModel = new YoStageModel(momentModel, soundManager);
		myRenderer = renderer;
		myTextureController = new YoStageTextureController(renderer);

		myLandscapeContainer = new RsBox();
		// The landscape container is added first, so the sun glow and the cover box added later in
		// init draw above it.
		addChild(myLandscapeContainer);
		mySunGlowBox = new SunGlowBox(this);
		addChild(mySunGlowBox);
		if (soundManager != null) {
		    mySoundPool = new SoundPool(soundManager);
		}
	}
	
	public void init() {
		// init needs the texture controller's load task to have delivered the sky atlas; otherwise
		// it throws.
		if (myTextureController.skyAtlasTask.getAtlas() == null) 
			throw new RuntimeException("skyAtlas is null");
		myCoverBox = new CoverBox(this);
		addChild(myCoverBox);
		getClassicSky().init();
		getSunGlowBox().init();
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// The model ticker is stopped, then the landscape is detached and disposed, before super
		// disposes the children.
		getStageModel().ticker.setEnabled(false);
        if (myLandscape != null) {
            myLandscape.detach();
            myLandscape.dispose();
            myLandscape = null;
        }
        super.doBeforeChildrenDispose();
	}

	@Override
	public final void doDispose() {
		mySunGlowBox = null;
		myCoverBox = null;
		if (myClassicSky != null) myClassicSky.dispose();
		
		// The landscape model is cleared before the stage model itself is disposed.
		myModel.setLandscapeModel(null);
		myModel.dispose();
		myModel = null;
		
		myTextureController.dispose();
		myTextureController = null;
		
		myRenderer = null;
		if (mySoundPool != null) {
		    mySoundPool.dispose();
		    mySoundPool = null;
		}
	}

	@Override
	protected void doContentPlay(boolean play) {
		// The model's play state is updated even when no landscape is selected yet.
		myModel.setPlay(play);
		if (myLandscape == null) return;
		myLandscape.setPlay(play);
	}

	@Override
	protected void doContentVisible(boolean value) {
        if (value) invalidate();
    }

	@Override
	protected void doLayout() {
		if (myLandscape == null) {
			Logger.logSevere("LandscapeHost.doLayout(), landscape missing");
			return;
		}
		if (!isContentVisible()) return;
		// The viewport is pushed only when both dimensions are known; NaN means the size is unset.
		if (!Float.isNaN(myWidth) && !Float.isNaN(myHeight)) {
			myLandscape.setViewport((int) myWidth, (int) myHeight);
			myLandscape.apply();
		}
		// Example: stage height 800 and landscape height 600 give y = 400 - 300 = 100, which
		// centres it.
		if (myLandscape.getHeight() < myHeight) {
			myLandscape.setY(myHeight/2 - myLandscape.getHeight()/2);
		} else {
			myLandscape.setY(0);
		}
		
		reflectScrollAndParallaxToLandscape();
		
		
		Rectangle stageRect = new Rectangle(0, 0, myWidth, myHeight);
		Rectangle landscapeRect =  new Rectangle(myLandscape.getX(), myLandscape.getY(), myLandscape.getWidth(), myLandscape.getHeight());
		// The intersection can be null. The cover box keeps its old bounds then, but the clip rect
		// is still set to r.
		Rectangle r = stageRect.intersection(landscapeRect);

		if (myCoverBox != null && r != null) myCoverBox.setBounds2(r);
			
		setClipRect(r);
	}
	
	public void selectStubLandscape() {
		selectLandscape(null);
	}
	
	public void closeLandscape() {
		selectLandscape(null);
	}
	
	public void selectLandscape(Landscape value) {
        // null, which both selectStubLandscape and closeLandscape pass, selects the shared stub.
        if (value == null) value = getStubLandscape();
		if (myLandscape == value) return;
        // A missing info is only logged; the landscape is still attached below.
        if(value.info == null) {
            Logger.logAssertLabeled("YoStage.selectLandscape(), landscape.info is null", "landscape=" + value);
        }
		if (myLandscape != null) {
			myLandscapeContainer.removeChild(myLandscape);
			// The stub is only detached and never disposed, because it stays available as the
			// fallback.
			if (myLandscape == getStubLandscape()) {
				getStubLandscape().detach();
			} else {
			    myLandscape.detach();
				myLandscape.dispose();
			}
		}
		try {
            value.attach(this, value.info);
        }
        catch (Exception e) {
            Logger.logWarning("YoStage, landscape.attach(), error..." + e + ", stack trace...\n" + CoreUtil.getStackTraceString(e));
            // If attach fails, the stub is used instead and attached without info.
            value = getStubLandscape();
            value.attach(this);
        }

        LandscapeChangeEvent event = new LandscapeChangeEvent();
		// The old landscape is captured before the field is overwritten; a non-stub old landscape
		// has already been disposed at this point.
		event.oldLandscape = myLandscape;
		event.newLandscape = value;

		myLandscape = value;
		myModel.setLandscapeModel(value);
		// The new landscape takes the stage's current play state.
		value.setPlay(myIsContentPlay);
		myLandscapeContainer.addChild(value);
		if (isContentVisible()) {
			invalidate();
		    apply();
		}
		
		// Off the GL thread, a ready landscape starts scaled to 1.05 times its saved transform and
		// animates back to it.
		if (!myRenderer.isGlThread() && myLandscape.isReadyToTransform()) {
		    LandscapeTransform savedTransform = myLandscape.getTransform();
		    LandscapeTransform startTransform = new LandscapeTransform(savedTransform);
		    LandscapeTransform effectTransform = new LandscapeTransform(startTransform);
		    effectTransform.scale *= 1.05f;
		    myLandscape.assignTransform(effectTransform);
		    myLandscape.animateTransform(startTransform, 1f/1600);
		}
		
		onLandscapeChange.dispatch(event);
	}

	@Override
	public YoStageModel getStageModel() {
		return myModel;
	}

	@Override
	public ClassicSky getClassicSky() { 
		// Created lazily from the stage model's sky model on first access.
		if (myClassicSky == null) myClassicSky = new ClassicSky(this, myModel.getSkyModel());
		return myClassicSky;
	}

	public SunGlowBox getSunGlowBox() {
		return mySunGlowBox;
	}

	public Landscape getLandscape() {
		return myLandscape;
	}

	public void setParallaxEnabled(boolean value) {
		if (myIsParallaxEnabled == value) return;
		myIsParallaxEnabled = value;
		// Invalidates the landscape so its next layout reflects the new flag.
		if (myLandscape != null) myLandscape.invalidate();
	}

	public boolean isParallaxEnabled() {
		return myIsParallaxEnabled;
	}

	public void setParallaxRotation(float x, float y) {
		if (myParallaxRotation.x == x && myParallaxRotation.y == y ) return;
		myParallaxRotation.x = x;
		myParallaxRotation.y = y;
		reflectScrollAndParallaxToLandscape();
	}
	


	private void reflectScrollAndParallaxToLandscape() {
		Landscape ls = myLandscape;
		// Skipped when there is no landscape, when its width is 0, or when it runs its own
		// parallax animation.
		if (ls == null || ls.getWidth() == 0 || ls.isOwnParallaxAnimation()) return;
		
		ls.setParallaxRotation(myParallaxRotation.x, myParallaxRotation.y);
		mySunGlowBox.invalidate();
	}

	public SkyLandscape getStubLandscape() {
		// Created lazily, so a single stub instance is reused by every fallback.
		if (myStubLandscape == null) myStubLandscape = new SkyLandscape(this);
		return myStubLandscape;
	}

	public DisplayObject getLandscapeContainer() {
		return myLandscapeContainer;
	}

	public CoverBox getCoverBox() {
		return myCoverBox;
	}

	public SceneRenderer getRenderer() {
		return myRenderer;
	}

	public YoStageTextureController getTextureController() {
		return myTextureController;
	}

	public YoStageModel getModel() {
		return myModel;
	}

	public void setHudDisclosureY(int value) {
	    myHudDisclosureY = value;
	}


    public int getHudDisclosureY() {
        return myHudDisclosureY;
    }


    public SoundPool getSoundPool() {
        return mySoundPool;
    }


}
