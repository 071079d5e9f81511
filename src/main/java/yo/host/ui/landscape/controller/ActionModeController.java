/*
 * Tracks a multi-selection of landscape items and turns it into action-mode state for delete, edit
 * and share. Every result goes out through MutableLiveData objects and a listener handed in by
 * setters, and all of these must be set before any selection method runs, because none of them is
 * checked for null. An item's loading flag marks it as selected, and toggleSelection and
 * clearSelection keep that flag in step with selectedItems. Item changes are published with group
 * id and position so lists can redraw single rows. Deletion runs as a Task whose finish step
 * removes the deleted items from their groups and closes action mode.
 */
package yo.host.ui.landscape.controller;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.util.CollectionUtils;
import rs.lib.locale.RsLocale;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;
import yo.host.ui.landscape.LandscapeGroup;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.viewmodel.options.ActionModeState;
import yo.host.ui.landscape.viewmodel.options.BoolOption;
import yo.host.ui.landscape.viewmodel.options.LandscapeNavigation;
import yo.host.ui.landscape.viewmodel.options.ThumbnailSettings;
import yo.host.ui.landscape.viewmodel.state.ItemChangeEvent;
import yo.lib.skyeraser.core.LandscapeFileHelper;
import yo.lib.yogl.stage.landscape.LandscapeInfo;

public class ActionModeController {
    private Map<String, LandscapeGroup> landscapeGroups;
    private Context context;
    private List<LandscapeItem> selectedItems;
    private CreateLandscapeController listener;
    private MutableLiveData<ActionModeState> actionModeLiveData;
    private MutableLiveData<ItemChangeEvent> itemChangeLiveData;
    private MutableLiveData<ThumbnailSettings> confirmDialogLiveData;
    private MutableLiveData<BoolOption> progressLiveData;
    /**
     * Non-null only while a delete is running; deleteSelected asserts it is null before starting,
     * and doFinish resets it.
     */
    private Task<List<LandscapeItem>> deleteTask;
    private MutableLiveData<LandscapeNavigation> shareLiveData;

    /**
     * Takes the application context from App, so file deletion and FileProvider use are not tied
     * to an activity.
     */
    public ActionModeController() {
        context = App.getInstance().getContext();
        selectedItems = new ArrayList<LandscapeItem>();
    }

    /**
     * Detaches every listener from the running task's finish signal and forgets the task, so a new
     * delete can start without tripping the assertion in deleteSelected. Does nothing when no task
     * is running.
     */
    public void cancelDeleteTask() {
        if (deleteTask == null) return;
            deleteTask.onFinishSignal.removeAll();
            deleteTask = null;
    }

    /**
     * Starts action mode with only this item. Any earlier selection is dropped from the list
     * without clearing those items' flags or sending events for them. A fresh ActionModeState is
     * published, which later toggles reuse, followed by a change event so that this row redraws as
     * selected.
     */
    public void selectSingle(int position, LandscapeItem item) {
        selectedItems.clear();
        item.loading = true;
        selectedItems.add(item);
        ActionModeState state = new ActionModeState(true);
        updateModeFlags(state);
        actionModeLiveData.setValue(state);

        ItemChangeEvent change = new ItemChangeEvent();
        change.groupId = item.type;
        change.index = position;
        change.changed = true;
        itemChangeLiveData.setValue(change);
    }

    private void updateModeFlags(ActionModeState state) {
        // find returns the first user-type item or null, so allUser is true when at least one
        // selected item is a user landscape.
        LandscapeItem userItem = CollectionUtils.find(selectedItems, new CollectionUtils.IndexPredicate<LandscapeItem>() {
            @Override
            protected boolean matches() {
                return "user".equals(item.type);
            }
        });
        boolean allUser = userItem != null;
        // Edit and share work on exactly one item, so any multi-selection disables them; delete
        // handles several items.
        if (selectedItems.size() == 1) {
            // For example, two items with one user landscape give delete on and edit and share
            // off, while a single non-user item leaves only share on.
            state.deleteEnabled = true;
            state.editEnabled = true;
            state.shareEnabled = true;
        } else {
            state.deleteEnabled = true;
            state.editEnabled = false;
            state.shareEnabled = false;
        }

        // Delete and edit need a user landscape in the selection
        if (!allUser) {
            state.deleteEnabled = false;
            state.editEnabled = false;
        }
    }

