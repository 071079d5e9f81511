/*
 * A one-flag holder that its owner sets and reads directly.
 */
package yo.lib.model.landscape;

/**
 * Pending change of the favorite landscapes; all means the list must be read again.
 */
public final class FavoriteLandscapesDelta {
	public boolean all;
}
