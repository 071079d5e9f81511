/*
 * Builds a texture atlas on disk and loads it with TextureAtlasLoadTask through the test renderer.
 * writeAtlas writes a blank png beside a FlatBuffers catalog whose tables hold each region's name
 * and rectangle as strings. The tests start the task and draw frames with SceneTestSupport.waitFor
 * until it finishes. They then look regions up by name and by prefix, or check that a missing
 * image gives an error.
 */
package rs.lib.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.flatbuffers.FlatBufferBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import rs.lib.texture.TextureAtlas;
import rs.lib.texture.TextureAtlasLoadTask;

@RunWith(RobolectricTestRunner.class)
public class AtlasLoadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a 64x32 atlas: a png and its catalog of named rectangles.
     */
    static String writeAtlas(File dir, String name) throws Exception {
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, name + ".png"));
        // Rows are name, x, y, width, height; frame_01 is written before frame_00, yet the prefix
        // lookup below returns frame_00 (x 48) first.
        String[][] regions = {{"sun", "0", "0", "32", "32"}, {"frame_01", "32", "0", "16", "16"}, {"frame_00", "48", "0", "16", "16"}};
        FlatBufferBuilder b = new FlatBufferBuilder();
        int[] entries = new int[regions.length];
        for (int i = 0; i < regions.length; i++) {
            String[] r = regions[i];
            // All strings are created before startObject, because FlatBuffers does not allow
            // building a string while a table is open; the numbers are stored as text.
            int x = b.createString(r[1]), y = b.createString(r[2]), n = b.createString(r[0]);
            int w = b.createString(r[3]), h = b.createString(r[4]);
            // Seven field slots are reserved and slots 0 to 4 get x, y, name, width and height;
            // the last argument of addOffset is the default, 0.
            b.startObject(7);
            b.addOffset(0, x, 0);
            b.addOffset(1, y, 0);
            b.addOffset(2, n, 0);
            b.addOffset(3, w, 0);
            b.addOffset(4, h, 0);
            entries[i] = b.endObject();
        }
        // A vector of four-byte offsets, aligned to four bytes.
        b.startVector(4, entries.length, 4);
        // FlatBuffers builds from the back, so pushing the entries in reverse keeps the catalog in
        // array order.
        for (int i = entries.length - 1; i >= 0; i--) b.addOffset(entries[i]);
        int vector = b.endVector();
        // The root table has four slots; the region vector goes in slot 3.
        b.startObject(4);
        b.addOffset(3, vector, 0);
        b.finish(b.endObject());
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".bin"));
        // sizedByteArray returns only the finished buffer, not the builder's unused space.
        out.write(b.sizedByteArray());
        out.close();
        // The path is returned without an extension. The loader is given this base path, and
        // deleting base + ".png" in the second test makes it fail, so it finds both files from it.
        return new File(dir, name).getPath();
    }

    @Test
    public void atlasLoadsAndGivesRegionsByName() throws Exception {
        SceneRenderer renderer = SceneTestSupport.startRenderer(400, 400);
        String path = writeAtlas(folder.getRoot(), "test_atlas");

        final TextureAtlasLoadTask task = new TextureAtlasLoadTask(renderer, path, false);
        task.start();
        // waitFor keeps drawing frames and idling the main looper until the task reports finished,
        // and fails after ten seconds.
        SceneTestSupport.waitFor(renderer, () -> task.isFinished());
        assertTrue(task.isSuccess());
        TextureAtlas atlas = task.getAtlas();
        BaseTexture texture = atlas.getBaseTexture();
        // 64 is the width of the written png.
        assertEquals(64, texture.getWidth());

        TextureRegion sun = atlas.createTextureRegion("sun");
        assertSame(texture, sun.getTexture());
        assertEquals(32, sun.getRect().width, 0);
        // Only the two frame_ entries match the prefix; the one at x 48 is frame_00.
        TextureRegion[] frames = atlas.getRegions("frame_");
        assertEquals(2, frames.length);
        assertEquals(48, frames[0].getRect().x, 0);

        // A display object for the "sun" region, which is 32 wide once a frame has been drawn.
        DisplayObject2 image = atlas.createNamedRegion("sun");
        renderer.stage.addChild(image);
        SceneTestSupport.frame(renderer);
        assertEquals(32, image.getWidth(), 0);
        assertNotNull(texture.getData());
    }

    @Test
    public void atlasWithoutItsImageEndsWithAnError() throws Exception {
        SceneRenderer renderer = SceneTestSupport.startRenderer(400, 400);
        String path = writeAtlas(folder.getRoot(), "test_atlas");
        // The .bin catalog remains; only the image is gone.
        new File(path + ".png").delete();

        final TextureAtlasLoadTask task = new TextureAtlasLoadTask(renderer, path, false);
        task.start();
        SceneTestSupport.waitFor(renderer, () -> task.isFinished());
        // The task still finishes, with its error set.
        assertNotNull(task.getError());
    }
}
