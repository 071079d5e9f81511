/*
 * Builds wave sprites lazily and animates them by wall-clock time. Every geometry setter only
 * marks the sheet invalid, and doUpdateTransform rebuilds all the waves on its next pass. Then,
 * when play and enabled are both set, it moves and fades the waves. Each rebuild discards the old
 * sprites and draws new random positions and phases, so any parameter change reshuffles the waves.
 * ctVector takes effect only when ctVectorUpdated is called.
 */
package yo.lib.yogl.effects.water;

import java.util.ArrayList;

import rs.lib.color.ColorTransforms;
import rs.lib.display.BaseTexture;
import rs.lib.display.DisplayObject2;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.display.TextureRegion;

/**
 * Waves on a water surface seen in perspective: rows of wave sprites from the front depth to the
 * back depth, projected with the focal length from an eye at eyeY above the water line (y = 0 is
 * the horizon, rows lie below it). A wave's size follows its depth; while it plays, each wave rocks
 * sideways by waveShiftXDiameter over periodMs and fades in and out, every one in its own phase.
 * density is the number of waves per row.
 */
public class WaveSheet extends DisplayObjectContainer {
    public float[] ctVector = ColorTransforms.create();
    public boolean play = false;
    public long periodMs = 4000;
    public float waveShiftXDiameter = 10;

    private final TextureRegion myRegion;
    /**
     * Multiplies the projected scale, so a wave at z equal to the focal length is drawn at this
     * scale times the texture size.
     */
    private float myWaveIdentityScale = 1;
    private float myEyeY = 10;
    private float myFocalLength = 400;
    private float myFrontZ = 100;
    private float myBackZ = 2000;
    private int myDensity = 8;
    private float myWidth = 0;
    private boolean myIsEnabled = true;
    private boolean myIsValid = false;
    private final ArrayList<Wave> myWaves = new ArrayList<Wave>();

    private static class Wave {
        DisplayObject2 sprite;
        float x;
        float phase;
    }

    public WaveSheet(BaseTexture texture) {
        // The whole texture is used as one region.
        myRegion = new TextureRegion(texture, new Rectangle(0, 0, texture.getWidth(), texture.getHeight()));
        myUpdateIsEnable = true;
    }

    public void setEnabled(boolean value) {
        if (myIsEnabled == value) return;
        myIsEnabled = value;
        invalidateWaves();
    }

    public void setWidth(float value) {
        myWidth = value;
        invalidateWaves();
    }

    public void setWaveIdentityScale(float value) {
        myWaveIdentityScale = value;
        invalidateWaves();
    }

    public float getWaveIdentityScale() {
        return myWaveIdentityScale;
    }

    public void setEyeY(float value) {
        myEyeY = value;
        invalidateWaves();
    }

    public float getEyeY() {
        return myEyeY;
    }

    public void setFocalLength(float value) {
        myFocalLength = value;
        invalidateWaves();
    }

    public float getFocalLength() {
        return myFocalLength;
    }

    public void setFrontZ(float value) {
        myFrontZ = value;
        invalidateWaves();
    }

    public float getFrontZ() {
        return myFrontZ;
    }

    public void setBackZ(float value) {
        myBackZ = value;
        invalidateWaves();
    }

    public float getBackZ() {
        return myBackZ;
    }

    public void setDensity(int value) {
        myDensity = value;
        invalidateWaves();
    }

    public int getDensity() {
        return myDensity;
    }

    public void ctVectorUpdated() {
        setColorTransform(ctVector);
    }

    private void invalidateWaves() {
        myIsValid = false;
    }

    @Override
    protected void doUpdateTransform() {
        if (!myIsValid) buildWaves();
        // The rebuild above runs even while stopped; the waves then stay at their built positions
        // and alpha.
        if (!play || !myIsEnabled) return;
        animate(System.currentTimeMillis());
    }

    /**
     * Rows are spread evenly in 1/z between the front and the back, so near rows are apart and
     * far rows crowd at the horizon.
     */
    private void buildWaves() {
        myIsValid = true;
        // Removes all children, not only the waves.
        removeChildren();
        myWaves.clear();
        // Invalid settings leave the sheet empty. It is still marked valid, so no rebuild is tried
        // again until a setter changes something.
        if (!myIsEnabled || myDensity <= 0 || myFrontZ <= 0 || myBackZ <= myFrontZ) return;
        // Density 8 gives 4 rows of 8 waves, or 32 sprites; density 1 gives one row.
        int rowCount = Math.max(1, myDensity / 2);
        // An unset width defaults to the texture width times the density.
        float width = myWidth > 0 ? myWidth : myRegion.getRect().width * myDensity;
        for (int row = 0; row < rowCount; row++) {
            float t = rowCount == 1 ? 0 : row / (float)(rowCount - 1);
            // With front 100, back 2000 and 4 rows, t is 0, 1/3, 2/3 and 1, which gives z of about
            // 100, 146, 273 and 2000.
            float z = 1 / (1 / myFrontZ + (1 / myBackZ - 1 / myFrontZ) * t);
            // With focal length 400, z 100 gives k 4 and z 2000 gives k 0.2.
            float k = myFocalLength / z;
            for (int i = 0; i < myDensity; i++) {
                Wave wave = new Wave();
                wave.sprite = new DisplayObject2(myRegion);
                wave.sprite.setScaleX(k * myWaveIdentityScale);
                wave.sprite.setScaleY(k * myWaveIdentityScale);
                // Each wave is jittered within its slot: width 800 and density 8 give 100-unit
                // slots, so wave 2 lands between 200 and 300.
                wave.x = (i + (float)Math.random()) * width / myDensity;
                wave.phase = (float)Math.random();
                wave.sprite.setX(wave.x);
                // Eye height 10 with k 4 places the row at y 40; far rows approach the horizon at
                // 0.
                wave.sprite.setY(myEyeY * k);
                myWaves.add(wave);
                // Inserting at 0 puts each later sprite behind the earlier ones, so far rows,
                // built last, end up behind near rows.
                addChildAt(wave.sprite, 0);
            }
        }
    }

    private void animate(long timeMs) {
        // cycle runs over [0, 1) each period; a period of zero or less freezes the waves at their
        // phase.
        float cycle = periodMs > 0 ? (timeMs % periodMs) / (float)periodMs : 0;
        for (Wave wave : myWaves) {
            double angle = (cycle + wave.phase) * 2 * Math.PI;
            // The swing is multiplied by the sprite scale, so near waves move wider: diameter 10
            // at scale 4 gives ±20.
            wave.sprite.setX(wave.x + (float)(Math.sin(angle) * waveShiftXDiameter / 2) * wave.sprite.getScaleX());
            // Alpha is 1 at angle 0 and 0 at half a cycle.
            wave.sprite.setAlpha((float)(0.5 + 0.5 * Math.cos(angle)));
        }
    }
}