    /**
     * Flips the item's flag and adds the item to the selection or removes it to match. This relies
     * on actionModeLiveData already holding a state, set by selectSingle, because that object is
     * updated in place and published again.
     */
    public void toggleSelection(int position, LandscapeItem item) {
        item.loading = !item.loading;

        if (item.loading) {
            selectedItems.add(item);
        } else {
            selectedItems.remove(item);
        }

        if (!selectedItems.isEmpty()) {
            ActionModeState state = actionModeLiveData.getValue();
            updateModeFlags(state);
            actionModeLiveData.setValue(state);
        }

        // The row change is sent before action mode closes, so the list redraws the deselected row
        // before observers see the mode end.
        ItemChangeEvent change = new ItemChangeEvent();
        change.groupId = item.type;
        change.index = position;
        change.changed = true;
        itemChangeLiveData.setValue(change);

        if (selectedItems.isEmpty()) {
            actionModeLiveData.setValue(new ActionModeState(false));
        }
    }

    /**
     * Needs at least one selected item. A single item is named by its subtitle in the message, and
     * several get a generic one. The message travels as the title of a ThumbnailSettings built
     * with true.
     */
    public void showDeleteConfirmation() {
        String message = selectedItems.size() > 1 ? RsLocale.localize("Delete landscapes?") :
                RsLocale.format("Delete landscape \"{0}\"?", new String[]{selectedItems.get(0).subtitle});
        ThumbnailSettings settings = new ThumbnailSettings(true);
        settings.title = message;

        confirmDialogLiveData.setValue(settings);
    }

    public void deleteSelected() {
        progressLiveData.setValue(BoolOption.ENABLED);
        CoreUtil.assertTrue(deleteTask == null, "myDeleteTask NOT null!");
        deleteTask = new Task<List<LandscapeItem>>() {
            @Override
            protected void doRun() {
                Logger.logFormatted("ActionModeController", "doRun: delete %d items",
                        selectedItems.size());
                LandscapeFileHelper helper =
                        new LandscapeFileHelper(context);
                String dirPath = helper.getDirectory(3);
                List<LandscapeItem> deleted = new ArrayList<LandscapeItem>(selectedItems.size());
                // Items without a local path are skipped, and items whose file cannot be deleted
                // are left out of the result, so only files actually removed reach doFinish. The
                // thumbnail next to each file is named after it plus a fixed suffix, and the
                // result of deleting it is ignored.
                for (LandscapeItem landscapeItem : selectedItems) {
                    String path = landscapeItem.landscapeInfo.getLocalPath();
                    if (path == null) {
                        continue;
                    }
                    File file = new File(path);
                    if (file.delete()) {
                        deleted.add(landscapeItem);
                        File thumbFile = new File(dirPath, file.getName() + ".thumb_new2");
                        thumbFile.delete();
                    }
                }
                setResult(deleted);
            }

            @Override
            protected void doFinish(TaskEvent event) {
                progressLiveData.setValue(BoolOption.DISABLED);
                CollectionUtils.forEach(getResult(), new CollectionUtils.ItemRunnable<LandscapeItem>() {
                    @Override
                    public void run() {
                        item.loading = false;
                        LandscapeGroup group =
                                landscapeGroups.get(item.type);
                        ItemChangeEvent event = new ItemChangeEvent();
                        event.groupId = item.type;
                        event.index =
                                group.landscapes.indexOf(item);
                        event.removed = true;
                        group.landscapes.remove(item);
                        itemChangeLiveData.setValue(event);
                    }
                });

                hideActionMode();
                deleteTask = null;
            }
        };
        deleteTask.start();
    }

