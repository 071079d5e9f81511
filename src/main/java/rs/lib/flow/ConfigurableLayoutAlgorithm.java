/*
 * Marker interface for layout algorithms that can be configured; it adds no methods.
 */
package rs.lib.flow;

public interface ConfigurableLayoutAlgorithm extends LayoutAlgorithm {
}
