/*
 * Lazy holder for the phone inspector: createInspector builds a non-interactive PhoneInspector on
 * the model's moment model, named "background", with clipping from HostConfig.featureEnabled and
 * the crumb bar hidden; getInspector returns null until then.
 */
package yo.wallpaper.view2;

import yo.host.build.HostConfig;
import yo.lib.yogl.ui.inspector.phone.PhoneInspector;
import yo.wallpaper.model.WallpaperModel;

public class PhoneInspectorHolder {
    private WallpaperModel model;
    private PhoneInspector inspector;

    public PhoneInspectorHolder(WallpaperModel model) {
        this.model = model;
    }

    public PhoneInspector createInspector() {
        this.inspector = new PhoneInspector(this.model.getMomentModel());
        this.inspector.name = "background";
        this.inspector.allowClip = HostConfig.featureEnabled;
        this.inspector.setInteractive(false);
        this.inspector.setCrumbBarVisible(false);
        return this.inspector;
    }

    public PhoneInspector getInspector() {
        return this.inspector;
    }
}
