/*
 * Builds the items of the native group from the landscape manager's ids. Each item takes its name
 * and thumbnail from the shared LandscapeInfoCollection. applySettings must run before build,
 * since build reads the flags it copies. When enabled, a "Default" entry for the current location
 * comes first, followed by one entry per native id. thumbnailUrl chooses between an asset image, a
 * local thumbnail file or a remote image.
 */
package yo.host.ui.landscape.loader;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rs.lib.locale.RsLocale;
import rs.lib.util.CoreUtil;

import yo.host.Host;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.lib.skyeraser.core.LandscapeFileHelper;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;

public class NativeLandscapeBuilder {
    /**
     * All three fields are set only by applySettings.
     */
    private boolean showDefault;
    private String landscapeId;
    private String defaultId;
    private LandscapeFileHelper storage;

    public NativeLandscapeBuilder(Context context) {
        storage = new LandscapeFileHelper(context);
    }

    public void applySettings(LandscapeOrganizerParams settings) {
        showDefault = settings.showDefaultLandscape;
        landscapeId = settings.locationId;
        defaultId = settings.resolvedLocationId;
    }

    public List<LandscapeItem> build() {
        ArrayList<String> nativeLandscapeIds = Host.getInstance().getModel().getLandscapeManager().getIds();
        List<LandscapeItem> entries = new ArrayList<>(nativeLandscapeIds.size() + 1);
        // The default entry appears only when a resolved location id exists and showing it is
        // enabled.
        if (defaultId != null && showDefault) {
            // This local shadows the field. this.landscapeId is the location id, and the result is
            // the landscape assigned to that location. A null result falls back to a fixed id.
            String landscapeId = Host.getInstance().getModel().getLandscapeIdForLocation(this.landscapeId);

            if (landscapeId == null) {
                landscapeId = "com.yowindow.village";
            }

            CoreUtil.assertNotNull(landscapeId, "landscapeId can NOT be null");

            LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);

            // The title becomes "Default (Name)" when the info and its manifest are known, and
            // plain "Default" otherwise.
            String title = RsLocale.localize("Default");
            if (info != null && info.getManifest() != null) {
                title += " (" + RsLocale.localize(info.getManifest().getName()) + ")";
            }

            LandscapeItem entry = new LandscapeItem("native", landscapeId);
            entry.landscapeInfo = info;
            entry.subtitle = title;
            entry.premium = true;
            // With no registered info, the default entry gets no thumbnail.
            if (info != null) {
                entry.thumbnailUrl = thumbnailUrl(info);
            }
            entries.add(entry);
        }

        if (nativeLandscapeIds != null) {
            for (String id : nativeLandscapeIds) {
                String subtitle;
                LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
                // Each manager id is expected to have a registered info with a manifest, since
                // both are dereferenced here.
                subtitle = RsLocale.localize(info.getManifest().getName());
                LandscapeItem entry = new LandscapeItem("native", info.getId());
                entry.landscapeInfo = info;
                entry.subtitle = subtitle;
                entry.thumbnailUrl = thumbnailUrl(info);
                entries.add(entry);
            }
        }
        return entries;
    }

    private String thumbnailUrl(LandscapeInfo info) {
        // Example: a native id a.b.c gives c.jpg in the asset thumbnail folder. With no dot,
        // lastIndexOf returns -1 and the whole id is used.
        if (info.isNative()) {
            return assetThumbnailUrl(info.getId());
        }
        String landscapeId = info.getId();
        // A local thumbnail path is formed from the storage directory plus the id's last URI path
        // segment and a thumbnail suffix.
        String landscapeFolder = storage.getDirectory(3);
        String photoId = Uri.parse(landscapeId).getLastPathSegment();
        String thumbFilePath = landscapeFolder + File.separator + photoId + ".thumb_new2";
        String thumbUrl = "file://" + new File(thumbFilePath).getAbsolutePath();
        // remote landscapes serve their thumbnail next to the landscape
        if (landscapeId.startsWith("http") || landscapeId.startsWith("https")) {
            thumbUrl = landscapeId + "/thumb.jpg";
        }
        return thumbUrl;
    }

    private static String assetThumbnailUrl(String id) {
        return "file:///android_asset/landscape/thumb/" + id.substring(id.lastIndexOf(".") + 1, id.length()) + ".jpg";
    }
}
