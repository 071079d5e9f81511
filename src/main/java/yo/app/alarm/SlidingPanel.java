/*
 * A vertically swipeable panel with two snap positions, index 0 (open) and index 1, driven by a
 * SwipeScroller attached to the panel itself. Swipe start, position changes and scroll end reach
 * the container as beginPanelToggle, updatePanelToggle with an open progress from 0 to 1, and
 * endPanelToggle. When a scroll settles, the HUD visibility setting is made to match the snapped
 * index. The open height is the scroller's item size, which also bounds hit testing.
 */
package yo.app.alarm;

import rs.lib.App;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.ui.button.Control;
import rs.lib.ui.button.SwipeEvent;
import rs.lib.ui.button.SwipeScroller;

import yo.host.Host;
import yo.host.build.settings.GeneralSettings;
import yo.host.build.settings.HudSettings;

public class SlidingPanel extends Control {
	private final AbstractLandscapeScreen container;
	private final EventListener swipeStartListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			SwipeEvent e = (SwipeEvent)event;
			dragging = true;
			// Marks dragging and tells the container the progress and the target open state.
			float progress = progressFor(getY());
			boolean opened = isOpen();
			// When the swipe event is active the target state is the opposite of the current one;
			// otherwise it stays the same.
			opened = e.active ? !isOpen() : opened;
			container.beginPanelToggle(progress, opened);
			onDragStart.dispatch(null);
		}
	};
	
	public SlidingPanel(AbstractLandscapeScreen c) {
		container = c;
		setInteractive(true);

		swipeScroller = new SwipeScroller();
		swipeScroller.setDirection("vertical");
		swipeScroller.onSwipeStart.addListener(swipeStartListener);
		swipeScroller.onPositionChanged.addListener(positionListener);
		swipeScroller.onScrollEnd.addListener(snapListener);
		swipeScroller.setPageSize(1);
		swipeScroller.setItemCount(2);
		// Item size starts at 400 until setOpenHeight changes it; zero decay and no clamping while
		// dragging.
		swipeScroller.setItemSize(400);
		swipeScroller.setEdgeOffset(0);
		swipeScroller.setDecay(0);
		swipeScroller.clampOnDrag = false;
		swipeScroller.attach(this);
	}
	@Override
	protected void doDispose() {
		swipeScroller.onSwipeStart.removeListener(swipeStartListener);
		swipeScroller.onPositionChanged.removeListener(positionListener);
		swipeScroller.onScrollEnd.removeListener(snapListener);
		swipeScroller.detach();
	}
	
	@Override
	public boolean hitTest (float x, float y) {
		if (!super.hitTest(x, y)) return false;
		// Touches below the open height fall through even inside the control's bounds.
		return y < getOpenHeight();
	}

	public void setOpenHeight (float h) {
		// An unchanged height does nothing; a new one re-snaps to the current index so the y
		// follows the new height.
		if (swipeScroller.getItemSize() == h) return;
		swipeScroller.setItemSize(h);
		swipeScroller.snapToIndex();
	}
	private float getOpenHeight () {
		return swipeScroller.getItemSize();
	}
	
	private EventListener positionListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			applyY(swipeScroller.getPosition());
		}
	};
	
	private void applyY(float v) {
		// The y is floored to whole pixels, while progress uses the unrounded value.
		super.setY((float)Math.floor(v));
		lastY = progressFor(v);
		container.updatePanelToggle(lastY);
	}
	
	private EventListener snapListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			container.endPanelToggle();
			
			// Index 0 means the HUD is visible; settings are written in a posted task, and the
			// container is invalidated only when visibility changes.
			final boolean visible = swipeScroller.getIndex() == 0;
			if (HudSettings.isVisible() != visible) {
				App.getInstance().threadController.post(new Runnable() {
					public void run() {
						HudSettings.setVisible(visible);
						if (visible) {
							GeneralSettings.markHudSwipedDown();
							Host host = yo.host.Host.getInstance();
							host.facebookLogger.logEvent("fb_mobile_tutorial_completion");
						}
						else {
							GeneralSettings.markHudSwipedUp();
						}
					}
				});
					
				container.invalidate();
			}
			
			dragging = false;
			onToggleComplete.dispatch(null);
		}
	};
	
	public void collapse() {
		swipeScroller.scrollToPage(0);
	}
	
	public void animateShow(final boolean visible) {
		float scale = stage.getUiManager().qualityScale;
		// Calls during an animation are ignored until its scroll ends, where the one-time listener
		// clears the flag and applies visibility.
		if (animating) return;
		animating = true;
		swipeScroller.onScrollEnd.addOnceListener(new EventListener() {
			@Override
			public void onEvent(Event e) {
				animating = false;
				setVisible(visible);
			}
		});
		// Showing makes the panel visible first and scrolls to the current page; hiding flings at
		// −340 times scale and hides the panel when the scroll ends.
		if (visible) {
			setVisible(true);
			swipeScroller.scrollToPage(swipeScroller.getIndex());
		} else {
			swipeScroller.fling(-scale * 340);
		}
		
	}
	
	protected SwipeScroller swipeScroller;
	public SwipeScroller getSwipeScroller () {
		return swipeScroller;
	}
	
	private float progressFor(float y) {
		// With item size 400, y −100 gives 1 − 0.25 = 0.75; y at or below −400 gives 0 and y at or
		// above 0 gives 1.
		return 1 - Math.min(1, Math.max(0, -y / swipeScroller.getItemSize()));
	}
	
	public Signal onDragStart = new Signal();
	public Signal onToggleComplete = new Signal();

	private boolean dragging = false;
	
	private boolean animating = false;
	
	public boolean isDragging() {
		return dragging;
	}
	
	private float lastY = 0;
	
	public boolean isOpen() {
		return swipeScroller.getIndex() == 0;
	}
}
