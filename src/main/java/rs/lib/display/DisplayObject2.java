/*
 * Renderable display object whose geometry is four explicit corners and whose color is set per
 * corner. setTexture sizes the quad from the region; setSize and setVertexPosition reshape it;
 * width, height and hit testing all use the axis-aligned bounds of the corners.
 * updateColorTransform composes the object's own transform with its parent's and copies the result
 * to all four corners. That replaces any per-corner colour set earlier through setVertexColor or
 * setVertexColorTransform.
 */
package rs.lib.display;

import rs.lib.color.ColorTransforms;

/**
 * Textured quad: shows a texture region, or a plain colour when it has none. The four corners
 * are kept in myVertices as x,y pairs (top-left, top-right, bottom-right, bottom-left); each
 * corner also has a colour multiplier in myLights and a colour offset in myCovers, four floats
 * (r, g, b, a) per corner, taken from the colour transform.
 */
public class DisplayObject2 extends DisplayObjectContainer {
    public int filtering = -1;
    public int blendMode = 0;
    protected final float[] myVertices = new float[8];
    protected final float[] myLights = new float[16];
    protected final float[] myCovers = new float[16];
    private TextureRegion myTexture;
    private boolean myPixelSnap;

    public DisplayObject2(TextureRegion texture) {
        this(texture, false);
    }

    public DisplayObject2(TextureRegion texture, boolean pixelSnap) {
        myRenderable = true;
        myPixelSnap = pixelSnap;
        // Multipliers start at 1 and offsets at 0 (the array default), so the corners leave the
        // texture's color unchanged until a transform is applied.
        for (int i = 0; i < 16; i++) {
            myLights[i] = 1;
        }
        setTexture(texture);
    }

    public TextureRegion getTexture() {
        return myTexture;
    }

    /**
     * The quad takes the size of the region, scaled by its texture's scale.
     */
    public void setTexture(TextureRegion texture) {
        // Setting the same region again keeps any size set since then, and a null region keeps the
        // current size.
        if (myTexture == texture) return;
        myTexture = texture;
        if (texture == null) return;
        Rectangle r = texture.getRect();
        // For example, a 64x32 region on a texture with scale 0.5 gives a 32x16 quad.
        float scale = texture.getTexture() != null ? texture.getTexture().scale : 1;
        setSize(r.width * scale, r.height * scale);
    }

    public void setSize(float width, float height) {
        // Rebuilds an axis-aligned rectangle at the origin, so any corner moved with
        // setVertexPosition is put back.
        myVertices[0] = 0;
        myVertices[1] = 0;
        myVertices[2] = width;
        myVertices[3] = 0;
        myVertices[4] = width;
        myVertices[5] = height;
        myVertices[6] = 0;
        myVertices[7] = height;
    }

    /**
     * vi must be 0..3; any other index throws ArrayIndexOutOfBoundsException on the eight floats.
     */
    public void setVertexPosition(int vi, float x, float y) {
        myVertices[vi * 2] = x;
        myVertices[vi * 2 + 1] = y;
    }

    public float getWidth() {
        float[] v = myVertices;
        // Returns the width of the corners' bounding box, so a skewed quad reports its horizontal
        // extent rather than the length of an edge.
        return Matrix3.max(v[0], v[2], v[4], v[6]) - Matrix3.min(v[0], v[2], v[4], v[6]);
    }

    public void setWidth(float width) {
        // Goes through setSize, so the quad also becomes axis-aligned at the origin again.
        setSize(width, getHeight());
    }

    public float getHeight() {
        float[] v = myVertices;
        return Matrix3.max(v[1], v[3], v[5], v[7]) - Matrix3.min(v[1], v[3], v[5], v[7]);
    }

    public void setHeight(float height) {
        setSize(getWidth(), height);
    }

    /**
     * Gives one corner a solid colour, opaque.
     */
    public void setVertexColor(int vi, int color) {
        // Zero multipliers discard the texture's RGB, and the offsets supply the color instead.
        // Alpha keeps multiplier 1 and offset 0.
        myLights[vi * 4] = 0;
        myLights[vi * 4 + 1] = 0;
        myLights[vi * 4 + 2] = 0;
        myLights[vi * 4 + 3] = 1;
        // For example, 0xff8000 gives offsets 1, about 0.502, and 0.
        myCovers[vi * 4] = ((color >>> 16) & 0xff) / 255f;
        myCovers[vi * 4 + 1] = ((color >> 8) & 0xff) / 255f;
        myCovers[vi * 4 + 2] = (color & 0xff) / 255f;
        myCovers[vi * 4 + 3] = 0;
    }

    /**
     * Gives one corner the multipliers (entries 0..3) and offsets (entries 4..7) of a colour
     * transform.
     */
    public void setVertexColorTransform(int vi, float[] ct) {
        // ct must hold at least eight floats. Its values are copied into the corner arrays, not
        // kept.
        for (int k = 0; k < 4; k++) {
            myLights[vi * 4 + k] = ct[k];
            myCovers[vi * 4 + k] = ct[4 + k];
        }
    }

    /**
     * Sprites are hit inside the bounds of their quad.
     */
    @Override
    public boolean wantHitTest() {
        return true;
    }

    @Override
    public boolean hitTest(float x, float y) {
        // A hit rectangle set on the container takes precedence over the corner bounds.
        if (myHitRect != null) return super.hitTest(x, y);
        float[] v = myVertices;
        // Points exactly on the edges count as inside.
        return x >= Matrix3.min(v[0], v[2], v[4], v[6]) && x <= Matrix3.max(v[0], v[2], v[4], v[6])
                && y >= Matrix3.min(v[1], v[3], v[5], v[7]) && y <= Matrix3.max(v[1], v[3], v[5], v[7]);
    }

    /**
     * Combines the own transform with the parent's composite one and writes the result into the
     * corner multipliers (entries 0..3) and offsets (entries 4..7).
     */
    @Override
    public void updateColorTransform() {
        // With no parent composite, the object's own transform is used directly, and it may be
        // null.
        float[] ct = parent != null ? parent.getCompositeColorTransform() : null;
        if (ct == null) {
            ct = myColorTransform;
            myCompositeColorTransform = null;
        } else if (myColorTransform != null) {
            // The composite buffer is created once and reused on later updates.
            if (myCompositeColorTransform == null) myCompositeColorTransform = ColorTransforms.create();
            ColorTransforms.multiply(myColorTransform, ct, myCompositeColorTransform);
            ct = myCompositeColorTransform;
        } else {
            myCompositeColorTransform = null;
        }
        myColorTransformInvalid = false;
        myLastColorTransform = ct;

        for (int vi = 0; vi < 4; vi++) {
            for (int k = 0; k < 4; k++) {
                // A null transform acts as identity: multipliers 1 and offsets 0.
                myLights[vi * 4 + k] = ct == null ? 1 : ct[k];
                myCovers[vi * 4 + k] = ct == null ? 0 : ct[4 + k];
            }
        }
    }
}
