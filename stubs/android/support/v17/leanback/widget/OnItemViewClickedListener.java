// Replacement of the leanback library's OnItemViewClickedListener (com.android.support:leanback-v17), which is not
// served here: told when an item of a row is clicked.
package android.support.v17.leanback.widget;

public interface OnItemViewClickedListener {
    /**
     * The row is typed Object here; the library's listener types it Row.
     */
    void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Object row);
}
