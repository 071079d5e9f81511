package rs.lib.v.f.flow;

/**
 * Marker interface; it adds nothing to LayoutAlgorithm.
 */
public interface ConfigurableLayoutAlgorithm extends LayoutAlgorithm {
}
