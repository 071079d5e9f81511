/*
 * Pairs a base texture with a rectangle; DisplayObject2 sizes its quad from the rectangle and the
 * texture's scale. Both references are final, but the rectangle is held rather than copied, so
 * later changes to it show through.
 */
package rs.lib.display;

/**
 * A rectangle of a base texture, in texture pixels; what a sprite shows.
 */
public class TextureRegion {
    private final BaseTexture myTexture;
    private final Rectangle myRect;

    public TextureRegion(BaseTexture texture, Rectangle rect) {
        myTexture = texture;
        myRect = rect;
    }

    public BaseTexture getTexture() {
        return myTexture;
    }

    public Rectangle getRect() {
        return myRect;
    }
}
