/*
 * A room door that finds its clips in the house display tree and swaps day and night variants when
 * the room light switches. A tap opens or closes it through two SlidingDoor controllers: one for
 * the single or right leaf, one pivoting on axis 1 for the left leaf. attach must run before
 * setOpened, which throws on a detached door. updateDoors pushes the open state into whichever
 * leaves the current clip holds. Actors spawned at the door are parented under the current clip
 * and disposed on detach.
 */
package yo.lib.yogl.town.house;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.display.TouchInputEvent;
import rs.lib.display.DisplayObject2;
import rs.lib.view.box.ActorSizer;
import rs.lib.view.box.TapListener;
import rs.lib.sound.SoundPool;

import yo.lib.yogl.stage.landscape.LandscapeActor;
import yo.lib.yogl.town.man.Man;

public class Door extends RoomChild {
	private String myName;
	
	private DisplayObjectContainer myHostMc;
	
	private DisplayObjectContainer myCurrentMc;
	private Rectangle myHitArea;

	private DisplayObject myCurrentBackMc;

	
	private SlidingDoor myController;
	private SlidingDoor myLeftController;
	
	/**
	 * The clips are re-picked first because doUpdateLight reads myCurrentMc.
	 */
	private EventListener onRoomLightSwitch = new EventListener() {
		@Override
		public void onEvent(Event event) {
			reflectRoomLight();
			doUpdateLight();
		}
	};
	
	public String openSoundName;
	public String closeSoundName;
	public Point2 enterScreenPoint = null;
	public int enterRadius = 0;
	
	private boolean myIsOpened = false;
	private boolean myIsBusy = false;
	private boolean myIsAttached = false;
	private ArrayList<LandscapeActor> myActors = new ArrayList<LandscapeActor>();
	
	public Door (Room room, String name) {
		super(room);
		myName = name;
		myController = new SlidingDoor();
		myLeftController = new SlidingDoor();
		myLeftController.setPivotAxis(1);
			
		// Subscribed for the door's lifetime; dispose unsubscribes.
		myRoom.light.onSwitch.add(onRoomLightSwitch);
	}
	
	@Override
	public void dispose () {
		myRoom.light.onSwitch.remove(onRoomLightSwitch);
		if (myController != null) {
			myController.dispose();
			myController = null;
		}
		if (myLeftController != null) {
			myLeftController.dispose();
			myLeftController = null;
		}
		super.dispose();
	}
	
	@Override
	public void attach () {
		myIsAttached = true;
		myHostMc = myRoom.getHouse().getMc();
		if (myName != null) {
			// With a name, the host is that child of the house clip; without one it is the whole
			// house clip.
			myHostMc = (DisplayObjectContainer)myHostMc.getChildByName(myName);
			if (myHostMc == null) {
				rs.lib.Logger.logSevere("myHostMc not found, name=" + myName);
			}
		}
		reflectRoomLight();
	}
	
	@Override
	public void detach () {
		myIsAttached = false;
		
		// Each pass takes the last actor and removeActor shrinks the list, so n is read up front
		// and the loop empties it.
		int n = myActors.size();
		for (int i = 0; i < n; i++) {
			LandscapeActor actor = myActors.get(myActors.size() - 1);
			if (actor.isDisposed()) {
				Logger.logSevere("Door.dispose(), actor is disposed, actor=" + actor);
			}
			removeActor(actor);
			actor.dispose();
		}
		
		// Listeners are detached only when they were attached, and clearing the current clips
		// makes the next updateCurrent rewire them.
		if (myCurrentMc != null)
			myTapListener.detach();
		myCurrentMc = null;
		if (myCurrentBackMc != null)
			myTapBackListener.detach();
		myCurrentBackMc = null;
	}
	
	public boolean isAttached () {
		return myIsAttached;
	}

	@Override
	protected void doPlay (boolean value) {
		if (myController != null)
			myController.setPlay(value);
	}
	
	private void reflectRoomLight () {
		boolean on = myRoom.light.on;
		
		updateCurrent(on);
		updateCurrentBack(on);
	}
	
