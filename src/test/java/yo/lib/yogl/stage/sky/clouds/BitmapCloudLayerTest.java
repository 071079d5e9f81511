package yo.lib.yogl.stage.sky.clouds;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.Logger;

@RunWith(RobolectricTestRunner.class)
public class BitmapCloudLayerTest {

    @Test
    public void cloudsDriftWhenSpeedAndSizeComeBeforeTheTextureSize() {
        // speed and screen size set first, then the texture size
        BitmapCloudLayer layer = new BitmapCloudLayer();
        layer.setPixelPerSecond(64, 0);
        layer.setSize(480, 800);
        layer.setTextureSize(512, 512);

        // 512 pixels at 64 per second is a period of 8 s: one second later the texture has moved by 1/8
        long t = (long)(System.currentTimeMillis() / (double)Logger.minScale);
        layer.updateConstantVector(t + 1000);
        assertEquals(-0.125, layer.getConstantVector()[0], 0.01);
    }
}
