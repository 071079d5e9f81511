/*
 * Shows one texture region at a time from a fixed array, advancing frameIndex by frameStep on each
 * doUpdateTransform while playing and choosing the texture by modulo. gotoFrame and stop both halt
 * playback, and a non-looping run past the end clamps to the last frame.
 */
package rs.lib.display;

public class FrameAnimation extends DisplayObject2 {

    private final TextureRegion[] textures;
    private int frameIndex;
    private final int frameStep;
    private final boolean looping;
    private boolean playing;

    public FrameAnimation(TextureRegion[] textures) {
        // The array must be non-empty; its first region becomes the initial texture.
        super(textures[0]);
        // Turns on the base class's per-update callbacks that reach doUpdateTransform.
        myUpdateIsEnable = true;
        this.textures = textures;
        frameIndex = 0;
        frameStep = 1;
        looping = true;
        playing = false;
    }

    public void stop() {
        playing = false;
    }

    public void gotoFrame(int frameIndex) {
        playing = false;
        this.frameIndex = frameIndex;
        // The index wraps by modulo while frameIndex keeps the raw value: index 7 with 5 textures
        // shows textures[2]; a negative index throws.
        setTexture(textures[this.frameIndex % textures.length]);
    }

    @Override
    protected void doUpdateTransform() {
        if(!playing) return;

        frameIndex += frameStep;
        // When looping, frameIndex grows without bound and the texture wraps: with 5 textures,
        // index 6 shows textures[1].
        if(looping || frameIndex < textures.length) {
            setTexture(textures[frameIndex % textures.length]);
            return;
        }

        // Not looping and past the end: jump to the last frame, which also stops playback.
        if(frameIndex > textures.length - 1) gotoFrame(textures.length - 1);
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public TextureRegion[] getTextures() {
        return textures;
    }

    public int getFrameCount() {
        return textures == null ? 0 : textures.length;
    }
}
