/*
 * Control that sizes itself to one child control and lays itself out again when that child
 * resizes.
 */
package rs.lib.ui.button;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

public class ContentWrapper extends Control {
	
	private Control content;
	/**
	 * Resize events raised while doLayout runs are ignored, so the wrapper's own layout does not
	 * invalidate it again.
	 */
	private EventListener contentListener = new EventListener() { public void onEvent (Event e) { if (updating) return; invalidate(); }};
	private boolean updating = false;
	
	ContentWrapper() {
		this(null);
	}

	public ContentWrapper(Control content) {
		if (content != null) setContent(content);
	}
	
	@Override
	protected void doLayout() {
		updating = true;
		// Without content the wrapper keeps a 20 by 20 size.
		float w = 20;
		float h = 20;
		
		if (content != null) {
			content.validate();
			w = content.getWidth();
			h = content.getHeight();
		}
		
		setSizeInternal(w, h, false);
		if (content != null) {
			content.setX(content.getPivotX());
			content.setY(content.getPivotY());
		}
		updating = false;
	}
	
	public void setContent(Control value) {
		// The old child's resize listener is removed before the child is, so a detached control no
		// longer invalidates this wrapper.
		if (content == value) return;
		
		if (content != null) {
			content.onResize.removeListener(contentListener);
			removeChild(content);
		}
		
		content = value;
		
		if (content != null) {
			addChild(content);
			content.onResize.addListener(contentListener);
		}
		
		invalidate();
	}
}
