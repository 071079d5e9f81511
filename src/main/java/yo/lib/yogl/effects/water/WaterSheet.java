/*
 * Holds one solid quad, colored 0x007da8 and named "body_mc", that is resized to the box's full
 * width and height each time the box validates.
 */
package yo.lib.yogl.effects.water;

import rs.lib.display.ColoredQuad;
import rs.lib.view.box.RsBox;

public class WaterSheet extends RsBox {

    private ColoredQuad myQuad = new ColoredQuad();

    public WaterSheet() {

        myQuad.setColor(0x007da8);
        myQuad.name = "body_mc";
        addChild(myQuad);
    }

    @Override
    protected void doValidate() {
        myQuad.setWidth(getWidth());
        myQuad.setHeight(getHeight());
    }


    public ColoredQuad getQuad() {
        return myQuad;
    }
}
