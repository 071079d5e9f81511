// Replacement of the leanback library's Presenter (com.android.support:leanback-v17), which is not served here:
// makes the view of an item and binds the item to it. Only the members the TV code uses.
package android.support.v17.leanback.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * No abstract onUnbindViewHolder, which the library's Presenter requires.
 */
public abstract class Presenter {

    public static class ViewHolder {
        public final View view;

        public ViewHolder(View view) {
            this.view = view;
        }
    }

    public abstract ViewHolder onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(ViewHolder viewHolder, Object item);
}
