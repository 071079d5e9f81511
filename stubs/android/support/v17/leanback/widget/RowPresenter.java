// Replacement of the leanback library's RowPresenter (com.android.support:leanback-v17), which is not served here.
// Only its view holder type, which the item click listener names.
package android.support.v17.leanback.widget;

import android.view.View;

public abstract class RowPresenter extends Presenter {

    public static class ViewHolder extends Presenter.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }
}
