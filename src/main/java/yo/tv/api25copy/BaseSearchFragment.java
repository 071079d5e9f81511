/*
 * The setters store the provider, click listener, speech callback and title; the last two also go
 * straight to the SearchBar once it exists. onCreateView builds a vertical layout of the SearchBar
 * over a ScrollView of result views. It takes the provider's adapter and observes it, and every
 * change rebuilds all result views through each row's Presenter. The provider must be set before
 * onCreateView, which uses it without a null check. onDestroyView unregisters the observer and
 * drops resultsView, so later changes do nothing.
 */
package yo.tv.api25copy;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.SearchBar;
import android.support.v17.leanback.widget.SpeechRecognitionCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * A search screen after leanback's SearchFragment (API 25): the search bar on top, the results below. The result
 * provider hears the query as it is typed and when it is submitted, and gives the adapter of the result rows; a
 * click on a row goes to the item click listener. The views left of the text field (the speech orb as the escape
 * view, the field's container as the jump view) are exposed so a subclass can align with the field.
 */
public class BaseSearchFragment extends Fragment {

    /**
     * getResultsAdapter is called once per view creation. The two query callbacks are called on
     * each edit and on submit, and their boolean results are ignored here.
     */
    public interface SearchResultProvider {
        ObjectAdapter getResultsAdapter();

        boolean onQueryTextChange(String newQuery);

        boolean onQueryTextSubmit(String query);
    }

    private SearchResultProvider provider;
    private OnItemViewClickedListener itemClickedListener;
    private SpeechRecognitionCallback speechCallback;
    private String title;
    private SearchBar searchBar;
    private LinearLayout resultsView;
    /**
     * Kept so that onDestroyView unregisters from the same adapter it registered with.
     */
    private ObjectAdapter adapter;
    /**
     * Any data change rebuilds the whole list instead of updating single rows.
     */
    private final ObjectAdapter.DataObserver resultsObserver = new ObjectAdapter.DataObserver() {
        @Override
        public void onChanged() {
            updateResults();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        searchBar = new SearchBar(getActivity());
        // A title or speech callback set before the view existed is applied here.
        searchBar.setTitle(title);
        searchBar.setSpeechRecognitionCallback(speechCallback);
        searchBar.setSearchBarListener(new SearchBar.SearchBarListener() {
            @Override
            public void onSearchQueryChange(String query) {
                if (provider != null) provider.onQueryTextChange(query);
            }

            @Override
            public void onSearchQuerySubmit(String query) {
                if (provider != null) provider.onQueryTextSubmit(query);
            }

            @Override
            public void onKeyboardDismiss(String query) {
            }
        });
        root.addView(searchBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(getActivity());
        resultsView = new LinearLayout(getActivity());
        resultsView.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(resultsView);
        // A height of 0 with weight 1 gives the scroll view all the height left under the search
        // bar.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        adapter = provider.getResultsAdapter();
        adapter.registerObserver(resultsObserver);
        // Draws the rows already present, since the observer only hears later changes.
        updateResults();
        return root;
    }

    @Override
    public void onDestroyView() {
        // Matches the registration in onCreateView; without it the adapter would keep calling into
        // this fragment after its view is gone.
        adapter.unregisterObserver(resultsObserver);
        // A null resultsView makes updateResults do nothing until the view is made again.
        resultsView = null;
        super.onDestroyView();
    }

    private void updateResults() {
        if (resultsView == null) return;
        // Every view is rebuilt, so focus on a result is lost on each change.
        resultsView.removeAllViews();
        for (int i = 0; i < adapter.size(); i++) {
            // Each item must be a Row; any other type throws ClassCastException.
            final Row row = (Row) adapter.get(i);
            // The adapter chooses the presenter for each row, for example SearchResultPresenter.
            Presenter presenter = adapter.getPresenter(row);
            final Presenter.ViewHolder holder = presenter.onCreateViewHolder(resultsView);
            presenter.onBindViewHolder(holder, row);
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's header item is passed as the clicked item and the row as the row.
                    // The row view holder argument is null, as none exists here.
                    if (itemClickedListener != null) itemClickedListener.onItemClicked(holder, row.getHeaderItem(), null, row);
                }
            });
            resultsView.addView(holder.view);
        }
    }

    public void setSearchResultProvider(SearchResultProvider provider) {
        this.provider = provider;
    }

    public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        itemClickedListener = listener;
    }

    public void setSpeechRecognitionCallback(SpeechRecognitionCallback callback) {
        speechCallback = callback;
        // Pushed to the bar at once if the view exists; otherwise onCreateView applies it.
        if (searchBar != null) searchBar.setSpeechRecognitionCallback(callback);
    }

    public void setTitle(String title) {
        this.title = title;
        if (searchBar != null) searchBar.setTitle(title);
    }

    public Intent getRecognizerIntent() {
        // Asks for free-form speech with partial results; a set title becomes the prompt.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        if (title != null) intent.putExtra(RecognizerIntent.EXTRA_PROMPT, title);
        return intent;
    }

    /**
     * Puts the best match of a speech recognizer's result in the search bar, submitting it when asked.
     */
    public void setSearchQuery(Intent intent, boolean submit) {
        ArrayList<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // With no match, the query is left untouched.
        if (matches == null || matches.isEmpty()) return;
        // Only the first, best match is used. searchBar is dereferenced, so the view must exist
        // when this is called.
        searchBar.setSearchQuery(matches.get(0));
        if (submit) provider.onQueryTextSubmit(matches.get(0));
    }

    public SearchBar getSearchBar() {
        return searchBar;
    }

    public View getEscapeView() {
        // These depend on the SearchBar's child order, so they work only after onCreateView and
        // return other views if that layout changes.
        return searchBar.getChildAt(0);
    }

    public View getJumpView() {
        return searchBar.getChildAt(1);
    }

    public View getSearchView() {
        return ((ViewGroup) getJumpView()).getChildAt(0);
    }
}
