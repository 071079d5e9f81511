/*
 * Image button with two states, 0 showing a play icon and 1 a pause icon. Each click dispatches
 * the signal for the current state, then switches to the other state and icon. Listeners are
 * cleared from both signals when the button leaves the window.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.View;

import rs.lib.event.Signal;

import yo.app.R;

public class RadarPlayButton extends AppCompatImageButton {
    /**
     * 0 means play is shown and 1 means pause is shown.
     */
    private int actionState = 0;
    public Signal playAction = new Signal();
    public Signal pauseAction = new Signal();

    public RadarPlayButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadarPlayButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initButton();
    }

    private void initButton() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(actionState);
            }
        });
        setActionState(0);
    }

    /**
     * Works from the state before the click: state 0 dispatches play and moves to 1, state 1
     * dispatches pause and moves to 0, and any other value does nothing.
     */
    private void performAction(int actionState) {
        switch (actionState) {
            case 0:
                playAction.dispatch(null);
                setActionState(1);
                break;
            case 1:
                pauseAction.dispatch(null);
                setActionState(0);
                break;
        }
    }

    /**
     * Changes the state and icon without dispatching a signal. An unknown state is stored, but
     * resId stays 0 and the icon is left as it was.
     */
    public void setActionState(int state) {
        actionState = state;
        int resId = 0;
        switch (state) {
            case 0:
                resId = R.drawable.ic_play_circle_outline_white_v;
                break;
            case 1:
                resId = R.drawable.ic_pause_circle_outline_white_v;
                break;
        }
        if (resId == 0) return;
        setImageResource(resId);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // After a detach, a reattached button no longer notifies the earlier subscribers.
        playAction.removeAllListeners();
        pauseAction.removeAllListeners();
    }
}
