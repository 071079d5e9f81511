/*
 * Puts one animated animal in a landscape strip and drives its walking, browsing, turning and
 * flying scripts, with sounds panned by screen position. doStart must run before doAttach, because
 * it builds the sound controller, timers and tap listener that attach and play use. On attach the
 * horse joins the content container and an exit timer is armed; when it fires, walkOut sends the
 * horse toward a side. Each horse control point is checked against the HorseWalkingArea borders:
 * at a closed side the horse turns, and at an open side the host's onExit is called. Taps play a
 * sound and count presses, and the third tap within 5 s starts a flight.
 */
package yo.lib.yogl.stage.landscape.parts.horse;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.FrameAnimation;
import rs.lib.display.Rectangle;
import rs.lib.display.Stage;
import rs.lib.display.TouchInputEvent;
import rs.lib.sound.PanProvider;
import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.util.DelayTimer;
import rs.lib.util.RandomUtil;
import rs.lib.view.box.TapListener;
import rs.lib.view.box.TargetAndAnchor;

import yo.lib.sound.HorseSoundController;
import yo.lib.yogl.animals.horse.Horse;
import yo.lib.yogl.animals.horse.script.HorseBrowseScriptAlpha;
import yo.lib.yogl.animals.horse.script.HorseFlyScript;
import yo.lib.yogl.animals.horse.script.HorseHeadScript;
import yo.lib.yogl.animals.horse.script.HorseStandIdleScript;
import yo.lib.yogl.animals.horse.script.HorseTurnScript;
import yo.lib.yogl.animals.horse.script.HorseWalkScript;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class WalkingHorsePart extends LandscapePart {
	public static Boolean DEBUG_WALK_IN = false;
	private Horse myHorse;
	private WalkingHorsesPart myHost;
	private DelayTimer myExitTimer;
	private HorseSoundController mySoundController;
	private HorseWalkingArea myArea;
	private String myName = "Millie";
	private int myColor = 0xffffff;
	
	public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int role, FrameAnimation[] tiles) {
		this(host, area, role, tiles, null, null); 
	}
	
	
	public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int role, FrameAnimation[] tiles, String name) {
		this(host, area, role, tiles, name, null);
    }
    
    public WalkingHorsePart( WalkingHorsesPart host, HorseWalkingArea area, int role, FrameAnimation[] tiles, String name, String layerName) {
		super(name, layerName);
		myHost = host;
		myArea = area;
		// The distance is read back by updateLight when it picks the colour transform.
		setDistance(1000);
		myHorse = new Horse(role, tiles);
		myHorse.name = "horse";
    }
	
    @Override
    protected void doStart() {
        mySoundController = new HorseSoundController(getSoundManager(), myHorse.getRole());
        // Pan from -1 at the left edge of the landscape to 1 at the right edge
        mySoundController.providePan = new PanProvider() {
			
			@Override
			public float run() {
				float x = myHorse.getScreenX();
				float w = getLandscape().getWidth();
				// Example: landscape width 800 and horse at x 200 give 200/800*2-1 = -0.5.
				return x / w * 2 - 1; 
			}
		};
		// myDistanceScale must be set through setDistanceScale before start, because it is only
		// applied here.
		myHorse.setScale(myDistanceScale * getVectorScale());
		myHorse.vectorScale = getVectorScale();
		// The hit box is a square centred on the horse origin, for example vectorScale 2 gives a
		// 100x100 box from (-50,-50).
		float hitWidth = 50 * myHorse.vectorScale;
		float hitHeight = 50 * myHorse.vectorScale;
		myHorse.setHitRect(new Rectangle(- hitWidth / 2, -hitHeight / 2, hitWidth, hitHeight));
		
        myExitTimer = new DelayTimer(1000, 1);
        myExitTimer.onTick.add(tickExit);
        
       // Restarted on every tap, so the press count returns to zero 5 s after the last tap.
       myResetPressCountTimer = new DelayTimer(5000, 1);
       myResetPressCountTimer.onTick.add(tickResetPressCount);
        
        myTapListener.attach(myHorse, onTap);
        myHorse.setInteractive(true);
    }
    
    @Override
    protected void doDispose() {
    	myDisposeCount++;
    	
        // Timers, listener and sound controller exist only after doStart, so they are torn down
        // only when started.
        if (myIsStarted) {
        	try {
        		myTapListener.detach();
        	} catch (Exception e) {
        		Logger.logWarning("myIsStarted=" + myIsStarted + ", myResetPressCountTimer=" + myResetPressCountTimer + ", myDisposeCount=" + myDisposeCount);
        		// This early return also skips myHorse.dispose() below.
        		return;
        	}
        	mySoundController.dispose();
        	mySoundController = null;
        	
        	myExitTimer.onTick.remove(tickExit);
        	myResetPressCountTimer.onTick.remove(tickResetPressCount);
        }
        

		myHorse.dispose();
    }
    
    
		
    @Override
    protected void doAttach() {

        // The horse must be in the display tree before playback and sound start, and addHorse
        // returns early if it already is.
        addHorse();
		myHorse.setPlay(isPlay());
		mySoundController.setPlay(isPlay());
		mySoundController.start();

		scheduleExit();
    }
    
    @Override
    protected void doDetach() {
    	// Stopping the timer keeps walkOut from running on a horse that has been removed.
    	myExitTimer.stop();
    	removeHorse();
    }
    
    @Override
    protected void doPlay(boolean value) {
    	myHorse.setPlay(value);
    	mySoundController.setPlay(value);
    	if (!value) {
    		myExitTimer.stop();
    	} else {
    		// On resume, the exit countdown restarts only when the horse is on stage and not
    		// flying, because a flight reschedules the exit itself when it ends.
    		if (haveHorse() && myFlyScript == null) {
    			scheduleExit();
    		}
    		
    	}
    }
    
  
    private DelayTimer myResetPressCountTimer;
	private TapListener myTapListener = new TapListener();

	private EventListener tickExit = new EventListener() {
    	
        @Override
        public void onEvent(Event event) {
           walkOut();
        }
    };
	
    
	private float myStartFlyY;
	private HorseFlyScript myFlyScript;
	
	private void onPressFly() {
		// A tap during a flight flaps the wings instead of starting another flight.
		if (myFlyScript != null) {
			myFlyScript.wingsFlap();
			return;
		}
		myFlyScript = new HorseFlyScript(myHorse);
		myFlyScript.headDirection = 3;
		myStartFlyY = myHorse.getY();
		myFlyScript.setGroundY(myHorse.getY());
		myFlyScript.onFinishCallback = onFlyScriptFinish;
		myHorse.runScriptSmooth(myFlyScript);
		// The exit is held off while flying and rescheduled by onFlyScriptFinish.
		myExitTimer.stop();
		
	}
	
	private Script.ScriptFinishListener onFlyScriptFinish = new Script.ScriptFinishListener() {
		
		@Override
		public void onEvent(Script script) {
			// A cancelled flight leaves the press count and timers untouched.
			if (!script.isComplete()) return;
			myFlyScript = null;
			myPressCount = 0;
			browse();
			scheduleExit();
		}
	}; 
	
	private TapListener.Handler onTap = new TapListener.Handler() {
		
		@Override
		public void handle(TouchInputEvent event) {
        	
        	String sound = null;
        	// Role 0 neighs about 5% of the time and otherwise snorts, role 1 moos, and any other
        	// role passes a null sound.
        	if (myHorse.getRole() == 0) {
        		if (Math.random() < 0.05) {
            		sound = RandomUtil.pickRandom(HorseSoundController.NEIGH);
            	} else {
            		sound = RandomUtil.pickRandom(HorseSoundController.SNORT);
            	}
        	} else if (myHorse.getRole() == 1) {
        		sound = RandomUtil.pickRandom(HorseSoundController.MOO);
        	}
        	
        	mySoundController.startSound(sound);
        	
        	myResetPressCountTimer.cancel();
        	myResetPressCountTimer.start();
        	myPressCount++;
        	// Taps one and two stay on the ground, and tap three (count 3) or any tap during a
        	// flight goes to onPressFly.
        	if (myPressCount  > 2 || myFlyScript != null) {
        		onPressFly();
        		return;
        	}
        	
        	if (myPressCount == 1) {
        		// The first tap makes the horse stand and look out for 8000 ms, then browse.
        		HorseStandIdleScript script = new HorseStandIdleScript(myHorse);
    			script.headDirection = 3;
    			script.delay = 8000;
    			script.onFinishCallback = onStandIdleFinish;
    			myHorse.runScriptSmooth(script);        		
        	}

        }
	};
	
	private Script.ScriptFinishListener onStandIdleFinish = new Script.ScriptFinishListener() {
		
		@Override
		public void onEvent(Script script) {
			if (!script.isComplete()) return;
			browse();
			
		}
	};
	
	private int myPressCount = 0;
	
	private int myDisposeCount = 0;
    
    /**
     * Direction 2 moves right from the left border and direction 1 moves left from the right
     * border; both entrances open means a coin flip.
     */
    void walkIn() {
    	int direction;
    	if (!myArea.leftEntrance) direction = 1;
    	else if (myArea.rightEntrance) direction = randomiseEntrance();
    	else direction = 2;
    	if (direction == 0) {
    		Logger.logSevere("WalkingHorsePart.walkIn(), no entrance");
    		return;
    	}
    	float startX;
    	float targetX;
    	float walkDistance = 100;
    	if (Logger.debugEnabled && DEBUG_WALK_IN && myArea.leftEntrance) {
    		direction = 2;
    		walkDistance = 500;
    	}
    		
    	myHorse.setDirection(direction);
    	if (direction == 2) {
    		// Start half a hit width past the border, so the horse begins just off the strip; for
    		// example leftBorder 0, vectorScale 2 and walkDistance 100 give start -50 and target
    		// 100, both then scaled.
    		startX = myArea.leftBorder - myHorse.vectorScale * 50 / 2;
    		targetX = myArea.leftBorder + walkDistance;
    	} else {
    		startX = myArea.rightBorder + myHorse.vectorScale * 50 / 2;
    		targetX = myArea.rightBorder - walkDistance;
    	}
    	startX *= getVectorScale();
    	targetX *= getVectorScale();
    	myHorse.setScreenX(startX);
		myHorse.headDown = false;
		SequenceScript sequence = new SequenceScript();
		HorseWalkScript walk = new HorseWalkScript(myHorse);
		walk.setTargetScreenX(targetX);
		sequence.add(walk);

		HorseBrowseScriptAlpha browse = new HorseBrowseScriptAlpha(myHorse); 
		sequence.add(browse);
		myHorse.runScript(sequence);
		// Each walk-in arms a new exit countdown.
		scheduleExit();
    }
    
    public void walkOut() { 
    	// A side picked at random is swapped to the other one when it is closed and the other is
    	// open.
    	int side = randomiseEntrance();
    	if (side == 1 && !myArea.leftEntrance && myArea.rightEntrance) side = 2;
    	else if (side == 2 && !myArea.rightEntrance && myArea.leftEntrance) side = 1;
    	if (side == 0) {
    		Logger.logSevere("WalkingHorsePart.walkOut(), no entrance");
    		return;
    	}
    	
    	SequenceScript sequence = new SequenceScript();
		
    	HorseHeadScript headScript = new HorseHeadScript(myHorse);
		headScript.direction = 4;
		sequence.add(headScript);
    	
    	float targetX = 0;
    	if (side == 1) {
    		// The target lies one unit beyond the threshold onHorseControlPoint uses, so arrival
    		// is sure to trigger exit; for example leftBorder 0 and vectorScale 1 give threshold
    		// -25 and target -26.
    		targetX = myArea.leftBorder - myHorse.vectorScale * 50 / 2 - 1;
    	} else {
    		targetX = myArea.rightBorder + myHorse.vectorScale * 50 / 2 + 1;
    	}
		
    	targetX *= getVectorScale();
		HorseWalkScript move = new HorseWalkScript(myHorse);
		move.setTargetX(targetX);
		sequence.add(move);
		myHorse.runScriptSmooth(move);
    }
    
    public void browse() {
    	HorseBrowseScriptAlpha script = new HorseBrowseScriptAlpha(myHorse);
    	myHorse.runScriptSmooth(script);
    }
    
    private void scheduleExit() {
    	// Minutes times 60 gives seconds; for example 12 gives 720 s, set as 720000 ms.
    	float time = (float) RandomUtil.randomInt(10, 15) * 60;
    	myExitTimer.setDelay((long) (time * 1000));
    	// Cancelling first lets a call made while the timer is running restart the countdown.
    	myExitTimer.cancel();
    	myExitTimer.start();
    }
    
    private float myDistanceScale = 1;
	
	private EventListener tickResetPressCount = new EventListener() {

    	@Override
        public void onEvent(Event event) {
    		myPressCount = 0;
        }
    };

	private void addHorse() {
        if (haveHorse()) return;
        // Each add resets the name and colour, overriding earlier setName or setColor calls, and
        // role 0 becomes the brown "Billy" on weekends.
        String name = "Millie";
       int color = 0xffffff;
    	if (myHorse.getRole() == 0 && stageModel.momentModel.day.isWeekend()) {
    		name = "Billy";
    		color = 0xbf9260;
    	}
    	myName = name;
    	myColor = color;
    	
        	
    	TargetAndAnchor taa = doRandomiseTargetAndAnchor();
    	taa.addToTarget(myHorse);
    	myHorse.onControlPoint.add(onHorseControlPoint);
		// The tint is applied at once, because light changes that came while the horse was off
		// stage were applied to it anyway but the colour may have changed.
		updateLight();
	}
	
	
	/**
	 * Subclasses can override this to choose another target; the default adds to the content
	 * container.
	 */
	protected TargetAndAnchor doRandomiseTargetAndAnchor() {
		TargetAndAnchor r = new TargetAndAnchor();
		r.target = getContentContainer();
		return r;
	}
	
	private void removeHorse() {
		if (! haveHorse()) return;
		
		myHorse.onControlPoint.remove(onHorseControlPoint);
		if (myHorse.isDisposed()) {
			throw new RuntimeException("Horse is already disposed");
		}
		getContentContainer().removeChild(myHorse);
	}
	
	private boolean haveHorse() {
		// The horse counts as present whenever it has a display parent.
		return myHorse.parent != null;
	}
	
    public void randomisePositionDirection() {
		if (myHorse == null) return;
		
		// The horse faces the centre: direction 1 (moving left) puts it in the right half,
		// otherwise it goes in the left half facing right.
		int direction  = Math.random() < 0.5 ? 1 : 0;
		myHorse.setDirection(direction != 0 ? 1 : 2);
		myHorse.headDown = true;
		float x;
		if (direction != 0) {
			x = RandomUtil.randomFloat(myArea.leftBorder + (myArea.rightBorder - myArea.leftBorder) / 2, myArea.rightBorder);
		} else {
			x = RandomUtil.randomFloat(myArea.leftBorder, myArea.leftBorder + (myArea.rightBorder - myArea.leftBorder) / 2);
		}
		myHorse.setX(x * getVectorScale());
	}
	
    // Leaves through an open side, or turns back at a closed border
    private EventListener onHorseControlPoint = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			// Flight and turning move the horse on their own paths, so border checks wait until
			// they end.
			if (myFlyScript != null) {
				return;
			}
			if (myTurnScript != null) {
    			return;
    		}
			float hitWidth = 50 * myHorse.vectorScale;
			if (myHorse.getDirection() == 1) {
				if (myArea.leftEntrance) {
					// Exit happens once the horse is half a hit width past the left border, the
					// same offset walkIn starts from.
					if (myHorse.getScreenX() <= (myArea.leftBorder - 50 * myHorse.vectorScale / 2) * getVectorScale()) {
						exit(); 
					} 
					return;
				} else {
					// At a closed side the horse turns when it comes within one hit width of the
					// border.
					if(myHorse.getScreenX() - hitWidth < myArea.leftBorder * getVectorScale()) {
			    		turn();
			    		return;
			    	}
				}

			} else {
				if (myArea.rightEntrance) {
					if (myHorse.getScreenX() >= (myArea.rightBorder + 50 * myHorse.vectorScale / 2) * getVectorScale()) {
						exit(); 
					} 
					return;
				} else {
					if(myHorse.getScreenX() + hitWidth > myArea.rightBorder * getVectorScale()) {
			    		turn();
			    		return;
			    		
			    	}
				}
								
			 }
		}
	};
	
	
	private HorseTurnScript myTurnScript;
	private Script.ScriptFinishListener onTurnFinish = new Script.ScriptFinishListener() {
		
		@Override
		public void onEvent(Script script) {
			// The reference is cleared before the completion check, so a cancelled turn still lets
			// later control points run.
			if (script == myTurnScript) myTurnScript = null;
			if (!script.isComplete()) return;
			browse(); 
		}
	};
    
	private void turn() {
		if (myTurnScript != null) {
			myTurnScript.cancel();
		}
		myTurnScript = new HorseTurnScript(myHorse);
		myTurnScript.onFinishCallback = onTurnFinish;
		myHorse.runScriptSmooth(myTurnScript);
	}
	
	public Horse getHorse() {
		return myHorse;
	}
	
	public void setDistanceScale(float value) {
		myDistanceScale = value;
	}
	
	public void setName(String name) {
		myName = name;
	}
	
	public String getName() {
		return myName;
	}
	
	public void setColor(int value) {
		myColor = value;
	}
	
	
	public HorseWalkingArea getArea() { 
		return myArea;
	}
	
	private void exit() {
		// The host decides what happens to a horse that has left through an entrance.
		myHost.onExit(this);
	}
	
	
	@Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        // A day change or full change rechecks whether the horse should leave and retints it,
        // while a light-only change only retints.
        if (delta.all || delta.day) {
        	update();
        } else if (delta.light) {
        	updateLight();
        } 
    }
	
	private void update() {
		updateLife();
		updateLight();
	}
	
	private void updateLife() {
		// needSendAway returns false, so this walk-out never runs.
		if (needSendAway()) {
			if (!haveHorse()) {
				return;
			} else {
				walkOut();
			}
		}
	}
	
	private void updateLight() {
		// The shared stage colour array is filled for this distance, ground layer and horse
		// colour, then applied to the horse.
		float[] colors = Stage.getInstance().colorTransform;
		stageModel.findColorTransform(colors, getDistance(), "ground", myColor);
		myHorse.setColorTransform(colors);
	}
	
	private int randomiseEntrance() {
		return  (Math.random() < 0.5 ? 1 : 2);
		 
	}
	
	private boolean needSendAway() {
		return false;
	}
	
}
