/*
 * Routes touch input events into the display tree from the root Stage. A down event picks the
 * deepest interactive container under the point (or the root), captures it together with a pointer
 * id, and later events for that pointer go straight to the captured container until up or cancel.
 * dispatchTo fires motionSignal, then bubbles through interactive ancestors while handlers mark
 * the event consumed. Hit tests map stage coordinates into each object's local space through its
 * world transform.
 */
package rs.lib.display;

import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

public class TouchDispatcher {

	public rs.lib.event.Signal motionSignal = new rs.lib.event.Signal();

    /**
     * -1 means no pointer is captured.
     */
    private int pointerId = -1;
    private DisplayObjectContainer capturedTarget = null;
	private final Stage root;

	public TouchDispatcher(Stage root) {
		this.root = root;
	}
	
	public void dispatchEvent(TouchInputEvent event, long time) {
        MotionEvent motionEvent = event.getMotionEvent();
	    int action = MotionEventCompat.getActionMasked(motionEvent);
        int activePointerIndex = motionEvent.getActionIndex();
        boolean activePointer;
        // True only when the captured pointer's index equals the index of the pointer performing
        // this action.
        if(pointerId != -1) {
            int pointerIndex = motionEvent.findPointerIndex(pointerId);
            activePointer = pointerIndex == activePointerIndex;
        } else activePointer = false;

        // a captured target keeps receiving the events of its pointer
        if(action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_POINTER_DOWN) {
            DisplayObjectContainer captured = capturedTarget;
            if(captured != null && activePointer) {
                event.target = captured;
                dispatchTo(captured, event);
                // Capture ends with the pointer.
                if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_UP) {
                    capturedTarget = null;
                    pointerId = -1;
                }
                return;
            }
        }

        DisplayObjectContainer target = pickAt(motionEvent.getX(), motionEvent.getY());
        // Climbs from the picked container to its nearest interactive ancestor, falling back to
        // the root.
        while(target != null && !target.isInteractive()) {
            target = target.parent;
        }
        if(target == null) target = root;

        if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            capturedTarget = target;
            // Records the id of the pointer at index 0, also for ACTION_POINTER_DOWN.
            pointerId = motionEvent.getPointerId(0);
            if(target != null) {
                target.myHit = true;
            }
        }

        if(target == null) target = root;
        // Without a capture, only events aimed at the root are dispatched: a move with no prior
        // down over an interactive container is dropped, but over empty space it goes to the root.
        if(capturedTarget == null && target != root) return;
        dispatchTo(target, event);
	}
	
	public DisplayObjectContainer pickAt(float stageX, float stageY) {
		DisplayObjectContainer target = pickChild(root, stageX, stageY, false);
		return target;
	}
	
	private DisplayObjectContainer pickChild(DisplayObjectContainer dob, float stageX, float stageY, boolean bInteractive) {
		if (!dob.isVisible()) return null;

		DisplayObjectContainer foundTarget = null;
		// Children are tried from last to first, so later-added siblings win.
		for (int i = dob.children.size() - 1; i >= 0; i--) {
			DisplayObject child = dob.getChildAt(i);
			if (child instanceof DisplayObjectContainer) {
                // Once any non-root ancestor is interactive, the flag stays true for the rest of
                // the descent, letting DisplayObject2 leaves under it be picked.
                bInteractive = bInteractive || (dob.isInteractive() && dob != root);
				foundTarget = pickChild((DisplayObjectContainer)child, stageX, stageY, bInteractive);
				if (foundTarget != null) return foundTarget;
			}
		}

        // A container's own shape is tested only after none of its children matched.
        if(dob.isInteractive() || (bInteractive && dob instanceof DisplayObject2)) {
            if(hitTestShape(dob, stageX, stageY)) return dob;
        }

        return null;
	}

    private void dispatchTo(DisplayObjectContainer target, TouchInputEvent event) {
        event.target = target;
        motionSignal.dispatch(event);
    	// Each interactive ancestor gets consumed reset, myHit recomputed over its whole subtree,
    	// and onMotion fired; bubbling stops at the first handler that leaves consumed false, and
    	// non-interactive ancestors are skipped.
    	while (target != null) {
            if(target.isInteractive()) {
                event.consumed = false;
                event.target = target;
                target.myHit = hitTestTree(target, event.getX(), event.getY());
                target.onMotion.dispatch(event);
                if (!event.consumed) break;
            }
            target = target.parent;
    	}
    }
    
    private boolean hitTestShape(DisplayObject dob, float stageX, float stageY) {
		// Objects that don't opt in via wantHitTest are never hit.
		if(!dob.wantHitTest()) return false;
		
		// map the stage point into local space by inverting the world transform
		float[] worldTr = dob.getWorldTransform();
		float a = worldTr[0];
		float b = worldTr[1];
		float c = worldTr[2];
		float d = worldTr[3];
		float tx = worldTr[4];
		float ty = worldTr[5];
		
		float determinant = 1.0f / (a * tx + -b * d);
		float g = tx * determinant * stageX - b * determinant * stageY + (b * ty - tx * c) * determinant;
		float h = a * determinant * stageY - d * determinant * stageX + (-ty * a + c * d) * determinant;
		boolean hit = dob.hitTest(g, h);
		
		return hit;
    }

    /**
     * Recursive: an invisible subtree is a miss; otherwise this object's shape is tested, then
     * each child's subtree in list order.
     */
    private boolean hitTestTree(DisplayObject dob, float stageX, float stageY) {
		if (dob == null) return false;
		if(!dob.isVisible()) return false;
		if(hitTestShape(dob, stageX, stageY)) return true;
		if (!(dob instanceof DisplayObjectContainer)) return false;
		DisplayObjectContainer container = (DisplayObjectContainer)dob;
		int n = container.children.size();
		for(int i = 0; i < n; i++) {
			DisplayObject child = container.getChildAt(i);
			if(hitTestTree(child, stageX, stageY)) return true;
		}
		return false;
    }
}
