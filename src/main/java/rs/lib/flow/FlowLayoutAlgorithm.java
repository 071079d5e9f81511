/*
 * Marker interface grouping configurable layouts that flow items along a single axis.
 */
package rs.lib.flow;

public interface FlowLayoutAlgorithm extends ConfigurableLayoutAlgorithm {
}
