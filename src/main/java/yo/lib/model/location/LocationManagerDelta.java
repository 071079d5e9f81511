/*
 * Mutable flag holder for location manager changes; toString() gives one line per set flag, or
 * nothing.
 */
package yo.lib.model.location;

/**
 * Flags saying what changed in the LocationManager until its next apply().
 */
public final class LocationManagerDelta {
	public boolean all;
	public boolean home;
	public boolean selection;
	public boolean recents;

	@Override
	public String toString() {
		String out = "";
		if (all) out += "\nall";
		if (home) out += "\nhome";
		if (selection) out += "\nselection";
		if (recents) out += "\nrecents";
		return out;
	}
}
