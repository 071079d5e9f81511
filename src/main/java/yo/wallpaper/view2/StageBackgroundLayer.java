/*
 * A landscape panel on the wallpaper's stage that starts hidden unless debug logging is enabled.
 */
package yo.wallpaper.view2;

import rs.lib.Logger;
import yo.app.alarm.LandscapePanel;
import yo.lib.yogl.stage.YoStage;

public class StageBackgroundLayer extends LandscapePanel {
    public StageBackgroundLayer(YoStage stage) {
        super(stage);
        if (!Logger.debugEnabled) {
            hidden = true;
        }
    }
}
