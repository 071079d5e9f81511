/*
 * A full overlay that inflates a progress label over a tinted background and swallows every touch,
 * so nothing beneath or inside it reacts while it is shown.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import yo.lib.R2;

/**
 * Overlay that shows a progress text and consumes all touches
 */
public class ProgressView extends FrameLayout implements View.OnTouchListener {

    private TextView label;

    public ProgressView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R2.layout.view_progress, this, true);
        setOnTouchListener(this);
        setBackgroundColor(ContextCompat.getColor(getContext(), R2.color.radar_grey_transparent));
        label = (TextView) findViewById(R2.id.progress_text);
    }

    public void setText(String string) {
        label.setText(string);
    }

    /**
     * Intercepting every event keeps the overlay's own children from receiving touches as well.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * Returning true from this listener consumes each event before onTouchEvent runs; onTouchEvent
     * also returns true for the case where the listener is bypassed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
