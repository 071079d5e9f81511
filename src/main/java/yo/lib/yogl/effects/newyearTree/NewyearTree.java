/*
 * Recolors a decorated tree sprite to match the scene's light, and lets the viewer toggle its
 * night star by tapping. The constructor looks up the named child sprites and gives each ball
 * sprite a random color once. It also builds a Garland driven by the stage ticker and subscribes
 * to stage model changes and to the container's added-to-stage event; both of these lead to
 * updateLight. updateLight attaches the tap listener only while the scene is dark for humans. A
 * tap flips myIsStarOn, plays a panned click and recolors again, and dispose drops the
 * subscriptions and the garland.
 */
package yo.lib.yogl.effects.newyearTree;

import rs.lib.Logger;
import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.TouchInputEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.sound.SoundPool;
import rs.lib.view.box.ActorSizer;
import rs.lib.view.box.TapListener;

import yo.lib.yogl.effects.garland.Garland;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class NewyearTree {
	/**
	 * Scene distance passed to findColorTransform; it stays NaN until the owner assigns it after
	 * construction.
	 */
	public float distance = Float.NaN;
	/**
	 * Ball palette; each ball gets one entry picked at random.
	 */
	private static final int[] COLORS = new int[] {0xd62c2c, 0x952bc2, 0xd91c73, 0xe59902, 0xffe034, 0x67a461, 0x2f45d8, 0x2987c9, 0xffffff};

	private Landscape myLandscape;
	private DisplayObjectContainer myContainer;
	private DisplayObject myBackgroundOb;
	private DisplayObject myBranchesOb;
	private DisplayObject myStarDayOb;
	private DisplayObject myStarNightOb;

	private DisplayObjectContainer myBallsFrontContainer;
	private DisplayObjectContainer myBallsBackContainer;
	private Garland myGarland;

	private EventListener onAdded = new EventListener() {

		@Override
		public void onEvent(Event e) {
			// Recolors when the container joins the stage, so the tree shows the current light
			// without waiting for a light change.
			updateLight();
		}
	};

	private EventListener onRemoved = new EventListener() {

		@Override
		public void onEvent(Event e) {
		}
	};

	public NewyearTree (Landscape landscape, DisplayObjectContainer container) {
		myLandscape = landscape;
		myContainer = container;
		myContainer.name = "newyearTree";
		myBackgroundOb = myContainer.getChildByName("background");
		myBranchesOb = myContainer.getChildByName("branches");
		myStarDayOb = myContainer.getChildByName("starDay");
		myStarNightOb = myContainer.getChildByName("starNight");

        myBallsFrontContainer = (DisplayObjectContainer)myContainer.getChildByName("ballsFront");
        myBallsBackContainer = (DisplayObjectContainer)myContainer.getChildByName("ballsBack");
        updateBallColors();

		DisplayObjectContainer garlandContainer = (DisplayObjectContainer)myContainer.getChildByName("garland");
		// The garland shares the stage ticker and the new-year monitor; offPhase, period and style
		// are fixed values for this tree.
		myGarland = new Garland(garlandContainer, landscape.getStageModel().ticker);
		myGarland.setNewYearMonitor(landscape.getStageModel().newYearMonitor);
		myGarland.offPhase = 0.9f;
		myGarland.period = 15000;
		myGarland.setStyle(4);

		landscape.getStageModel().onChange.add(onStageModelChange);
		myContainer.getOnAddedToStage().add(onAdded);
		myContainer.getOnRemovedFromStage().add(onRemoved);

		// Turns interaction off on the container itself; taps are handled through myTapListener
		// instead.
		myContainer.setInteractive(false);
	}

	/**
	 * Detaches the tap listener only if it is attached, then disposes the garland and removes all
	 * three listeners. Because myLandscape is cleared, any later updateLight call returns early
	 * instead of recoloring.
	 */
	public void dispose() {
		if (myTapListening) {
			myTapListener.detach();
			myTapListening = false;
			myTapListener = null;
		}
		myGarland.dispose();
		myGarland = null;
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
		myLandscape = null;
		myContainer.getOnAddedToStage().remove(onAdded);
		myContainer.getOnRemovedFromStage().remove(onRemoved);
	}

	/**
	 * Reads both transforms from the stage model for this tree's distance. The light transform
	 * colors the night star and the garland, and the ground transform colors the background and
	 * the day star. Branches and balls use the ground transform by day; in the dark they use a
	 * fixed grey 0x707070 multiplied by the light transform.
	 */
	private void updateLight() {
		Landscape landscape = myLandscape;
		if (landscape == null) return;
        boolean isDark = landscape.getStageModel().light.isDarkForHuman();
		// Attaches or detaches only when darkness flips, so the listener is never attached twice
		// in a row.
		if (myTapListening != isDark) {
			myTapListening = isDark;
			if (isDark) {
				myTapListener.attach(myContainer, onTap);
			} else {
				myTapListener.detach();
			}
		}
		landscape.getStageModel().findColorTransform(myLightColorTransform, distance, "light");


        landscape.getStageModel().findColorTransform(myGroundColorTransform, distance, "ground");
        float[] branchColorTransform = myGroundColorTransform;
        if (isDark) {
            ColorTransforms.setColor(myDarkGroundColorTransform, 0x707070);
            ColorTransforms.multiply(myDarkGroundColorTransform, myLightColorTransform, myDarkGroundColorTransform);
            branchColorTransform = myDarkGroundColorTransform;
        }


		myBackgroundOb.setColorTransform(myGroundColorTransform);
		myBranchesOb.setColorTransform(branchColorTransform);
		myStarDayOb.setColorTransform(myGroundColorTransform);
		// The night star shows only when it is dark and toggled on, and its transform is updated
		// only while it is shown.
		boolean starSwitchedOn = isDark && myIsStarOn;
		myStarNightOb.setVisible(starSwitchedOn);
		if (starSwitchedOn) myStarNightOb.setColorTransform(myLightColorTransform);

        myBallsFrontContainer.setColorTransform(branchColorTransform);
        myBallsBackContainer.setColorTransform(branchColorTransform);

		if (myGarland == null) Logger.failWith("myGarland is null");
		myGarland.updateLight(myLightColorTransform, isDark);
	}

	/**
	 * Flips the star and recolors immediately; this only fires while it is dark, because
	 * updateLight detaches the listener otherwise.
	 */
	private TapListener.Handler onTap = new TapListener.Handler() {

		@Override
		public void handle(TouchInputEvent e) {
			makeTapSound();
			myIsStarOn = !myIsStarOn;
			updateLight();
		}
	};

	private boolean myTapListening = false;

	/**
	 * Plays the switch sound at low volume, panned by where the tree sits across the landscape; it
	 * does nothing when the stage has no sound pool.
	 */
	private void makeTapSound () {
		Landscape landscape = myLandscape;
		SoundPool soundPool = landscape.getYoStage().getSoundPool();
		if (soundPool == null) {
			return;
		}
		String soundName = "light_switch_1";
		soundName = "yolib" + "/" + soundName;
		SoundPool.Handle sound = soundPool.obtain(soundName);
		myTempPoint.x = 0;
		// horizontal position of the tree on the landscape, mapped to [-1, 1]
		float x = ActorSizer.localToGlobal(landscape, ActorSizer.globalToLocal(myContainer, myTempPoint)).x;
		sound.volume = 0.2f;
		// For example, x = 300 on a landscape 1200 wide gives 300 / 1200 * 2 - 1 = -0.5, left of
		// center.
		float pan = x / landscape.getWidth() * 2 - 1;
		// Clamps the pan into the range -1 to 1.
		pan = Math.min(1, Math.max(-1, pan));
		sound.pan = pan;
		sound.play();
    }

	private TapListener myTapListener = new TapListener();
	private Point2 myTempPoint = new Point2();
    private boolean myIsStarOn = true;

	private EventListener onStageModelChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			// Only deltas marked all or light trigger a recolor.
			YoStageModelDelta delta = (YoStageModelDelta)((ObjectEvent)event).payload;
			if (delta.all || delta.light) {
				updateLight();
			}
		}
	};
	private float[] myGroundColorTransform = ColorTransforms.create();
    private float[] myDarkGroundColorTransform = ColorTransforms.create();
	private float[] myLightColorTransform = ColorTransforms.create();

    private void updateBallColors() {
        updateBallColorsInContainer(myBallsFrontContainer);
        updateBallColorsInContainer(myBallsBackContainer);
    }



    /**
     * Each child is treated as a ball container, and children without a "color" child are skipped.
     * The chosen color is written into that object's own color transform and then applied.
     */
    private void updateBallColorsInContainer(DisplayObjectContainer container) {
        int n = container.children.size();
        for (int i = 0; i < n; i++) {
            DisplayObjectContainer ballContainer = (DisplayObjectContainer)container.getChildAt(i);
            DisplayObject colorOb = ballContainer.getChildByName("color");
            if (colorOb == null) continue;
            float[] colorTransform = colorOb.requestColorTransform();

            // Math.random() is below 1, so with 9 colors the index runs from 0 to 8.
            int color = COLORS[(int)(COLORS.length * Math.random())];
            ColorTransforms.setColor(colorTransform, color);
            colorOb.applyColorTransform();
        }

    }

    public DisplayObjectContainer getContainer() {
		return myContainer;
	}

	/**
	 * Passes the play state on to the garland only.
	 */
	public void setPlay(boolean isPlay) {
		myGarland.setPlay(isPlay);
	}
}
