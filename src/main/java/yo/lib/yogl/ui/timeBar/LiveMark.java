/*
 * A colored vertical mark that sizes itself once it joins a stage, with a width scaled by screen
 * density and a fixed height of 20.
 */
package yo.lib.yogl.ui.timeBar;

import rs.lib.display.ColoredQuad;

public class LiveMark extends ColoredQuad {

    public static final float LINE_WIDTH = 3;

    public LiveMark(TimeBar host){
        setColor(0x2fa900);
    }

    @Override
    protected void doStageAdded () {
        super.doStageAdded();
        setSize(LINE_WIDTH * stage.getDisplayMetrics().density, 20);
    }

}
