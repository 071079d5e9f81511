package rs.lib.flow;

/**
 * Position and size limits passed to arrange; min/max apply only when the matching fixed size is
 * NaN.
 */
public class LayoutBounds {

    /**
     * X position of the flow.
     */
    public float x = 0;
    /**
     * Y position of the flow.
     */
    public float y = 0;
    /**
     * Fixed width of the flow. Can be Float.NaN if flow does not have fixed width (auto).
     */
    public float width = Float.NaN;
    /**
     * Fixed height of the flow. Can be Float.NaN if flow does not have fixed height (auto).
     */
    public float height = Float.NaN;
    /**
     * Minimum width of the flow, used when width is auto.
     */
    public float minWidth = 0;
    /**
     * Minimum height of the flow, used when height is auto.
     */
    public float minHeight = 0;
    /**
     * Maximum width of the flow. In case width is auto, it will be capped by this value.
     */
    public float maxWidth = Float.POSITIVE_INFINITY;
    /**
     * Maximum height of the flow. In case height is auto, it will be capped by this value.
     */
    public float maxHeight = Float.POSITIVE_INFINITY;

}
