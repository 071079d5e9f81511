/*
 * Fills the stage with a solid background, hosts one WaitScreenPage at a time, fades in and out,
 * and reports when loading is done. setPage swaps pages, and updatePageAttach adds and attaches
 * the page only while the screen is visible and has a parent, and detaches and removes it
 * otherwise. setTask passes the task change to the page and listens for the task's finish.
 * validateComplete combines task and page completion and fires onCompleteChange only when the
 * result changes. fadeIn and fadeOut store a caller callback and drive alpha from the timer's tick
 * listener. requestProgressPage builds and caches a ProgressWaitPage with the manager from
 * setLocationManager, so that manager has to be set before the first request.
 */
package yo.lib.yogl.ui.screen.wait;

import rs.lib.display.ColoredQuad;
import rs.lib.text.cache.FontStyle;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.task.BaseTask;
import rs.lib.util.DelayTimer;
import rs.lib.view.box.RsBox;

import yo.lib.model.location.LocationManager;

public class WaitScreen extends RsBox {
    private ProgressWaitPage myProgressPage;
    private static final int BACKGROUND = 0x142637;
    private ColoredQuad myBackground;
    public FontStyle smallFontStyle;
    public FontStyle mediumFontStyle;
    public FontStyle temperatureFontStyle;
    private WaitScreenPage myPage;
    public Signal onCompleteChange;
    public Signal onVisibleChange;
    private boolean myIsComplete;
    private BaseTask myTask;
    /**
     * Fade length in seconds; tick divides the elapsed milliseconds by fadeIntervalSec * 1000.
     */
    public float fadeIntervalSec = 0.4f;
    /**
     * True only while a timed fade is running; completeFade and cancelFade clear it.
     */
    private boolean myIsFadePending = false;
    private DelayTimer myTimer;
    private long myStartMs = 0;
    private float myStartAlpha = 0;
    private float myFinishAlpha = 0;
    /**
     * The handler is onFadeIn or onFadeOut, and it in turn calls the caller's
     * myFadeFinishCallback.
     */
    private FinishCallback myFadeFinishHandler;
    private FinishCallback myFadeFinishCallback;
    private LocationManager myLocationManager;

    public WaitScreen() {
        name = "WaitScreen";
        myBackground = new ColoredQuad();
        myBackground.setColor(BACKGROUND);
        myBackground.name = "background";
        addChild(myBackground);

        onCompleteChange = new Signal();
        onVisibleChange = new Signal();
        myPage = null;
        onCompleteChange = new Signal();
        myTimer = new DelayTimer(1);
    }

    @Override
    protected void doDispose ()
    {
        // Only a page that has no parent at this point is disposed here.
        if(myPage != null && myPage.parent == null) {
            myPage.dispose();
            myPage = null;
        }
        myProgressPage = null;
        myTimer.stop();
        myTimer = null;
    }

    @Override
    public void doStageAdded() {
        super.doStageAdded();
        // The screen is sized to the stage only while its content is visible.
        if(isContentVisible()) {
            setSize(stage.getWidth(), stage.getHeight());
        }
    }

    @Override
    public void doStageRemoved() {
        super.doStageRemoved();
    }

    @Override
    protected void doContentVisible(boolean isVisible) {
        if(stage != null) {
            if (isVisible) {
                // The resize listener is kept only while visible and is removed again when hidden.
                stage.onResize.addListener(onStageResize);
                setSize(stage.getWidth(), stage.getHeight());
                invalidate();
                apply();
            } else {
                stage.onResize.removeListener(onStageResize);
            }
        }
        updatePageAttach();
        onVisibleChange.dispatch(null);
    }

    @Override
    public void setAlpha(float a) {
        // With the debug flag set, every alpha is scaled by 0.8, so a full fade-in ends at 0.8.
        if(DEBUG_TRANSPARENT) {
            a *= 0.8f;
        }
        super.setAlpha(a);
    }

