/*
 * An ArrayAdapter over fixed title and value pairs, for simple pick lists.
 */
package yo.host.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * A list of titled values, each row showing its title.
 */
public class SimpleListAdapter extends ArrayAdapter<SimpleListAdapter.Item> {
    public SimpleListAdapter(Context context, int layoutId, int textViewId, Item[] items) {
        super(context, layoutId, textViewId, items);
    }

    public static class Item {
        public final String title;
        public final String value;

        public Item(String title, String value) {
            this.title = title;
            this.value = value;
        }

        /**
         * ArrayAdapter fills the row's text view with toString(), so the title shows and the value
         * stays hidden for the caller to read back.
         */
        @Override
        public String toString() {
            return title;
        }
    }
}
