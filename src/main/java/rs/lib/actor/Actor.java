/*
 * Wraps a display object as a movable actor with a logical position (x, y, z) kept apart from the
 * screen position of the underlying display node. Setting a coordinate maps it to the screen
 * through a LocationTransform if one is set, else through the Scaler projector, else unchanged; z
 * also drives the scale and, optionally, the child order in the parent. A Ticker, once attached,
 * forwards each frame's delta to the current Script. A second script can wait as "next" and starts
 * when a control point is reached or when the current one finishes without being cancelled.
 * Disposal detaches the ticker, drops both scripts and dispatches EVENT_DISPOSED.
 */
package rs.lib.actor;

import rs.lib.Logger;
import rs.lib.Scaler;
import rs.lib.ScreenInfo;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.script.Script;
import rs.lib.time.Ticker;
import rs.lib.view.box.ActorSizer;

public class Actor extends DisplayObjectContainer {

    public static final String EVENT_CONTROL_POINT = "controlPoint";
    private LocationTransform myLocationTransform;
    protected Ticker myTicker;
    protected Script myScript;
    protected DisplayObject myContent;
    public Signal onDisposed;
    private boolean myIsDisposed;
    /**
     * Recomputes the screen y from the logical y and z whenever the projector's interpolator
     * fires; it is registered only while the actor is added (doAdded/doRemoved).
     */
    private EventListener onYProjectionChange = new EventListener() {

        @Override
        public void onEvent(Event event) {
            Actor.super.setY(myProjector.scaleY(myY, myZ));
        }
    };
    private Script myNextScript;
    private Scaler myProjector;
    public static final String EVENT_DISPOSED = "disposed";
    /**
     * Ignores ticks that arrive after disposal, then passes the ticker's delta to tick(), which
     * advances the current script.
     */
    private EventListener onTickerTick = new EventListener() {

		@Override
		public void onEvent(Event event) {
            if (myIsDisposed) return;

            if(myTicker==null) throw new RuntimeException("myTicker is null in "+myContent.name);
            long delta = myTicker.delta;
            tick(delta);
		}
	};

    /**
     * Detaches itself from the finished script and ignores scripts that are no longer current; a
     * queued next script starts only when the current one finished without being cancelled.
     */
    private EventListener onScriptFinish = new EventListener() {
        @Override
        public void onEvent(Event event) {
            Script s = ((Script.ScriptEvent)event).script;

            s.onFinishSignal.removeListener(onScriptFinish);
            if (myScript != s) {
                return;
            }
            myScript = null;

            if (s.isCancelled()) return;

            if (myNextScript != null) {
                Script script = myNextScript;
                myNextScript = null;
                script.isCancelled();
                startScript(script);
            }
        }
    };

    public Signal onControlPoint = new Signal();
    public Signal onFlipX = new Signal();

    public Object data;
    public boolean autodispose = false;

    protected float myX = 0;
    protected float myY = 0;
    protected float myZ = 0;
    private float myWidth = 0;
    private float myHeight = 0;
    public float xSpeed = 0;
    public float ySpeed = 0;
    public float zSpeed = 0;
    public float xAccel = 0;
    public float xTargetSpeed = 0;


    private float myScaleX = 1;
    private float myScaleY = 1;
    protected boolean myFlipX = false;
    private int myDirection = 2;
    private int myMcDirection = 2;
    private boolean myIsPlay = true;
    private boolean myIsIdle = false;
    private boolean myIsZOrderUpdateEnabled = false;

    /**
     * The content is added as the only child at construction; getContainer() casts it, so it works
     * only when the content is a container.
     */
    public Actor(DisplayObject dob) {
        if(dob==null) throw new RuntimeException("dob is null");
        myContent = dob;
        addChild(dob);
        onControlPoint = new Signal();
        onDisposed = new Signal();
    }

    /**
     * Detaches the ticker and drops the queued script before cancelling the running one, so its
     * finish cannot chain into the next script; listeners hear EVENT_DISPOSED last.
     */
    @Override
    protected void doDispose() {
        myIsDisposed = true;
        if(myTicker!=null) setTicker(null);
        if(myNextScript!=null) myNextScript = null;
        if(myScript!=null) {
            if(myScript.isRunning())myScript.cancel();
            myScript = null;
        }
        ActorEvent e = new ActorEvent(EVENT_DISPOSED, this);
        onDisposed.dispatch(e);
    }

