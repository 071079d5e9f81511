package rs.lib.texture;

import rs.lib.display.SceneRenderer;
import rs.lib.task.CompositeTask;

/**
 * Holds the SpriteTree produced by a subclass and disposes of it along with the composite task.
 */
public class SpriteTreeLoadTask extends CompositeTask {
    protected SceneRenderer renderer;
    protected SpriteTree spriteTree;

    public SpriteTreeLoadTask(SceneRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    protected void doDispose() {
        // Disposing of the tree first and clearing the field makes a second dispose a no-op and
        // stops getSpriteTree() from returning a disposed tree.
        if (this.spriteTree != null) {
            this.spriteTree.dispose();
            this.spriteTree = null;
        }

        super.doDispose();
    }

    public SpriteTree getSpriteTree() {
        return this.spriteTree;
    }
}
