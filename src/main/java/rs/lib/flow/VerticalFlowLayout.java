/*
 * Lays out display objects in a single column, the row layout with its axes swapped. arrange
 * advances a running y position item by item. It then places each item horizontally inside the
 * clamped width, and shifts the column down when it is shorter than the resolved height. When
 * skipNullItems is set, a null entry reserves space from a per-index height cache or from
 * fixedItemSize. The result is written in width and height order, so the column's height lands in
 * crossSize.
 */
package rs.lib.flow;

import android.util.SparseArray;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.view.box.ActorSizer;

/**
 * Vertical flowing layout algorithm.
 */
public class VerticalFlowLayout implements FlowLayoutAlgorithm {

    /**
     * Height of the item at each list index, stored the first time it is measured while useCache
     * is set, and reused to reserve space for a null entry there.
     */
    SparseArray<Float> cachedSizes = new SparseArray<>();

    /**
     * Space between flowing elements.
     */
    float itemSpacing = 0;

    /**
     * Offset from top to start element flow from.
     */
    float startOffset = 0;

    /**
     * Padding on the right, added to the cross (horizontal) size.
     */
    float endPadding = 0;

    /**
     * Offset from bottom to end element flow to.
     */
    float endOffset = 0;

    /**
     * Offset from left to start item draw from.
     */
    float startPadding = 0;

    /**
     * How elements are aligned on main (vertical) axis
     */
    int mainAlignment = 1;

    /**
     * How elements are aligned on cross (horizontal) axis
     */
    int crossAlignment = 4;

    /**
     * When true, null entries reserve vertical space instead of being placed, and only non-null
     * items get cross alignment.
     */
    boolean skipNullItems = true;

    /**
     * Turns on cachedSizes; when off, fixedItemSize is forced on each item's height instead.
     */
    boolean useCache = false;

    /**
     * Initial widest-item value when skipNullItems is set; with no items the column width is this
     * value plus startPadding and endPadding.
     */
    float defaultCrossSize = -1.0F;

    /**
     * Height forced on placed items when the cache is off, unless negative; null entries without a
     * cached height always advance by this value plus spacing.
     */
    float fixedItemSize = -1.0F;

    int defaultAlignment = 2;

    /**
     * Buffer of non-null items, filled and emptied within each arrange call.
     */
    private ArrayList<DisplayObject> visibleItems = new ArrayList<DisplayObject>();

    public Signal changeDispatcher = new Signal();

    /**
     * Setters return early on an unchanged value, so changeDispatcher fires only on real changes.
     */
    public void setItemSpacing (float value) {
        if (this.itemSpacing == value) {
            return;
        }
        this.itemSpacing = value;
        changeDispatcher.dispatch((Event) null);
    }

    public void setStartOffset (float value) {
        if (this.startOffset == value) {
            return;
        }
        this.startOffset = value;
        changeDispatcher.dispatch((Event) null);
    }

    public void setEndOffset (float value) {
        if (this.endOffset == value) {
            return;
        }
        this.endOffset = value;
        changeDispatcher.dispatch((Event) null);
    }

    public void setStartPadding (float value) {
        if (this.startPadding == value) {
            return;
        }
        this.startPadding = value;
        changeDispatcher.dispatch((Event) null);
    }

    /**
     * The same space on all four sides: the paddings left and right, the offsets top and bottom.
     */
    public void setPadding (float value) {
        // The fields are written directly, so exactly one change event fires, even when nothing
        // changed; endPadding has no other setter here.
        this.startPadding = value;
        this.endPadding = value;
        this.startOffset = value;
        this.endOffset = value;
        changeDispatcher.dispatch((Event) null);
    }

    /**
     * Codes: 3 bottom, 2 middle, anything else top; used only when the column is shorter than the
     * resolved height.
     */
    public void setMainAlignment (int value) {
        if (this.mainAlignment == value) {
            return;
        }
        this.mainAlignment = value;
        changeDispatcher.dispatch((Event) null);
    }

    /**
     * Codes: 5 center, 6 right, 7 fill (width stretched), anything else left.
     */
    public void setCrossAlignment (int value) {
        if (this.crossAlignment == value) {
            return;
        }
        this.crossAlignment = value;
        changeDispatcher.dispatch((Event) null);
    }

