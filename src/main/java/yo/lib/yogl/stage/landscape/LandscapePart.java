/*
 * Models one node of a tree of landscape parts, which may bind to a named display object on the
 * stage, and moves the node and its subtree through a lifecycle. init() fetches the stage model
 * and builds preload tasks. start() runs doStart and attaches the part when its parent is
 * attached. attach() and detach() bind and unbind display objects, and dispose() tears the subtree
 * down. Lifecycle calls recurse into children in list order, and a child added later is brought up
 * to its parent's stage. Parallax placement uses a distance inherited from the nearest ancestor
 * that sets one, cached per part.
 */
package yo.lib.yogl.stage.landscape;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.DisplayObject2;
import rs.lib.display.Point2;
import rs.lib.event.Signal;
import rs.lib.sound.SoundManager;
import rs.lib.task.CompositeTask;
import rs.lib.task.BaseTask;
import rs.lib.view.box.ActorSizer;

import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class LandscapePart {

	/**
	 * Anchor value that makes doAttachDob insert a created display object at index 0, the bottom
	 * of the parent's child list.
	 */
	public static final String ANCHOR_FIRST = "#first";
	public YoStageModel stageModel;

	protected Point2 myInitialLocation;

	protected LandscapePart myParent;

	protected ArrayList<LandscapePart> myChildren;

	protected DisplayObject myCreatedDob;

	protected DisplayObject myDob;

	public Signal onDetach = new Signal();

	protected String myPath;

	private String myAnchor;

	/**
	 * When not NaN, a created display object gets x = vectorX * getVectorScale(); a reused stage
	 * object keeps its own position.
	 */
	public float vectorX = Float.NaN;

	public float vectorY = Float.NaN;

    protected Landscape myLandscape;

	protected BaseTask myPreloadTask;

	protected BaseTask myCompositePreloadTask;

	/**
	 * When true and the stage object found at the path is not a container, doAttachDob wraps it in
	 * a new container.
	 */
	public boolean wantContainer = false;

	public static final String WRAPPED_CONTENT_NAME = "content";

	// distance in meters, pseudoZ is distance * pixelsPerMeter
	protected float myDistance = Float.NaN;

	/**
	 * Holds a pseudoZ given before a landscape was known; init() turns it into a distance by
	 * dividing by pixelsPerMeter.
	 */
	private float myPseudoZ = Float.NaN;

	protected boolean myIsInitiallized = false;

	protected boolean myIsStarted = false;

	protected boolean myIsAttached = false;

	private boolean myIsVisible = true;

	protected boolean myIsDisposed = false;

	/**
	 * True when no stage object was found at the path, or the one found is a childless container
	 * that is not a DisplayObject2.
	 */
	private boolean myIsEmpty;

	/**
	 * When false, getContentContainer returns only the explicitly set container, and attach() does
	 * not attach children by itself.
	 */
	protected boolean myIsAutoContentContainer = true;
	

	// UI
	private float myInitialHeight = 0;

	// parallax stuff
	protected float myParallaxDistance = Float.NaN;
	protected float myYParallaxDistance = Float.NaN;
	protected float myNearParallaxDistance = Float.NaN;
	
	/**
	 * Cached result of isParallaxSetInDescendant, used once the flag below is true.
	 */
	private boolean myIsParallaxSetInDescendant = false;
	private boolean myIsParallaxSetInDescendantValid = false;
	/**
	 * Effective parallax distance resolved by requestDobParallaxDistance;
	 * deepResetDobParallaxDistance clears it and its valid flag.
	 */
	private float myDobParallaxDistance = Float.NaN;
	private boolean myIsDobParallaxDistanceValid = false;
	protected DisplayObjectContainer myContentContainer;


	public LandscapePart() {
		this(null);
	}

	public LandscapePart(String path) {
		this(path, null);
	}

	/**
	 * @param path
	 * 		path to display object in the stage
	 * @param anchor
	 * 		new display object is inserted below the instance with the name specified by argument.
	 * 		null to add on top of the list
	 * 		"#first" to add at the very bottom
	 */
	public LandscapePart(String path, String anchor) {
		myPath = path;
		myAnchor = anchor;
		myChildren = new ArrayList<LandscapePart>();
	}

	/**
	 * Needs a landscape reachable through this part or its parents, and throws when that landscape
	 * has no stage model.
	 */
	public void init() {
		myIsInitiallized = true;
	
		stageModel = getLandscape().getStageModel();
		if (stageModel == null) throw new RuntimeException("stageModel is null");
		
		doInit();

		// Converts a stored pseudoZ after doInit: pseudoZ 500 at 100 pixels per meter gives a
		// distance of 5.
		if (!Float.isNaN(myPseudoZ)) setDistance(myPseudoZ / getLandscape().pixelsPerMeter);

		// Children initialize before createCompositePreloadTask runs, so each child's composite
		// task already exists when it is collected.
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			myChildren.get(i).init();
		}

		myPreloadTask = doCreatePreloadTask();
		// A default name carrying the path is set only when the subclass task has none.
		if (myPreloadTask != null && !myPreloadTask.hasName()) {
			myPreloadTask.setName("LandscapePart.preloadTask, path=" + myPath);
		}
		
		myCompositePreloadTask = createCompositePreloadTask();
	}

	// combines own preload task with the preload tasks of the children
	private BaseTask createCompositePreloadTask() {
		// Returns this part's own task when no child has one. Otherwise it returns a CompositeTask
		// holding the own task, if any, followed by each child's task in order. It returns null
		// when neither exists. For example, no own task and one child task T gives a composite
		// that holds only T.
		BaseTask x = myPreloadTask;
		int n = myChildren.size();
		CompositeTask c = null;
		for (int i = 0; i < n; i++) {
			BaseTask ct = myChildren.get(i).getCompositePreloadTask();
			if (ct == null) continue;
			if (c == null) {
				c = new CompositeTask();
				c.setName("LandscapePart.createCompositePreloadTask(), c, LandscapePart=" + this);
				if (x != null) c.add (x);
			}
			c.add(ct);
		}
		
		if (c != null) return c;
		
		return x;
	}

	public BaseTask getCompositePreloadTask() {
		return myCompositePreloadTask;
	}
	
	/**
	 * Can be run after init().
	 */
	void start () {
		if (myIsStarted) {
			Logger.logSevere("LandscapePart.start(), second time call");
			return;
		}
		// Preload tasks are dropped once started, so getCompositePreloadTask returns null from
		// here on.
		myPreloadTask = null;
		myCompositePreloadTask = null;

		startShallow();
		
		// Requires a parent. The display object is bound now only if the parent is attached and
		// offers a content container; otherwise the parent's attachChildren binds it later. An
		// invisible part instead hides the stage object at its path.
		if (myParent.isAttached() && myParent.getContentContainer() != null) {
			if (myIsVisible) {
				attachShallow();
			} else {
				hideStageDob();
			}
		}
		
		// Children start after this part is attached; children that add() already started are
		// skipped.
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			LandscapePart child = myChildren.get(i);
			if (!child.isStarted()) child.start();
		}
	}

	/**
	 * Runs doStart and marks only this part as started, leaving children alone; attach() uses it
	 * for parts that were never started.
	 */
	private void startShallow() {
		if (myIsStarted) {
			Logger.logSevere("LandscapePart.startShallow(), second time call");
			return;
		}

		doStart();
		myIsStarted = true;
	}


	/**
	 * Order matters: detach, dispose every child, run doDispose, then unlink from the parent.
	 * Afterwards getLandscape() returns null, because the parent and the landscape are both
	 * cleared.
	 */
	public void dispose () {
		if (myIsAttached) detach();
		removeAll();

		doDispose();

		if (myParent != null) {
			myParent.remove (this);
			myParent = null;
		}

		stageModel = null;
		myLandscape = null;
		myIsDisposed = true;
	}

	/**
	 * Starts this part shallowly if needed and binds its display object. When auto content
	 * container is on and a container exists, it runs doContentAttach and attaches visible
	 * children. doAfterAttach runs last, after the children.
	 */
	void attach () {

		if (!myIsStarted) {
			startShallow();
		}


		if (myIsAttached) {
			Logger.logSevere("LandscapePart.attach(), second call");
			return;
		}

		attachShallow();

		DisplayObjectContainer cc = getContentContainer();
		if (cc != null && myIsAutoContentContainer) {
			doContentAttach();
			attachChildren();
		}

		doAfterAttach();
	}


	private void attachShallow() {
		if (myIsAttached) {
			Logger.logSevere("LandscapePart.attachShallow(), second call");
			return;
		}
		// The flag is set before attachDob and doAttach run, so the hooks see the part as
		// attached.
		myIsAttached = true;

		attachDob();

		doAttach();
	}

	void detach() {
		if (!myIsAttached) {
			Logger.logSevere("LandscapePart.detach(), part instanceof not attached");
			return;
		}

		// Cleared first, so stageModelChange ignores this part, and a parent's setPlay skips it,
		// while its children and listeners are detaching.
		myIsAttached = false;

		// Children detach before onDetach listeners and doDetach run, and the display object is
		// unbound last.
		detachChildren();

		onDetach.dispatch(null);

		doDetach();

		if (myDob != null) detachDob();
	}

	/**
	 * Visible children that are not yet attached are attached. Invisible children are not bound;
	 * the stage object at their path is hidden instead.
	 */
	protected final void attachChildren () {
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			LandscapePart child = myChildren.get(i);
			if (child.isVisible()) {
				if (!child.isAttached()) child.attach();
			} else {
				child.hideStageDob();
			}
		}
	}

	protected final void detachChildren () {
		int n = myChildren.size();
		// make a copy of children array, because its content might be modified during the next cycle
		ArrayList<LandscapePart> clist = new ArrayList<LandscapePart>(n);
		for (int i = 0; i < n; i++) {
			LandscapePart child = myChildren.get(i);
			// A null entry throws only in test mode; otherwise it is left out of the snapshot.
			if (child == null) {
				if (Logger.testMode) {
					throw new RuntimeException("child is null, this=" + this);
				}
			} else {
				clist.add(child);
			}
		}
		for (int i = 0; i < n; i++) {
			LandscapePart child = clist.get(i);
			if (child.isAttached()) child.detach();
		}
	}

	/**
	 * Refuses to run while a display object is still bound.
	 */
	protected void attachDob () {
		if (myDob != null) {
			Logger.logSevere("LandscapePart.attachDob(), sprite instanceof already attached");
			return;
		}
		
		doAttachDob();
	}

	/**
	 * A part without a path binds nothing. An existing stage object at the path is reused and made
	 * visible. When none exists, doCreateDob builds one that this part owns and inserts it
	 * according to the anchor.
	 */
	protected void doAttachDob() {
		if (myPath == null) return;

		DisplayObjectContainer parent = myParent.getContentContainer();

		String name = myPath;
		// Path "trees/oak" splits at the last slash: "trees" is looked up with
		// ActorSizer.findByPath and "oak" is searched inside it. A path without a slash names a
		// direct child of the parent's content container.
		int i = name.lastIndexOf("/");
		if (i != -1) {
			name = myPath.substring(i + 1);
			DisplayObject ob = ActorSizer.findByPath(parent, myPath.substring(0, i));
			if (!(ob instanceof DisplayObjectContainer)) {
				Logger.logSevere("LandscapePart.doAttachDob(), parent instanceof not container");
				return;
			}
			parent = (DisplayObjectContainer)ob;
		}

		DisplayObject s = parent.getChildByName(name);
		myIsEmpty = s == null;
		if (!myIsEmpty) {
			boolean isContainer = s instanceof DisplayObjectContainer;
			if (!isContainer && wantContainer) {
				// The wrapper takes the original's name, position and index in the parent, keeping
				// its stacking order. The original moves to 0,0 inside it under the name
				// "content".
				DisplayObjectContainer newContainer = new DisplayObjectContainer();
				newContainer.setX(s.getX());
				newContainer.setY(s.getY());
				newContainer.name = s.name;
				if (isContainer) newContainer.setInteractive(((DisplayObjectContainer)s).isInteractive());
				int index = parent.children.indexOf(s);
				s.setX(0);
				s.setY(0);
				s.name = WRAPPED_CONTENT_NAME;
				newContainer.addChild(s);
				parent.addChildAt(newContainer, index);
				s = newContainer;
			}
			// Recomputed after wrapping, so a fresh wrapper holding one child counts as non-empty.
			myIsEmpty = (s instanceof DisplayObjectContainer) && !(s instanceof DisplayObject2) && ((DisplayObjectContainer)s).children.size() == 0;
			s.setVisible(true);
			// pseudoZ is the distance in meters times pixelsPerMeter, e.g. 5 m at 100 px/m gives
			// 500.
			if (!Float.isNaN(myDistance)) s.pseudoZ = myDistance * myLandscape.pixelsPerMeter;
			myDob = s;
		} else {
			s = doCreateDob();	
			if (!Float.isNaN(myDistance)) s.pseudoZ = myDistance * myLandscape.pixelsPerMeter;
			// Only created objects are kept in myCreatedDob, so doDetachDob removes these from the
			// stage and leaves reused ones in place.
			myCreatedDob = s;
			myDob = s;
			if (!Float.isNaN(myDistance)) s.pseudoZ = myDistance * myLandscape.pixelsPerMeter;
			if (!Float.isNaN(vectorX)) s.setX(vectorX * getVectorScale());
			if (!Float.isNaN(vectorY)) s.setY(vectorY * getVectorScale());
			s.name = myPath;
			if (myAnchor == null) {
				parent.addChild(s);
			} else {
				if (ANCHOR_FIRST.equals(myAnchor)) {
					parent.addChildAt(s, 0);
				} else {
					// A named anchor gives the new object the anchor's index, placing it just
					// below the anchor: with 4 children and the anchor at index 2, the object goes
					// to 2 and the anchor moves to 3. If the anchor is missing, the index stays at
					// size - 1.
					i = parent.children.size() - 1;		// default is to add on the top
					DisplayObject anchor = parent.getChildByName(myAnchor);
					if (anchor == null) {
						Logger.logSevere("LandscapePart.doAttachDob(), anchor not found, myPath=" + myPath + ", myAnchor=" + myAnchor);
					} else {
						i = parent.children.indexOf(anchor);
						if (i == -1) {
							Logger.logSevere("LandscapePart, anchorIndex = -1, myPath=" + myPath + ", myAnchor=" + myAnchor);
							i = parent.children.size() - 1;
						}
					}
					parent.addChildAt(s, i);
				}
			}
		}
		
		// The position after placement is the base that doReflectParallax offsets and detachDob
		// restores.
		setInitialLocation(s.getX(), s.getY());

		// The height at attach time is the reference for the vertical scale applied in
		// doReflectParallax.
		myInitialHeight = ActorSizer.getHeight(myDob);
	}

	/**
	 * Hook for the object created when the stage has none at the path; defaults to an empty
	 * container.
	 */
	protected DisplayObject doCreateDob () {
		return new DisplayObjectContainer();
	}
	
	private void detachDob () {
		if (myDob == null) {
			Logger.logSevere("LandscapePart.detachDob(), sprite is not attached");
			return;
		}

		doDetachDob();

		// Puts the object back at its base position, undoing any parallax shift.
		if (myInitialLocation != null) {
			myDob.setX(myInitialLocation.x);
			myDob.setY(myInitialLocation.y);
		}

		myDob = null;
	}


	/**
	 * Removes only an object this part created; a reused stage object stays in its parent.
	 */
	protected void doDetachDob() {
		if (myCreatedDob != null && myCreatedDob.parent != null) {
			myCreatedDob.parent.removeChild(myCreatedDob);
		}
		myCreatedDob = null;
	}

	/**
	 * Brings the new child up to this part's stage: it is initialized if this part is, and started
	 * if this part is. Starting it may also attach it when this part is attached.
	 */
	public void add (LandscapePart child) {
		myChildren.add(child);
		child.myParent = this;
		
		if (myIsInitiallized && !child.myIsInitiallized) child.init();
		if (myIsStarted && !child.myIsStarted) child.start();
	}

	public void remove (LandscapePart child) {
		// Parts with another parent are ignored, and the child's myParent is not cleared here;
		// dispose clears it.
		if (child.myParent != this) return;

		int index = myChildren.indexOf(child);
		if (index != -1) {
			myChildren.remove(index);
		} else {
			Logger.logSevere("LandscapePart.remove(), child not found in parent array.");
		}
	}

	/**
	 * Each child.dispose() calls remove on this part, shrinking the list, so index 0 always names
	 * the next child. The counter ends the loop after 1001 disposals if the list never empties.
	 */
	public void removeAll () {
		int safeCount = 1000;
		while (myChildren.size() != 0) {
			LandscapePart child = myChildren.get(0);
			child.dispose();
			safeCount--;
			if (safeCount < 0) {
				Logger.logSevere("infinite loop in LandscapePart");
				break;
			}
		}
		myChildren = new ArrayList<LandscapePart>();
	}

	/**
	 * The own hook runs first; the call then recurses only into attached children.
	 */
	public void setPlay(boolean play) {
		doPlay(play);

		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			LandscapePart child = myChildren.get(i);
			if (child.isAttached()) child.setPlay(play);
		}
	}


	public boolean isPlay () {
		return getLandscape().isPlay();
	}


	/**
	 * Only stores the value; doAttachDob reads it when binding, to set pseudoZ.
	 */
	public void setDistance (float distance) {
		if (myDistance == distance) return;

		myDistance = distance;
	}

	public float getDistance () {
		return myDistance;
	}


	/**
	 * With no landscape field set yet, the value is stored for init() to convert. Otherwise it is
	 * divided by pixelsPerMeter at once, and dropped with a log when pixelsPerMeter is NaN.
	 */
	public void setPseudoZ(float pseudoZ) {
		if (myLandscape == null) {
			myPseudoZ = pseudoZ;
			return;
		}

		if (Float.isNaN(myLandscape.pixelsPerMeter)) {
			Logger.logSevere("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=" + myPath);
			return;
		}

		setDistance(pseudoZ / myLandscape.pixelsPerMeter);
	}


	/**
	 * Delivered depth-first to attached parts only; a detached part cuts off its whole subtree.
	 */
	void stageModelChange(YoStageModelDelta delta) {
		if (!myIsAttached) return;


		doStageModelChange(delta);

		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			myChildren.get(i).stageModelChange(delta);
		}
	}


	/**
	 * Stops at the first part, in pre-order, whose hook returns true, and reports whether any part
	 * handled the event.
	 */
	public boolean specialEvent(String event) {
		if (doSpecialEvent(event)) return true;
		
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			if (myChildren.get(i).specialEvent(event)) return true;
		}

		return false;
	}
	
	/**
	 * This part lays out before its children; detached or hidden children are skipped along with
	 * their subtrees.
	 */
	public void layout() {
		doLayout();
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			LandscapePart child = myChildren.get(i);
			if (child.isAttached() && child.isVisible()) child.layout();
		}
	}
	

	
	//
	// override
	//

	protected void doInit () {}

	protected BaseTask doCreatePreloadTask() {
		return null;
	}
	

	protected void doStart() {}

	protected void doAfterAttach() { }

	protected void doAttach() {}


	protected void doDetach() {}

	protected void doDispose() {}

	protected void doPlay(boolean play) {}

	protected void doStageModelChange(YoStageModelDelta delta) {}

    protected boolean doSpecialEvent(String event) {
	    return false;
    }
    
	protected void doLayout () { }

	/**
	 * Defers up the parent chain and returns null at a part with no parent, unless a subclass
	 * overrides it.
	 */
	public DisplayObject buildDobForKey(String key) {
		if (myParent == null) return null;
		return myParent.buildDobForKey(key);
	}

	protected ILandscapeHost getLandscapeHost() {
		return myLandscape.getHost();
	}

	/**
	 * Children detach from the old container first and, if this part is attached, reattach into
	 * the new one. Passing the current container does nothing.
	 */
	public void setContentContainer(DisplayObjectContainer container) {
		if (myContentContainer == container) return;

		if (myContentContainer != null) {
			// Detach from old container
			detachChildren();
			doContentDetach();
		}

		myContentContainer = container;
		if (myContentContainer != null && myIsAttached) {
			// Attach children
			doContentAttach();
			attachChildren();
		}
	}

	protected void doContentAttach() {
		// No op;
	}

	protected void doContentDetach() {
		// No op
	}

	/**
	 * In auto mode it returns the first non-null of the explicit container, the own display object
	 * and the parent's content container, or null if that object is not a container. A part
	 * without a display object therefore passes its ancestor's container on to its children.
	 */
	public DisplayObjectContainer getContentContainer() {
		if (!myIsAutoContentContainer) return myContentContainer;

		DisplayObject ob = myContentContainer;
		if (ob == null) ob = myDob;
		if (ob == null) ob = myParent.getContentContainer();

		if (!(ob instanceof DisplayObjectContainer)) return null;

		return (DisplayObjectContainer) ob;
	}

	public DisplayObject getDob() {
		return myDob;
	}

	public boolean isStarted() {
		return myIsStarted;
	}

	public boolean isAttached() {
		return myIsAttached;
	}

	protected void setLandscape(Landscape landscape) {
		myLandscape = landscape;
	}

	/**
	 * Found lazily through the nearest ancestor and cached; null when no ancestor has a landscape.
	 */
	public Landscape getLandscape() {
		if (myLandscape == null) {
			if (myParent == null) return null;
			myLandscape = myParent.getLandscape();
		}
		return myLandscape;
	}

	/**
	 * Showing attaches the part when the parent is attached. Hiding detaches it, then hides the
	 * stage object at its path until a later attach makes it visible again.
	 */
	public void setVisible (boolean value) {
		if (myIsVisible == value) return;
		myIsVisible = value;

		if (value) {
			if (myParent.isAttached()) attach();
		} else {
			if (isAttached()) {
				detach();
				hideStageDob();
			}
		}
	}

	public boolean isVisible() {
		return myIsVisible;
	}


	/**
	 * Uses the css class "ground".
	 */
	protected void setDistanceColorTransform (DisplayObject ob, float distance) {
		if (ob == null) {
			Logger.failWith("ob is null");
			return;
		}
		setDistanceColorTransform(ob, distance, "ground");
	}

	/**
	 * Fills the object's color transform array from the stage model for this distance and class,
	 * then applies it.
	 */
	protected void setDistanceColorTransform (DisplayObject ob, float distance, String cssClass) {
		float[] ct = ob.requestColorTransform();
		stageModel.findColorTransform(ct, distance, cssClass);
		ob.applyColorTransform();
	}


	/**
	 * Looks the object up by full path in the parent's content container, so it works whether or
	 * not this part is bound to it.
	 */
	private void hideStageDob() {
		if (myPath == null) return;

		DisplayObjectContainer parent = myParent.getContentContainer();
		DisplayObject dob = ActorSizer.findByPath(parent, myPath);

		if (dob != null) dob.setVisible(false);
	}
	
	
	public void reflectParallax() {
		doReflectParallax();
	}

	// default behavior
	protected void doReflectParallax() {
		
		// The x shift comes from the inherited parallax distance, and the y shift from
		// myYParallaxDistance when it is set. A near distance also stretches the object by the
		// extra y shift: height 100, y shift 10 and near shift 30 give scaleY (100 + 20) / 100 =
		// 1.2.
		DisplayObject dob = getDob();
		if (dob == null) return;
		
		float dps = requestDobParallaxDistance();
		Point2 p = myLandscape.getLand().projectShiftAtDistance(dps);
		if (myInitialLocation != null) {
			dob.setX(myInitialLocation.x + p.x);
			if (!Float.isNaN(myYParallaxDistance)) {
				p = myLandscape.getLand().projectShiftAtDistance(myYParallaxDistance);
			}
			dob.setY(myInitialLocation.y + p.y);
			if (!Float.isNaN(myNearParallaxDistance)) {
				float scaleY = p.y;
				p = myLandscape.getLand().projectShiftAtDistance(myNearParallaxDistance);
				scaleY = p.y - scaleY;
				dob.setScaleY((myInitialHeight + scaleY) / myInitialHeight);
			}
		} else {
			// Without a base position, the shift is used as absolute coordinates.
			dob.setX(p.x);
			dob.setY(p.y);
		}
	}
	
	/**
	 * A change clears the cached effective distance in this part and in every descendant that
	 * inherits it.
	 */
	public void setParallaxDistance(float distance) {
		if (myParallaxDistance == distance) return;
		myParallaxDistance = distance;
		deepResetDobParallaxDistance(this);
	}
	
	public float getParallaxDistance() { return myParallaxDistance; }

	public void setNearParallaxDistance(float distance) {
		if (myNearParallaxDistance == distance) return;
		myNearParallaxDistance = distance;
	}
	
	/**
	 * Walks up the parents until it reaches a part with a set distance or reaches the root, whose
	 * value ends the walk even if NaN. The result is cached until deepResetDobParallaxDistance
	 * clears it. The root itself returns NaN.
	 */
	protected float requestDobParallaxDistance() {
		if (myIsDobParallaxDistanceValid) return myDobParallaxDistance;

		LandscapeRootPart rootPart = myLandscape.getRootPart();
		if (this == rootPart) return Float.NaN;
		
		float d = myParallaxDistance;
		LandscapePart child = this;
		while (Float.isNaN(d) && child != rootPart) {
			child = child.myParent;
			d = child.myParallaxDistance;
		}
		
		myDobParallaxDistance = d;
		myIsDobParallaxDistanceValid = true;
		
		return d;
	}

	/**
	 * True when any descendant has its own parallax distance; computed recursively on first call
	 * and then cached.
	 */
	public boolean isParallaxSetInDescendant() {
		if (myIsParallaxSetInDescendantValid) return myIsParallaxSetInDescendant;

		boolean has = false;
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			LandscapePart child = myChildren.get(i);
			if (!Float.isNaN(child.myParallaxDistance) || child.isParallaxSetInDescendant()) {
				has = true;
				break;
			}
		}
		
		myIsParallaxSetInDescendant = has;
		myIsParallaxSetInDescendantValid = true;
		
		return has;
	}

	/**
	 * Only descendants that inherit the distance are reset; a child with its own distance keeps
	 * its value.
	 */
	private static void deepResetDobParallaxDistance(LandscapePart part) {
		part.myDobParallaxDistance = Float.NaN;
		part.myIsDobParallaxDistanceValid = false;
		
		ArrayList<LandscapePart> clist = part.myChildren;
		int n = clist.size();
		for (int i = 0; i < n; i++) {
			LandscapePart child = clist.get(i);
			// The recursion stops at a child with its own distance, because its subtree resolves
			// to that child's value.
			if (Float.isNaN(child.myParallaxDistance)) {
				deepResetDobParallaxDistance(child);
			}
		}
	}

	/**
	 * The existing point is updated in place rather than replaced.
	 */
	public void setInitialLocation(float x, float y) {
		if (myInitialLocation == null) {
			myInitialLocation = new Point2 (x, y);
		} else {
			myInitialLocation.x = x;
			myInitialLocation.y = y;
		}
	}

	public LandscapePart getParent() {
		return myParent;
	}

	public SoundManager getSoundManager() {
		return getLandscape().getStageModel().soundManager;
	}


	public float getVectorScale() {
		return getLandscape().getVectorScale();
	}

	/**
	 * Meaningful only after doAttachDob has run.
	 */
	public boolean isEmpty() {
		return myIsEmpty;
	}

}
