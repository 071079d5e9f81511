/*
 * Lays out a row of crumb markers, one of them drawn with the selected texture and the rest with
 * the plain crumb texture. Setters store a value and invalidate, and the work is deferred to
 * doLayout. doLayout grows or shrinks the list of plain crumbs to myCount - 1, places every crumb
 * around the horizontal centre, and sets the bar's height from the selected crumb.
 */
package yo.lib.yogl.ui.crumbBar;

import java.util.ArrayList;

import rs.lib.display.DisplayObject2;
import rs.lib.display.TextureRegion;
import rs.lib.ui.button.Control;

public class CrumbBar extends Control {
	/**
	 * Total number of markers shown, including the selected one; the plain crumb list holds one
	 * fewer.
	 */
	private int myCount = 0;
	private int mySelectedIndex = 0;
	private DisplayObject2 mySelectedCrumb;
	private TextureRegion myCrumbTexture;
	private ArrayList<DisplayObject2> myCrumbs = new ArrayList<DisplayObject2>();
	
	@Override
	protected void doLayout() {
		float uiScale = stage.getUiManager().qualityScale;

		// Both textures must be set before anything is built or placed.
		if (myCrumbTexture == null || mySelectedCrumb == null) return;

		int count = myCrumbs.size();
		// Surplus plain crumbs are removed from the end and detached, so the list and the display
		// children stay in step.
		if (myCount != 0 && myCount - 1 < myCrumbs.size()) {
			while (myCount - 1 < count) {
				DisplayObject2 dob = myCrumbs.remove(count - 1);
				count--;
				removeChild(dob);
			}
		}
		
		// With one marker or fewer nothing is placed or sized.
		if (myCount <= 1) return;
		if (myCount - 1 > count) {
			for (int i = count; i < myCount - 1; i++) {
				DisplayObject2 dob = new DisplayObject2(myCrumbTexture);
				myCrumbs.add(dob);
				addChild(dob);
			}
		} 
		
		if (mySelectedIndex >= myCount) return;
		if (mySelectedCrumb.parent  == null) addChild(mySelectedCrumb);

		float spacing = 16f * uiScale;
		float y = 4 * uiScale;
		
		int crumbIndex = 0;
		DisplayObject2 crumb = null;
		// Plain crumbs are handed out in order, skipping slot mySelectedIndex. The offset uses
		// integer myCount / 2: with myCount 4 and spacing 16 the centres fall at -24, -8, 8 and 24
		// around the middle.
		for (int i = 0; i < myCount; i++) {
			if (mySelectedIndex == i) {
				crumb = mySelectedCrumb;
			} else {
				crumb = myCrumbs.get(crumbIndex);
				crumbIndex++;
			}
			crumb.setX((float)Math.floor(getWidth() / 2 + spacing * (i - myCount / 2 + 0.5) - crumb.getWidth() / 2));
			crumb.setY((float)Math.floor(y - crumb.getHeight() / 2));
		}
		
		float height = y + mySelectedCrumb.getHeight() + 2;
		setSizeInternal(getWidth(), height, false);
	}
	
	public void setCount(int value) {
		if (myCount == value) return;
		myCount = value;
		invalidate();
	}
	
	public void setSelectedIndex(int value) {
		if (mySelectedIndex == value) return;
		mySelectedIndex = value;
		invalidate();
	}
	
	public void setSelectedCrumbTexture(TextureRegion value) {
		// The old selected crumb is detached here, and doLayout re-adds the new one because its
		// parent is still null.
		if (mySelectedCrumb != null) removeChild(mySelectedCrumb);
		mySelectedCrumb = new DisplayObject2(value);
		invalidate();
	}
	
	public void setCrumbTexture(TextureRegion value) {
		myCrumbTexture = value;
		invalidate();
	}

}
