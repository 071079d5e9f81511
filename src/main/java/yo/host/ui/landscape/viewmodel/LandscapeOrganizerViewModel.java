/*
 * Runs the landscape organizer screen. Launch parameters are parsed in setup, and the view model
 * wires four controllers (itemLoader, catalog, sourceManager, selectionHandler) to LiveData fields
 * it owns, which the UI observes through the getters. Each list published by catalog goes through
 * onItemsLoaded, which marks the selected item and posts where to scroll. Clicks lead to a
 * selection toggle, an unlock, or applySelection. applySelection may first show the scope dialog
 * and defer its work in pendingAction until onSortChosen runs. Every accepted choice ends in
 * publishResult setting result. setup must run before most methods, because args and sortState
 * stay null until then.
 */
package yo.host.ui.landscape.viewmodel;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;

import java.util.List;
import java.util.Map;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.util.CollectionUtils;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.util.CoreUtil;
import rs.lib.util.PermissionUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.build.settings.HudSettings;
import yo.host.ui.landscape.LandscapeGroup;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.controller.ActionModeController;
import yo.host.ui.landscape.controller.CreateLandscapeController;
import yo.host.ui.landscape.controller.LandscapeUnlockController;
import yo.host.ui.landscape.loader.LandscapeListViewModel;
import yo.host.ui.landscape.thumb.ThumbnailFileChecker;
import yo.host.ui.landscape.thumb.TitledOption;
import yo.host.ui.landscape.viewmodel.options.BoolOption;
import yo.host.ui.landscape.viewmodel.options.Dimensions;
import yo.host.ui.landscape.viewmodel.options.LandscapeEntry;
import yo.host.ui.landscape.viewmodel.options.LandscapeNavigation;
import yo.host.ui.landscape.viewmodel.options.NamedCount;
import yo.host.ui.landscape.viewmodel.options.ThumbnailSettings;
import yo.host.ui.landscape.viewmodel.options.ActionModeState;
import yo.host.ui.landscape.viewmodel.state.ItemChangeEvent;
import yo.host.ui.landscape.viewmodel.state.LandscapeAddPrompt;
import yo.host.ui.landscape.viewmodel.state.LandscapeEditState;
import yo.host.ui.landscape.viewmodel.state.LandscapeExtras;
import yo.host.ui.landscape.viewmodel.state.LandscapeSelection;
import yo.host.ui.landscape.viewmodel.state.GroupChangeEvent;
import yo.host.ui.landscape.viewmodel.state.LandscapeState;
import yo.lib.android.util.AndroidStorageUtils;
import yo.lib.model.location.LocationManager;
import yo.lib.yogl.util.LandscapeUrlUtils;
import yo.lib.yogl.stage.landscape.LandscapeImportTask;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;
import yo.lib.yogl.stage.landscape.LocalLandscapeInfo;

public class LandscapeOrganizerViewModel extends AndroidViewModel {
    private final LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
    /**
     * Unlock controller. Once setup has wired it, it reports each unlocked landscape id through
     * getUnlockedLandscapeLiveData, which landscapeObserver receives.
     */
    private LandscapeUnlockController itemLoader;
    /**
     * Launch parameters parsed in setup. Nearly every method here reads them, so calling one
     * before setup fails on null.
     */
    private LandscapeOrganizerParams args;
    /**
     * Owns the grouped landscape list and the lookups by id and by group. Each list it publishes
     * reaches onItemsLoaded through categoriesObserver.
     */
    private LandscapeListViewModel catalog;
    /**
     * Handles gallery, camera and photo editing. Each landscape it produces arrives through
     * selectionObserver as a LandscapeSelection.
     */
    private final CreateLandscapeController sourceManager;
    /**
     * Drives multi-select action mode, sharing and deletion; its delete task is cancelled in
     * onCleared.
     */
    private final ActionModeController selectionHandler;


    /**
     * Set to true by onLandscapeChanged after an unlock completes, and copied into the result
     * extras.
     */
    private boolean unlocked;
    /**
     * Set to true once sourceManager delivers a landscape. From then on, applySelection publishes
     * directly without the scope dialog, and the flag is reported in the result.
     */
    private boolean modified;
    /**
     * Two-choice scope option whose mode is 0 or 1. getSortLabel shows labels[0] when
     * isFirstMode() holds and labels[1] otherwise.
     */
    private TitledOption sortState;
    @Nullable
    private LandscapeItem selectedItem;
    /**
     * Set to true whenever the scope dialog is shown. Once it is true, applySelection skips its
     * dialog branch and publishes at once.
     */
    private boolean awaitingConfirmation;
    /**
     * True from startRestore until the next onItemsLoaded, which then calls onCategoriesRestored
     * instead of posting a scroll target.
     */
    private boolean restoring;
    /**
     * False during the first onItemsLoaded, so near items get showBadge false on the first load
     * and true on every later load.
     */
    private boolean categoriesLoaded;
    /**
     * Work deferred until the scope dialog is answered. onSortChosen runs it once; onSortCancelled
     * drops it.
     */
    private Runnable pendingAction;

