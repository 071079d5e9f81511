/*
 * A search bar view with a text editor, back, voice and clear buttons, and a results area that
 * switches among a suggestion list, progress, error and no-results sections. initViews must run
 * first, because it looks up every child view and wires all listeners. User actions leave the view
 * through the public Signal fields, and the caller feeds results back with showSuggestions,
 * updateItems, showError and showNoResults. setState keeps exactly one of four section layouts,
 * and the suggestion list is driven by an inner adapter whose items can be swiped away. The
 * editorFocused flag is shared by the focus, IME-back, keyboard and scroll handlers.
 */
package yo.host.ui.location.organizer;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.lib.android.util.ViewUtils;

public class LocationSearchView extends RelativeLayout {
    private LayoutInflater inflater;
    private View backButton;
    private LocationSearchEditText searchEditor;
    private ItemTouchHelper itemTouchHelper;
    private View voiceButton;
    private View clearButton;
    private RecyclerView suggestionList;
    private View suggestionsSection;
    private View progressSection;
    private View errorSection;
    private TextView errorMessage;
    private View noResultsSection;
    /**
     * Set only by initViews; isInitialized lets callers check it before calling methods that
     * dereference the child-view fields, which stay null until then.
     */
    private boolean initialized;
    private View separator;
    private View hintSection;
    private TextView noResultsMessage;

