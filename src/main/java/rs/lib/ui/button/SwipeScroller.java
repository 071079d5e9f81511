/*
 * Scrolls a single position value along one axis from touch drags and animated flings, and reports
 * progress through signals. motionListener routes the attached container's touch events to
 * beginDrag, dragTo and endDrag. A drag sets position directly, with elastic overscroll. Release
 * starts a 16 ms ticker whose onFrame pulls position toward a page edge bounded at drag start, or
 * toward a fling target. When the motion stops, position snaps, the index may be recomputed
 * through setIndex, and onScrollEnd fires. Layout setters only store values.
 */
package rs.lib.ui.button;

import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.app.ThreadManager;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.TouchInputEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.ui.FlingTracker;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;

/**
 * Scroll view with swipe scrolling
 */
public class SwipeScroller {
	private DisplayObjectContainer target;
	private EventListener frameListener = new EventListener() {
		public void onEvent(Event event) {
			onFrame();
			// Deferred tasks queued during this frame run after every animation tick.
			ThreadManager.current().getDeferrer().flush();
		}
	};
	private EventListener motionListener = new EventListener() {
		public void onEvent(Event event) {
			if (!target.isVisible()) return;
			TouchInputEvent motionEvent = (TouchInputEvent)event;

			// Events are marked consumed exactly when passThrough is true; dragTo clears the flag
			// once a drag is under way.
			motionEvent.consumed = passThrough;

			if (motionEvent.isDown()) {
				beginDrag(motionEvent);
			} else if (motionEvent.isMove()) {
				dragTo(motionEvent);
			} else if (motionEvent.isUp()) {
				endDrag(motionEvent);
			}
		}
	};

	public Signal onSwipeStart = new Signal();
	public Signal onPositionChanged = new Signal();
	public Signal onIndexChanged = new Signal();
	public Signal onDragEnd = new Signal();
	public Signal onScrollEnd = new Signal();

	/**
	 * Should we consume touch events?
	 */
	public boolean passThrough = false;
	public boolean clampOnDrag = true;	// should cancel dragging when cursor offset from view greater than touch slop
	public boolean reversed = false;

	private String direction = "horizontal";
	private boolean horizontal = true;
	private float position = 0;
	private int itemCount = -1;
	private float itemSize = 0;
	private int pageSize = 0;
	private float viewportSize = 0;
	private float edgeOffset = 0;
	private float spacing = 0;
	private float decay = 40;

	private float minOffset;
	private float edgeOffsetApplied = 0;
	private int index = 0;
	private int pendingIndex = -1;
	private int lastIndex = -1;
	private int firstIndex = -1;
	private Point2 dragStartPos; // logical position
	private Point2 scrollStartPos;
	private boolean dragging = false;
	private boolean hasMoved = false;

	private float velocity = 0;
	private float acceleration = 0;
	private long lastTime;

	private float targetPosition = Float.NaN;
	private int targetIndex = -1;
	private boolean dispatchEndEvents = false;

	private FlingTracker velocityTracker = new FlingTracker();

	private DelayTimer ticker = new DelayTimer(1000 / 60);
	private int swapTemp;

	public SwipeScroller () {
		ticker.onTick.addListener(frameListener);
	}

	public void stop () {
		// With the listener removed, later fling or endDrag calls start the ticker but no frames
		// run.
		ticker.onTick.removeListener(frameListener);
		ticker.stop();
		detach();
	}

	public void attach (DisplayObjectContainer target) {
		this.target = target;

		target.onMotion.addListener(motionListener);
	}

	public void detach () {
		if (target == null) return;

		target.onMotion.removeListener(motionListener);
	}