    /**
     * Exposed as getUnlocked; onItemsLoaded sets it to true after each list load.
     */
    private MutableLiveData<Boolean> loadingFlag = new OrganizerLiveData<>();
    private MutableLiveData<ItemChangeEvent> itemChange = new OrganizerLiveData<>();
    private MutableLiveData<GroupChangeEvent> groupChange = new OrganizerLiveData<>();
    /**
     * ENABLED while a reload or an import runs and DISABLED afterwards. itemLoader and
     * selectionHandler also write to it, as their failure and progress channels.
     */
    private MutableLiveData<BoolOption> loadingState = new OrganizerLiveData<>();
    private MutableLiveData<LandscapeExtras> result = new OrganizerLiveData<>();
    private MutableLiveData<LandscapeState> menuState = new OrganizerLiveData<>();
    private MutableLiveData<LandscapeEditState> editState = new OrganizerLiveData<>();
    private MutableLiveData<LandscapeEntry> permissionRequest = new OrganizerLiveData<>();
    private MutableLiveData<LandscapeNavigation> navigation = new OrganizerLiveData<>();
    private MutableLiveData<NamedCount> message = new OrganizerLiveData<>();
    private MutableLiveData<ActionModeState> selectionMode = new OrganizerLiveData<>();
    private MutableLiveData<ThumbnailSettings> confirmDialog = new OrganizerLiveData<>();
    private MutableLiveData<Integer> selectedIndex = new OrganizerLiveData<>();
    private MutableLiveData<Dimensions> scrollTarget = new OrganizerLiveData<>();
    /**
     * Scope dialog command. onSortChosen and onSortCancelled read its current value, so they
     * expect a dialog to have been shown first.
     */
    private MutableLiveData<ThumbnailSettings> sortDialog = new OrganizerLiveData<>();
    /**
     * Null when no prompt exists. Otherwise it carries visible, pending and acknowledged flags
     * that onDoneClicked, onBackPressed and onDialogDismissed update in place.
     */
    private MutableLiveData<LandscapeAddPrompt> addPrompt = new OrganizerLiveData<>();
    private MutableLiveData<Boolean> restoringFlag = new OrganizerLiveData<>();
    /**
     * Unlock progress published by itemLoader, wired in setup.
     */
    private MutableLiveData<ThumbnailSettings> progress = new OrganizerLiveData<>();
    private MutableLiveData<BoolOption> status = new OrganizerLiveData<>();

    /**
     * Wires catalog and sourceManager right away. sourceManager gets catalog as its listener, so
     * landscapes it creates reach the list. Both observers registered here with observeForever run
     * outside any lifecycle, and onCleared removes them. onItemsLoaded reads args, so setup must
     * run before catalog publishes a list.
     */
    public LandscapeOrganizerViewModel(@NonNull Application application) {
        super(application);
        itemLoader = new LandscapeUnlockController();
        catalog = new LandscapeListViewModel();
        catalog.setGroupChangeLiveData(groupChange);

        catalog.getLandscapeList().observeForever(categoriesObserver);

        sourceManager = new CreateLandscapeController(application);
        sourceManager.setNavigationCommand(navigation);
        sourceManager.setPermissionRequest(permissionRequest);
        sourceManager.setMessageLiveData(message);
        sourceManager.getLandscapeLiveData().observeForever(selectionObserver);
        sourceManager.setListener(catalog);

        selectionHandler = new ActionModeController();
        selectionHandler.setShareLiveData(navigation);
    }

    /**
     * observeForever keeps each observer until it is removed, so all three are detached here.
     * itemLoader is released and any running delete is cancelled.
     */
    @Override
    protected void onCleared() {
        sourceManager.getLandscapeLiveData().removeObserver(selectionObserver);
        itemLoader.getUnlockedLandscapeLiveData().removeObserver(landscapeObserver);
        itemLoader.release();
        selectionHandler.cancelDeleteTask();
        catalog.getLandscapeList().removeObserver(categoriesObserver);
    }

