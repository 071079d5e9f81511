// Stand-in for the engine's GL sprite batcher (renderer back end, not served). It walks the real
// display tree each frame as the batcher does - visibility, world alpha, texture binding through
// the TextureManager, GL set-up and drawing of TexturedNode objects - and counts sprites and draw
// calls, but compiles no shaders and issues no GL calls of its own.
package rs.lib.display;

public class SpriteBatch {
    private SceneRenderer myRenderer;
    private float[] myProjection;
    private BaseTexture myBoundTexture;
    private int mySpriteCount;
    private int myDrawCallCount;
    private int myLastSpriteCount;
    private int myLastDrawCallCount;

    public SpriteBatch(SceneRenderer renderer) {
        myRenderer = renderer;
    }

    public void release() {
        myRenderer = null;
        myBoundTexture = null;
    }

    public void renderStage(Stage stage, float[] projectionMatrix) {
        myProjection = projectionMatrix;
        mySpriteCount = 0;
        myDrawCallCount = 0;
        myBoundTexture = null;
        renderTree(stage);
        myLastSpriteCount = mySpriteCount;
        myLastDrawCallCount = myDrawCallCount;
    }

    public void renderObject(DisplayObject dob) {
        renderTree(dob);
    }

    private void renderTree(DisplayObject dob) {
        if (!dob.isVisible() || dob.getWorldAlpha() <= 0) return;
        if (dob instanceof TexturedNode) {
            TexturedNode node = (TexturedNode) dob;
            if (!myRenderer.hasNode(node)) myRenderer.initNode(node);
            node.render(myRenderer, myProjection);
            myDrawCallCount++;
            myBoundTexture = null;
        } else if (dob instanceof DisplayObject2) {
            drawSprite((DisplayObject2) dob);
        }
        if (dob instanceof DisplayObjectContainer) {
            DisplayObjectContainer container = (DisplayObjectContainer) dob;
            for (int i = 0; i < container.children.size(); i++) {
                renderTree(container.children.get(i));
            }
        }
    }

    private void drawSprite(DisplayObject2 sprite) {
        BaseTexture texture = sprite.getTexture() != null ? sprite.getTexture().getTexture() : null;
        if (texture != null) {
            // a texture without pixels yet is skipped this frame
            if (!myRenderer.uploadTexture(texture, sprite.filtering)) return;
        }
        if (texture != myBoundTexture || mySpriteCount == 0) {
            myBoundTexture = texture;
            myDrawCallCount++;
        }
        sprite.getWorldTransform();
        mySpriteCount++;
    }

    public int getLastSpriteCount() {
        return myLastSpriteCount;
    }

    public int getLastDrawCallCount() {
        return myLastDrawCallCount;
    }
}