	private void beginDrag (TouchInputEvent motion) {
		int direction = reversed && RsLocale.isRtl ? 1 : 0;
		int factor = direction != 0 ? 1 : -1;

		hasMoved = false;
		// A touch during the animation counts as a drag already under way, so moves scroll at once
		// without waiting for touch slop, and the page bounds from the earlier gesture are kept.
		dragging = ticker.isRunning();

		ticker.stop();

		float x, y;
		// For vertical scrolling the coordinates are swapped, so x always runs along the scroll
		// axis.
		x = horizontal ? motion.getX() : motion.getY();
		y = horizontal ? motion.getY() : motion.getX();
		dragStartPos = new Point2(x, y);

		scrollStartPos = new Point2(position, 0);
		velocityTracker.onTouchDown(motion.getMotionEvent());

		if (!dragging) {
			// Adding .99 then flooring rounds up, except within 0.01 above a whole number. For
			// example, factor -1, stride 100 and position -250 give 3.49, so the index is 3. With
			// pageSize 1 and 10 items, lastIndex is 4 and firstIndex is 2, which limits onFrame to
			// one page either way.
			pendingIndex = (int)Math.floor(factor * position / (itemSize + spacing) + .99f);
			lastIndex = Math.min(pageSize + pendingIndex, itemCount - 1);
			firstIndex = Math.max(pendingIndex - pageSize, 0);
			// Reversed RTL mode measures positions as positive, so the two bounds trade places.
			if (direction != 0) {
				swapTemp = firstIndex;
				firstIndex = lastIndex;
				lastIndex = swapTemp;
			}
		}
	}

	private void dragTo (TouchInputEvent motion) {
		boolean singleCompleteView = reversed && RsLocale.isRtl;

		if (dragging) motion.consumed = false;

		// dragStartPos is null before any down and after endDrag, so stray moves are ignored.
		if (dragStartPos == null) return;

		velocityTracker.onTouchMove(motion.getMotionEvent());

		float x = horizontal ? motion.getX() : motion.getY();
		float y = horizontal ? motion.getY() : motion.getX();
		float deltaX = x - dragStartPos.x;
		float deltaY = y - dragStartPos.y;
		boolean changed = Math.abs(deltaX) > ScreenInfo.touchSlop;
		boolean finished = Math.abs(deltaY) > ScreenInfo.touchSlop;

		if (finished) {
			hasMoved = true;
		}

		// With clampOnDrag set, cross-axis travel beyond touch slop stops a drag from starting for
		// the rest of the gesture; a drag already under way continues.
		if (clampOnDrag && hasMoved) changed = false;

		if (!changed && !dragging) {
			return;
		} else {
			if (!dragging) {
				dragging = true;
				target.dragged();
				SwipeEvent swipeEvent = new SwipeEvent();
				swipeEvent.active = true;
				onSwipeStart.dispatch(swipeEvent);
			}
			float position = scrollStartPos.x + deltaX;	// world pos

			// do dragging
			float decay = this.decay;
			float max = 0;
			// For example, 10 items of 100 with no spacing in a 300 viewport give min -700; in
			// singleCompleteView the range becomes 0 to 700 instead.
			float min = -(itemCount * (itemSize + spacing) - getViewportSizeOrItem());
			if (singleCompleteView) {
				minOffset = min;
				max = -minOffset;
				min = 0;
			}
			// Beyond an edge the overshoot approaches, but never reaches, decay pixels: with decay
			// 40, a 40 px overshoot shows as about 25 px.
			if (position > max) {
				float delta = position - max;
				if (this.decay != 0) {
					// reverse clamping ...
					position = max + (float)(decay * (1 - Math.exp(-delta / decay)));
				} else {
					position = max;
				}
			}
			if (position < min) {
				float delta = min - position;
				if (this.decay != 0) {
					// reverse clamping ...
					position = min - (float)(decay * (1 - Math.exp(-delta / decay)));
				} else {
					position = min;
				}
			}

			setPosition(position);
		}
	}

	private float getViewportSizeOrItem () {
		// A viewport size of zero means one item fills the view.
		return this.viewportSize == 0 ? itemSize : this.viewportSize;
	}

	private void endDrag (TouchInputEvent motion) {
		velocityTracker.onTouchUp(motion.getMotionEvent());
		dragStartPos = null;

		// A touch that never became a drag ends here without starting the animation.
		if (!dragging) {
			if (dispatchEndEvents) onDragEnd.dispatch(null);
			return;
		}

		dragging = false;
		hasMoved = false;
		long t = System.currentTimeMillis();
		lastTime = t;

		velocity = velocityTracker.computeVelocity();
		// A speed below this floor but above 0.001 is raised to the floor with its sign kept. For
		// example, pageSize 1, itemSize 300, no spacing and dpi 2 give about 0.58.
		float minVelocityPxMls = pageSize * (itemSize + spacing) / 2f * 2.5f / 322 / ScreenInfo.dpi;
		if (Math.abs(velocity) < minVelocityPxMls && Math.abs(velocity) > 0.001) {
			velocity = minVelocityPxMls * (velocity > 0 ? 1 : -1);
		}

		ticker.start();
	}

