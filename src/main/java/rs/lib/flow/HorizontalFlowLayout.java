/*
 * Lays out display objects in a single row. arrange first advances a running x position item by
 * item. It then places each item vertically inside the clamped height, and shifts the row by the
 * main alignment when it is narrower than the resolved width. When skipNullItems is set, a null
 * entry is not placed but reserves space, taken from a per-index width cache or from
 * fixedItemSize. Setters change spacing, padding and alignment and fire changeDispatcher only when
 * the value differs, and the visibleItems buffer is filled and emptied within each arrange call.
 */
package rs.lib.flow;

import android.util.SparseArray;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.view.box.ActorSizer;

public class HorizontalFlowLayout implements FlowLayoutAlgorithm {
    /**
     * Width of the item at each list index, stored the first time it is measured while useCache is
     * set, and read back to reserve space for a null entry at that index.
     */
    SparseArray<Float> cachedSizes = new SparseArray<Float>();
    float itemSpacing = 0.0F;
    private ArrayList<DisplayObject> visibleItems = new ArrayList<>();
    /**
     * Mirrors the row only when RsLocale.isRtl is also true; otherwise items flow left to right.
     */
    public boolean reversed = false;
    private float paddingTop = 0.0F;
    private float paddingBottom = 0.0F;
    private float paddingLeft = 0.0F;
    private float paddingRight = 0.0F;
    /**
     * Vertical placement code: 2 middle, 3 bottom, 4 fill (height stretched), anything else top.
     */
    private int crossAlignment = 1;
    /**
     * Horizontal shift code, applied only when the row is narrower than the resolved width: 7
     * right, 6 center, anything else leaves items where they were placed.
     */
    private int mainAlignment = 5;
    /**
     * When true, null entries reserve space instead of being placed, and only non-null items are
     * aligned afterwards.
     */
    private boolean skipNullItems = true;
    private boolean useCache = false;
    /**
     * Width forced on each placed item when the cache is off, unless negative; null entries
     * without a cached width still advance by this value plus spacing.
     */
    private float fixedItemSize = -1.0F;
    /**
     * Starting value for the tallest-item height when skipNullItems is set, so with no items the
     * row height is this value plus the top and bottom padding.
     */
    private float defaultCrossSize = -1.0F;
    private int defaultAlignment = 6;
    /**
     * Fired with a null event whenever a setter changes a value or a new width is cached during
     * arrange.
     */
    public Signal changeDispatcher = new Signal();

    /**
     * Each setter returns early when the value is unchanged, so listeners on changeDispatcher only
     * hear of real changes.
     */
    public void setItemSpacing (float value) {
        if (this.itemSpacing == value) {
            return;
        }
        this.itemSpacing = value;
        changeDispatcher.dispatch((Event) null);
    }

    public void setPaddingTop (float value) {
        if (this.paddingTop == value) {
            return;
        }
        this.paddingTop = value;
        changeDispatcher.dispatch((Event) null);
    }

    public void setPaddingBottom (float value) {
        if (this.paddingBottom == value) {
            return;
        }
        this.paddingBottom = value;
        changeDispatcher.dispatch((Event) null);
    }

    public void setPaddingLeft (float value) {
        if (this.paddingLeft == value) {
            return;
        }
        this.paddingLeft = value;
        changeDispatcher.dispatch((Event) null);
    }

    public void setPaddingRight (float value) {
        if (this.paddingRight == value) {
            return;
        }
        this.paddingRight = value;
        changeDispatcher.dispatch((Event) null);
    }

    /**
     * Goes through the four single-side setters, so up to four change events fire, one for each
     * side that actually changed.
     */
    public void setPadding (float value) {
        setPaddingLeft(value);
        setPaddingRight(value);
        setPaddingTop(value);
        setPaddingBottom(value);
    }

    public void setCrossAlignment (int value) {
        if (this.crossAlignment == value) {
            return;
        }
        this.crossAlignment = value;
        changeDispatcher.dispatch((Event) null);

    }

    public void setMainAlignment (int value) {
        if (this.mainAlignment == value) {
            return;
        }
        this.mainAlignment = value;
        changeDispatcher.dispatch((Event) null);

    }

