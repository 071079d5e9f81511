/*
 * Carries the Tween that fired to each TweenListener callback.
 */
package rs.lib.animation;

/**
 * What a TweenListener is told about: the tween.
 */
public class TweenEvent {
    public final Tween tween;

    public TweenEvent(Tween tween) {
        this.tween = tween;
    }
}
