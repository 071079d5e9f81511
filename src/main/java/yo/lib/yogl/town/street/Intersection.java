/*
 * Pairs a street index with an avenue index; street and avenue stay null from construction until
 * they are filled in from those indices.
 */
package yo.lib.yogl.town.street;

/**
 * A crossing of a street and an avenue, given by their indices in StreetLife's street and avenue
 * lists; StreetLife.initMap fills in the roads themselves.
 */
public class Intersection {
	public int streetIndex;
	public int avenueIndex;
	public Street street;
	public Avenue avenue;

	public Intersection(int streetIndex, int avenueIndex) {
		this.streetIndex = streetIndex;
		this.avenueIndex = avenueIndex;
	}
}
