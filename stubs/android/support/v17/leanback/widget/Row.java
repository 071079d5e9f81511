// Replacement of the leanback library's Row (com.android.support:leanback-v17), which is not served here:
// one row of a list, with its header item. Only the members the TV code uses.
package android.support.v17.leanback.widget;

public class Row {
    private final HeaderItem headerItem;

    public Row(HeaderItem headerItem) {
        this.headerItem = headerItem;
    }

    public final HeaderItem getHeaderItem() {
        return headerItem;
    }
}
