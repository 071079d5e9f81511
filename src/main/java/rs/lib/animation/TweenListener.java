/*
 * Callbacks a Tween calls on its listeners, each given a TweenEvent naming the tween.
 */
package rs.lib.animation;

public interface TweenListener {
    void onTweenStart(TweenEvent event);

    void onTweenResume(TweenEvent event);

    void onTweenPause(TweenEvent event);

    void onTweenEnd(TweenEvent event);
}
