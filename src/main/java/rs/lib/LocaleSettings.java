/*
 * Implementers supply isLoaded and runWhenLoaded; isReady and onReady are alternate names that
 * forward to them.
 */
package rs.lib;

/**
 * Tells whether the host has loaded (its locale among it) and runs callbacks once it has.
 */
public interface LocaleSettings {
	void runWhenLoaded(Runnable callback);

	boolean isLoaded();

	default boolean isReady() {
		return isLoaded();
	}

	default void onReady(Runnable callback) {
		runWhenLoaded(callback);
	}
}
