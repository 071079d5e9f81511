/*
 * Runs animations on one view held through a WeakReference and reports progress through two
 * Signals. fadeIn, fadeOut and pulse set the shared isActive flag, and stop clears it. Listeners
 * check that flag, so calling stop changes what happens when an animation starts or ends: a fade
 * skips its visibility change and event, and a pulse loop ends after its current cycle.
 * hiddenEvent fires at the end of slideIn, collapse, fadeIn, fadeOut and pulse; shownEvent fires
 * when fadeIn starts. Apart from pulse, every method dereferences the view without a null check,
 * so the view must still be reachable when one is called.
 */
package yo.lib.skyeraser.ui.navigation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import java.lang.ref.WeakReference;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import yo.lib.R2;

/**
 * Runs fade, slide, collapse and pulse animations on a weakly referenced view.
 */
@SuppressWarnings("ConstantConditions")
public class ViewAnimator {
    /**
     * Dispatched with a null payload at the end of the animations listed in the overview,
     * including fadeIn and slideIn.
     */
    public Signal hiddenEvent = new Signal();
    /**
     * Dispatched when fadeIn starts while active, and forwarded from the inner animator in
     * showWithSlide.
     */
    public Signal shownEvent = new Signal();
    /**
     * A weak reference, so a pending animator does not keep a detached view in memory.
     */
    private WeakReference<View> viewRef;
    /**
     * Set by fadeIn, fadeOut and pulse, and cleared only by stop; pulse refuses to start while it
     * is true.
     */
    private boolean isActive;
    private ValueAnimator runningAnimator;


    /**
     * @param view targeted view
     */
    public ViewAnimator(View view) {
        viewRef = new WeakReference<>(view);
    }

    /**
     * A second ViewAnimator on the same view runs the fade, so its isActive flag and events are
     * separate from this one's. Only its shownEvent is forwarded. Meanwhile the slide runs on this
     * instance, and its end fires this instance's hiddenEvent.
     */
    public void showWithSlide(View viewToAppend) {
        final ViewAnimator animator = new ViewAnimator(viewRef.get());
        animator.shownEvent.addListener(new EventListener() {
            @Override
            public void onEvent(Event e) {
                shownEvent.dispatch(null);
            }
        });
        animator.fadeIn();
        slideIn(viewToAppend);
    }

    private void slideIn(View view) {

        // Height is read at call time; a view that has not been laid out yet reports 0, which
        // gives a translation from 0 to 0 and no visible movement.
        int viewHeight = view.getHeight();

        // The fromYDelta is the negative height. For a 120 px tall view, the slide starts 120 px
        // above the view's place and moves down into it over 300 ms.
        TranslateAnimation slideUp = new TranslateAnimation(0, 0, -viewHeight, 0);
        slideUp.setDuration(300);

        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hiddenEvent.dispatch(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(slideUp);
    }

    /**
     * Shrinks the layout height from its current value to 0 over 200 ms, then hides the view. For
     * a 300 px view, each frame sets a height between 300 and 0.
     */
    public void collapse() {
        final View view = viewRef.get();

        final int initialHeight = view.getHeight();

        ValueAnimator valueAnimator = ValueAnimator.ofInt(initialHeight, 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Values come from ValueAnimator.ofInt, so they are boxed Integers.
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value;
                view.setLayoutParams(layoutParams);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Setting GONE before restoring the original height keeps the view from flashing
                // back at full size. The restored height lets a later show lay the view out at its
                // old size.
                view.setVisibility(View.GONE);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = initialHeight;
                view.setLayoutParams(layoutParams);
                hiddenEvent.dispatch(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

        });
        valueAnimator.setDuration(200);
        valueAnimator.start();
    }


    /**
     * The duration and a linear interpolator are set here, overriding whatever the animation
     * resource specifies.
     */
    public void fadeIn() {
        final View view = viewRef.get();
        Animation fadeIn = AnimationUtils.loadAnimation(view.getContext(), R2.anim.fade_in);
        fadeIn.setDuration(200);
        fadeIn.setInterpolator(new LinearInterpolator());
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // If stop ran before the animation started, the view stays invisible and no
                // shownEvent fires.
                if (!isActive)
                    return;
                view.setVisibility(View.VISIBLE);
                shownEvent.dispatch(null);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hiddenEvent.dispatch(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Hiding the view first prevents it from flashing at full opacity before the first
        // animation frame makes it visible.
        view.setVisibility(View.INVISIBLE);
        isActive = true;
        view.startAnimation(fadeIn);

    }

    /**
     * At the end, the view becomes INVISIBLE and hiddenEvent fires, but only while still active;
     * after stop, the view's visibility is left as it was.
     */
    public void fadeOut() {
        final View view = viewRef.get();
        Animation fadeOut = AnimationUtils.loadAnimation(view.getContext(), R2.anim.fade_out);
        fadeOut.setDuration(200);
        fadeOut.setInterpolator(new LinearInterpolator());
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isActive)
                    return;
                view.setVisibility(View.INVISIBLE);
                hiddenEvent.dispatch(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        isActive = true;
        view.startAnimation(fadeOut);
    }

    /**
     * A static, one-shot helper: it ignores isActive, fires no Signal, uses a 500 ms fade, and
     * sets GONE when the fade ends.
     */
    public static void fadeOutAndHide(View progressView) {

        Animation fadeOut = AnimationUtils.loadAnimation(progressView.getContext(), R2.anim.fade_out);
        fadeOut.setDuration(500);
        fadeOut.setInterpolator(new LinearInterpolator());
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        progressView.startAnimation(fadeOut);
    }

    /**
     * Performs scale up then down on targeted view, repeating while active
     */
    public void pulse() {
        final View view = viewRef.get();

        // Any active animation, including a fade, blocks a new pulse until stop clears the flag.
        if ((view == null) || isActive)
            return;

        Context context = view.getContext();
        final Animation scaleUp = AnimationUtils.loadAnimation(context, R2.anim.scale_up);
        scaleUp.setInterpolator(new AccelerateInterpolator());
        final Animation scaleDown = AnimationUtils.loadAnimation(context, R2.anim.scale_down);
        scaleUp.setInterpolator(new DecelerateInterpolator());

        scaleUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each half starts the other when it ends, so the two animations alternate for as
                // long as the loop runs.
                view.setAnimation(scaleDown);
                scaleDown.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        scaleDown.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The loop checks the flag only after a scale-down finishes, so stop lets the
                // current cycle finish before hiddenEvent fires.
                if (!isActive) {
                    hiddenEvent.dispatch(null);
                    return;
                }
                view.setAnimation(scaleUp);
                scaleUp.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.setAnimation(scaleUp);
        isActive = true;
        scaleUp.start();
    }

    /**
     * Only clears the flag; running view animations are not cancelled and finish normally, and
     * their listeners see the cleared flag.
     */
    public void stop() {
        log("stop");
        isActive = false;
        if (runningAnimator != null) {
            runningAnimator.cancel();
            runningAnimator = null;
        }
    }

    private void log(String s, Object... params) {
    }
}
