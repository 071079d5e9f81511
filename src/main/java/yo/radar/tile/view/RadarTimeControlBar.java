/*
 * Lays out a play button and a TimeLineSeekBar in a horizontal row, and lets touches that land
 * around the seek bar's track drive it. When interceptEnabled is set, onInterceptTouchEvent claims
 * a down inside that area and sets touchActive. The rest of the gesture then reaches this view's
 * own onTouch, which turns it into beginTracking, seekToTouch and endTracking calls on the seek
 * bar. An up, inside the area or not, clears touchActive and ends tracking.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import yo.app.R;
import yo.radar.util.AppConfig;
import yo.radar.util.Logger;

/**
 * Container for time control seek bar and play button.
 */

public class RadarTimeControlBar extends LinearLayout implements View.OnTouchListener {
    public static final String tag = AppConfig.LOG_TAG + "::RadarTimeControlBar";
    private ViewGroup seekBarSection;
    private TimeLineSeekBar seekBar;
    private RadarPlayButton playButton;

    /**
     * True from a down claimed in onInterceptTouchEvent until the gesture ends.
     */
    private boolean touchActive = false;
    private boolean interceptEnabled = false;

    public RadarTimeControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TimeLineSeekBar getSeekBar() {
        return seekBar;
    }

    private void initViews() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        LayoutInflater.from(getContext()).inflate(R.layout.view_radar_time_control_bar, this, true);
        playButton = (RadarPlayButton) findViewById(R.id.btn_action);
        seekBar = (TimeLineSeekBar) findViewById(R.id.sb_current_time);
        seekBarSection = (ViewGroup) findViewById(R.id.seek_bar_section);

        setOnTouchListener(this);
    }

    /**
     * True when the touch falls in one of four bands around the track. Two bands lie above and
     * below it, within the axis' horizontal span. The other two lie left and right of it, within
     * seekBarSection's vertical span.
     */
    private boolean isTouchOnSeekArea(MotionEvent event) {
        SeekBar sb = seekBar.getSeekBar().getSeekBar();
        int[] localLoc = new int[2];
        this.getLocationOnScreen(localLoc);
        int[] sbLocation = new int[2];
        sb.getLocationOnScreen(sbLocation);
        // Screen coordinates, so they compare with getRawX and getRawY; adding the padding moves
        // the edge to where the track begins.
        float top = sbLocation[1] + sb.getPaddingTop();
        float left = sbLocation[0] + sb.getPaddingLeft();

        boolean touchAbove = event.getRawY() < (top) && event.getRawY() > localLoc[1];
        boolean touchXAxis = event.getX() > left && event.getX() < left + seekBar.getSeekBar().getAxisWidth();
        boolean touchBelow = event.getRawY() > top + sb.getHeight() && event.getRawY() < (top + getHeight());
        int[] sectionLoc = new int[2];
        seekBarSection.getLocationOnScreen(sectionLoc);
        // The left band runs from the section's left edge up to the padded start of the track, and
        // the right band runs from the end of the axis to the section's right edge.
        boolean touchLeft = event.getRawX() <= left && event.getRawX() >= sectionLoc[0];
        boolean touchRight = event.getRawX() >= left + seekBar.getSeekBar().getAxisWidth() && event.getRawX() <= sectionLoc[0] + seekBarSection.getWidth();
        boolean touchY = event.getRawY() >= sectionLoc[1] && event.getRawY() <= (sectionLoc[1] + seekBarSection.getHeight());

        return (touchAbove && touchXAxis )|| (touchBelow && touchXAxis) || (touchLeft && touchY) || (touchRight && touchY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While interception is disabled, nothing is claimed and touchActive is left as it is.
        if(!interceptEnabled) return false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a down can start interception. Returning true sends the following events of
                // the gesture to this view, where the OnTouchListener set in initViews handles
                // them.
                if(isTouchOnSeekArea(ev)){
                    Logger.logVerbose(tag, "onInterceptTouchEvent: intercepting action=%d", ev.getAction());
                    touchActive = true;
                    return true;
                }
                break;
            case     MotionEvent.ACTION_UP:
        }
        // A down outside the area, an up, or any other action clears touchActive. The empty up
        // case falls through to here.
        touchActive = false;
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Ignores gestures that were not claimed at intercept time.
        if (!touchActive) return false;

        if (isTouchOnSeekArea(event)) {
            Logger.logVerbose(tag, "onTouch: action=%d", event.getAction());

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A fresh press starts tracking, then jumps straight to the touched position.
                    seekBar.beginTracking();
                    seekBar.seekToTouch(event);
                    return true;
                case MotionEvent.ACTION_UP:
                    // Cleared before endTracking, so later events of this gesture are ignored.
                    touchActive = false;
                    seekBar.endTracking();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    seekBar.seekToTouch(event);
                    return true;
            }
        }
        // An up outside the seek area still ends the gesture and the tracking, so tracking never
        // stays active.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            touchActive = false;
            seekBar.endTracking();
        }

        return false;
    }

    public void setPlayVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden button takes no space in the row.
        playButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public RadarPlayButton getPlayButton() {
        return playButton;
    }

    public ViewGroup getSeekBarSection() {
        return seekBarSection;
    }
}
