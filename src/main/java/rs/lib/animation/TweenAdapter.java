/*
 * Empty implementations of all four TweenListener callbacks, so a subclass overrides only the ones
 * it needs.
 */
package rs.lib.animation;

/**
 * A TweenListener that does nothing; override what you need.
 */
public class TweenAdapter implements TweenListener {
    @Override
    public void onTweenStart(TweenEvent event) {
    }

    @Override
    public void onTweenResume(TweenEvent event) {
    }

    @Override
    public void onTweenPause(TweenEvent event) {
    }

    @Override
    public void onTweenEnd(TweenEvent event) {
    }
}