	private void onFrame () {
		int direction = reversed && RsLocale.isRtl ? 1 : 0;
		int factor = direction != 0 ? 1 : -1;

		long time = System.currentTimeMillis();
		long dt = time - lastTime;
		lastTime = time;

		float p = position;		// position in pixels
		float a, b; // acceleration and destination position

		float target = targetPosition;

		float lastPosition;
		float firstPosition;

		if (Float.isNaN(target)) {
			// For example, stride 100, firstIndex 2, lastIndex 4 and p -250 give firstPosition
			// -200 and b -400, so b becomes -200; lastPosition keeps -400 for the stop test.
			b = -Math.min(lastIndex * (itemSize + spacing), itemCount * (itemSize + spacing) - getViewportSizeOrItem());
			firstPosition = -Math.max(firstIndex * (itemSize + spacing), 0);
			if (direction != 0) {
				b = lastIndex * (itemSize + spacing);
				firstPosition = Math.min(firstIndex * (itemSize + spacing), itemCount * (itemSize + spacing) - getViewportSizeOrItem());
			}
			lastPosition = b;

			// head for the nearer of the two page edges
			if (Float.isNaN(b) || Math.abs(p - firstPosition) < Math.abs(p - b)) {
				b = firstPosition;
			}
		} else {
			b = target;
			lastPosition = Float.NaN;
			firstPosition = Float.NaN;
		}
		// Acceleration is proportional to the remaining distance, so only the stop test below ends
		// the motion.
		a = (b - p) * 4e-05f / ScreenInfo.dpi;

		acceleration = a;
		velocity += a * dt;

		float dp = velocity * ScreenInfo.dpi * dt;

		boolean stop = velocity == 0 && acceleration == 0;
		// Without a fling target, the stop point follows the sign of the velocity: negative stops
		// at lastPosition and positive at firstPosition. At zero velocity the target stays NaN.
		if (Float.isNaN(targetPosition)) {
			if (!Float.isNaN(lastPosition) && velocity < 0) target = lastPosition;
			if (!Float.isNaN(firstPosition) && velocity > 0) target = firstPosition;
		}

		if (dp >= 0) {
			if (p + dp >= target) {
				stop = true;
			} else {
				// Falling back to p only matters when velocity and acceleration are both zero; the
				// scroller then halts where it is instead of at NaN.
				target = p;
			}
		} else {
			if (p + dp <= target) {
				stop = true;
			} else {
				target = p;
			}
		}
		if (stop) {
			ticker.stop();
			setPosition(target);
			acceleration = 0;
			velocity = 0;
			// && binds tighter than ||, so the index is recomputed after every edge settle, but
			// after a fling only for one-item pages started by scrollToIndex. setIndex may then
			// move position again through snapToIndex.
			if (pageSize == 1 && targetIndex != -1 || Float.isNaN(targetPosition)) {

				int it = (int)Math.floor(factor * target / (itemSize + spacing) + 0.99);
				if (index != it) {
					setIndex(it);
				}
			}
			targetIndex = -1;
			targetPosition = Float.NaN;
			onScrollEnd.dispatch(null);
		} else {
			setPosition(this.position + dp);
		}
	}

	public void fling (float position) {
		targetPosition = position;
		velocity = 0;
		lastTime = System.currentTimeMillis();
		ticker.start();

		SwipeEvent swipeEvent = new SwipeEvent();
		// Only scrollToIndex sets targetIndex beforehand, so a direct call here reports an
		// inactive swipe.
		swipeEvent.active = targetIndex != -1;
		onSwipeStart.dispatch(swipeEvent);
	}

	public void scrollToPage (int page) {
		scrollToIndex(page * pageSize);
	}

