/*
 * A task bound to one BaseTexture; TextureFactory, held by BaseTexture.binding, creates such
 * handles on demand.
 */
package rs.lib.display;

import rs.lib.task.BaseTask;

public class TextureHandle extends BaseTask {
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