    /**
     * Saved source state is restored before catalog and sourceManager receive args. sortState
     * starts in mode 1 and moves to mode 0 only when the location resolves to a landscape id that
     * is neither null nor "#global". For example, "#global" keeps mode 1, while any other id gives
     * mode 0. itemLoader is wired and observed only here, so unlocks before setup are not
     * received.
     */
    public void setup(Intent intent, Bundle savedInstanceState) {
        args = LandscapeOrganizerParams.fromIntent(intent);
        if (savedInstanceState != null) {
            sourceManager.restoreState(savedInstanceState);
        }
        catalog.setSettings(args);
        sourceManager.setLandscape(args);
        sortState = new TitledOption(args.locationInfo.getName());
        sortState.mode = 1;
        String id = args.locationInfo.resolveLandscapeId();
        if (id != null &&  !"#global".equals(id)) sortState.mode = 0;
        itemLoader.setUnlockRequest(args);
        itemLoader.setUnlockStateLiveData(progress);
        itemLoader.setUnlockedCommand(status);
        itemLoader.setFailureCommand(loadingState);
        itemLoader.getUnlockedLandscapeLiveData().observeForever(landscapeObserver);

        selectionHandler.setActionModeLiveData(selectionMode);
        selectionHandler.setItemChangeLiveData(itemChange);
        selectionHandler.setConfirmDialogLiveData(confirmDialog);
        selectionHandler.setProgressLiveData(loadingState);
        selectionHandler.setListener(sourceManager);
    }

    public void onAddClicked() {
        showAddPrompt();
    }

    /**
     * Builds a fresh default state each time rather than flipping the current one. It is hidden
     * only when the screen was opened in landscape selection mode.
     */
    public void toggleDetails() {
        LandscapeEditState state = createDefaultEditState();
        state.visible = !args.landscapeSelectionMode;
        editState.setValue(state);
    }

    public void onGalleryClicked() {
        showAddPrompt();
    }

    public void saveState(Bundle outState) {
        sourceManager.saveState(outState);
    }

    /**
     * Acts only in gallery-and-camera discovery mode. An already visible prompt is left alone, so
     * a second click does not reset its pending or acknowledged flags.
     */
    private void showAddPrompt() {
        if (!sourceManager.isGalleryAndCameraDiscovery()) return;

        LandscapeAddPrompt prompt = addPrompt.getValue();
        if (prompt != null && prompt.visible) return; // already on screen
        prompt = new LandscapeAddPrompt();
        prompt.visible = true;
        prompt.pending = true;
        addPrompt.setValue(prompt);
    }

    /**
     * Setting null makes every visible check elsewhere treat the prompt as absent.
     */
    private void hideAddPrompt() {
        addPrompt.setValue(null);
    }

    /**
     * The option row needs a home geolocation. Its label is filled only then, and it stays hidden
     * on TV even when enabled.
     */
    public void refreshDescription() {
        LandscapeState state = new LandscapeState();

        state.headerVisible = args.editEnabled;
        state.optionEnabled = args.isHomeGeoLocation;
        if (state.optionEnabled) state.optionLabel = getSortLabel();
        state.optionVisible = !ScreenInfo.isTv && state.optionEnabled;

        menuState.setValue(state);
    }

    /**
     * A press on an expanded state collapses it and stops there. Otherwise a fresh expanded state
     * is built. While the add prompt is visible, both button colors are overridden, and a pending
     * prompt turns acknowledged once. Objects are changed in place and then set again so observers
     * are notified.
     */
    public void onDoneClicked() {
        LandscapeEditState state = getEditState().getValue();
        if (state != null && state.expanded) {
            state.expanded = false;
            editState.setValue(state);
            return;
        }

        state = createDefaultEditState();
        LandscapeAddPrompt prompt = getAddPrompt().getValue();
        if (prompt != null && prompt.visible) {
            state.cameraColor = 0xff01ab59;
            state.galleryColor = 0xff01ab59;

            if (prompt.pending) {
                prompt.pending = false;
                prompt.acknowledged = true;
                addPrompt.setValue(prompt);
            }
        }
        state.expanded = true;
        editState.setValue(state);
    }

    /**
     * Only a dismissal that is not a cancel clears the edit state and hides the prompt; a cancel
     * leaves both as they are.
     */
    public void onDialogDismissed(boolean isCancel) {
        if (!isCancel) {
            editState.setValue(null);

            LandscapeAddPrompt prompt = addPrompt.getValue();
            if (prompt != null && prompt.visible) {
                prompt.visible = false;
                addPrompt.setValue(prompt);
            }
        }
    }

    /**
     * permissionGranted requires API 19 or later plus the storage permissions, so it is always
     * false below KitKat. Both button colors start from the same fab_color resource.
     */
    private LandscapeEditState createDefaultEditState() {
        LandscapeEditState result = new LandscapeEditState();
        result.visible = true;

        result.expanded = false;
        result.showGallery = args.openEnabled;
        result.galleryColor = ContextCompat.getColor(getApplication(), R.color.fab_color);
        result.showCamera = args.openCameraEnabled;
        result.cameraColor = ContextCompat.getColor(getApplication(), R.color.fab_color);
        result.permissionGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && PermissionUtil.hasPermissions(getApplication(), AndroidStorageUtils.getStoragePermissions());

        return result;
    }

