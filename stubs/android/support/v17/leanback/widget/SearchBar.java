// Replacement of the leanback library's SearchBar (com.android.support:leanback-v17), which is not served here:
// the speech orb and the text field of a search screen. Typing reports the query as it changes, the keyboard's
// search/done action (or Enter) submits it, and a click on the orb asks the speech callback for voice input.
// Only the members the TV code uses.
package android.support.v17.leanback.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchBar extends LinearLayout {

    public interface SearchBarListener {
        void onSearchQueryChange(String query);

        void onSearchQuerySubmit(String query);

        void onKeyboardDismiss(String query);
    }

    private final EditText editText;
    private SearchBarListener listener;
    private SpeechRecognitionCallback speechCallback;

    public SearchBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        ImageButton orb = new ImageButton(context);
        orb.setImageResource(android.R.drawable.ic_btn_speak_now);
        orb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (speechCallback != null) speechCallback.recognizeSpeech();
            }
        });
        addView(orb);
        LinearLayout items = new LinearLayout(context);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) listener.onSearchQueryChange(s.toString());
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any action id submits here, and onKeyboardDismiss is never called; the library
                // tells a search from a dismissal by the action id.
                if (listener == null) return false;
                listener.onSearchQuerySubmit(v.getText().toString());
                return true;
            }
        });
        items.addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(items, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setSearchBarListener(SearchBarListener listener) {
        this.listener = listener;
    }

    public void setSearchQuery(String query) {
        editText.setText(query);
        editText.setSelection(editText.getText().length());
    }

    public void setTitle(String title) {
        editText.setHint(title);
    }

    public void setSpeechRecognitionCallback(SpeechRecognitionCallback callback) {
        speechCallback = callback;
    }
}
