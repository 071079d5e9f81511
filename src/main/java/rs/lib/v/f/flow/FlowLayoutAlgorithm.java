package rs.lib.v.f.flow;

/**
 * Marker interface for flow layouts; it declares nothing of its own.
 */
public interface FlowLayoutAlgorithm extends ConfigurableLayoutAlgorithm {
}
