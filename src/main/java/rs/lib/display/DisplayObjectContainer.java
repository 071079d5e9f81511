/*
 * Keeps an ordered list of child display objects and pushes parent-derived state down to them:
 * reparenting, stage assignment, transform, alpha, clip and visibility invalidation,
 * color-transform composition and drag notices all walk the children in list order. Adding a child
 * detaches it from any old parent, then sets its parent, invalidates its world state, refreshes
 * its color and sets its stage before afterAdded runs. Removal clears the parent and stage before
 * afterRemoved runs. The insert and remove methods compare the caller with the owning thread and
 * report a mismatch through Logger unless the thread controller is already disposed.
 * TouchDispatcher drives the interactive flag, the hit flag and onMotion.
 */
package rs.lib.display;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.color.ColorTransforms;
import rs.lib.util.CoreUtil;

public class DisplayObjectContainer extends DisplayObject {

	/**
	 * Result of the last updateColorTransform: this object's own transform, the parent's array
	 * itself, or the myCompositeColorTransform buffer; null when neither this object nor its
	 * parent has one.
	 */
	protected float[] myLastColorTransform;
    /**
     * TouchDispatcher fires this with the TouchInputEvent when this container is interactive and
     * on the dispatch path; a handler sets event.consumed to let the event bubble to the next
     * interactive ancestor.
     */
    public rs.lib.event.Signal onMotion = new rs.lib.event.Signal();
    /**
     * List order is sibling order; TouchDispatcher picks from the last element backwards, so later
     * children are hit-tested first.
     */
    public ArrayList<DisplayObject> children = new ArrayList<DisplayObject>();
	protected boolean myInteractive = false;
    /**
     * Written by TouchDispatcher (same package) on pointer down and on each dispatch to this
     * container.
     */
    protected boolean myHit = false;
    private boolean myReported = false;
    
    /**
     * A container draws nothing itself, and its color starts as 0xffffffff.
     */
    public DisplayObjectContainer() {
    	myRenderable = false;
    	myColor = 0xffffffff;
    }

    @Override
    public final void dispose() {
        // A second dispose call is a no-op.
        if(myIsDisposed) return;

        // Subclass hook that runs while the children are still attached.
        doBeforeChildrenDispose();

        // dispose children
        int n = children.size();
        // n is captured first and index 0 is read on each pass, so the loop stays in step only as
        // disposed children leave the front of the list.
        for(int i = 0; i < n; i++) {
            DisplayObject child = children.get(0);
            child.dispose();
        }
        
        // Base disposal runs after the whole subtree is disposed.
        super.dispose();
    }

    public void addChild(DisplayObject diso) {
    	if(!myReported) {
    		myReported = true;
        }
    	
    	// A child has a single parent, so it is detached first; re-adding an existing child of
    	// this container moves it to the end of the list.
    	if(diso.parent != null) diso.parent.removeChild(diso);
        diso.parent = this;
        // Parent is set before these calls so the invalidations and the color refresh read the new
        // parent chain.
        diso.invalidateWorldAlpha();
        diso.invalidateWorldClipRect();
        diso.invalidateWorldTransform(true);
        diso.invalidateWorldVisible();
        diso.updateColorTransform();
        diso.setStage(stage);
        // Appended last, so it becomes the first sibling TouchDispatcher tries when picking.
        children.add(diso);
        diso.afterAdded();
    }

    public void addChildAt(DisplayObject diso, int indexToAddAt) {
        // Off-thread calls are only reported, and only while the controller is alive; after
        // disposal they pass silently.
        if(myThread != Thread.currentThread()) {
            if(!getThreadController().isDisposed()) {
	        	Logger.failWith("DisplayObjectContainer.addChildAt() bad thread=" + Thread.currentThread());
            }
        }
        
        // An index equal to size() is allowed and appends.
        if (indexToAddAt < 0 || indexToAddAt > children.size()) throw new IndexOutOfBoundsException();
        
        // A move within the same container only reorders: no invalidation and no afterAdded.
        // Example: for [A,B,C], addChildAt(A,2) gives [B,C] after removal, 2 >= 2 appends, and the
        // result is [B,C,A].
        boolean alreadyContainsChild = diso.parent == this;
        if(alreadyContainsChild) {
        	children.remove(diso);
        	if(indexToAddAt >= children.size()) children.add(diso);
        	else children.add(indexToAddAt, diso);
        } else {
            if(diso.parent != null) diso.parent.removeChild(diso);
        	if(indexToAddAt == children.size()) children.add(diso);
        	else children.add(indexToAddAt, diso);
            diso.parent = this;
            diso.invalidateWorldAlpha();
            diso.invalidateWorldClipRect();
            diso.invalidateWorldTransform(true);
            diso.invalidateWorldVisible();
            diso.updateColorTransform();
            diso.setStage(stage);
            diso.afterAdded();
        }
    }
    
    public DisplayObject getChildAt(int index) {
        return children.get(index);
    }
    
    /**
     * Linear scan in list order; returns the first child whose name compares equal through
     * CoreUtil.equalsNullSafe, or null when none does.
     */
    public DisplayObject getChildByName(String inName) {
    	int n = children.size();
    	for(int i = 0; i < n; i++) {
    		DisplayObject child = children.get(i);
    		if(CoreUtil.equalsNullSafe(child.name, inName)) return child;
    	}
    	return null;
    }
    
