/*
 * Lazy holder for the classic inspector: createInspector builds a non-interactive ClassicInspector
 * on the wallpaper model's moment model, named "background", with clipping set from
 * HostConfig.featureEnabled, and keeps it; getInspector returns null until that first call.
 */
package yo.wallpaper.view2;

import yo.host.build.HostConfig;
import yo.lib.yogl.ui.inspector.classic.ClassicInspector;
import yo.wallpaper.model.WallpaperModel;

    public class ClassicInspectorHolder {
        private WallpaperModel model;
        private ClassicInspector inspector;

        public ClassicInspectorHolder(WallpaperModel model) {
            this.model = model;
        }

        public ClassicInspector createInspector() {
            this.inspector = new ClassicInspector(this.model.getMomentModel());
            this.inspector.name = "background";
            this.inspector.allowClip = HostConfig.featureEnabled;
            this.inspector.setInteractive(false);
            return this.inspector;
        }

        public ClassicInspector getInspector() {
            return this.inspector;
        }
    }
