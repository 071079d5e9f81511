/*
 * Checks that a playing cloud sheet scrolls its first layer. A blank 64×64 texture goes on a sheet
 * whose layer 0 moves 64 px a second. The rectangle of that layer's texture is kept, and its x is
 * read after one frame, then again after 100 ms and another frame.
 */
package yo.lib.yogl.stage.sky.clouds;

import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.bitmap.IntBufferPixels;
import rs.lib.display.BaseTexture;
import rs.lib.display.DisplayObject2;
import rs.lib.display.Rectangle;

import yo.lib.yogl.YoglTestSupport;

@RunWith(RobolectricTestRunner.class)
public class DoubleBitmapCloudSheetTest {

	@Test
	public void layersDriftFromFrameToFrameWhilePlaying() throws Exception {
		YoglTestSupport t = new YoglTestSupport();
		Rectangle shown = t.onGl(() -> {
			BaseTexture texture = t.renderer.createTexture();
			texture.replaceData(IntBufferPixels.wrap(new int[64 * 64], 64, 64));
			DoubleBitmapCloudSheet sheet = new DoubleBitmapCloudSheet();
			sheet.setTexture(texture);
			sheet.setSize(480, 800);
			// one texture length (64 px) a second
			sheet.setLayerPixelPerSecond(0, 64, 0);
			sheet.setPlay(true);
			t.renderer.stage.addChild(sheet);
			// The rectangle itself is returned and read again later, so the x from before and
			// after the wait can be compared.
			return ((DisplayObject2)sheet.getChildByName("layer0")).getTexture().getRect();
		});
		t.frames(1);
		float x = t.onGl(() -> shown.x);
		Thread.sleep(100);
		t.frames(1);

		// a tenth of a second later the texture shown in the layer has moved by about 6 px
		assertNotEquals(x, t.onGl(() -> shown.x), 1);
		t.dispose();
	}
}
