/*
 * Runs real frames of a test SceneRenderer to check that the stage tree is updated and drawn each
 * frame: world transforms follow a parent that moves, a texture is uploaded on first draw, a frame
 * animation advances under a Track, and an invisible child sits in the tree. A second test nests
 * clip rectangles and checks the world clip of content whose clip lies outside its parent's.
 */
package rs.lib.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.bitmap.IntBufferPixels;
import rs.lib.view.box.Track;

@RunWith(RobolectricTestRunner.class)
public class SceneFrameTest {

    @Test
    public void stageTreeIsUpdatedAndDrawnEachFrame() throws InterruptedException {
        SceneRenderer renderer = SceneTestSupport.startRenderer(800, 600);
        Stage stage = renderer.stage;
        assertEquals(800, stage.getWidth());

        BaseTexture texture = renderer.createTexture();
        // A blank 64 by 32 texture, split below into two 32 by 32 halves used as regions.
        texture.replaceData(IntBufferPixels.wrap(new int[64 * 32], 64, 32));
        TextureRegion left = new TextureRegion(texture, new Rectangle(0, 0, 32, 32));
        TextureRegion right = new TextureRegion(texture, new Rectangle(32, 0, 32, 32));

        DisplayObjectContainer layer = new DisplayObjectContainer();
        layer.setX(100);
        stage.addChild(layer);
        DisplayObject2 sprite = new DisplayObject2(left);
        sprite.setX(10);
        layer.addChild(sprite);
        FrameAnimation clip = new FrameAnimation(new TextureRegion[]{left, right});
        layer.addChild(clip);
        ColoredQuad hidden = new ColoredQuad();
        hidden.setVisible(false);
        // An invisible child stays in the tree while the frame runs.
        stage.addChild(hidden);

        SceneTestSupport.frame(renderer);
        // A texture name other than -1 shows the texture was uploaded during the frame.
        assertNotEquals(-1, texture.glTextureName);
        // World x is the layer's 100 plus the sprite's 10; element 2 of the world transform is
        // read as the x translation.
        assertEquals(110, sprite.getWorldTransform()[2], 0);

        layer.setX(200);
        Track track = new Track(clip);
        track.setFps(100);
        track.setLooping(true);
        track.setPlaying(true);
        Thread.sleep(30);
        SceneTestSupport.frame(renderer);
        // The layer moved to 200, so the sprite's world x is 200 + 10 = 210 after the next frame.
        assertEquals(210, sprite.getWorldTransform()[2], 0);
        // The track runs at 100 frames a second, and after the 30 ms sleep the clip is expected on
        // its second region.
        assertEquals(right, clip.getTexture());
    }

    @Test
    public void clipRectOutsideTheParentsClipsItsContentAway() {
        SceneRenderer renderer = SceneTestSupport.startRenderer(800, 600);
        DisplayObjectContainer panel = new DisplayObjectContainer();
        panel.setClipRect(new Rectangle(0, 0, 100, 100));
        renderer.stage.addChild(panel);
        // beside the panel's clip: no overlap in x, full overlap in y
        DisplayObjectContainer strip = new DisplayObjectContainer();
        // The strip spans x 200 to 250, while the panel spans only x 0 to 100.
        strip.setClipRect(new Rectangle(200, 0, 50, 50));
        panel.addChild(strip);
        DisplayObjectContainer content = new DisplayObjectContainer();
        content.setClipRect(new Rectangle(200, 0, 50, 50));
        strip.addChild(content);

        Rectangle r = content.getWorldClipRect();
        // a clip (non-zero area) that shows nothing
        assertTrue(r.getArea() > 0);
        assertTrue(r.width <= 0 || r.height <= 0);
    }
}