    /**
     * Re-sorts by z first when z-ordering is on, then subscribes to projector changes for as long
     * as the actor stays added.
     */
    @Override
    protected void doAdded() {
        if (myIsZOrderUpdateEnabled) {
            updateZOrder();
        }
        super.doAdded();
        if(myProjector!=null) myProjector.interpolator.addListener(onYProjectionChange);
    }

    @Override
    protected void doRemoved() {
        if(myProjector!=null) myProjector.interpolator.removeListener(onYProjectionChange);
        super.doRemoved();
    }

    /**
     * With autodispose set, leaving the stage disposes the actor, and it cannot be reused.
     */
    @Override
    protected void doStageRemoved() {
        super.doStageRemoved();
        if (autodispose) {
            dispose();
        }
    }

    /**
     * Stores the logical x, which getX() returns, and sends only the mapped value to the display
     * node.
     */
    @Override
    public void setX(float value) {
        if(myX==value) return;

        myX = value;

        // The transform multiplies logical x and y by the z scale; its rotation is applied only
        // when it is not NaN.
        if (myLocationTransform != null) {
            myLocationTransform.captureFrom(this);
            super.setX(myLocationTransform.x);
            super.setY(myLocationTransform.y);
            if (!Float.isNaN(myLocationTransform.rotation)) {
                super.setRotation(myLocationTransform.rotation);
            }
        } else if (myProjector != null) {
            super.setX(myProjector.scaleX(myX, myZ));
        } else {
            super.setX(value);
        }
    }

    @Override
    public float getX() {
        return myX;
    }

    @Override
	public void setY(float value) {
        if (myY == value) return;

        myY = value;

        if (myLocationTransform != null) {
            myLocationTransform.captureFrom(this);
            super.setX(myLocationTransform.x);
            super.setY(myLocationTransform.y);
            if (!Float.isNaN(myLocationTransform.rotation)) {
                super.setRotation(myLocationTransform.rotation);
            }
        } else if (myProjector != null) {
            super.setY(myProjector.scaleY(myY, myZ));
        } else {
            super.setY(value);
        }
    }

    @Override
    public float getY() {
        return myY;
	}

    /**
     * Converts a screen x back to a logical x at the current z and then goes through setX, so the
     * projection round-trips.
     */
    public void setScreenX(float value) {
        if (myProjector != null) {
            float x = myProjector.unscaleX(value, myZ);
            setX(x);
        } else {
            setX(value);
        }
    }

    /**
     * Returns the display node's actual x, not the logical one.
     */
    public float getScreenX() {
        return super.getX();
    }

    public void setScreenY(float value) {
        if (myProjector != null) {
            float y = myProjector.unscaleY(value, myZ);
            setY(y);
        } else {
            setY(value);
        }
    }

    public float getScreenY() {
        return super.getY();
    }

    /**
     * Writes the display node directly and bypasses the logical coordinates and any projection.
     */
    public void setDobX(float x) {
        super.setX(x);
    }

    public void setDobY(float y) {
        super.setY(y);
    }

    /**
     * A change of z moves the screen position through the projector, updates the child order if
     * enabled and rescales the node.
     */
    public void setZ(float value) {
		if(myZ==value) return;
		
		myZ = value;

        if (myLocationTransform != null) {
            myLocationTransform.captureFrom(this);
            super.setX(myLocationTransform.x);
            super.setY(myLocationTransform.y);
            if (!Float.isNaN(myLocationTransform.rotation)) {
                super.setRotation(myLocationTransform.rotation);
            }
        } else if(myProjector!=null) {
            super.setX(myProjector.scaleX(myX, myZ));
            super.setY(myProjector.scaleY(myY, myZ));
        }

        // setZOrderUpdateEnabled only sets the flag; the order is updated on the next z change or
        // add.
        if(myIsZOrderUpdateEnabled) updateZOrder();
        updateDobScale();
    }

    public float getZ() {
        return myZ;
    }

    /**
     * Forces z-ordering and scaling even when z-ordering is disabled.
     */
    public void reflectZ() {
        updateZOrder();
        updateDobScale();
    }

