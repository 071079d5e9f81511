package rs.lib.display;

import rs.lib.task.FinishCallbacks;

/**
 * Pairs a loaded texture with finish callbacks. A TextureFactory builds a new handle for each
 * load.
 */
public class TextureHandle extends FinishCallbacks {
    public final BaseTexture myBaseTexture;

    protected TextureHandle(BaseTexture baseTexture) {
        myBaseTexture = baseTexture;
    }

    public BaseTexture getTexture() {
        return myBaseTexture;
    }

    public static abstract class TextureFactory {
        public abstract TextureHandle create();
    }
}
