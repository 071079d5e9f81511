/*
 * Lays text out through the cached-font TextField on a renderer whose font manager gets a blank
 * 256 by 256 atlas, and counts the visible glyph sprites. The cases are one line, wrapping at a
 * narrower width, text longer than 1024 characters, and a trailing newline. One test sets and
 * reads the color of the display TextField.
 */
package rs.lib.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;

import rs.lib.bitmap.IntBufferPixels;
import rs.lib.text.cache.FontStyle;
import rs.lib.text.cache.TextField;
import rs.lib.texture.TextureAtlas;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextFieldLayoutTest {

    @Test
    public void textFieldLaysOutGlyphsInLines() {
        SceneRenderer renderer = startRendererWithFont();
        Stage stage = renderer.stage;

        TextField field = new TextField(new FontStyle("sans-serif", 20));
        field.setText("hello world");
        stage.addChild(field);
        SceneTestSupport.frame(renderer);
        float oneLine = field.getTextHeight();
        float width = field.getTextWidth();
        assertTrue(width > 0 && oneLine > 0);
        // "hello world" has 11 characters, the space included, and the test expects a visible
        // sprite for each.
        assertEquals(11, visibleGlyphs(field));

        // narrower than the text: it wraps at the space
        field.setMaxWidth(width * 0.75f);
        SceneTestSupport.frame(renderer);
        // Two lines are expected to be exactly twice the one-line height.
        assertEquals(2 * oneLine, field.getTextHeight(), 0.01);
        assertTrue(field.getTextWidth() < width);
        // the "o" of "world" sits one line below the "o" of "hello"
        assertEquals(oneLine, field.getGlyphSprites().get(6).getY() - field.getGlyphSprites().get(4).getY(), 1);
    }

    @Test
    public void textLongerThan1024CharactersIsLaidOut() {
        SceneRenderer renderer = startRendererWithFont();

        StringBuilder text = new StringBuilder();
        // 100 copies of the 11-character string make 1100 characters, more than 1024.
        for (int i = 0; i < 100; i++) text.append("hello world");
        TextField field = new TextField(new FontStyle("sans-serif", 20));
        field.setText(text.toString());
        renderer.stage.addChild(field);
        SceneTestSupport.frame(renderer);
        assertEquals(1100, visibleGlyphs(field));
    }

    @Test
    public void trailingNewlineAddsNoLine() {
        SceneRenderer renderer = startRendererWithFont();

        TextField field = new TextField(new FontStyle("sans-serif", 20));
        field.setText("hello world");
        renderer.stage.addChild(field);
        SceneTestSupport.frame(renderer);
        float oneLine = field.getTextHeight();
        field.setText("hello world\n");
        SceneTestSupport.frame(renderer);
        // The newline at the end must leave the height of one line.
        assertEquals(oneLine, field.getTextHeight(), 0.01);
    }

    @Test
    public void displayTextFieldTakesItsColor() {
        // The full name is needed because the cached TextField of the same simple name is
        // imported.
        rs.lib.display.TextField field = new rs.lib.display.TextField();
        field.setColor(0xff0000);
        assertEquals(0xff0000, field.getColor());
    }

    private static SceneRenderer startRendererWithFont() {
        SceneRenderer renderer = SceneTestSupport.startRenderer(400, 400);
        BaseTexture texture = renderer.createTexture();
        texture.replaceData(IntBufferPixels.wrap(new int[256 * 256], 256, 256));
        HashMap<String, Rectangle> regions = new HashMap<String, Rectangle>();
        // One region covering the whole texture, so the atlas is not empty when the font manager
        // starts with it.
        regions.put("reserved", new Rectangle(0, 0, 256, 256));
        renderer.stage.getFontManager().init(new TextureAtlas(texture, regions));
        return renderer;
    }

    /**
     * Counts only the sprites whose isVisible is true.
     */
    private static int visibleGlyphs(TextField field) {
        int n = 0;
        for (DisplayObject2 g : field.getGlyphSprites()) {
            if (g.isVisible()) n++;
        }
        return n;
    }
}
