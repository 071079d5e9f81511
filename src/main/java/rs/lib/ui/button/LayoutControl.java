/*
 * Positions children with a pluggable LayoutAlgorithm and takes the size the algorithm reports.
 * Each layout validates every included Control child first, so the algorithm works with current
 * sizes. Invisible children are skipped unless skipInvisible is false. The explicit size is passed
 * in (NaN when unset), and mainSize and crossSize come back as width and height. Resizes of
 * Control children invalidate the container except while its own layout is running.
 */
package rs.lib.ui.button;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.DisplayObject;
import rs.lib.flow.ArrangeResult;
import rs.lib.flow.LayoutAlgorithm;
import rs.lib.flow.LayoutBounds;

public class LayoutControl extends Control {
	/**
	 * When true, invisible children are left out of both validation and arrangement.
	 */
	public boolean skipInvisible = true;
	
	private boolean inLayout = false;

	protected LayoutAlgorithm layoutAlgorithm;
	/**
	 * Both objects are reused on every layout rather than allocated each time.
	 */
	private ArrangeResult layoutResult = new ArrangeResult();
	private LayoutBounds layoutParams = new LayoutBounds();
	/**
	 * Rebuilt on every doLayout with the children that take part.
	 */
	private ArrayList<DisplayObject> childList;
	
	public LayoutControl(LayoutAlgorithm layoutAlgorithm) {
		this.layoutAlgorithm = layoutAlgorithm;
		
		childList = new ArrayList<DisplayObject>();
	}
	
	@Override
	public void addChild(DisplayObject dispObj) {
		super.addChild(dispObj);
		
		if(dispObj instanceof Control) {
			Control control = (Control)dispObj;
			// Only Control children trigger relayout on resize; plain DisplayObjects do not.
			control.onResize.addListener(childResizeListener);
		}
		
		invalidate();
	}
	
	@Override
	public void addChildAt(DisplayObject dispObj, int index) {
		super.addChildAt(dispObj, index);

		if(dispObj instanceof Control) {
			Control control = (Control)dispObj;
			control.onResize.addListener(childResizeListener);
		}
		
		invalidate();
	}
	
	@Override
	public void removeChild(DisplayObject dispObj) {
		super.removeChild(dispObj);

		if(dispObj instanceof Control) {
			Control control = (Control)dispObj;
			control.onResize.removeListener(childResizeListener);
		}
		
		invalidate();
	}
	
	@Override
	protected void doLayout() {
		inLayout = true;
		
		childList.clear();
		for(int i = 0; i < children.size(); i++) {
			DisplayObject child = getChildAt(i);
			if(skipInvisible && !child.isVisible()) continue;
			if(child instanceof Control) {
				Control control = (Control)child;
				// Validated before being collected so the algorithm sees sizes after the child's
				// own layout.
				control.validate();
			}
			childList.add(child);
		}
		
		// NaN passes through unchanged when no explicit size is set.
		layoutParams.width = explicitWidth;
		layoutParams.height = explicitHeight;
		layoutAlgorithm.arrange(childList, layoutParams, layoutResult);
		
		// mainSize becomes the width and crossSize the height; false avoids self-invalidation, and
		// an explicit size still overrides inside setSizeInternal.
		setSizeInternal(layoutResult.mainSize, layoutResult.crossSize, false);
		
		inLayout = false;
	}
	
	private EventListener childResizeListener = new EventListener() {
		@Override
		public void onEvent (Event event) {
			// Child resizes caused by this layout's own validate calls are ignored.
			if(inLayout) return;
			
			invalidate();
		}
	};

	public void setSkipInvisible(boolean value) {
		if(skipInvisible == value) return;
		
		skipInvisible = value;
		
		invalidate();
		
	}

	public LayoutAlgorithm getLayoutAlgorithm() {
		return layoutAlgorithm;
	}

}