    private void hideActionMode() {
        actionModeLiveData.setValue(new ActionModeState(false));
    }

    /**
     * Shares only the first selected item's file, showing progress that onShareFinished hides.
     * Before Android N a plain file URI is used; from N on the URI comes from FileProvider under
     * the app's authority, because file URIs exposed to other apps are refused there.
     */
    public void shareSelected() {
        progressLiveData.setValue(new BoolOption(true));
        LandscapeInfo landscapeInfo = selectedItems.get(0).landscapeInfo;
        ArrayList<File> files = new ArrayList<File>();
        files.add(new File(landscapeInfo.getLocalPath()));
        LandscapeNavigation navigation = new LandscapeNavigation();
        navigation.type = 6;
        Bundle extras = new Bundle();
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        for (File file : files) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                imageUris.add(Uri.fromFile(file));
            } else {
                Uri u = FileProvider.getUriForFile(context,
                        "yo.app.fileprovider", file);
                imageUris.add(u);
            }
        }

        // The URIs travel under EXTRA_STREAM in the navigation extras, for the observer of
        // shareLiveData to launch the share.
        extras.putParcelableArrayList(Intent.EXTRA_STREAM, imageUris);
        navigation.extras = extras;
        shareLiveData.setValue(navigation);
    }

    /**
     * Hands the first selected item to the listener's onLandscapeSelected and closes action mode;
     * the selection list and the item flags stay as they are.
     */
    public void editSelected() {
        LandscapeItem landscapeItem = selectedItems.get(0);
        listener.onLandscapeSelected(landscapeItem);
        hideActionMode();
    }

    /**
     * Follows the same pattern as editSelected, but sends the first item to
     * onLandscapeEditRequested.
     */
    public void openInfo() {
        LandscapeItem landscapeItem = selectedItems.get(0);
        listener.onLandscapeEditRequested(landscapeItem);
        hideActionMode();
    }

    public void setConfirmDialogLiveData(MutableLiveData<ThumbnailSettings> confirmDialogLiveData) {
        this.confirmDialogLiveData = confirmDialogLiveData;
    }

    public void setActionModeLiveData(MutableLiveData<ActionModeState> actionModeLiveData) {
        this.actionModeLiveData = actionModeLiveData;
    }

    public void setItemChangeLiveData(MutableLiveData<ItemChangeEvent> itemChangeLiveData) {
        this.itemChangeLiveData = itemChangeLiveData;
    }

    public void setProgressLiveData(MutableLiveData<BoolOption> progressLiveData) {
        this.progressLiveData = progressLiveData;
    }

    public void setLandscapeGroups(Map<String, LandscapeGroup> landscapeGroups) {
        this.landscapeGroups = landscapeGroups;
    }

    /**
     * Sends a changed event for each selected item at its current position in its group before
     * emptying the list, so every row redraws unselected; then it closes action mode. The type of
     * each item must map to a group in landscapeGroups.
     */
    public void clearSelection() {
        CollectionUtils.forEach(selectedItems, new CollectionUtils.ItemRunnable<LandscapeItem>() {
            @Override
            public void run() {
                item.loading = false;
                LandscapeGroup group =
                        landscapeGroups.get(item.type);
                ItemChangeEvent event = new ItemChangeEvent();
                event.groupId = item.type;
                event.index =
                        group.landscapes.indexOf(item);
                event.changed = true;
                itemChangeLiveData.setValue(event);
            }
        });
        selectedItems.clear();
        actionModeLiveData.setValue(new ActionModeState(false));
    }

    public void setListener(CreateLandscapeController listener) {
        this.listener = listener;
    }

    public void setShareLiveData(MutableLiveData<LandscapeNavigation> shareLiveData) {
        this.shareLiveData = shareLiveData;
    }

    /**
     * Ends a share started by shareSelected: hides progress and closes action mode whatever the
     * result code or intent.
     */
    public void onShareFinished(int resultCode, Intent intent) {
        progressLiveData.setValue(new BoolOption(false));
        actionModeLiveData.setValue(new ActionModeState(false));
    }
}
