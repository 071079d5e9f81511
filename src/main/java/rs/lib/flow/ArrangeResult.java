package rs.lib.flow;

/**
 * Sizes produced by arrange. Note that VerticalFlowLayout fills it with width in the main fields
 * and height in the cross fields.
 */
public class ArrangeResult {

    /**
     * Measured width of the flow.
     */
    public float mainSize;
    /**
     * Measured height of the flow.
     */
    public float crossSize;
    /**
     * Width of the flow after applying the bounds.
     */
    public float fixedMainSize;
    /**
     * Height of the flow after applying the bounds.
     */
    public float fixedCrossSize;
}
