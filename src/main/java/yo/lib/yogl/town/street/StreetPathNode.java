/*
 * Forms a chain back to the start through parent, so a found route is read by following parents
 * from the last node; only parent is fixed at construction.
 */
package yo.lib.yogl.town.street;

/**
 * A step of a route search: the road reached, the position on it where it was entered (x on a
 * street, z on an avenue) and the distance walked so far from the start.
 */
public class StreetPathNode {
	public final StreetPathNode parent;
	public Road road;
	public float position;
	public float distance;

	public StreetPathNode(StreetPathNode parent) {
		this.parent = parent;
	}
}