	@Override
	protected void doUpdateLight () {
		boolean on = myRoom.light.on;
		DisplayObjectContainer mc = myCurrentMc;
		DisplayObject glassMc = null;
		// A leaf is either a single DisplayObject2 or a container with "body" and optional
		// "glass". Glass gets the air transform while the light is on.
		DisplayObject body = mc.getChildByName("door");
		DisplayObject bodyLeft = mc.getChildByName("door_left");
		DisplayObject bodyRight = mc.getChildByName("door_right");
		DisplayObject2 frameMc;
		if (body != null) {
			if (!(body instanceof DisplayObject2)) {
				DisplayObjectContainer doc = (DisplayObjectContainer) body;
				body = doc.getChildByName("body");
				if (body != null)
					glassMc = doc.getChildByName("glass");
			}
			body.setColorTransform(myCt);
			if (glassMc != null)
				glassMc.setColorTransform(on ? myAirCt : myCt);
		}
		
		// The frame comes from the host clip, or failing that from the current clip, and is set
		// non-interactive.
		frameMc = (DisplayObject2) myHostMc.getChildByName("door_frame");
		if (frameMc == null) {
			frameMc = (DisplayObject2) mc.getChildByName("frame");
		}
		if (frameMc != null) {
			frameMc.setInteractive(false);
		}
		
		if (bodyLeft != null) {
			if (!(bodyLeft instanceof DisplayObject2)) {
				DisplayObjectContainer doc = (DisplayObjectContainer) bodyLeft;
				bodyLeft = doc.getChildByName("body");
				if (bodyLeft != null)
					glassMc = doc.getChildByName("glass");
			}
			else {
				glassMc = null;
			}
			
			// Returning here also skips the right leaf, the frame and the back clip.
			if (bodyLeft == null) {
				Logger.logSevere("Door, body is null");
				return;
			}
			
			DisplayObject glassMcLeft = glassMc;
			bodyLeft.setColorTransform(myCt);
			if (glassMcLeft != null) {
				glassMcLeft.setColorTransform(on ? myAirCt : myCt);
			}
		}
		
		if (bodyRight != null) {
			DisplayObject glassMcRight = null;
			if (!(bodyRight instanceof DisplayObject2)) {
				DisplayObjectContainer doc = (DisplayObjectContainer) bodyRight;
				bodyRight = doc.getChildByName("body");
				if (bodyRight != null)
					glassMcRight = doc.getChildByName("glass");
				else
					glassMcRight = glassMc;
			}
			bodyRight.setColorTransform(myCt);
			if (glassMcRight != null) {
				glassMcRight.setColorTransform(on ? myAirCt : myCt);
			}
		}
		
		if (frameMc != null)
			frameMc.setColorTransform(myCt);
		
		if (myCurrentBackMc != null)
			myCurrentBackMc.setColorTransform(on ? myAirCt : myCt);
	}
	
	private TapListener myTapListener = new TapListener();
	private TapListener myTapBackListener = new TapListener();
		
	private void updateCurrent (boolean on) {
		// The night clip becomes current only when it exists and the light is on; both
		// visibilities are reset on every call.
		DisplayObjectContainer doc = (DisplayObjectContainer) myHostMc.getChildByName("door_day");
		DisplayObjectContainer docNight = (DisplayObjectContainer) myHostMc.getChildByName("door_night");
		if (docNight != null) {
			doc.setVisible(!on);
			docNight.setVisible(on);
			if (on)
				doc = docNight;
		}

		// Nothing needs rewiring when the same clip stays current.
		if (myCurrentMc == doc)
			return;
		
		if (myCurrentMc != null)
			myTapListener.detach();
		
		myCurrentMc = doc;
		// The hit area is measured once from the host clip and kept across day and night swaps.
		if (myHitArea == null) {
			Point2 size = new Point2();
			ActorSizer.measure(myHostMc, size);
			myHitArea = new Rectangle(0, 0, size.x, size.y);
		}
		myCurrentMc.setInteractive(true);
		myTapListener.attach(myCurrentMc, onTap);
		
		// The open state is re-applied to the leaves of the newly current clip.
		updateDoors();
	}
	
	private void updateCurrentBack (boolean on) {
		DisplayObjectContainer root = myRoom.getHouse().getMc();
		String base = myName != null ? myName : "door";
		DisplayObjectContainer doc = (DisplayObjectContainer) root.getChildByName(base + "_back");
		DisplayObjectContainer docNight = (DisplayObjectContainer) root.getChildByName(base + "_back_night");
		if (doc == null) {
			rs.lib.Logger.logSevere("door back not found, myName=" + myName);
			return;
		}
		// Without a night variant, the day back clip stays visible and current.
		if (docNight != null) {
			doc.setVisible(!on);
			docNight.setVisible(on);
			if (on)
				doc = docNight;
		}
		
		if (myCurrentBackMc == doc)
			return;
		
		if (myCurrentBackMc != null)
			myTapBackListener.detach();
		myCurrentBackMc = doc;
		
		doc.setInteractive(true);
		myTapBackListener.attach(doc, onTap);
	}
	
