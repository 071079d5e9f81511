/*
 * A clipping box with a gradient background quad and a content node that draws another display
 * object, mask, under the content's own world transform and clip rectangle. doLayout sizes the
 * background to the box, and setScrollY moves the content vertically.
 */
package rs.lib.display;

import rs.lib.view.box.RsBox;

public class TexturePanel extends RsBox {
    private ColoredQuad background;
    private TextureContent content;
    private DisplayObject mask;
    private float scrollY;

    public TexturePanel() {
        setClipToBounds(true);

        content = new TextureContent();
        // Content is flipped and halved vertically. setScrollY multiplies by this scale, so a
        // scroll of 100 sets y to -100 * -0.5 = 50.
        content.setScaleY(-0.5f);
        addChild(content);

        background = new ColoredQuad();
        addChild(background);
        background.setVertexColor(0, 0, 0.4f);
        background.setVertexColor(1, 0, 0.4f);
        background.setVertexColor(2, 0, 1);
        background.setVertexColor(3, 0, 1);
    }

    @Override
    protected void doLayout() {
        background.setWidth(myWidth);
        background.setHeight(myHeight);
    }

    public void setMask(DisplayObject mask) {
        this.mask = mask;
    }

    public void setScrollY(float scrollY) {
        if (this.scrollY == scrollY) return;

        this.scrollY = scrollY;
        content.setY(-this.scrollY * content.getScaleY());
    }

    private class TextureContent extends TexturedNode {
        @Override
        protected void doRender(float[] matrix) {
            // parentTransform and parentClipRect are set only while mask renders and cleared
            // afterwards, so other objects render with their own transforms.
            SceneRenderer g = stage.renderer;
            g.parentTransform = getWorldTransform();
            g.parentClipRect = getWorldClipRect();

            if (mask != null) {
                g.renderObject(mask);
            }

            g.parentTransform = null;
            g.parentClipRect = null;
        }

        @Override
        protected void doInit() {
        }
    }
}
