/*
 * Wraps one optional content Control together with a skin DisplayObject chosen from default, down
 * and focused skins. During layout the content is sized first, and this control takes the
 * content's size. The skin is then stretched over that width plus both paddings. Skin setters,
 * setPressed and invalidateAll only raise myIsInvalidSkin, and the actual swap happens in the next
 * doLayout or getSkin call. A SelectionState can be attached so that its changes and
 * world-transform updates toggle density on a HighlightButton default skin.
 */
package rs.lib.ui.button;

import rs.lib.locale.RsLocale;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.DisplayObject;
import rs.lib.view.box.ActorSizer;

public class ContentControl extends Control {
	/**
	 * The single child whose size this control adopts; it is swapped only through setContent so
	 * the resize listener stays paired with it.
	 */
	private Control myContent;
	
	protected DisplayObject myDefaultSkin;
	protected DisplayObject myDownSkin;
	protected DisplayObject myFocusedSkin;
	/**
	 * While attached, its changeEvent triggers reflectHudConflict.
	 */
	private SelectionState myHudReadConflict;

	/**
	 * The skin currently attached as a child, kept at index 0 so it comes before the content in
	 * child order.
	 */
	protected DisplayObject mySkin;
	
	private EventListener onContentResize = new EventListener() {
		@Override
		public void onEvent (Event event) {
			// doLayout itself resizes the content, so without this guard each layout would queue
			// another invalidation of this control.
			if(myIsInLayout) return;
			
			invalidate();
		}
	};
	
	private EventListener onConflictChange = new EventListener() {
		@Override
		public void onEvent (Event event) {
			reflectHudConflict();
		}
	};

	public float paddingLeft = 0;
	public float paddingRight = 0;
	
	protected boolean myIsPressed = false;
	/**
	 * Raised by every skin setter, setPressed and invalidateAll, and cleared by updateSkin.
	 */
	public  boolean myIsInvalidSkin = false;
	
	private boolean myIsInLayout = false;

	ContentControl() {
		this(null);
	}
	
	public ContentControl(Control content) {
		if (content != null) setContent(content);
	}

	@Override
	protected void updateWorldTransform() {
		super.updateWorldTransform();
		// A change in world position can move the control across the conflict line, so density is
		// recomputed here.
		reflectHudConflict();
	}

	@Override
	public void invalidate() {
		super.invalidate();
		
		Control content = getContent();
		// Propagated downward so the content is laid out again along with this control.
		if (content != null) content.invalidate();
	}
	
	@Override
	protected void doLayout() {
		myIsInLayout = true;
		
		// NaN means no explicit size was set, and in that case the content keeps its own size.
		float explicitW = !Float.isNaN(explicitWidth) ? explicitWidth : Float.NaN;
		float explicitH = !Float.isNaN(explicitHeight) ? explicitHeight : Float.NaN;
		
		if (myContent != null) {
			
			if(!Float.isNaN(explicitW)) myContent.setWidth(explicitW);
			if(!Float.isNaN(explicitH)) myContent.setHeight(explicitH);
			
			// The content is validated before its size is read, so the size copied below is the
			// one after its own layout.
			myContent.validate();
			
			explicitW = myContent.getWidth();
			// Passing false avoids a self-invalidation inside layout, but setSizeInternal still
			// lets an explicit size win: with no explicit width and content 120 wide, actualWidth
			// becomes 120 (clamped to min/max).
			setSizeInternal(explicitW, myContent.getHeight(), false);
		} else {
			doContentLayout();
		}
		
		// A pending skin swap happens before positioning so that the newly picked skin is the one
		// placed below.
		if (myIsInvalidSkin) updateSkin();
		
		boolean swap = supportsRtl && RsLocale.isRtl;
		
		if (mySkin != null) {
			// In right-to-left mode the skin is shifted left by the right padding instead of by
			// the left padding.
			mySkin.setX(swap? -paddingRight : -paddingLeft);
			// Example: actualWidth 100 with paddings 8 and 12 gives a skin of width 120 at x -8 (x
			// -12 in right-to-left mode).
			ActorSizer.setSize(mySkin, actualWidth + (paddingLeft + paddingRight), actualHeight);
		}
		
		myIsInLayout = false;
	}
	
	/**
	 * Hook for subclasses; it runs in doLayout only when there is no content.
	 */
	protected void doContentLayout() {
		
	}

	public Control getContent() {
		return myContent;
	}
	
