/*
 * Setters store their values and invalidate. The text field is created lazily in the first
 * doLayout from those values, and doLayout also computes the size, the label position and the
 * placement next to the target. Showing and hiding go through setVisible, which starts or stops
 * the auto-hide timer and, on a hide that follows a show, calls onHidden and then dispatches
 * hideSignal.
 */
package rs.lib.view.ui;

import rs.lib.display.ColoredQuad;
import rs.lib.display.Rectangle;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.text.cache.FontStyle;
import rs.lib.text.cache.TextField;
import rs.lib.ui.button.Control;
import rs.lib.util.DelayTimer;

/**
 * A short text on a dark panel next to a target rectangle, by default centred above it. Once
 * shown it hides itself after its duration (0 = never); hideSignal fires when it hides, with
 * completed telling whether the full duration ran.
 */
public class Tooltip extends Control {
    public static final int PLACEMENT_DEFAULT = 0;
    public static final int PLACEMENT_BELOW = 1;
    public final Signal hideSignal = new Signal();
    public boolean completed = false;
    private final ColoredQuad myBackground = new ColoredQuad();
    private TextField myLabel;
    private FontStyle myStyle;
    private String myText = "";
    /**
     * 0 is left, 2 is right, and any other value centres the label.
     */
    private int myAlignment = 1;
    private int myPlacement = PLACEMENT_DEFAULT;
    private long myDuration = 0;
    /**
     * NaN means no limit; it reaches the label only once a width has been set.
     */
    private float myMaxWidth = Float.NaN;
    /**
     * Copied on set, so later changes to the caller's rectangle do not move the tooltip.
     */
    private final Rectangle myTarget = new Rectangle();
    private DelayTimer myTimer;
    private boolean myShown = false;

    private EventListener onTimer = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // completed is set before hiding, so hideSignal listeners see that the full duration
            // ran.
            completed = true;
            setVisible(false);
        }
    };

    public Tooltip() {
        myBackground.setColor(0x000000);
        myBackground.setAlpha(0.7f);
        addChild(myBackground);
        // Calls the base setVisible, so construction neither starts a timer nor fires hideSignal.
        super.setVisible(false);
    }

    @Override
    protected void doDispose() {
        // A pending timer is stopped so it cannot hide a disposed tooltip.
        stopTimer();
        super.doDispose();
    }

    public void setText(String text) {
        myText = text;
        if (myLabel != null) myLabel.setText(text);
        invalidate();
    }

    public void setStyle(FontStyle style) {
        myStyle = style;
        if (myLabel != null) myLabel.setStyle(style);
        invalidate();
    }

    public void setAlignment(int alignment) {
        myAlignment = alignment;
        if (myLabel != null) myLabel.alignment = alignment;
        invalidate();
    }

    public void setPlacement(int placement) {
        myPlacement = placement;
        invalidate();
    }

    /**
     * A shown tooltip counts its new duration from now.
     */
    public void setDuration(long ms) {
        myDuration = ms;
        // startTimer replaces any running timer; a zero duration only stops it.
        if (myShown) startTimer();
    }

    public void setMaxWidth(float width) {
        myMaxWidth = width;
        if (myLabel != null) myLabel.setMaxWidth(width);
        invalidate();
    }

    /**
     * The rectangle to point at, in the parent's space.
     */
    public void setTargetBounds(Rectangle target) {
        myTarget.copyFrom(target);
        invalidate();
    }

    @Override
    public void setVisible(boolean value) {
        // Repeated calls with the same value are ignored.
        if (isVisible() == value) return;
        super.setVisible(value);
        if (value) {
            myShown = true;
            // Each show resets completed, so a later manual hide reports false.
            completed = false;
            startTimer();
        } else if (myShown) {
            myShown = false;
            stopTimer();
            onHidden();
            hideSignal.dispatch(null);
        }
    }

    protected void onHidden() {
    }

    private void startTimer() {
        // Only one timer exists at a time.
        stopTimer();
        if (myDuration <= 0) return;
        myTimer = new DelayTimer(myDuration, 1);
        myTimer.onTick.addListener(onTimer);
        myTimer.start();
    }

    private void stopTimer() {
        if (myTimer == null) return;
        myTimer.onTick.removeListener(onTimer);
        myTimer.stop();
        myTimer = null;
    }

    @Override
    protected void doLayout() {
        if (myLabel == null) {
            FontStyle style = myStyle != null ? myStyle : Stage.getInstance().getUiManager().theme.getFontStyle();
            myLabel = new TextField(style);
            myLabel.alignment = myAlignment;
            if (!Float.isNaN(myMaxWidth)) myLabel.setMaxWidth(myMaxWidth);
            myLabel.setText(myText);
            addChild(myLabel);
        }
        // Padding follows the UI quality scale: at scale 2 it is 16, so text 100 x 20 gives a 132
        // x 52 tooltip.
        float pad = 8 * getStage().getUiManager().qualityScale;
        float w = myLabel.getTextWidth() + 2 * pad;
        float h = myLabel.getTextHeight() + 2 * pad;
        setSizeInternal(w, h, false);
        myBackground.setSize(w, h);
        // left alignment of lines needs no shift; centred and right lines hang from x
        float lx = myAlignment == 0 ? pad : myAlignment == 2 ? w - pad : w / 2;
        myLabel.setX(lx);
        myLabel.setY(pad);
        // Centred on the target: a target of (100, 200, 40, 30) and width 132 give x 54, and y 148
        // above or 230 below.
        setX(myTarget.x + myTarget.width / 2 - w / 2);
        setY(myPlacement == PLACEMENT_BELOW ? myTarget.y + myTarget.height : myTarget.y - h);
    }

    private Stage getStage() {
        // Falls back to the Stage singleton while the stage field is null.
        return stage != null ? stage : Stage.getInstance();
    }
}
