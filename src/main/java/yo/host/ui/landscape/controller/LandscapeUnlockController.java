/*
 * Marks a landscape as unlocked in the shared LandscapeInfoCollection and reports progress through
 * LiveData injected by setters. beginUnlock stores the item and posts an in-progress state, and
 * onUnlockComplete then finishes that stored item. onUnlockComplete must therefore follow
 * beginUnlock, and it does nothing when no item is pending. Completion creates any missing info or
 * local-info record, stamps the unlock time, notifies the collection's listeners and posts the id
 * on a PendingLiveData.
 */
package yo.host.ui.landscape.controller;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.net.Uri;
import android.os.Handler;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.time.TimeUtils;

import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.viewmodel.PendingLiveData;
import yo.host.ui.landscape.viewmodel.options.BoolOption;
import yo.host.ui.landscape.viewmodel.options.ThumbnailSettings;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;
import yo.lib.yogl.stage.landscape.LocalLandscapeInfo;

/**
 * Handles the 'unlock' action for landscapes.
 */
public class LandscapeUnlockController {

    private final Handler handler;

    private MutableLiveData<String> unlockedLandscapeLiveData = new PendingLiveData<>();

    private LandscapeOrganizerParams unlockRequest;

    /**
     * Landscape that is currently being unlocked.
     */
    private LandscapeItem landscape;

    /**
     * Unlock state.
     */
    private MutableLiveData<ThumbnailSettings> unlockState;

    private MutableLiveData<BoolOption> unlockedCommand;
    /**
     * Unlock failed, landscape is not unlocked
     */
    private MutableLiveData<BoolOption> failureCommand;

    public LandscapeUnlockController() {
        handler = App.getInstance().getHandler();
    }

    /**
     * Calling this again before completion replaces the pending item; ThumbnailSettings(true)
     * publishes the in-progress state.
     */
    public void beginUnlock(LandscapeItem landscape) {
        this.landscape = landscape;
        unlockState.setValue(new ThumbnailSettings(true));
    }

    public void onUnlockFailed() {
        unlockedCommand.setValue(BoolOption.ENABLED);
    }

    /**
     * After unlocking, the pending item is cleared, so a repeated completion call does nothing.
     */
    public void onUnlockComplete() {
        if(landscape == null) return;

        this.landscape.isNew = true;

        unlockLandscape(landscape.id);
        landscape = null;
    }

    public boolean isUnlockAllowed() {
        return false;
    }

    /**
     * Get-or-create: an id not in the collection gets a new LandscapeInfo built from the id parsed
     * as a Uri, and missing local info is created. The unlock time is then stamped in GMT and the
     * local new flag is cleared before listeners are notified.
     */
    private void unlockLandscape(String id) {
        Logger.logFormatted("LandscapeUnlockController", "unlockLandscape: %s", id);
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        LandscapeInfo landscapeInfo = collection.get(id);
        if(landscapeInfo == null) {
            landscapeInfo = new LandscapeInfo(Uri.parse(id));
            collection.put(landscapeInfo);
        }
        LocalLandscapeInfo localInfo = landscapeInfo.getLocalInfo();
        if(localInfo == null) {
            localInfo = new LocalLandscapeInfo(id);
            landscapeInfo.setLocalInfo(localInfo);
        }

        localInfo.setUnlockTimestamp(TimeUtils.getNowGmt());
        localInfo.setNew(false);

        LandscapeInfoCollection.geti().dispatchLocalInfoChange();
        unlockedLandscapeLiveData.setValue(id);
    }


    public void setUnlockRequest(LandscapeOrganizerParams unlockRequest) {
        this.unlockRequest = unlockRequest;
    }

    public void setUnlockStateLiveData(MutableLiveData<ThumbnailSettings> unlockState) {
        this.unlockState = unlockState;
    }

    public void setUnlockedCommand(MutableLiveData<BoolOption> unlockedCommand) {
        this.unlockedCommand = unlockedCommand;
    }

    public void setFailureCommand(MutableLiveData<BoolOption> failureCommand) {
        this.failureCommand = failureCommand;
    }

    public void release() {
    }

    public LiveData<String> getUnlockedLandscapeLiveData() {
        return unlockedLandscapeLiveData;
    }

}
