/*
 * Base event made of a type string, a target that dispatchers set to themselves, optional Bundle
 * extras, and a flag set once delivery to all listeners has ended.
 */
package rs.lib.event;

import android.os.Bundle;

public class Event {

	public final static String RESIZE = "resize";
	public final static String ADDED = "added";
	public final static String CHANGE = "change";
	public final static String RENDER = "render";

	protected String myType;
	protected Object myTarget;

	protected boolean myIsDispatched = false;
	protected Bundle myExtras;


	public Event(String type) {
		myType = type;
	}

	public String getType() {
		return myType;
	}

	public void setTarget(Object target) {
		myTarget = target;
	}

	public Object getTarget() {
		return myTarget;
	}

	public Bundle getExtras() {
		return myExtras;
	}

	public void setExtras(Bundle extras) {
		myExtras = extras;
	}

	/**
	 * Signal calls this after every listener has run; subclasses react by overriding
	 * doDispatchComplete.
	 */
	public final void dispatchComplete() {
		myIsDispatched = true;
		doDispatchComplete();
	}

	protected void doDispatchComplete() {

	}
}