    /**
     * Shows loading, then reloads. The reloaded list reaches onItemsLoaded, which posts DISABLED
     * to end the loading state.
     */
    @UiThread
    public void onRefreshRequested() {
        loadingState.setValue(BoolOption.ENABLED);
        catalog.reload();
    }

    private void onItemsLoaded() {
        List<LandscapeGroup> categories = catalog.getLandscapeList().getValue();
        // landscapeId takes precedence over selectedLandscapeId. Near badges are touched only when
        // nothing is preselected or the preselection is a URL.
        String selectedId = args.landscapeId != null ? args.landscapeId : args.selectedLandscapeId;

        boolean nearAllowed = selectedId == null  || LandscapeUrlUtils.isUrl(selectedId);
        CollectionUtils.forEach(categories, new CollectionUtils.ItemAction<LandscapeGroup>() {
            public void run() {
                CollectionUtils.forEach(item.landscapes, new CollectionUtils.ItemAction<LandscapeItem>() {
                    public void run() {
                        if (nearAllowed && "near".equals(item.type)) {
                            item.showBadge = categoriesLoaded;
                        }
                        // With no preselected id, near items are marked selected. Otherwise only
                        // the item whose id equals it is marked. For example, a preselected "abc"
                        // selects only the item with id "abc".
                        item.selected = selectedId == null && item.isNear || selectedId != null && selectedId.equals(item.id);
                        if (item.selected) {
                            selectedItem = item;
                        }
                    }
                });
            }
        });
        categoriesLoaded = true;
        Map<String, LandscapeGroup> map = catalog.getLandscapes();
        selectionHandler.setLandscapeGroups(map);
        // A downloaded selected item sets isHidden on its own group, looked up by the item's type.
        if (selectedItem != null && selectedItem.downloaded) {
            LandscapeGroup group = map.get(selectedItem.type);
            group.isHidden = true;
        }

        loadingFlag.setValue(true);
        // postValue delivers on the main thread later, whereas loadingFlag above is set
        // synchronously.
        loadingState.postValue(BoolOption.DISABLED);

        categories = catalog.getLandscapeList().getValue();
        Logger.logFormatted("LandscapeOrganizerViewModel", "onItemsLoaded: categories=%d", categories.size());

        // Scrolling is skipped during a restore. In showNew mode the target is the "near" group
        // and its first hidden item, falling back to position 0. Otherwise it is the selected
        // item's group and its index there, which is -1 when absent.
        if (selectedItem != null && !restoring) {
            int cat, pos;
            if (args.showNew) {
                cat = CollectionUtils.indexOfGroup(categories, new CollectionUtils.IndexPredicate<LandscapeGroup>() {
                    @Override
                    protected boolean matches() {
                        return "near".equals(item.id);
                    }
                });
                pos = CollectionUtils.indexOfItem(map.get("near").landscapes, new CollectionUtils.IndexPredicate<LandscapeItem>() {
                    @Override
                    protected boolean matches() {
                        return item.hidden;
                    }
                });
                if (pos == -1) pos = 0;
            } else {
                cat = CollectionUtils.indexOfGroup(categories, new CollectionUtils.IndexPredicate<LandscapeGroup>() {
                    @Override
                    protected boolean matches() {
                        return selectedItem.type.equals(getItem().id);
                    }
                });
                pos = map.get(selectedItem.type).landscapes.indexOf(selectedItem);
            }
            Logger.logFormatted("LandscapeOrganizerViewModel", "onItemsLoaded: scroll to cat=%d, pos=%d", cat, pos);
            scrollTarget.postValue(new Dimensions(cat, pos));
        }
        if (restoring) onCategoriesRestored(categories);
    }

    public LiveData<BoolOption> getLoadingState() {
        return loadingState;
    }

    public LiveData<List<LandscapeGroup>> getCategories() {
        return catalog.getLandscapeList();
    }

    /**
     * Marks all near items as seen and notifies when some of them had not been seen yet.
     */
    public void markNearItemsSeen() {
        LandscapeGroup group = catalog.getGroup("near");
        if (group == null || group.landscapes.isEmpty()) return;

        // Unbadged items are collected before all flags are set, so the list reflects the state
        // before this call. For example, one unbadged item among three triggers the event, while
        // three badged items trigger nothing.
        List<LandscapeItem> hidden = CollectionUtils.filter(group.landscapes, new CollectionUtils.IndexPredicate<LandscapeItem>() {
            @Override
            protected boolean matches() {
                return !item.showBadge;
            }
        });

        CollectionUtils.forEach(group.landscapes, new CollectionUtils.ItemAction<LandscapeItem>() {
            public void run() {
                getItem().showBadge = true;
            }
        });
        if (!hidden.isEmpty()) {
            groupChange.setValue(new GroupChangeEvent("near", true));
        }
    }

