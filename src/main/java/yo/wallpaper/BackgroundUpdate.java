/*
 * Repaints the wallpaper whenever its moment model changes. It does this by adding a listener to
 * the model's change signal while active and removing it when inactive. setActive ignores a call
 * that repeats the current value, so the listener is never added twice, and stop is
 * setActive(false). Each change is expected on the wallpaper thread; if not, Logger.failWith is
 * called before the render request.
 */
package yo.wallpaper;

import rs.lib.Logger;
import rs.lib.app.ThreadManager;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.model.location.moment.MomentModel;

public class BackgroundUpdate {
    private EventListener momentListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            onMomentModelChange();
        }
    };
    private WallpaperController host;
    private boolean active = false;

    public BackgroundUpdate(WallpaperController host) {
        this.host = host;
    }

    public void stop() {
        setActive(false);
    }

    public void setActive(boolean value) {
        if (active == value) return;
        active = value;
        MomentModel momentModel = host.getWallpaper().getModel().getMomentModel();
        if (!value) {
            momentModel.onChange.remove(momentListener);
            return;
        }
        momentModel.onChange.add(momentListener);
    }

    private void onMomentModelChange() {
        Logger.log("BackgroundUpdate.onMomentModelChange()");
        if (!host.getWallpaper().threadController.isCurrentThread()) Logger.failWith("BackgroundUpdate, not the wallpaper thread");
        host.getWallpaper().requestRender();
    }
}
