/*
 * One method, getValue, returns an untyped Object that callers cast.
 */
package rs.lib.util;

/**
 * Gives the value of a weighted choice when it is picked.
 */
public interface ValueSupplier {
	Object getValue();
}
