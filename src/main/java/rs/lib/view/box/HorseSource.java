package rs.lib.view.box;

import rs.lib.display.FrameAnimation;

/**
 * The animation tracks of one kind of walking animal, built once from its atlas and shared by
 * every animal of that kind. Each animal takes its own copies of the tracks and releases its use
 * when it goes.
 */
public class HorseSource {
    public interface ReadyListener {
        void onReady(HorseSource source);
    }

    private final FrameAnimation[] myTemplates;
    private int myUseCount = 0;

    public HorseSource(FrameAnimation[] templates) {
        myTemplates = templates;
    }

    /**
     * New animations with the frames, names and pivots of the templates; counts one use.
     */
    public FrameAnimation[] getFrameAnimations() {
        FrameAnimation[] result = new FrameAnimation[myTemplates.length];
        for (int i = 0; i < myTemplates.length; i++) {
            FrameAnimation t = myTemplates[i];
            FrameAnimation a = new FrameAnimation(t.getTextures());
            a.name = t.name;
            a.setPivotX(t.getPivotX());
            a.setPivotY(t.getPivotY());
            result[i] = a;
        }
        myUseCount++;
        return result;
    }

    public void dispose() {
        for (FrameAnimation template : myTemplates) {
            template.dispose();
        }
    }

    public void release() {
        if (myUseCount > 0) myUseCount--;
    }

    public int getUseCount() {
        return myUseCount;
    }
}