	public void setContent (Control value) {
		// Returning on the same reference avoids removing and re-adding the same resize listener.
		if (myContent == value) return;
		
		if (myContent != null) {
			// The old content is unsubscribed and detached first so its later resizes no longer
			// invalidate this control.
			myContent.onResize.removeListener(onContentResize);
			removeChild(myContent);
		}
		
		myContent = value;
		
		if (myContent != null) {
			addChild(myContent);
			myContent.onResize.addListener(onContentResize);
		}
		
		invalidate();
	}
	
	public void setDefaultSkin (DisplayObject value) {
		// Only this setter skips an unchanged value; the down and focused setters always mark the
		// skin invalid.
		if (myDefaultSkin == value) return;
		
		myDefaultSkin = value;
		myIsInvalidSkin = true;
		invalidate();
	}

	public DisplayObject getDefaultSkin() {
		return myDefaultSkin;
	}
	
	public void setDownSkin (DisplayObject value) {
		myDownSkin = value;
		myIsInvalidSkin = true;
		invalidate();
	}

	public void setFocusedSkin (DisplayObject value) {
		myFocusedSkin = value;
		myIsInvalidSkin = true;
		invalidate();
	}

	protected void updateSkin() {
		// The flag is cleared first, so the pick below settles the pending request even when the
		// skin stays the same.
		myIsInvalidSkin = false;
		
		DisplayObject skin = doPickSkin();
		
		// An unchanged skin is neither re-added nor re-pressed; setPressed already pushes the
		// state to the current skin.
		if (mySkin == skin) return;
		
		if (mySkin != null) removeChild(mySkin);
		
		mySkin = skin;
		
		// The incoming skin gets the current pressed state before it is attached beneath the
		// content.
		if (skin instanceof Pressable) ((Pressable)skin).setPressed(myIsPressed);

		if (skin != null) addChildAt(skin, 0);
	}

	/**
	 * Focus beats pressed, which beats default. Example: pressed and focused with both skins set
	 * returns the focused skin, while pressed without a down skin falls back to the default skin.
	 */
	protected DisplayObject doPickSkin() {
		
		DisplayObject skin = myDefaultSkin;

		if (myIsPressed) {
			if(myDownSkin != null) skin = myDownSkin;
		}
		
		if (myIsFocused) {
			if (myFocusedSkin != null) skin = myFocusedSkin;
		}

		return skin;
	}

	public boolean isPressed() {
		return myIsPressed;
	}

	public void setPressed(boolean value) {
		if (myIsPressed == value) return;
		
		myIsPressed = value;
		// The current skin reflects the new state at once; invalidateSkin may then swap it to the
		// down skin at the next layout.
		if (mySkin instanceof Pressable) ((Pressable)mySkin).setPressed(value);
		invalidateSkin();
	}
	
	public DisplayObject getSkin() {
		// Performs any pending swap so callers get the skin that matches the current state even
		// before layout runs.
		if(myIsInvalidSkin) updateSkin();

		return mySkin;
	}

	@Override
	public void invalidateAll() {
		super.invalidateAll();
		invalidateSkin();
	}

	public void invalidateSkin() {
		myIsInvalidSkin = true;
		invalidate();
	}
	
	public void setHudReadConflict(SelectionState value) {
		if (myHudReadConflict == value) return;
		
		// The old state is unsubscribed so that only the current one drives density.
		if (myHudReadConflict != null) myHudReadConflict.changeEvent.removeListener(onConflictChange);
		
		myHudReadConflict = value;
		
		// A null value only detaches and leaves the button's last dense setting as it was.
		if (myHudReadConflict == null) return;
		
		myHudReadConflict.changeEvent.addListener(onConflictChange);
		
		reflectHudConflict();
	}
	
	private void reflectHudConflict() {

		if (myHudReadConflict == null) return;
		if (!(myDefaultSkin instanceof HighlightButton)) return;
		
		HighlightButton button = (HighlightButton) myDefaultSkin;
		float alpha2 = button.getAlpha2();
		// An alpha2 of 0 leaves density untouched.
		if (alpha2 == 0) return;
		
		// dense when the bottom of the control reaches below the conflict line
		boolean dense = false;
		int selectedIndex = myHudReadConflict.getSelectedIndex();
		if(selectedIndex != -1) {
			// A selectedIndex of -1 keeps the skin not dense. Example: world transform entry 5 =
			// 300, height 40, index 320 gives 340 > 320, so the skin is dense.
			dense = myWorldTransform[5] + getHeight() > selectedIndex;
		}
		
		button.setDense(dense);
	}
}
