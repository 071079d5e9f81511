/*
 * Draws the sky's background gradient as up to three stacked colored quads, one for each pair of
 * neighbouring gradient stops. A sky model change, or the content becoming visible, calls
 * update(). update() hides the whole container when the overcast transition phase is exactly 1.
 * Otherwise it invalidates the box, so doValidate rebuilds the quads from the model's current
 * gradient.
 */
package yo.lib.yogl.stage.sky;

import java.util.ArrayList;

import rs.lib.display.ColoredQuad;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.ObjectEvent;
import rs.lib.color.gradient.GradientStop;

public class SkySheetBox extends SkyPartBox {
    private DisplayObjectContainer myContainer = new DisplayObjectContainer();
    private ColoredQuad[] myQuads;

    public SkySheetBox(Sky sky) {
        super(sky);

        addChild(myContainer);

        // These are only starting sizes; doValidate sets each quad's real size from the box and
        // the gradient.
        float width = myWidth;
        float height = myHeight;

        myQuads = new ColoredQuad[3];
        for (int i = 0; i < 3; i++) {
            ColoredQuad quad = new ColoredQuad();
            quad.name = "quad_" + i;
            quad.setWidth(width);
            quad.setHeight(height);
            myQuads[i] = quad;
            myContainer.addChild(quad);
        }
    }

    @Override
    protected void doSkyChange(ObjectEvent e) {
        update();
    }

    protected void doContentVisible(boolean value) {
        if (!value) return;
        update();
    }

    private void update() {
        float p = getStageModel().momentModel.weather.sky.getOvercastTransitionPhase();
        // The gradient is hidden when the phase is exactly 1 or the content is not visible.
        boolean visible = p != 1f && isContentVisible();
        myContainer.setVisible(visible);
        if (visible) invalidate();
    }

    protected void doValidate() {
        float height = getHeight();
        ArrayList<GradientStop> gradient = getSkyModel().getGradient();
        int size = gradient.size();
        // The first stop gives the top colour, so the gradient must hold at least one stop.
        int color = gradient.get(0).color;
        float y = 0;
        ColoredQuad quad;
        // one quad per gradient segment, stacked from the top
        for (int i = 1; i < size; i++) {
            GradientStop gradientStop = gradient.get(i);
            // Stop i fills quad i-1, so the three quads cover a gradient of at most four stops.
            quad = myQuads[i - 1];
            quad.setVisible(true);
            int oldColor = color;
            color = gradientStop.color;
            // Vertices 0 and 1 take the previous stop's colour and vertices 2 and 3 take this
            // stop's colour, so the colour runs from one stop to the next across the quad.
            quad.setVertexColor(0, oldColor);
            quad.setVertexColor(1, oldColor);
            quad.setVertexColor(2, color);
            quad.setVertexColor(3, color);
            quad.setX(0);
            quad.setY(y);
            quad.setWidth(Math.round(getWidth()));
            // Stop positions are on a 0–255 scale of the height, and each quad ends at its stop's
            // floored row. For example, with height 400 and stops at 0, 128 and 255, the rows are
            // 200 and 400, so both quads are 200 high.
            quad.setHeight(Math.round((int) Math.floor(gradientStop.position * height / 255f) - y));
            y += quad.getHeight();
        }
        // Quads left over beyond size-1 are hidden; with two stops, only quad 0 is shown.
        for (int i = size - 1; i < myQuads.length; i++) {
            myQuads[i].setVisible(false);
        }
    }
}