    public LocationSearchView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocationSearchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must run once the layout's children exist, since every lookup is findViewById on this view;
     * before it runs, any method that touches a child view throws NullPointerException.
     */
    public void initViews() {
        initialized = true;

        separator = findViewById(R.id.separator);

        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Returning true consumes every touch that reaches this layout itself, so taps on empty
        // areas stop here instead of passing to views behind the search panel.
        OnTouchListener l = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                logDebug("onTouch: intercepting");
                return true;
            }
        };

        // layout
        setOnTouchListener(l);

        hintSection = findViewById(R.id.hint_section);

        // search editor
        searchEditor = (LocationSearchEditText) findViewById(R.id.editor);
        searchEditor.setHint(RsLocale.localize("Location Search"));
        // IME back closes the keyboard while the editor may keep focus, so the flag is cleared
        // here; later hideKeyboard(true) calls and the scroll-drag handler then skip the editor.
        searchEditor.setOnEditTextImeBackListener(new LocationSearchEditText.OnImeBackListener() {
            @Override
            public void onImeBack(LocationSearchEditText editText, String text) {
                Logger.log("Back pressed");
                editorFocused = false;
            }
        });
        // A tap marks the editor focused again, for example after IME back cleared the flag while
        // focus stayed on the editor.
        searchEditor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editorFocused = true;
            }
        });
        searchEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text swaps the voice button for the clear button; empty text shows
                // voice only if voiceEnabled. Any edit also hides the hint, and the one shared
                // queryEvent is overwritten and dispatched on every change.
                boolean haveText = s.length() > 0;
                if (haveText) {
                    showClearButton();
                } else {
                    updateVoiceVisibility();
                }
                hintSection.setVisibility(GONE);
                queryEvent.query = s.toString();
                queryChanged.dispatch(queryEvent);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled: the text is trimmed, a null text
                // becomes "", and the action is consumed. Returning false for other actions lets
                // the editor's default handling run.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    SearchEvent e = new SearchEvent();
                    e.query = searchEditor.getText() == null ? "" : searchEditor.getText().toString().trim();
                    searchSubmitted.dispatch(e);
                    return true;
                }

                // Return false if you have not consumed the action.
                return false;
            }
        });

        searchEditor.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // suppressFocus is true only inside requestEditorFocus(true), so focus gained
                // there opens no keyboard. Focus loss calls hideKeyboard(false), which returns at
                // once, so it neither hides the keyboard nor clears editorFocused.
                if (suppressFocus) return;
                if (hasFocus) {
                    showKeyboard();
                } else {
                    hideKeyboard(false);
                }
            }
        });

        // back button
        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                backClicked.dispatch(null);
            }
        });
        // Mirrors the back arrow horizontally when the resources mark the layout as right-to-left.
        if (getContext().getResources().getBoolean(R.bool.is_rtl)) {
            backButton.setRotationY(180);
        }

        voiceButton = findViewById(R.id.voice_button);
        voiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                voiceClicked.dispatch(null);

            }
        });

        // clear button
        clearButton = findViewById(R.id.clear_button);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: the state returns to normal first, then emptying the text fires
                // onTextChanged, so queryChanged is dispatched with "" before clearClicked.
                setState(STATE_NORMAL);
                resetEditor();
                clearClicked.dispatch(null);
            }
        });

        // suggestions list
        suggestionsSection = findViewById(R.id.suggestions_section);
        suggestionList = (RecyclerView) findViewById(R.id.suggestion_list);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        suggestionList.setLayoutManager(llm);

        // Drag flags are 0 and onMove returns false, so rows can be swiped left or right but never
        // reordered by dragging.
        ItemTouchHelper.SimpleCallback cb = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // NO_POSITION means the holder is no longer bound to a valid adapter position, so
                // the swipe is ignored.
                int position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                SuggestionsAdapter adapter = (SuggestionsAdapter) suggestionList.getAdapter();
                List<LocationSearchItem> items = adapter.items;
                // A position past the end means the list shrank under the swiped holder; tests
                // fail loudly, otherwise the case is reported to analytics and nothing is removed.
                if (position > (items.size() - 1)) {
                    String message = String.format("Removing item that does NOT exist anymore: %d count %d", position, items.size());
                    if (Logger.testMode) {
                        throw  new RuntimeException(message);
                    } else {
                        Logger.analyticsAssertLabeled("Recent remove problem", message);
                    }

                    return;
                }
                // itemRemoved fires before the local removal, so listeners receive the position
                // while the list still holds the item. The adapter keeps the caller's list by
                // reference, so the removal also changes that list.
                ItemRemoveEvent e = new ItemRemoveEvent();
                e.position = position;
                itemRemoved.dispatch(e);
                items.remove(position);
                adapter.notifyItemRemoved(position);
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // The cast holds because the adapter creates only SuggestionViewHolder. Returning
                // 0 disables swiping for holders built as not swipeable, that is all but view type
                // 1.
                if (!((SuggestionViewHolder)viewHolder).swipeable) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }
        };
        itemTouchHelper = new ItemTouchHelper(cb);
        itemTouchHelper.attachToRecyclerView(suggestionList);

        suggestionList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // When a drag starts, the keyboard is hidden and focus cleared, but only if the
                // editor is marked focused.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        if (!editorFocused) return;
                        hideKeyboard(true);
                        break;
                }
            }
        });

        progressSection = findViewById(R.id.progress_section);
        errorSection = findViewById(R.id.error_section);
        Button retry = (Button) findViewById(R.id.retry_button);
        retry.setText(RsLocale.localize("Retry"));
        retry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                retryClicked.dispatch(null);
            }
        });
        errorMessage = (TextView) findViewById(R.id.erro_message);
        errorMessage.setText(RsLocale.localize("Error"));
        noResultsSection = findViewById(R.id.no_results_section);
        noResultsMessage = (TextView) noResultsSection.findViewById(R.id.message);
    }

    /**
     * The only values setState accepts; any other value throws.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_PROGRESS = 1;
    private static final int STATE_ERROR = 2;
    private static final int STATE_NO_RESULTS = 3;

    /**
     * queryChanged, searchSubmitted, itemClicked, infoClicked, iconClicked and itemRemoved carry
     * the matching event classes below; the other signals dispatch null.
     */
    public Signal backClicked = new Signal();
    public Signal queryChanged = new Signal();
    public Signal itemClicked = new Signal();
    public Signal infoClicked = new Signal();
    public Signal searchSubmitted = new Signal();
    public Signal voiceClicked = new Signal();
    public Signal clearClicked = new Signal();
    public Signal retryClicked = new Signal();
    public Signal iconClicked = new Signal();
    public Signal useCurrentClicked = new Signal();
    public Signal itemRemoved = new Signal();

    /**
     * One instance is reused for every text change, so its query always holds the latest text.
     */
    private final QueryChangeEvent queryEvent = new QueryChangeEvent();

    /**
     * Starts as NORMAL whatever the layout's initial visibilities are; since setState returns
     * early on an unchanged state, a first setState(STATE_NORMAL) changes no view.
     */
    private int state = STATE_NORMAL;
    private boolean editorFocused;
    private boolean voiceEnabled;
    private boolean suppressFocus;

    /**
     * Asks the input method to show the keyboard for the editor and marks it focused; it does not
     * request focus itself.
     */
    public void showKeyboard() {
        CoreUtil.assertMainThread();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditor, 0);
        editorFocused = true;
    }

    /**
     * Does nothing unless both clearFocus is true and the editor is marked focused; otherwise it
     * clears focus, hides the keyboard through the editor's window token and resets the flag.
     */
    private void hideKeyboard(boolean clearFocus) {
        if (!clearFocus) return;
        if (!editorFocused) return;
        searchEditor.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditor.getWindowToken(), 0);
        editorFocused = false;
    }

    private void resetEditor() {
        updateVoiceVisibility();
        // Setting the text to empty fires onTextChanged, which applies the same voice visibility
        // again, so the voice button is shown only when voice is enabled.
        searchEditor.setText("");
    }

    /**
     * The clear and voice buttons share one slot and are toggled as a pair, so at most one of them
     * is shown by these helpers.
     */
    private void showClearButton() {
        voiceButton.setVisibility(GONE);
        clearButton.setVisibility(VISIBLE);
    }

    private void showVoiceButton() {
        voiceButton.setVisibility(VISIBLE);
        clearButton.setVisibility(GONE);
    }

    /**
     * Emptying the text fires onTextChanged, which dispatches queryChanged with "" and hides the
     * hint. setState may return early if already normal, so suggestions and separator are hidden
     * explicitly afterwards.
     */
    public void reset() {
        CoreUtil.assertMainThread();
        hideKeyboard(true);
        searchEditor.setText("");
        setState(STATE_NORMAL);
        suggestionsSection.setVisibility(GONE);
        separator.setVisibility(GONE);
        updateVoiceVisibility();
    }

    private void updateVoiceVisibility() {
        voiceButton.setVisibility(voiceEnabled ? VISIBLE : GONE);
        clearButton.setVisibility(GONE);
    }

    /**
     * The focus listener runs during requestFocus, so suppressFocus covers only that call and is
     * reset right after. If the editor already has focus, no focus change fires.
     */
    public void requestEditorFocus(boolean suppress) {
        suppressFocus = suppress;
        CoreUtil.assertMainThread();
        searchEditor.requestFocus();
        suppressFocus = false;
    }

    public void refreshItem(int position) {
        CoreUtil.assertMainThread();
        suggestionList.getAdapter().notifyItemChanged(position);
    }

    /**
     * A new adapter is built only when none exists or updateAdapter is true; otherwise the items
     * argument is ignored and no change is notified. Only suggestion and separator visibility
     * change, and state is left as it is.
     */
    public void showSuggestions(List<LocationSearchItem> items, boolean updateAdapter) {
        CoreUtil.assertMainThread();
        SuggestionsAdapter adapter = (SuggestionsAdapter) suggestionList.getAdapter();
        if (adapter == null || updateAdapter) {
            adapter = new SuggestionsAdapter(items);
            suggestionList.setAdapter(adapter);


        }
        suggestionsSection.setVisibility(View.VISIBLE);
        separator.setVisibility(VISIBLE);
    }

    public void hideSuggestions() {
        CoreUtil.assertMainThread();
        suggestionsSection.setVisibility(View.GONE);
    }

    /**
     * voiceEnabled is read again by updateVoiceVisibility whenever the text becomes empty or the
     * editor is reset.
     */
    public void setVoiceEnabled(boolean turn) {
        CoreUtil.assertMainThread();
        voiceEnabled = turn;
        voiceButton.setVisibility(turn ? VISIBLE : GONE);
    }

    /**
     * s must be non-null, since its length is read. Setting the text fires onTextChanged and thus
     * queryChanged; for non-empty text the caret is moved to the end.
     */
    public void setText(String s) {
        CoreUtil.assertMainThread();
        searchEditor.setText(s);
        if (s.length() > 0) {
            searchEditor.setSelection(searchEditor.getText().length());
        }
    }

    public void showError(String errorText) {
        CoreUtil.assertMainThread();
        errorMessage.setText(errorText);
        setState(STATE_ERROR);
    }

    public void showNoResults(String message) {
        CoreUtil.assertMainThread();
        noResultsMessage.setText(message);
        setState(STATE_NO_RESULTS);
    }

    /**
     * Needs an adapter from an earlier showSuggestions call. The list reference is replaced
     * without notifying the adapter, so rows change only when notified or rebound.
     */
    public void updateItems(List<LocationSearchItem> items) {
        CoreUtil.assertMainThread();
        SuggestionsAdapter adapter = (SuggestionsAdapter) suggestionList.getAdapter();
        adapter.setItems(items);
    }

    /**
     * Only notifies the adapter; the list must already hold the items in their moved order.
     */
    public void moveItem(int position, int target) {
        CoreUtil.assertMainThread();
        suggestionList.getAdapter().notifyItemMoved(position, target);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The hint stays until the next text change or any setState call, both of which hide it.
     */
    public void showHint(String hintText) {
        hintSection.setVisibility(VISIBLE);
        TextView hintTextView = (TextView) hintSection.findViewById(R.id.hint);
        hintTextView.setText(hintText);
    }

    /**
     * Removes listeners from all eleven signals this view declares.
     */
    public void clearListeners() {
        backClicked.removeAllListeners();
        itemClicked.removeAllListeners();
        infoClicked.removeAllListeners();
        queryChanged.removeAllListeners();
        searchSubmitted.removeAllListeners();
        voiceClicked.removeAllListeners();
        clearClicked.removeAllListeners();
        retryClicked.removeAllListeners();
        iconClicked.removeAllListeners();
        useCurrentClicked.removeAllListeners();
        itemRemoved.removeAllListeners();
    }

    /**
     * Each state sets all six sections: NORMAL hides them all, and each other state shows its one
     * section plus the separator. For example, from PROGRESS, setState(STATE_ERROR) shows the
     * error section, hides progress and stores 2; a second showError then only updates the message
     * text.
     */
    public void setState(int newState) {
        logDebug("setSubscriptionState: current=%d, new=%d", state, newState);
        CoreUtil.assertMainThread();

        if (state == newState) return;

        switch (newState) {
            case STATE_NORMAL:
                errorSection.setVisibility(GONE);
                progressSection.setVisibility(GONE);
                noResultsSection.setVisibility(GONE);
                suggestionsSection.setVisibility(GONE);
                hintSection.setVisibility(GONE);
                separator.setVisibility(GONE);
                break;
            case STATE_PROGRESS:
                errorSection.setVisibility(GONE);
                progressSection.setVisibility(VISIBLE);
                noResultsSection.setVisibility(GONE);
                suggestionsSection.setVisibility(GONE);
                hintSection.setVisibility(GONE);
                separator.setVisibility(VISIBLE);
                break;
            case STATE_ERROR:
                errorSection.setVisibility(VISIBLE);
                progressSection.setVisibility(GONE);
                noResultsSection.setVisibility(GONE);
                suggestionsSection.setVisibility(GONE);
                hintSection.setVisibility(GONE);
                separator.setVisibility(VISIBLE);
                break;
            case STATE_NO_RESULTS:
                errorSection.setVisibility(GONE);
                progressSection.setVisibility(GONE);
                noResultsSection.setVisibility(VISIBLE);
                suggestionsSection.setVisibility(GONE);
                hintSection.setVisibility(GONE);
                separator.setVisibility(VISIBLE);
                break;
            default:
                throw new IllegalArgumentException("Unknown state " + newState);
        }
        state = newState;
    }

    /**
     * Returns a read-only view over the adapter's own list, so later swipe removals show through;
     * with no adapter it returns an empty list.
     */
    public List<LocationSearchItem> getItems() {
        SuggestionsAdapter adapter = (SuggestionsAdapter) suggestionList.getAdapter();
        if (adapter == null) return Collections.emptyList();
        return Collections.unmodifiableList(adapter.items);
    }

    public boolean isEditorFocused() {
        return editorFocused;
    }

    /**
     * Every event class here uses the same "change" type name, so listeners tell them apart by the
     * signal they subscribe to and the event class.
     */
    public static class QueryChangeEvent extends Event {
        public String query;

        public QueryChangeEvent() {
            super("change");
        }
    }

    public static class ItemClickEvent extends Event {
        public LocationSearchItem item;

        public ItemClickEvent() {
            super("change");
        }
    }

    public static class SearchEvent extends Event {
        public String query;

        public SearchEvent() {
            super("change");
        }
    }

    public static class InfoClickEvent extends Event {
        public LocationSearchItem item;

        public InfoClickEvent() {
            super("change");
        }
    }

    public static class IconClickEvent extends Event {
        public LocationSearchItem item;

        public IconClickEvent() {
            super("change");
        }
    }

    public static class ItemRemoveEvent extends Event {
        public int position;

        public ItemRemoveEvent() {
            super("change");
        }
    }

    /**
     * Keeps the given list by reference, so the caller's list and this adapter share removals and
     * reads.
     */
    private class SuggestionsAdapter extends RecyclerView.Adapter <SuggestionViewHolder> {
        private List<LocationSearchItem> items;

        private SuggestionsAdapter(List<LocationSearchItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // visible is checked first, so an item both visible and failed gets type 0. Type 0
            // uses the home layout, types 1 and 2 the recent layout, and only type 1 holders can
            // be swiped.
            LocationSearchItem item = items.get(position);
            if (item.visible) {
                return 0;
            } else if (item.failed) {
                return 1;
            }
            return 2;
        }

        @Override
        public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            boolean home = viewType == 0;
            boolean swipeable = viewType == 1;
            int layoutId = home ? R.layout.location_search_home_item : R.layout.location_search_recent_item;
            View v = inflater.inflate(layoutId, parent, false);
            return new SuggestionViewHolder(v, swipeable);
        }
        
        @Override
        public void onBindViewHolder(SuggestionViewHolder holder, int position) {
            holder.bind(position, items.get(position));
        }

        public void setItems(List<LocationSearchItem> items) {
            this.items = items;
        }
    }

    private class SuggestionViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final ImageView iconView;
        private final View infoButton;
        private final TextView summaryView;
        private final ProgressBar progressBar;
        private final Button useCurrentButton;
        private final View useCurrentContainer;
        public boolean swipeable;

        public SuggestionViewHolder(View rootView, boolean swipeable) {
            super(rootView);
            titleView = (TextView) rootView.findViewById(R.id.title);
            iconView = (ImageView) rootView.findViewById(R.id.icon);
            infoButton = rootView.findViewById(R.id.info_button);
            summaryView = (TextView) rootView.findViewById(R.id.summary);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
            useCurrentButton = (Button) rootView.findViewById(R.id.use_current_button);
            useCurrentContainer = rootView.findViewById(R.id.use_current_button_container);

            this.swipeable = swipeable;
        }

        /**
         * Holders are recycled, so every listener and visibility is set again on each bind to drop
         * state from the previous item.
         */
        public void bind(int position, final LocationSearchItem item) {
            boolean visible = item.visible;

            titleView.setText(item.name);

            boolean current = item.editable;
            // The icon shows only for a non-zero iconRes on a non-editable item, and becomes
            // clickable only when the item is also current.
            boolean showIcon = item.iconRes != 0 && !current;
            iconView.setVisibility(showIcon ? VISIBLE : GONE);
            if (showIcon) {
                iconView.setImageResource(item.iconRes);
            }
            infoButton.setVisibility(item.selected ? VISIBLE : GONE);
            infoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    InfoClickEvent e = new InfoClickEvent();
                    e.item = item;
                    infoClicked.dispatch(e);
                }
            });

            if (showIcon && item.current) {
                iconView.setEnabled(true);
                iconView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IconClickEvent e = new IconClickEvent();
                        e.item = item;
                        iconClicked.dispatch(e);
                    }
                });
            } else {
                iconView.setEnabled(false);
                iconView.setOnClickListener(null);
            }

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemClickEvent e = new ItemClickEvent();
                    e.item = item;
                    itemClicked.dispatch(e);
                }
            });

            // The summary line shows the country code and is hidden when it is null or empty.
            boolean hasSummary = !TextUtils.isEmpty(item.countryCode);
            boolean showUseButton = visible && item.removable;

            summaryView.setVisibility(hasSummary ? VISIBLE : GONE);
            if (hasSummary) {
                summaryView.setText(item.countryCode);
            }

            // Visible items are always view type 0, so only home-layout holders get their progress
            // bar and use-current button updated here; recent-layout holders are left as inflated.
            if (visible) {
                progressBar.setVisibility(current ? VISIBLE : GONE);
                useCurrentButton.setVisibility(item.removable ? VISIBLE : GONE);
            }

            // item.count is used as the left drawable resource id, where 0 means none. Side
            // padding is double_content_margin, or 64 dp each side while the item is loading.
            if (showUseButton) {
                useCurrentButton.setCompoundDrawablesWithIntrinsicBounds(item.count, 0, 0, 0);
                int padding = getContext().getResources().getDimensionPixelSize(R.dimen.double_content_margin);
                if (item.loading) {
                    padding = ViewUtils.dpToPx(getContext(), 64);
                }
                useCurrentButton.setPadding(padding, 0, padding, 0);
                useCurrentButton.setText(item.description);
                useCurrentButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        useCurrentClicked.dispatch(null);
                    }
                });
            }
        }
    }

    // Debug logging hook; intentionally does nothing.
    private void logDebug(String pattern, Object... args) {
    }
}
