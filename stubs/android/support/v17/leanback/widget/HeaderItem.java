// Replacement of the leanback library's HeaderItem (com.android.support:leanback-v17), which is not served here:
// the title of a row. Only the members the TV code uses.
package android.support.v17.leanback.widget;

public class HeaderItem {
    private final String name;

    public HeaderItem(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }
}