    private EventListener onStageResize = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if(!isVisible())
                return;
            setSize(stage.getWidth(), stage.getHeight());
            apply();
        }
    };

    private void updatePageAttach() {
        if(myIsDisposed)
            return;
        // A page counts as attached only while the screen is visible and itself has a parent.
        boolean isAttached = isVisible() && parent != null;
        WaitScreenPage page = myPage;
        if(page == null)
            return;
        if(page.isAttached() == isAttached)
            return;
        if(!isAttached) {
            // Detach runs before removal; on the other side the page is added and sized before
            // attach, so doAttach sees its final size.
            page.detach();
            removeChild(page);
        }
        else {
            addChild(page);
            myPage.setSize(getWidth(), getHeight());
            page.attach();
            invalidate();
        }
    }

    @Override
    protected void doLayout() {
        WaitScreenPage page = myPage;
        if(page != null) {
            page.setSize(getWidth(), getHeight());
        }
        myBackground.setSize(getWidth(), getHeight());
    }

    public void setPage(WaitScreenPage page) {
        if(myPage == page)
            return;
        // The old page stops reporting completion and leaves the tree if it was attached.
        if(myPage != null) {
            myPage.onCompleteChange.removeListener(onPageCompleteChange);
            if(myPage.isAttached()) {
                myPage.detach();
                removeChild(myPage);
            }
        }
        // The new page's completion is not checked here; it counts only from its next change or
        // the next task event.
        page.onCompleteChange.addListener(onPageCompleteChange);

        myPage = page;
        updatePageAttach();
    }

    private EventListener onPageCompleteChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            validateComplete();
        }
    };

    public WaitScreenPage getPage() {
        return myPage;
    }

    public void fadeIn(FinishCallback callback) {
        // A running fade is cancelled first, so its handler receives false.
        if(myIsFadePending) {
            cancelFade();
        }
        myFadeFinishCallback = callback;
        myFadeFinishHandler = onFadeIn;
        // The screen is made visible before fading so that the fade-in can be seen.
        setVisible(true);
        fadeTo(1);
    }

    public void fadeOut(FinishCallback callback) {
        if(myIsFadePending) {
            cancelFade();
        }
        myFadeFinishCallback = callback;
        myFadeFinishHandler = onFadeOut;
        // With the renderer not running frames the timer would not advance, so the fade-out ends at once
        // with alpha 0.
        if(!stage.renderer.running) {
            setAlpha(0);
            onFadeFinish(true);
        }
        else {
            fadeTo(0);
        }
    }

    private void onFadeFinish(boolean isComplete) {
        // The handler is cleared before it is called, so it runs at most once even if it starts a
        // new fade.
        FinishCallback h = myFadeFinishHandler;
        myFadeFinishHandler = null;
        if(h != null) {
            h.onFinish(isComplete);
        }
    }

    public void instantFadeIn() {
        setVisible(true);
        setAlpha(1);
    }

    public void instantFadeOut() {
        setVisible(false);
        setAlpha(0);
    }
    private void fadeTo(float destAlpha) {
        if(myIsFadePending) {
            cancelFade();
        }
        // When alpha is already at the target, the fade finishes at once as complete, with no
        // timer.
        if(getAlpha() == destAlpha) {
            onFadeFinish(true);
            return;
        }
        myStartMs = System.currentTimeMillis();
        myStartAlpha = getAlpha();
        myFinishAlpha = destAlpha;
        myIsFadePending = true;
        // The tick listener is added and the timer is restarted from scratch for the new fade.
        myTimer.onTick.addListener(tick);
        myTimer.cancel();
        myTimer.start();
    }

    private FinishCallback onFadeIn = new FinishCallback() {
        @Override
        public void onFinish(boolean isComplete) {
            FinishCallback callback = myFadeFinishCallback;
            myFadeFinishCallback = null;
            if(callback != null) {
                callback.onFinish(isComplete);
            }
        }
    };

    private FinishCallback onFadeOut = new FinishCallback() {
        @Override
        public void onFinish(boolean isComplete) {
            FinishCallback callback = myFadeFinishCallback;
            myFadeFinishCallback = null;
            if(callback != null) {
                callback.onFinish(isComplete);
            }
            // The screen is hidden after a fade-out even when the fade was cancelled and reported
            // false.
            setVisible(false);
        }
    };

    private void completeFade() {
        myIsFadePending = false;
        myTimer.stop();
        myTimer.onTick.removeListener(tick);
        onFadeFinish(true);
    }

    private void cancelFade() {
        if(myIsFadePending) {
            myTimer.stop();
            myTimer.onTick.removeListener(tick);
            // A cancelled fade reports false to its handler.
            onFadeFinish(false);
        }
        myIsFadePending = false;
    }

    private EventListener tick = new EventListener() {
        @Override
        public void onEvent(Event event) {
            long ms = System.currentTimeMillis();
            if(ms < myStartMs) {
                // guard against the clock going backwards
                myStartMs = ms;
            }
            // With fadeIntervalSec 0.4 and 200 ms elapsed, the value is 0.5, so a fade from 0 to 1
            // sets alpha 0.5; only a value above 1 is clamped and ends the fade.
            float value = (ms - myStartMs)/(fadeIntervalSec * 1000);
            boolean complete = false;
            if(value > 1) {
                value = 1;
                complete = true;
            }
            float alpha = myStartAlpha + (myFinishAlpha - myStartAlpha) * value;
            setAlpha(alpha);
            if(complete) {
                completeFade();
            }
        }
    };

    public void setTask(BaseTask task) {
        if(myTask == task)
            return;
        if(myTask != null) {
            // The finish listener moves from the old task to the new one.
            myTask.onFinishSignal.removeListener(onTaskFinish);
        }
        BaseTask oldTask = myTask;
        myTask = task;
        if(myPage != null) {
            // The page is told about the change before the screen subscribes to the new task's
            // finish.
            myPage.onTaskChange(task, oldTask);
        }
        if(task != null) {
            task.onFinishSignal.addListener(onTaskFinish);
        }
        validateComplete();
    }

    /**
     * With no task set, completion is false. Completion is true only if the task is finished and,
     * when there is a page, the page is complete too; the signal fires only on a change.
     */
    private void validateComplete() {
        boolean isComplete = myTask != null && myTask.isFinished();
        // For example, a finished task with a page that has set itself incomplete still gives
        // false.
        if(myPage != null && !(isComplete && myPage.isComplete())) {
            isComplete = false;
        }
        if(myIsComplete == isComplete)
            return;
        myIsComplete = isComplete;
        onCompleteChange.dispatch(null);
    }

    public BaseTask getTask() {
        return myTask;
    }

    public ProgressWaitPage getProgressPage() {
        return myProgressPage;
    }
    private EventListener onTaskFinish = new EventListener() {
        @Override
        public void onEvent(Event event) {
            validateComplete();
        }
    };

    public interface FinishCallback {
        void onFinish(boolean isComplete);
    }

    /**
     * Static, so the flag affects every WaitScreen.
     */
    public static boolean DEBUG_TRANSPARENT = false;

    public void setLocationManager(LocationManager lm) {
        myLocationManager = lm;
    }

    public ProgressWaitPage requestProgressPage() {
        // The cached page is not made the current page; that still needs setPage.
        if(myProgressPage == null) {
            myProgressPage = new ProgressWaitPage(this, myLocationManager);
        }
        return myProgressPage;
    }
}