    public void removeChild(DisplayObject diso) {
        if(myThread != Thread.currentThread()) {
            if(!getThreadController().isDisposed()) {
	        	Logger.failWith("DisplayObjectContainer.removeChild() bad thread=" + Thread.currentThread() +
	        			", myThread=" + myThread);
            }
        }
        int indexToRemoveAt = children.indexOf(diso);
        // Removing a non-child is an error, not a no-op.
        if (indexToRemoveAt == -1) throw new RuntimeException("child not found, child=" + diso + ", this=" + this);
        // Parent and stage are cleared before the list removal, and afterRemoved runs last.
        diso.parent = null;
        if(diso.stage != null) diso.setStage(null);
        children.remove(indexToRemoveAt);
        diso.afterRemoved();
    }
    
    public void removeChildren() {
        if(myThread != Thread.currentThread()) {
            if(!getThreadController().isDisposed()) {
            	Logger.failWith("DisplayObjectContainer.removeChildren() bad thread=" + Thread.currentThread());
            }
        }
    	int n = children.size();
    	// n is captured once and the front child is removed on each pass until the list is empty.
    	for(int i = 0; i < n; i++) {
    		removeChild(children.get(0));
    	}
    }
    
	public void setInteractive(boolean value) {
		if(myInteractive == value) return;
		myInteractive = value;
	}

	public boolean isInteractive() {
		return myInteractive;
	}
	
	public boolean isHit() {
		return myHit;
	}
    
    @Override
    protected void setStage(Stage value) {
    	// Own stage first, then each child recursively.
    	super.setStage(value);
    	int n = children.size();
    	for(int i = 0; i < n; i++) {
    		DisplayObject child = children.get(i);
    		child.setStage(value);
    		// If a child reports itself disposed after setStage, the index and count step back
    		// one, so the element now at this index is still visited, as happens when the child
    		// has left the list.
    		if(child.isDisposed()) {
    			i--;
    			n--;
    		}
    	}
    }

	@Override
	protected void updateTransform() {
		// Own transform is updated before the children, so each child sees the parent's fresh
		// state.
		super.updateTransform();		
		
		int n = children.size();
		for(int i = 0; i < n; i++) {
			DisplayObject child = children.get(i);
			child.updateTransform();
		}
	}
	
	@Override
	protected void invalidateWorldTransform(boolean bFromParent) {
		// Only direct calls stop early when already stale; calls coming from a parent (bFromParent
		// true) always continue down the subtree.
		if(!bFromParent && myWorldTransformOutOfDate) return;
		super.invalidateWorldTransform(bFromParent);
        int n = children.size();
        for(int i = 0; i < n; i++) {
        	DisplayObject child = children.get(i);
        	child.invalidateWorldTransform(bFromParent);
        }
	}
	
	@Override
	protected void invalidateWorldAlpha() {
		// A stale flag means this subtree was already marked, so repeated invalidations don't walk
		// it again; the same guard applies to clip and visibility below.
		if(myWorldAlphaOutOfDate) return;
		super.invalidateWorldAlpha();
        int n = children.size();
        for(int i = 0; i < n; i++) {
        	DisplayObject child = children.get(i);
        	child.invalidateWorldAlpha();
        }
	}
	
	@Override
	protected void invalidateWorldClipRect() {
		if(myWorldClipRectOutOfDate) return;
		super.invalidateWorldClipRect();
        int n = children.size();
        for(int i = 0; i < n; i++) {
        	DisplayObject child = children.get(i);
        	child.invalidateWorldClipRect();
        }
	}
	
	@Override
	protected void invalidateWorldVisible() {
		if(myWorldVisibleOutOfDate) return;
		super.invalidateWorldVisible();
        int n = children.size();
        for(int i = 0; i < n; i++) {
        	DisplayObject child = children.get(i);
        	child.invalidateWorldVisible();
        }
	}
	
	@Override
	public void invalidateColorTransform() {
        // Marks the children first, then this object; nothing is recomputed until
        // getCompositeColorTransform or updateColorTransform runs.
        int n = children.size();
        for(int i = 0; i < n; i++) {
        	DisplayObject child = children.get(i);
        	child.invalidateColorTransform();
        }
        myColorTransformInvalid = true;
	}
	
	@Override
	public float[] getCompositeColorTransform() {
        // Lazy recompute: the composite is rebuilt only when marked invalid.
        if(myColorTransformInvalid) updateColorTransform();
        return myLastColorTransform;
	}
	
	@Override
	public void updateColorTransform() {
		// Three cases: no parent transform uses the own transform (possibly null); no own
		// transform shares the parent's array; otherwise the two are multiplied into a buffer that
		// is allocated once and then reused.
		float[] parentTransform = parent != null ? parent.getCompositeColorTransform() : null;
		if(parentTransform == null) myLastColorTransform = myColorTransform;
		else if(myColorTransform == null) myLastColorTransform = parentTransform;
		else {
            if(myCompositeColorTransform == null) myCompositeColorTransform = ColorTransforms.create();
            ColorTransforms.multiply(myColorTransform, parentTransform, myCompositeColorTransform);
            myLastColorTransform = myCompositeColorTransform;
		}
        // The flag is cleared before the children apply, so a child reading
        // getCompositeColorTransform from this container gets the fresh array without a second
        // recompute.
        myColorTransformInvalid = false;
        int n = children.size();
        for(int i = 0; i < n; i++) {
        	DisplayObject child = children.get(i);
        	child.applyColorTransform();
        }
	}
	
	@Override
	public void dragged() {
        // Children are notified before this object's own dragged handling.
        int n = children.size();
        for(int i = 0; i < n; i++) {
        	DisplayObject child = children.get(i);
        	child.dragged();
        }
		super.dragged();
	}
	
	/**
	 * Called before the children are disposed.
	 */
	protected void doBeforeChildrenDispose() {
	}
}
