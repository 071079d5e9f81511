/*
 * Makes one focusable LocationSearchResultTextView per row and binds the row header's name as its
 * text. BaseSearchFragment calls these two methods in that order for each result row.
 */
package yo.tv;

import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows a row of the location search results as its title, in a label that grows while it has the focus.
 */
public class SearchResultPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        LocationSearchResultTextView view = new LocationSearchResultTextView(parent.getContext(), null);
        // Focusable so the D-pad can reach each result. BaseSearchFragment sets the click listener
        // later.
        view.setFocusable(true);
        view.setTextSize(22);
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus is copied into the selected state, which is the state the label's growth
                // follows.
                v.setSelected(hasFocus);
            }
        });
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((LocationSearchResultTextView) viewHolder.view).setText(((Row) item).getHeaderItem().getName());
    }
}
