/*
 * Owns the ten eggs, indexed by id, and the hunt's shared state. Eggs report being found through
 * onEggFound, and restart clears every flag at once; both dispatch a CHANGE event on onChange.
 * setEnabled dispatches onEnabledChange with a null event, and only on a real change.
 */
package yo.lib.yogl.effects.eggHunt;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.util.CoreUtil;

/**
 * The egg hunt game: a fixed set of eggs hidden in the landscapes. onChange is dispatched when an
 * egg is found or the hunt restarts, onEnabledChange when the hunt is switched on or off.
 */
public class EggHuntModel {
	public static final int EGG_COUNT = 10;

	public Signal onChange = new Signal();
	public Signal onEnabledChange = new Signal();
	public boolean welcomeSeen = false;

	private final ArrayList<Egg> myEggs = new ArrayList<Egg>();
	private boolean myIsEnabled = false;

	public EggHuntModel() {
		for (int i = 0; i < EGG_COUNT; i++) {
			myEggs.add(new Egg(this, i));
		}
	}

	public ArrayList<Egg> getEggs() {
		return myEggs;
	}

	public Egg getEgg(int id) {
		// The id is the list index, since eggs are created with ids 0 to 9; any other id throws
		// IndexOutOfBoundsException.
		return myEggs.get(id);
	}

	public boolean isEnabled() {
		return myIsEnabled;
	}

	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		onEnabledChange.dispatch(null);
	}

	public int findMissingEggsCount() {
		int count = 0;
		for (Egg egg : myEggs) {
			if (!egg.isFound()) count++;
		}
		return count;
	}

	/**
	 * The first missing egg outside the given landscape, else the first missing one; null when all
	 * are found.
	 */
	public Egg findNextMissingEgg(String landscapeId) {
		Egg result = null;
		for (Egg egg : myEggs) {
			if (egg.isFound()) continue;
			// Say eggs 2 and 5 are missing, in landscapes "a" and "b", and the request comes from
			// "a". Egg 2 becomes the fallback and egg 5 is returned. Null ids count as equal.
			if (!CoreUtil.equalsNullSafe(egg.landscapeId, landscapeId)) return egg;
			if (result == null) result = egg;
		}
		return result;
	}

	public void restart() {
		for (Egg egg : myEggs) {
			// The field is written directly, so no per-egg event fires; the single onChange below
			// covers all eggs.
			egg.found = false;
		}
		onChange.dispatch(new Event(Event.CHANGE));
	}

	void onEggFound(Egg egg) {
		onChange.dispatch(new Event(Event.CHANGE));
	}
}
