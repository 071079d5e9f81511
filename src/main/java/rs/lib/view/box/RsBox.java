/*
 * Base class for sized containers that lay themselves out lazily. A size change marks the box
 * invalid and, once it is on a stage, hands it to the stage's RsBoxManager, which later calls
 * validate and so doLayout. Content visible means visible, attached to a parent and a stage, and
 * inside a content-visible parent box; content play also needs play on and a playing parent box.
 * Both flags are pushed down to child boxes whenever they change, and subclasses react through
 * doContentVisible, doContentPlay and doLayout.
 */
package rs.lib.view.box;

import rs.lib.Logger;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.event.Signal;

public class RsBox extends DisplayObjectContainer {
	private boolean myIsValid = true;
	protected boolean myIsPlay;
	protected float myWidth;
	protected float myHeight;
	protected boolean myWasResized;
	protected boolean myIsContentVisible;
	protected boolean myIsContentPlay;

	private Rectangle myClipRectangle;
	private Signal myOnAfterLayout;
	private boolean myClipToBounds;
	public Signal onResize;
	
	protected boolean myInvalidateOnContentVisible;

	public RsBox() {
		super();

		// NaN marks a size never set; because NaN equals nothing, the first setSize always gets
		// past its unchanged-size check.
		myWidth = Float.NaN;
		myHeight = Float.NaN;
			
		myWasResized = false;
		myIsPlay = true;
		myIsContentVisible = false;
		myIsContentPlay = false;
		// Becoming content visible schedules a layout, which catches up on size changes made while
		// hidden.
		myInvalidateOnContentVisible = true;
			
		onResize = new Signal();	
	}
		
	@Override
	public void doStageAdded () {
		// call this to set myIsContentVisible
		validateContentVisible();
		validateContentPlay();
	}
		
	@Override
	public void doStageRemoved () {
		// call this to reset myIsContentVisible
		validateContentVisible();
		validateContentPlay();
	}
		
	@Override
	public void setVisible (boolean value) {
		super.setVisible(value);
			
		validateContentVisible();
	}
		
	public void setBounds (float x, float y, float width, float height) {
		if (Float.isNaN(width)) {
			Logger.logSevere("width is NaN " + getClass().getName() + ", skipped");
			return;
		}
			
		if (Float.isNaN(height)) {
			Logger.logSevere("height is NaN " + getClass().getName() + ", skipped");
			return;
		}
			
		if (getX() == x && getY() == y && myWidth == width && myHeight == height) return;

		setX(x);
		setY(y);
			
		setSize(width, height);
	}
		
	public void setBounds2 (Rectangle r) {
		setBounds(r.x, r.y, r.width, r.height);
	}
		
	public void setSize (float width, float height) {
		if (myWidth == width && myHeight == height) return;
			
		if (Logger.testMode && height < 0) Logger.failWith("height is less than zero");
			
		myWasResized = true;
			
		myWidth = width;
		myHeight = height;
			
		// A hit rectangle is created only for interactive boxes, but one that already exists
		// follows the new size either way.
		if (isInteractive() && myHitRect == null) {
			myHitRect = new Rectangle(0, 0, width, height);
		}
			
		if (myHitRect != null) {
			myHitRect.width = width;
			myHitRect.height = height;
		}
			
		// A hidden box is not invalidated here; its layout waits until setContentVisible(true)
		// invalidates it.
		if (myIsContentVisible) invalidate();

		onResize.dispatch(null);
	}
		
	public void setWidth (float value) {
		setSize(value, myHeight);
	}
		
	public void setHeight (float value) {
		setSize(myWidth, value);
	}
		
	public float getWidth () {
		return myWidth;
	}
		
	public float getHeight () {
		return myHeight;
	}
		
	public void setPlay (boolean index) {		
		if (myIsPlay == index) return;
		myIsPlay = index;
			
		validateContentPlay();
	}
		
	public boolean isPlay () {
		return myIsPlay;
	}
		
