/*
 * Callback that receives typed values from a ValueSignal.
 */
package rs.lib.event;

public interface ValueListener<T> {

	void onValue(T p);

}