    /**
     * Example with no bounds, startOffset and endOffset 10, spacing 5 and heights 20 and 30: items
     * land at y 10 and 35, yPos ends at 70, and mainSize is 70 - 5 + 10 = 75.
     */
    @Override
    public ArrangeResult arrange(ArrayList<DisplayObject> items, LayoutBounds bounds, ArrangeResult result) {
        // This local startOffset is bounds.x and hides the field of the same name, which the
        // method reads as this.startOffset for the top offset.
        float startOffset = (bounds != null) ? bounds.x : 0;
        float startPosition = (bounds != null) ? bounds.y : 0;
        float measuredMin = (bounds != null) ? bounds.minWidth : 0;
        float actualMin = (bounds != null) ? bounds.minHeight : 0;
        float measuredMax = (bounds != null) ? bounds.maxWidth : Float.POSITIVE_INFINITY;
        float actualMax = (bounds != null) ? bounds.maxHeight : Float.POSITIVE_INFINITY;
        float measuredFixed = (bounds != null) ? bounds.width : Float.NaN;
        float actualFixed = (bounds != null) ? bounds.height : Float.NaN;

        this.visibleItems.clear();
        // Cross size (width) starts from the default cross size when skipping null items; padding is added later.
        float maxCrossSize = (this.skipNullItems) ?  defaultCrossSize : 0;
        float maxItemWidth = maxCrossSize;
        float yPos = this.startOffset + startPosition;
        int numItems = items.size();
        for (int i = 0; i < numItems; i++) {
            DisplayObject item = items.get(i);
            // A null slot moves yPos by its cached height, or by fixedItemSize, plus spacing, and
            // is never positioned.
            if (this.skipNullItems && (item == null)) {
                if (useCache && !Float.isNaN(cachedSizes.get(i, Float.NaN))) {
                    yPos += cachedSizes.get(i) + this.itemSpacing;
                } else {
                    yPos += this.fixedItemSize + this.itemSpacing;
                }
            } else {
                // Floored to whole pixels, while yPos keeps its fractional value.
                item.setY((float)Math.floor(yPos));
                if (this.skipNullItems) {
                    if (this.useCache) {
                        // Stores only the first height measured for each index and signals once
                        // for it.
                        if (Float.isNaN(cachedSizes.get(i, Float.NaN))) {
                            cachedSizes.put(i, ActorSizer.getHeight(item));
                            changeDispatcher.dispatch((Event) null);
                        }
                    }
                    else {
                        if (this.fixedItemSize >= 0){
                            ActorSizer.setHeight(item, this.fixedItemSize);
                        }
                    }
                }
                // The advance reads the height after any fixedItemSize has been applied.
                yPos += ActorSizer.getHeight(item) + this.itemSpacing;
                maxItemWidth = Math.max(maxItemWidth, ActorSizer.getWidth(item));
                if (this.skipNullItems) {
                    this.visibleItems.add(item);
                }
            }
        }
        // Without skipNullItems, the raw list, nulls included, is aligned.
        ArrayList<DisplayObject> items2 = (skipNullItems) ? visibleItems : items;
        // At this point we have result main (height) and cross (width) size
        float crossSize = maxItemWidth + this.startPadding + this.endPadding;
        // The width is clamped by the width bounds unless bounds.width fixes it.
        float fixedCrossSize = (Float.isNaN(measuredFixed)) ? Math.min(measuredMax, Math.max(measuredMin, crossSize)) : measuredFixed;
        int len = items2.size();
        for (int i = 0; i < len; i++) {
            DisplayObject item = items2.get(i);
            // align item
            switch (crossAlignment) {
                case 5: // center
                    // With width 100, paddings 5 and 5, and item width 40: x = 5 + (90 - 40) / 2 =
                    // 30.
                    item.setX((float) Math.floor(startOffset + this.startPadding +
                            (fixedCrossSize - this.startPadding - this.endPadding - ActorSizer.getWidth(item)) / 2));
                    break;
                case 6: // right
                    item.setX((float) Math.floor(startOffset + fixedCrossSize - this.endPadding - ActorSizer.getWidth(item)));
                    break;
                case 7: // fill
                    // Fill places the item at the left padding and stretches it to the inner
                    // width.
                    item.setX((float) Math.floor(this.startPadding + startOffset));
                    ActorSizer.setWidth(item, fixedCrossSize - this.startPadding - this.endPadding);
                    break;
                default:
                    item.setX((float) Math.floor(this.startPadding + startOffset));
                    break;
            }
        }
        // Drops the last spacing and adds the bottom offset, measured from bounds.y.
        float mainSize = yPos - this.itemSpacing + this.endOffset - startPosition;
        float fixedMainSize = (Float.isNaN(actualFixed)) ? Math.min(actualMax, Math.max(actualMin, mainSize)) : actualFixed;
        // Items move only when the column is shorter than the resolved height.
        if (mainSize < fixedMainSize) {
            float offset = 0;
            if (this.mainAlignment == 3) { // bottom
                offset = fixedMainSize - mainSize;
            } else if (this.mainAlignment == 2) { // middle
                offset = (fixedMainSize - mainSize) / 2;
            }
            if (offset != 0) {
                for (int i = 0; i < len; i++) {
                    DisplayObject item = items2.get(i);
                    item.setY((float)Math.floor(item.getY() + offset));
                }
            }
        }
        this.visibleItems.clear();
        if (result == null) {
            result = new ArrangeResult();
        }
        // ArrangeResult is in width and height order, so the column's width goes to mainSize (the
        // resolved width in fill mode) and its height goes to crossSize.
        result.mainSize = (crossAlignment == 7) ? fixedCrossSize : crossSize;
        result.crossSize = mainSize;
        result.fixedMainSize = fixedCrossSize;
        result.fixedCrossSize = fixedMainSize;
        return result;
    }
}
