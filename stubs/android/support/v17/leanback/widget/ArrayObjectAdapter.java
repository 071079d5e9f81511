// Replacement of the leanback library's ArrayObjectAdapter (com.android.support:leanback-v17), which is not served
// here: an ObjectAdapter over a list. Only the members the TV code uses.
package android.support.v17.leanback.widget;

import java.util.ArrayList;

public class ArrayObjectAdapter extends ObjectAdapter {
    private final ArrayList<Object> items = new ArrayList<>();

    public ArrayObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Object get(int position) {
        return items.get(position);
    }

    public void add(Object item) {
        items.add(item);
        // This stub reports a general change, where the library reports one item inserted at the
        // end.
        notifyChanged();
    }

    public void clear() {
        if (items.isEmpty()) return;
        items.clear();
        notifyChanged();
    }
}