    /**
     * Moves this actor among its siblings so that z falls from the first index to the last.
     * Invisible children and non-actors whose pseudoZ is NaN are skipped. Example: sibling z
     * values [2, 6, self 9] walk backward to index 0 and give [9, 2, 6].
     */
    public void updateZOrder() {
        DisplayObjectContainer p = parent;
        if(p==null) return;
        int myIndex = p.children.indexOf(this);
        if (myIndex == -1) {
			Logger.logSevere("child is not inside parent");
		}
		
		int depth = myIndex;
		
		//check backwards
        if (myIndex != 0) {
            // The backward scan stops at the first counted sibling whose z is not lower than ours.
            for (int i = myIndex - 1; i >= 0; i--) {
				DisplayObject dob = p.getChildAt(i);
				if(!dob.isVisible()) continue;

                Actor actor = null;
                if(dob instanceof Actor) actor = (Actor) dob;
				float z;
				if(actor!=null) z = actor.getZ();
				else {
					if(dob==null) continue;
					if(Float.isNaN(dob.pseudoZ)) continue;
					z = dob.pseudoZ;
				}
		
				if (myZ > z) depth = i;
				else break;
			}
		}
		
		//check forward
		int numChildren = p.children.size();
        // The forward scan moves us past each following sibling with a higher z. Example: [self 1,
        // 5, 3] ends at index 2.
        if (myIndex != numChildren - 1) {
            for (int i = myIndex + 1; i < numChildren; i++) {
				DisplayObject dob = p.getChildAt(i);
				if(!dob.isVisible()) continue;

                Actor actor = null;
                if(dob instanceof Actor) actor = (Actor) dob;
				float z;
				if(actor!=null) z = actor.getZ();
				else {
					if(dob==null) {
						depth = i;
						continue;
					}
					if(Float.isNaN(dob.pseudoZ)) continue;
					z = dob.pseudoZ;
				}
				
				if(myZ < z) depth = i;
				else break;
			}
		}
		
		if(myIndex==depth) return;
		// Reinserts at the computed index; when the actor is already in place it is not touched.
		p.addChildAt(this, depth);
	}

    /**
     * The sign is +1 when flipX differs from (direction == mcDirection), else -1. Example: the
     * defaults (no flip, direction 2, mcDirection 2) give +1, and flipping gives -1. The stored
     * scales are multiplied by the projector's scale for z.
     */
    public void updateDobScale() {
	    int dir = 1;
        if (!((myFlipX && myDirection != myMcDirection) || (!myFlipX && myDirection == myMcDirection))) {
            dir = -1;
        }

        float scale = 1;
        if (myProjector != null) {
            scale = myProjector.getScaleFor(myZ);
        }
        super.setScaleX(myScaleX * scale * dir);
        super.setScaleY(myScaleY * scale);
    }

    public float getDobScale() {
        return super.getScaleX();
    }

    public void setScale(float value) {
        myScaleY = myScaleX = value;
	    updateDobScale();
    }

    public float getScale() {
        return myScaleX;
    }

    @Override
    public void setScaleX(float value) {
        myScaleX = value;
        updateDobScale();
    }

    @Override
    public void setScaleY(float value) {
        myScaleY = value;
        updateDobScale();
    }

    public void setWidth(float width) {
        myWidth = width;
    }

    public float getWidth() {
	    return myWidth;
    }

    public void setHeight(float height) {
        myHeight = height;
    }

    public float getHeight() {
        return myHeight;
    }

    /**
     * Returns 1 without a projector; LocationTransform uses this factor to scale position.
     */
    public float getZScale() {
        if (myProjector != null) {
            return myProjector.getScaleFor(myZ);
        }

        return 1.0f;
    }

    public boolean isFlipX() {
        return myFlipX;
    }

    public void setFlipX(boolean value) {

        if (myFlipX == value) return;

        myFlipX = value;
        updateDobScale();

        if (onFlipX != null) {
            onFlipX.dispatch(null);
        }
    }

    /**
     * Moves the tick listener from the old ticker to the new one; null only detaches it.
     */
    public void setTicker(Ticker ticker) {
		if(myTicker==ticker) return;
		
		if(myTicker!=null) myTicker.eventDispatcher.removeListener(onTickerTick);
        myTicker = ticker;
        if (ticker == null) {
            return;
        }

        ticker.eventDispatcher.addListener(onTickerTick);
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) return;

        myIsPlay = value;
        if(myScript!=null) myScript.setPlay(value);
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public void runScript(Script script) {
        runScriptImpl(script, false);
    }

    public void runScriptSmooth(Script script) {
        runScriptImpl(script, true);
    }

