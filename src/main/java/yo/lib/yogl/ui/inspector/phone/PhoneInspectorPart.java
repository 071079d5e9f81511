/*
 * Ties a row view to a host and a container: attach sets the host, lets the subclass build its
 * view, adds the view and fills it; detach undoes this in reverse and clears the host, which is
 * what isAttached checks.
 */
package yo.lib.yogl.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

/**
 * Base for one row of the phone inspector; subclasses build their view in doAttach and refresh it
 * in update.
 */
public abstract class PhoneInspectorPart {
	protected PhoneInspector myHost;

	/**
	 * The host is set before doAttach, which reads its font styles; update runs once the view is
	 * in the container.
	 */
	public void attach(PhoneInspector host, DisplayObjectContainer container) {
		myHost = host;
		doAttach();
		container.addChild(getView());
		update();
	}

	public abstract void doAttach();

	public abstract void doDetach();

	public void detach() {
		doDetach();
		DisplayObject view = getView();
		// A view that no longer has a parent is left as it is, so detach also works after the view
		// was removed elsewhere.
		if (view.parent != null) view.parent.removeChild(view);
		myHost = null;
	}

	public abstract DisplayObject getView();

	public boolean isAttached() {
		return myHost != null;
	}

	public abstract void update();

	public void onSchemeChange() {
	}
}