    /**
     * Places items in two passes, x in the first loop and y in the second, then applies the main
     * alignment. Example with no bounds, paddingLeft and paddingRight 10, spacing 5 and widths 30
     * and 40: items land at x 10 and 45, xPos ends at 90, and mainSize is 90 + 10 - 5 = 95.
     * Returns the passed result object when one is given, otherwise a new one.
     */
    @Override
    public ArrangeResult arrange (ArrayList<DisplayObject> items, LayoutBounds bounds, ArrangeResult result) {
        // Items flow right to left only when reversing is enabled and the locale is right-to-left
        boolean reverseItems = this.reversed && RsLocale.isRtl;
        // Sign of every horizontal step; with -1, positions run leftwards from bounds.x.
        float xDir = (reverseItems) ? -1 : 1;
        float startOffset = (bounds != null) ? bounds.x : 0;
        float startPosition = (bounds != null) ? bounds.y : 0;
        float measuredMin = (bounds != null) ? bounds.minWidth : 0;
        float actualMin = (bounds != null) ? bounds.minHeight : 0;
        float measuredMax = (bounds != null) ? bounds.maxWidth : Float.POSITIVE_INFINITY;
        float actualMax = (bounds != null) ? bounds.maxHeight : Float.POSITIVE_INFINITY;
        float measuredFixed = (bounds != null) ? bounds.width : Float.NaN;
        float actualFixed = (bounds != null) ? bounds.height : Float.NaN;

        visibleItems.clear();
        // Cross size (height) starts from the default cross size when skipping null items; padding is added later.
        float maxCrossSize = (skipNullItems) ? defaultCrossSize : 0 ;
        float maxItemHeight = maxCrossSize;
        // Left padding is applied in the flow direction, so a reversed row starts paddingLeft to
        // the left of bounds.x.
        float xPos = (paddingLeft * xDir) + startOffset;
        int numItems = items.size();
        for (int i = 0; i < numItems; i++) {
            DisplayObject item = items.get(i);
            float itemWidth = ActorSizer.getWidth(item);
            // A null slot is never positioned; it only moves xPos by its cached width, or by
            // fixedItemSize, plus spacing.
            if (skipNullItems && (item == null)) {
                if (useCache && !Float.isNaN(cachedSizes.get(i, Float.NaN))) {
                    xPos += (cachedSizes.get(i) + itemSpacing) * xDir;
                } else {
                    xPos += (this.fixedItemSize + this.itemSpacing) * xDir;
                }
            } else {
                // Positions are floored to whole pixels, but xPos keeps its fractional value, so
                // rounding does not build up along the row.
                float xToSet = (float)Math.floor(xPos);
                if (reverseItems) {
                    // In reversed mode xPos marks the right edge, so the item moves left by its
                    // own width. With paddingLeft 10 and width 30, the first item lands at -40 and
                    // xPos then becomes -45.
                    xToSet -= itemWidth;
                }

                item.setX(xToSet);

                if (skipNullItems) {
                    if (useCache) {
                        // Only the first width seen for an index is stored, and the change signal
                        // fires once per newly cached index.
                        if (Float.isNaN(cachedSizes.get(i, Float.NaN))) {
                            cachedSizes.put(i, itemWidth);
                            this.changeDispatcher.dispatch((Event) null);
                        }
                    } else {
                        if (fixedItemSize >= 0) {
                            ActorSizer.setWidth(item, fixedItemSize);
                        }
                    }
                }

                xPos += (itemWidth + itemSpacing) * xDir;
                // Row height comes from the tallest item, starting from defaultCrossSize or 0.
                maxItemHeight = Math.max(maxItemHeight, ActorSizer.getHeight(item));

                if (skipNullItems) {
                    visibleItems.add(item);
                }
            }
        }
        // With skipNullItems off, the raw list, nulls included, is used for alignment.
        ArrayList<DisplayObject> items2 = (skipNullItems) ? visibleItems : items;
        // At this point we have result main (width) and cross (height) size
        float crossSize = maxItemHeight + paddingTop + paddingBottom;
        float fixedCrossSize;
        // The height is resolved before aligning, so the middle, bottom and fill placements all
        // use the final value.
        if (Float.isNaN(actualFixed)) {
            // If no fixed height is given, clamp the measured one
            fixedCrossSize = Math.min(actualMax, Math.max(actualMin, crossSize));
        } else {
            fixedCrossSize = actualFixed;
        }
        int len = items2.size();
        for (int i = 0; i < len; i++) {
            DisplayObject item = items2.get(i);
            // align item
            switch (crossAlignment) {
                case 2: // middle
                    // Centres inside the padded area: height 50, paddings 5 and 5, and item height
                    // 20 give y = 5 + (40 - 20) / 2 = 15.
                    item.setY((float) Math.floor(startPosition + paddingTop + (fixedCrossSize - paddingTop - paddingBottom - ActorSizer.getHeight(item)) / 2));
                    break;
                case 3: // bottom
                    item.setY((float)Math.floor(startPosition + fixedCrossSize - paddingBottom - ActorSizer.getHeight(item)));
                    break;
                case 4: // fill
                    item.setY((float)Math.floor(startPosition + paddingTop));
                    // Fill places the item at the top padding and stretches it to the inner
                    // height.
                    ActorSizer.setHeight(item, fixedCrossSize - paddingTop - paddingBottom);
                    break;
                default:
                    item.setY((float)Math.floor(startPosition + paddingTop));
                    break;
            }
        }
        // Removing the trailing spacing and taking the absolute value gives the same width in
        // either direction; the reversed example ends at xPos -90 and yields |-90 - 5| = 95.
        float mainSize = Math.abs(xPos + (paddingRight - itemSpacing) * xDir - startOffset);
        float fixedMainSize;
        if (Float.isNaN(measuredFixed)) {
            fixedMainSize = Math.min(measuredMax, Math.max(measuredMin, mainSize));
        } else {
            fixedMainSize = measuredFixed;
        }
        // Items shift only when the row is narrower than the resolved width; a row at or above
        // that width keeps its placement.
        if (mainSize < fixedMainSize) {
            float offset = 0.0F;
            if (mainAlignment == 7) { // right
                offset = fixedMainSize - mainSize;
            } else if (mainAlignment == 6) { // center
                // For width 200 and mainSize 95 the offset is 52.5, so an item at x 10 moves to
                // floor(62.5) = 62.
                offset = (fixedMainSize - mainSize) / 2.0F;
            }
            if (offset != 0.0F) {
                for (int i = 0; i < len; i++) {
                    DisplayObject item = items2.get(i);
                    item.setX((float) Math.floor(item.getX() + offset));
                }
            }
        }
        // Emptying the buffer here keeps no item references between calls.
        this.visibleItems.clear();
        if (result == null) {
            result = new ArrangeResult();
        }
        result.mainSize = mainSize;
        // In fill mode the reported height is the resolved one, since the items were stretched to
        // it.
        result.crossSize = (crossAlignment == 4) ? fixedCrossSize : crossSize;
        result.fixedMainSize = fixedMainSize;
        result.fixedCrossSize = fixedCrossSize;
        return result;
    }
}
