/*
 * Builds the nearby items from the server info of a location that must be set first with
 * setLocation. createItems decides each card's lock state from its position, local unlock time,
 * purchase state and debug or preview flags. createEntry builds a single card for a selected
 * server landscape that the server list lacks. LandscapeListViewModel uses it to put that card
 * first.
 */
package yo.host.ui.landscape.loader;

import android.support.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.time.TimeUtils;

import yo.host.Host;
import yo.host.build.HostConfig;
import yo.host.build.PurchaseState;
import yo.host.build.settings.DebugSettings;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.NearLandscapeItem;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.LandscapeServer;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;
import yo.lib.yogl.stage.landscape.LocalLandscapeInfo;
import yo.lib.yogl.stage.landscape.photo.PhotoLandscape;

public class ServerLandscapeBuilder {
    private LocationInfo location;

    @WorkerThread
    public List<LandscapeItem> loadServerLandscapes() {
        // Depends on setLocation having supplied a location with server info.
        ServerLocationInfo.LandscapeItem[] items = location.getServerInfo().getLandscapeItems();
        List<LandscapeItem> entries = new ArrayList<>();
        List<NearLandscapeItem> serverItems = createItems(items);
        Map<String, LandscapeItem> landscapeIds = new HashMap<>();
        for (LandscapeItem item : serverItems) {
            landscapeIds.put(item.id, item);
        }
        entries.addAll(serverItems);
        return entries;
    }

    private List<NearLandscapeItem> createItems(ServerLocationInfo.LandscapeItem[] serverInfos) {
        ArrayList<NearLandscapeItem> list = new ArrayList<>();
        // A missing item array yields an empty list, which keeps the nearby group out of the view
        // model's list.
        if (serverInfos == null) {
            return list;
        }
        Logger.logFormatted("PhotoLandscapeCardController", "init adapter: landscape %d", serverInfos.length);
        LandscapeInfoCollection coninfo = LandscapeInfoCollection.geti();
        PurchaseState purchaseState = Host.getInstance().getModel().getPurchaseState();
        boolean locking = DebugSettings.getLandscapesLockingDisabled();
        for (int i = 0; i < serverInfos.length; i++) {
            ServerLocationInfo.LandscapeItem serverInfo = serverInfos[i];
            // The short id is resolved into the full landscape id, which also serves as the card
            // id and the collection key.
            String id = LandscapeServer.resolvePhotoLandscapeUrl(serverInfo.shortId);
            NearLandscapeItem card = new NearLandscapeItem(id);
            card.subtitle = serverInfo.name;
            card.landscapeId = id;
            card.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(serverInfo.shortId);
            LandscapeInfo info = coninfo.get(id);
            // Every card is marked locked; whether it can be used is decided by the unlocked flag
            // below.
            card.isLocked = true;
            // The first card, and every card on a TV, is always unlocked.
            if (i == 0 || ScreenInfo.isTv) {
                card.unlocked = true;
            } else {
                // Other cards can unlock only when a local info exists. Without one they stay
                // locked unless the check below overrides it.
                if (info != null && info.getLocalInfo() != null) {
                    LocalLandscapeInfo localLandscapeInfo = info.getLocalInfo();
                    long offset = Host.getInstance().getSettings().getRemoteLong("landscape_unlock_timeout_days");
                    long now = TimeUtils.getNowGmt();
                    long unlockTime = localLandscapeInfo.getUnlockTimestamp();
                    // unlocked for the configured number of days after the unlock time
                    card.unlocked = !(unlockTime == 0L || unlockTime + offset * 86400000L < now);
                    card.hidden = localLandscapeInfo.isNew();
                }
            }
            // Purchase, an active trial, the debug locking flag or preview mode unlock every card,
            // overriding the checks above.
            if (purchaseState.isUnlocked() || purchaseState.isTrialActive() || locking || HostConfig.isPreviewMode) {
                card.unlocked = true;
            }
            // A card is marked selected when the info is known and has a manifest.
            if (info != null && info.hasManifest()) {
                card.isSelected = true;
            }
            list.add(card);
        }
        return list;
    }

    /**
     * The card is always unlocked and visible. It counts as locked only when an info is
     * registered, and its subtitle is empty without a manifest.
     */
    public static LandscapeItem createEntry(String id) {
        NearLandscapeItem card = new NearLandscapeItem(id);
        LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
        card.subtitle = info != null && info.getManifest() != null ? info.getManifest().getName() : "";
        card.isSelected = info != null && info.getManifest() != null;
        card.isLocked = info != null;
        card.landscapeId = id;
        card.unlocked = true;
        card.hidden = false;
        card.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(PhotoLandscape.parseShortId(id));
        return card;
    }

    public void setLocation(LocationInfo location) {
        this.location = location;
    }
}
