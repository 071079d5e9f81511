/*
 * Search field that forwards Back, pressed while the soft keyboard has the key, to one optional
 * listener with the current text. Default handling still follows.
 */
package yo.host.ui.location.organizer;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * The search field; reports Back pressed while the soft keyboard is up (which closes the keyboard
 * before the activity sees the key).
 */
public class LocationSearchEditText extends AppCompatEditText {
    private OnImeBackListener imeBackListener;

    public LocationSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEditTextImeBackListener(OnImeBackListener listener) {
        imeBackListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key-up is reported, so one press triggers the listener once. The event always
        // goes on to super, so the keyboard still closes as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null) {
            imeBackListener.onImeBack(this, getText().toString());
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public interface OnImeBackListener {
        void onImeBack(LocationSearchEditText editText, String text);
    }
}