    /**
     * "nextTime" means queue the script behind a running one unless the actor is idle. Handing in
     * the script that is already current or queued does nothing. Any script already queued is
     * cancelled and replaced.
     */
    private void runScriptImpl(Script script, boolean nextTime) {
        Script existing = myNextScript != null ? myNextScript : myScript;
        if(existing==script) return;

        if (myNextScript != null) {
            Script next = myNextScript;
            myNextScript = null;
            next.cancel();
        }

        if (myScript==null || !myScript.isRunning()) {
            startScript(script);
        } else if(!nextTime || isIdle()) {
            // The current script is cleared before cancelling, so its finish handler sees it as
            // stale and chains nothing.
            Script s = myScript;
            myScript = null;
            s.cancel();
            startScript(script);
        } else {
            myNextScript = script;
        }
    }

    /**
     * Unhooks the previous script before cancelling it, so its finish event cannot start the
     * queued script.
     */
    private void startScript(Script script) {
        Script prevScript = myScript;
        if (prevScript != null) {
            prevScript.onFinishSignal.removeListener(onScriptFinish);
            myScript = null;
            prevScript.cancel();
        }
        myScript = script;
        // The finish listener is attached and the play state copied before start(), so a script
        // that finishes or ticks at once is still handled.
        script.onFinishSignal.addListener(onScriptFinish);
        script.setPlay(myIsPlay);
        script.start();
    }

    public void setDirection(int value) {
        if(myDirection==value) return;
        myDirection = value;
        updateDobScale();
    }

    public int getDirection() {
        return myDirection;
    }

    public void setMcDirection(int value) {
        myMcDirection = value;
        updateDobScale();
    }

    /**
     * Returns 1 for direction 2 or 3 and -1 for any other value.
     */
    public int getDirectionSign() {
        if(myDirection!=2 && myDirection!=3) return -1;
        return 1;
    }

    /** call this method when a control point is reached*/
    public void controlPoint()
    {
        handleControlPoint();
    }

    /**
     * Listeners are notified first; a queued script takes over only if the current one is running
     * and cancelling it leaves no current script.
     */
    private void handleControlPoint()
    {
        onControlPoint.dispatch(null);

        if (myNextScript == null) return;

        if (myScript != null) {
            if (!myScript.isRunning()) {
                return;
            } else {
                myScript.cancel();
                if (myScript != null)
                    return;
            }
        }

        Script script = myNextScript;
        myNextScript = null;
        startScript(script);
    }

    public void setIdle(boolean value) {
        myIsIdle = value;
    }

    public boolean isIdle() {
        return myIsIdle;
    }

    public DisplayObject getContent() {
        return myContent;
    }

    public DisplayObjectContainer getContainer() {
        return (DisplayObjectContainer)myContent;
    }

    /**
     * Captures the current position into the new transform at once; from then on every coordinate
     * change goes through it.
     */
    public void setLocationTransform(LocationTransform value) {
		if(myLocationTransform==value) return;
		myLocationTransform = value;
		value.captureFrom(this);
	}

    @Override
	public boolean isDisposed() {
        return myIsDisposed;
    }

    public void tick(float delta) {
        if (myScript != null) {
            myScript.tick(delta);
        }
    }

    public Script getScript() {
        return myScript;
    }

    public void setZOrderUpdateEnabled(boolean enabled) {
        if(myIsZOrderUpdateEnabled==enabled) return;
        myIsZOrderUpdateEnabled = enabled;
    }

    public void autoSizeAndHitArea() {
        autoSizeAndHitArea(-1, -1);
    }

    /**
     * -1 means 30 density-scaled pixels. The measured size is stored before the minimum is
     * applied, so the minimum enlarges only the centred hit rectangle.
     */
    public void autoSizeAndHitArea(int minWidth, int minHeight) {
        if(minWidth==-1) minWidth = (int)(ScreenInfo.density*30);
        if(minHeight==-1) minHeight = (int)(ScreenInfo.density*30);
        Point2 size = new Point2();
        ActorSizer.measure(this, size);
        setWidth(size.x);
        setHeight(size.y);
        // The minimum is in screen pixels, so it is divided by scale to get local units. Example:
        // density 2 and scale 0.5 give a minimum of 60 px, which is 120 local units.
        size.x = Math.max(size.x, minWidth/getScale());
        size.y = Math.max(size.y, minHeight/getScale());
        myHitRect = new Rectangle(-size.x/2, -size.y/2, size.x, size.y);
    }

    /**
     * Gives actors their logical z and other display objects their pseudoZ, which may be NaN.
     */
    public static float getDobZ(DisplayObject dob) {
        if(dob instanceof Actor) return ((Actor)dob).getZ();
        return dob.pseudoZ;
    }

    public void setProjector(Scaler projector) {
        myProjector = projector;
    }

    public Scaler getProjector() {
        return myProjector;
    }
}