	public void setBusy (boolean value) {
		if (myIsBusy == value)
			return;
		
		myIsBusy = value;
	}
	
	public boolean isBusy () {
		return myIsBusy;
	}
	
	/**
	 * A disposed door ignores the call, a detached one throws, and an unchanged value does
	 * nothing.
	 */
	public void setOpened (boolean value) {
		if (myIsDisposed)
			return;
		if (!myIsAttached)
			throw new RuntimeException("Door is not attached");
		if (myIsOpened == value)
			return;
		myIsOpened = value;
		updateDoors();
	}
	
	public boolean isOpened () {
		return myIsOpened;
	}
	
	private void updateDoors () {
		DisplayObjectContainer mc = myCurrentMc;
		DisplayObject body = mc.getChildByName("door");
		DisplayObject bodyLeft = mc.getChildByName("door_left");
		DisplayObject bodyRight = mc.getChildByName("door_right");
		// A right leaf takes precedence over a plain "door" leaf for the main controller.
		if (bodyRight != null)
			body = bodyRight;
		if (body != null) {
			myController.setDob(body);
			if (myIsOpened)
				myController.open();
			else
				myController.close();
		}
		
		if (bodyLeft != null) {
			myLeftController.setDob(bodyLeft);
			if (myIsOpened)
				myLeftController.open();
			else
				myLeftController.close();
		}
	}
	
	public DisplayObjectContainer getHostMc () {
		return myHostMc;
	}
	
	public DisplayObjectContainer getCurrentMc () {
		return myCurrentMc;
	}
	
	public SlidingDoor getController () {
		return myController;
	}
	
	private TapListener.Handler onTap = new TapListener.Handler() {
		@Override
		public void handle (TouchInputEvent event) {
			// Taps are ignored while busy, as after spawnMan sets busy.
			if (myIsBusy)
				return;
			// The sound matches the new state, so opening plays openSoundName.
			boolean next = !myIsOpened;
			setOpened(next);
			makeTapSound(next);
		}
	};
	
	private void makeTapSound (boolean wasClosed) {
		SoundPool pool = myRoom.getHouse().getLandscape().getYoStage().getSoundPool();
		if (pool == null)
			return;
		
		String name = wasClosed ? openSoundName : closeSoundName;
		SoundPool.Handle sound = pool.obtain("yolib/" + name);
		// Pan maps the entry X across the landscape width to -1..1; for example, x 300 in width
		// 1200 gives 0.25 * 2 - 1 = -0.5. Volume is fixed at 0.4.
		sound.pan = Math.min(1, Math.max(-1, enterScreenPoint.x / myRoom.getHouse().getLandscape().getWidth() * 2 - 1));
		sound.volume = Math.min(1, Math.max(0, 0.4f));
		sound.play();
	}
	
	private Point2 myTempPoint = new Point2();
	
	public void spawnMan (Man man) {
		man.setOutside(false);
		man.getManBody().selectArmature("Front");
		// X is offset randomly within plus or minus enterRadius; radius 10 and random 0.2 give 10
		// * 2 * 0.3 = +6.
		myTempPoint.x = (float) (enterScreenPoint.x + enterRadius * 2 * (0.5 - Math.random()));
		myTempPoint.y = enterScreenPoint.y;
		// The point goes from street-life content coordinates through global space into the door
		// clip's local space.
		Point2 p1 = ActorSizer.localToGlobal(man.getStreetLife().getContentContainer(), myTempPoint);
		Point2 p2 = ActorSizer.globalToLocal(getCurrentMc(), p1);
		
		man.setX(p2.x);
		man.setY(p2.y);
		// Index 0 places the actor beneath the clip's other children.
		addActor(man);
		man.setDirection(4);
		setBusy(true);
		man.setBigThreat(true);
	}
	
	public void addActor (LandscapeActor actor) {
		myCurrentMc.addChildAt(actor, 0);
		myActors.add(actor);
	}
	
	public void removeActor (LandscapeActor actor) {
		// The actor is removed from whatever parent it has, which addActor set to the current
		// clip.
		actor.parent.removeChild(actor);
		myActors.remove(actor);
	}
}