	public void scrollToIndex (int index) {
		boolean direction = reversed && RsLocale.isRtl;
		float w = getViewportSizeOrItem();
		float projection = itemSize / 2;
		// Half an item of margin lets the neighbour show, except at the first and last index.
		if (index == 0 || index == itemCount - 1) projection = 0;

		float offset = 0;
		float p = this.position;
		p = direction ? p + w - (index + 1) * (itemSize + spacing) : p + index * (itemSize + spacing);

		// out of bounds check
		if (p + itemSize + projection > w) {
			offset = p + itemSize + projection - w;
		} else if (p - projection < 0) {
			offset = p - projection;
		}
		targetIndex = index;

		fling(position - offset);
	} 

	public float getCellVisibility (float cellIndex) {
		boolean singleCompleteView = reversed && RsLocale.isRtl;
		float w = getViewportSizeOrItem();
		if (cellIndex == -1) {
			Logger.failWith("isCellInsideView(), cellIndex is -1");
			return 0;
		}

		float p = position + cellIndex * (itemSize + spacing);
		if (singleCompleteView) {
			p = position + w - (cellIndex + 1) * (itemSize + spacing);
		}

		// For example, position -150, itemSize 100 and index 1 give p -50, so the result is -1.
		if (p < 0) {
			return -1;
		} else {
			if (p + itemSize > w) {
				return 1;
			}
		}
		return 0;
	}

	public float getPosition () {
		return position;
	}

	public void setPosition (float position) {
		// Listeners hear only real changes, and every drag and frame movement passes through here.
		if (this.position == position) return;
		this.position = position;
		onPositionChanged.dispatch(null);
	}

	public void setItemCount (int itemCount) {
		if (this.itemCount == itemCount) return;
		this.itemCount = itemCount;
	}

	public void setItemSize (float itemSize) {
		if (this.itemSize == itemSize) return;
		this.itemSize = itemSize;
	}

	public float getItemSize () {
		return itemSize;
	}

	public void setPageSize (int pageSize) {
		if (this.pageSize == pageSize) return;
		this.pageSize = pageSize;
	}

	public void setEdgeOffset (float edgeOffset) {
		if (this.edgeOffset == edgeOffset) return;
		this.edgeOffset = edgeOffset;
	}
	public void setViewportSize (float viewportSize) {
		if (this.viewportSize == viewportSize) return;
		this.viewportSize = viewportSize;
	}

	public void setSpacing (float value) {
		if (this.spacing == value) return;
		this.spacing = value;
	}

	public void setDecay (float value) {
		if (this.decay == value) return;
		this.decay = value;
	}

	public void setIndex (int index) {
		if (this.index == index) return;
		this.index = index;

		// With itemSize zero only the index is stored; onIndexChanged fires after any move caused
		// by the snap.
		if (itemSize != 0) {
			snapToIndex();
		}
		onIndexChanged.dispatch(null);
	}

	public int getIndex () {
		return index;
	}

	public void snapToIndex () {
		boolean direction = reversed && RsLocale.isRtl;
		int factor = direction ? 1 : -1;

		// offset for edge page

		float pos = index;
		// Only the position is clamped, to 0 through itemCount - pageSize, and index keeps its
		// value. Between the two ends, edgeOffsetApplied keeps whatever an earlier snap left.
		if (pos <= 0) {
			pos = 0;
			edgeOffsetApplied = 0;
		} else if (pos >= itemCount - pageSize) {
			pos = itemCount - pageSize;
			edgeOffsetApplied = edgeOffset;
		}
		// For example, 10 items, pageSize 3, stride 100 and index 8 clamp to 7, giving -700 plus
		// edgeOffset.
		setPosition(factor * Math.max(0, pos * (itemSize + spacing)) + edgeOffsetApplied);
	}

	public void setDirection (String value) {
		if (CoreUtil.equalsNullSafe(this.direction, value)) return;
		this.direction = value;

		// Any value other than "vertical", null included, scrolls horizontally.
		horizontal = !CoreUtil.equalsNullSafe(this.direction, "vertical");

		velocityTracker.setOrientation(value);
	}

	public float getVelocity () {
		return velocity;
	}
}