	protected void validateContentVisible () {
		boolean vis1 = isVisible() && parent != null && stage != null;
		if (parent instanceof RsBox) vis1 = vis1 && ((RsBox)parent).isContentVisible();
			
		if (myIsContentVisible == vis1) return;
			
		// The own flag is set before child boxes are revisited, because each child reads it
		// through isContentVisible; play is recomputed last since it depends on the new
		// visibility.
		setContentVisible(vis1);
					
		validateChildrenContentVisible();
		validateContentPlay();
	}
		
	protected void setContentVisible (boolean value) {
		if (myIsContentVisible == value) return;
			
		myIsContentVisible = value;
			
		// The hook runs before the invalidation, and only a change to true schedules a layout.
		doContentVisible(myIsContentVisible);
			
		if (!value) return;
		if (myInvalidateOnContentVisible) invalidate();
	}
		
	protected void doContentVisible (boolean value) {
	}
		
	private void validateChildrenContentVisible () {
		int len = children.size();
		for (int i = 0 ; i < len; i++) {
			DisplayObject dob = getChildAt(i);
			if (dob instanceof RsBox) {
				RsBox box = (RsBox)dob;
				// This continues, not returns, so children after a disposed box are still
				// revalidated.
				if (box.myIsDisposed) continue;
				
				box.validateContentVisible();
			}
		}
	}
		
	public boolean isContentVisible () {
		return myIsContentVisible;
	}
		
	private void validateContentPlay () {
		// box can played only when it is content visible
		boolean play = myIsContentVisible && myIsPlay;
		// Play is inherited like visibility: a paused or hidden parent box keeps its descendant
		// boxes from playing.
		if (parent instanceof RsBox) play = play && ((RsBox)parent).myIsContentPlay;
			
		if (myIsContentPlay == play) return;
			
		setContentPlay(play);
			
		validateChildrenContentPlay();
	}
		
	protected void setContentPlay (boolean value) {
		if (myIsContentPlay == value) return;
			
		myIsContentPlay = value;
		doContentPlay(myIsContentPlay);
	}
		
	protected void doContentPlay (boolean value) {
	}
		
	private void validateChildrenContentPlay () {
		int len = children.size();
		for (int i = 0 ; i < len; i++) {
			DisplayObject dob1 = getChildAt(i);
			if (dob1 instanceof RsBox) {
				RsBox box = (RsBox)dob1;
				// Same skip as the visibility walk: later siblings are still revalidated.
				if (box.myIsDisposed) continue;
				
				box.validateContentPlay();
			}
		}
	}
		
	public void setScale (float s) {
		if (getScaleX() == s) return;
			
		setScaleX(s);
		setScaleY(s);
	}
		
	public float getScale () {
		return getScaleX();
	}
		
	public void invalidate () {
		myIsValid = false;
			
		// Off stage only the flag is cleared; when the box later becomes content visible,
		// setContentVisible invalidates it again if myInvalidateOnContentVisible is set.
		if (stage == null) return;
			
		stage.getBoxManager().scheduleValidation(this);
	}
		
	void validate () {
		if (stage != null && getThread() != Thread.currentThread()) {
			Logger.failWith("RsBox.validate() bad thread=" + Thread.currentThread() + ", myThread=" + getThread());
		}
			
		if (myIsValid || myIsDisposed) return;

		// The flag is set before doValidate so that an invalidate raised during layout marks the
		// box invalid again instead of being lost.
		myIsValid = true;
		doValidate();
	}
		
	protected void doValidate () {
		// A hidden box ends up marked valid without a layout; it is laid out when becoming content
		// visible invalidates it again.
		if (myIsContentVisible) {
			doLayout();
			myWasResized = false;
				
			if (null != myOnAfterLayout) myOnAfterLayout.dispatch(null);
		}
			
		if (myClipToBounds) {
			if (null == myClipRectangle) myClipRectangle = new Rectangle();
			myClipRectangle.setRect(0, 0, getWidth(), getHeight());
			setClipRect(myClipRectangle);
		}
	}
		
	protected void doLayout () {
	}
		
	public void apply () {
		validate();
	}
		
	public Signal getOnAfterLayout () {
		if (null == myOnAfterLayout) myOnAfterLayout = new Signal();
		return myOnAfterLayout;
	}
		
	public void setClipToBounds (boolean value) {
		if (myClipToBounds == value) return;
			
		myClipToBounds = value;
			
		invalidate();
	}
}