    /**
     * The path ends with the current locale's language code. Type 10 is the navigation kind that
     * observers receive; the group argument is not read.
     */
    public void showCreatePhotoTutorial(LandscapeGroup group) {
        LandscapeNavigation command = new LandscapeNavigation();

        String languageCode = RsLocale.toLanguageCode(RsLocale.getLocale());
        command.uri = Uri.parse("http://weather-app.example/tutorial/create_photo_landscape/" + languageCode);
        command.type = 10;

        navigation.setValue(command);
    }

    public void onItemClicked(int i, final LandscapeItem item) {
        // In active action mode, a premium item toggles its selection instead of being opened.
        ActionModeState state = getSelectionMode().getValue();
        if (state != null && state.active && item.premium) {
            selectionHandler.toggleSelection(i, item);
            return;
        }

        // Priority 2 marks an item that needs unlocking. For a locked one at the home geolocation
        // while sortState is not in first mode, mode 0 is preselected and the scope dialog is
        // shown, and the unlock waits in pendingAction. Other locked ones unlock at once.
        boolean premium = item.priority == 2;
        boolean needChoice = premium && sortState.isFirstMode();

        if (premium && args.isHomeGeoLocation && !needChoice && !item.unlocked) {
            sortState.mode = 0;

            pendingAction = new Runnable() {
                public void run() {
                    itemLoader.beginUnlock(item);
                }
            };

            ThumbnailSettings command = new ThumbnailSettings();
            command.enabled = true;
            command.selectedIndex = sortState.mode;
            command.labels = sortState.getLabels();
            sortDialog.setValue(command);
            awaitingConfirmation = true;
            return;
        }

        if (premium && !item.unlocked) {
            itemLoader.beginUnlock(item);
            return;
        }
        String location = item.id;

        // Near items pass a null id, so the result carries no landscape id for them.
        applySelection(item.isNear ? null : location, item.subtitle, -1);
    }

    /**
     * Only a premium item starts action mode, and only while action mode is inactive; every other
     * long click returns false, leaving it unconsumed.
     */
    public boolean onItemLongClicked(int position, LandscapeItem item) {
        ActionModeState state = getSelectionMode().getValue();
        if (item.premium && (state == null || !state.active)) {
            selectionHandler.selectSingle(position, item);
            return true;
        }
        if (state != null && state.active) return false;
        return false;
    }

    /**
     * Offers the current mode preselected. Setting awaitingConfirmation stops later selections
     * from showing the dialog again.
     */
    public void showSortDialog() {
        ThumbnailSettings command = new ThumbnailSettings();
        command.enabled = true;
        command.selectedIndex = sortState.mode;
        command.labels = sortState.getLabels();
        sortDialog.setValue(command);
        awaitingConfirmation = true;
    }

