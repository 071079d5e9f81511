/*
 * Sets a ListView's height to fit all of its rows by measuring each adapter row and adding the
 * padding and the dividers.
 */
package yo.lib.android.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewUtils {

    public static void measureListHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < adapter.getCount(); i++) {
            View adapterItem = adapter.getView(i, null, listView);
            if (adapterItem instanceof ViewGroup) {
                adapterItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // A zero spec means UNSPECIFIED in both directions, so each row reports its natural
            // height.
            adapterItem.measure(0, 0);
            totalHeight += adapterItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // For example, three rows of 40 px with 8 px top and bottom padding and a 1 px divider
        // give 16 + 120 + 2 = 138.
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

}