    /**
     * Requires a shown dialog and a menu state from refreshDescription, since both values are
     * dereferenced. enabled records whether the pick differs from the index first offered. For
     * example, offered 0 and picked 1 gives enabled true and mode 1. The pending action runs after
     * the label refresh and only once.
     */
    public void onSortChosen(int i) {
        ThumbnailSettings command = sortDialog.getValue();

        sortState.enabled = command.selectedIndex != i;
        sortState.mode = i;

        command.enabled = false;
        sortDialog.setValue(command);

        LandscapeState state = menuState.getValue();
        state.optionLabel = getSortLabel();
        menuState.setValue(state);

        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Restores the mode offered when the dialog opened, refreshes the label, and discards the
     * deferred action, so no unlock or result follows a cancel.
     */
    public void onSortCancelled() {
        ThumbnailSettings command = sortDialog.getValue();
        sortState.enabled = command.selectedIndex != sortState.mode;
        sortState.mode = command.selectedIndex;
        sortDialog.setValue(null);

        LandscapeState state = menuState.getValue();
        state.optionLabel = getSortLabel();
        menuState.setValue(state);
        pendingAction = null;
    }

    private String getSortLabel() {
        CharSequence[] labels = sortState.getLabels();
        return (sortState.isFirstMode() ? labels[0] : labels[1]).toString();
    }

    /**
     * Forwards to sourceManager so it can continue editing the current landscape.
     */
    public void onStart() {
        sourceManager.onEditCurrentLandscape();
    }

    /**
     * In discovery mode, the prompt is hidden and an analytics event is logged before the browse
     * starts.
     */
    public void onBrowseForPhoto() {
        if (sourceManager.isGalleryAndCameraDiscovery()) {
            hideAddPrompt();
            App.getInstance().analytics.logEvent("lo_discovery_browse_for_photo", new Bundle());
        }
        sourceManager.onBrowseForPhoto();
    }

    /**
     * Code 3 only triggers a restore. Code 2 also refreshes and tells sourceManager that storage
     * permission was granted. Any other code throws before the restore.
     */
    public void onResultDismissed(int code) {
        switch (code) {
            case 3:
                break;
            case 2:
                onRefreshRequested();
                sourceManager.onStoragePermissionGranted();
                break;
            default:
                throw new IllegalArgumentException("Unexpected code " + code);
        }
        startRestore();
    }

    /**
     * Request 4 is an import and 6 a finished share. The other listed codes go to sourceManager,
     * and any unlisted request code is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 5:
                sourceManager.onActivityResult(requestCode, resultCode, data);
                break;
            case 4:
                onImportResult(resultCode, data);
                break;
            case 6:
                selectionHandler.onShareFinished(resultCode, data);
                break;
            case 2:
            case 3:
            case 7:
            case 8:
            case 9:
                sourceManager.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }

    /**
     * Each press consumes one step: first an expanded edit state collapses and the prompt is
     * replaced with a new one built with false. Next, a visible prompt is hidden. Next, the press
     * is consumed while itemLoader allows an unlock. Otherwise an empty result with adId 0 is
     * published. It always returns true.
     */
    public boolean onBackPressed() {
        LandscapeEditState state = editState.getValue();
        if (state != null && state.expanded) {
            state.expanded = false;
            editState.setValue(state);

            addPrompt.setValue(new LandscapeAddPrompt(false));
            return true;
        }
        LandscapeAddPrompt prompt = addPrompt.getValue();
        if (prompt != null && prompt.visible) {
            prompt.visible = false;
            addPrompt.setValue(prompt);
            return true;
        }
        if (itemLoader.isUnlockAllowed()) {
            return true;
        }
        applySelection(null, null, 0);
        return true;
    }

    /**
     * Each of these six selection callbacks forwards to one selectionHandler method and has no
     * checks of its own.
     */
    public void onOpenSelection() {
        selectionHandler.showDeleteConfirmation();
    }

    public void onCloseSelection() {
        selectionHandler.shareSelected();
    }

    public void onShowSelection() {
        selectionHandler.editSelected();
    }

    public void onSelectAll() {
        selectionHandler.openInfo();
    }

    public void onClearSelection() {
        selectionHandler.deleteSelected();
    }

    public void onConfirmSelection() {
        selectionHandler.clearSelection();
    }

    private final Observer<LandscapeSelection> selectionObserver = new Observer<LandscapeSelection>() {
        public void onChanged(@Nullable LandscapeSelection value) {
            onSelectionChosen(value);
        }
    };

    /**
     * modified is set first so that applySelection publishes directly instead of showing the scope
     * dialog.
     */
    private void onSelectionChosen(LandscapeSelection command) {
        modified = true;
        applySelection(command.landscapeId, command.name, -1);
    }

    private final Observer<String> landscapeObserver = new Observer<String>() {
        public void onChanged(@Nullable String value) {
            onLandscapeChanged(value);
        }
    };

    /**
     * Fires for every list publish, including those from refresh and restore.
     */
    private final Observer<List<LandscapeGroup>> categoriesObserver = new Observer<List<LandscapeGroup>>() {
        public void onChanged(@Nullable List<LandscapeGroup> value) {
            onItemsLoaded();
        }
    };

    /**
     * Applies the selected landscape. When the selection scope has to be confirmed first, shows the scope
     * dialog and publishes the result once a choice is made.
     *
     * @param location landscape id or URL to apply, {@code null} for none;
     * @param name label associated with selected item;
     * @param adId passed to the result as is.
     */
    private void applySelection(final String location, final String name, final int adId) {
        String oldLandscape = args.landscapeId;
        // The dialog branch needs a non-null location, no dialog shown before, the home
        // geolocation, and no landscape created by sourceManager.
        if (location != null && !awaitingConfirmation && args.isHomeGeoLocation && !modified) {
            boolean newIsUrl = LandscapeUrlUtils.isUrl(location);
            // True when the new id's URL form differs from the old id's and from isSecondMode().
            // For example, a plain old id, a URL new id and isSecondMode() false give true.
            boolean hasUrls = newIsUrl != LandscapeUrlUtils.isUrl(oldLandscape) && newIsUrl != sortState.isSecondMode();

            LandscapeItem item = catalog.findLandscape(location);
            boolean premium = item != null && item.priority == 2;
            boolean needChoice = premium && sortState.isFirstMode();
            if (hasUrls || (args.isNewGeoLocation && !needChoice)) {
                // The mode is preselected from the new id: 1 for a URL, 0 otherwise. Marking and
                // publishing wait for the user's choice.
                sortState.mode = newIsUrl ? 1 : 0;
                pendingAction = new Runnable() {
                    public void run() {
                        markLocalInfoSeen(location);
                        publishResult(location, name, adId);
                    }
                };

                ThumbnailSettings command = new ThumbnailSettings();
                command.enabled = true;
                command.selectedIndex = sortState.mode;
                command.labels = sortState.getLabels();
                sortDialog.setValue(command);
                awaitingConfirmation = true;
                return;
            }
        }

        markLocalInfoSeen(location);
        publishResult(location, name, adId);
    }

    /**
     * Clears the {@code new} flag of the landscape's local info.
     */
    private void markLocalInfoSeen(String locationId) {
        // A null id is a no-op, and an unknown id only logs. Missing local info is created first
        // so the new flag can be cleared.
        if (locationId == null) return;
        LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(locationId);
        if (landscapeInfo == null) {
            Logger.logSevere("landscapeInfo is null");
            return;
        }
        LocalLandscapeInfo localInfo = landscapeInfo.getLocalInfo();
        if (localInfo == null) {
            localInfo = new LocalLandscapeInfo(locationId);
            landscapeInfo.setLocalInfo(localInfo);
        }
        boolean changed = false;
        // A change is dispatched only when the info was new before, so repeated calls stay silent.
        changed |= localInfo.isNew();
        localInfo.setNew(false);
        if (changed) LandscapeInfoCollection.geti().dispatchLocalInfoChange();
    }

    private void publishResult(final String location, final String name, final int adId) {
        LandscapeExtras extras = new LandscapeExtras();

        // At the home geolocation, the current geolocation id is recorded in HudSettings before
        // the result is published.
        if (args.isHomeGeoLocation) {
            String locationId = Host.getInstance().getModel().getLocationManager().getGeoLocationInfo().getLocationId();
            HudSettings.setLastGeoLocationId(locationId);
        }

        // permanent is set only outside selection mode at the home geolocation, and is true when
        // sortState is not in first mode.
        if (args.isHomeGeoLocation && !args.landscapeSelectionMode) extras.permanent = !sortState.isFirstMode();

        extras.landscapeId = location;
        extras.name = name;
        extras.modified = modified;
        extras.unlocked = unlocked;
        extras.discovery = sourceManager.isGalleryAndCameraDiscovery();
        Logger.logFormatted("LandscapeOrganizerViewModel", "setResult: %s, modified=%b, unlocked=%b", location, modified, unlocked);
        extras.adId = adId;

        LandscapeOrganizerViewModel.this.result.setValue(extras);
    }

    public void onShowTutorial() {
        LandscapeNavigation command = new LandscapeNavigation();
        // Type 4 is the navigation kind used for the tutorial.
        command.type = 4;
        navigation.setValue(command);
    }

    private void onImportResult(int resultCode, Intent data) {
        // Results that are not OK, and results without a data URI, are ignored.
        if (resultCode != Activity.RESULT_OK) return;

        if (data == null || data.getData() == null) return;

        Uri uri = data.getData();
        ThumbnailFileChecker.FileInfo info = ThumbnailFileChecker.inspect(getApplication(), uri);
        // Files that fail inspection produce a localized message with count 0 and nothing else.
        if (info == null) {
            message.setValue(new NamedCount(RsLocale.localize("Landscape file must have an .yla or image extension?"), 0));
            return;
        }
        // Content URIs are imported asynchronously while loading is shown. The listener removes
        // itself after the first finish. On an error it only hides loading; on success it applies
        // the imported URI.
        if (info.fromContent) {
            loadingState.setValue(BoolOption.ENABLED);
            final LandscapeImportTask task = new LandscapeImportTask(uri);
            task.onFinishSignal.add(new EventListener() {
                public void onEvent(Event e) {
                    task.onFinishSignal.remove(this);
                    loadingState.setValue(BoolOption.DISABLED);
                    if (task.getError() != null) {
                        return;
                    }
                    String location = task.getResultUri().toString();
                    applySelection(location, null, -1);
                }
            });
            task.start();
            return;
        }
        // Other files open in the photo editor, with both flags false.
        sourceManager.openPhotoInEditor(uri, false, false);
    }

    /**
     * In discovery mode, the prompt is hidden and an analytics event is logged before the camera
     * opens.
     */
    public void onOpenCamera() {
        if (sourceManager.isGalleryAndCameraDiscovery()) {
            hideAddPrompt();
            App.getInstance().analytics.logEvent("lo_discovery_open_camera", new Bundle());
        }
        sourceManager.onOpenCamera();
    }

    public void onPickFromStorage() {
        // With read permission, the list jumps to the "user" group, or a message appears when that
        // group is empty. Without it, a permission request with code 3 and a localized reason is
        // published.
        if (PermissionUtil.hasPermission(getApplication(), "android.permission.READ_EXTERNAL_STORAGE")) {
            List<LandscapeGroup> categories = catalog.getLandscapeList().getValue();
            LandscapeGroup userGroup = CollectionUtils.find(categories, new CollectionUtils.IndexPredicate<LandscapeGroup>() {
                @Override
                protected boolean matches() {
                    return "user".equals(getItem().id);
                }
            });
            if (userGroup.landscapes.isEmpty()) {
                message.setValue(new NamedCount(RsLocale.localize("No landscapes found"), 1));
                return;
            }
            Integer index = categories.indexOf(userGroup);
            selectedIndex.setValue(index);
        } else {
            LandscapeEntry entry = new LandscapeEntry();
            entry.permission = "android.permission.READ_EXTERNAL_STORAGE";
            entry.message = RsLocale.localize("A permission required to open files");
            entry.requestCode = 3;
            permissionRequest.setValue(entry);
        }
    }

    /**
     * The flag must be set before the reload so that the resulting onItemsLoaded call routes to
     * onCategoriesRestored.
     */
    private void startRestore() {
        restoring = true;
        catalog.reload();
    }

    /**
     * Posts a restored message, or "No landscapes found" when the user group is missing or empty.
     * It clears the restoring indicator and selects the user group only when that group has items.
     * postValue defers delivery to the main thread.
     */
    private void onCategoriesRestored(List<LandscapeGroup> categories) {
        LandscapeGroup userGroup = CollectionUtils.find(categories, new CollectionUtils.IndexPredicate<LandscapeGroup>() {
            @Override
            protected boolean matches() {
                return "user".equals(getItem().id);
            }
        });

        String message = RsLocale.localize("Your landscapes restored");
        boolean userGroupExists = userGroup != null && !userGroup.landscapes.isEmpty();
        if (!userGroupExists) message = RsLocale.localize("No landscapes found");
        this.message.postValue(new NamedCount(message, 1));

        restoringFlag.postValue(false);

        if (userGroupExists) {
            Integer index = categories.indexOf(userGroup);
            selectedIndex.postValue(index);
        }
        restoring = false;
    }

    /**
     * An unknown id triggers an assertion and stops. Otherwise unlocked is set before
     * applySelection so the published extras report it.
     */
    private void onLandscapeChanged(String landscapeId) {
        LandscapeItem item = catalog.findLandscape(landscapeId);
        if (item == null) {
            CoreUtil.assertNotNull(item, "can not find item for " + landscapeId);
            return;
        }
        unlocked = true;
        applySelection(landscapeId, item.subtitle, -1);
    }

    public void onRetryPressed() {
        itemLoader.onUnlockFailed();
    }

    /**
     * Publishes a result with no landscape and adId 11.
     */
    public void onAddPressed() {
        applySelection(null, null, 11);
    }

    public void onMoreInfoPressed() {
        itemLoader.onUnlockComplete();
    }

    public LiveData<LandscapeExtras> getResult() {
        return result;
    }

    public LiveData<LandscapeState> getMenuState() {
        return menuState;
    }

    /**
     * Returned as MutableLiveData, so callers can also set the edit state directly.
     */
    public MutableLiveData<LandscapeEditState> getEditState() {
        return editState;
    }

    public LiveData<ActionModeState> getSelectionMode() {
        return selectionMode;
    }

    /**
     * Despite its name, it returns loadingFlag, which onItemsLoaded sets to true after each list
     * load.
     */
    public LiveData<Boolean> getUnlocked() {
        return loadingFlag;
    }

    public LiveData<ItemChangeEvent> getItemChange() {
        return itemChange;
    }

    public MutableLiveData<GroupChangeEvent> getGroupChange() {
        return groupChange;
    }

    public LiveData<ThumbnailSettings> getSortDialog() {
        return sortDialog;
    }

    public LiveData<LandscapeAddPrompt> getAddPrompt() {
        return addPrompt;
    }

    public LiveData<LandscapeEntry> getPermissionRequest() {
        return permissionRequest;
    }

    public LiveData<LandscapeNavigation> getNavigation() {
        return navigation;
    }

    public LiveData<NamedCount> getMessage() {
        return message;
    }

    public LiveData<Dimensions> getScrollTarget() {
        return scrollTarget;
    }

    public LiveData<Integer> getSelectedIndex() {
        return selectedIndex;
    }

    public LiveData<Boolean> getRestoring() {
        return restoringFlag;
    }

    public LiveData<ThumbnailSettings> getProgress() {
        return progress;
    }

    public LiveData<BoolOption> getStatus() {
        return status;
    }

    public MutableLiveData<ThumbnailSettings> getConfirmDialog() {
        return confirmDialog;
    }

}
