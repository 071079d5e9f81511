/*
 * Builds the grouped landscape lists and publishes them through LiveData. The groups are native,
 * nearby, user and recent. reload() assembles all groups inside a Task and posts the finished
 * list. It also stores every group, shown or not, in a map keyed by group id. getGroup,
 * findLandscape and refreshUser later read that map. setSettings must run before reload, because
 * reload reads settings.locationInfo and settings.selectedLandscapeId and the native builder takes
 * its flags from the same call.
 */
package yo.host.ui.landscape.loader;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.App;
import rs.lib.ScreenInfo;
import rs.lib.util.CollectionUtils;
import rs.lib.locale.RsLocale;
import rs.lib.task.Task;
import rs.lib.util.PermissionUtil;

import yo.host.ui.landscape.LandscapeGroup;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.viewmodel.PendingLiveData;
import yo.host.ui.landscape.viewmodel.state.GroupChangeEvent;
import yo.lib.yogl.stage.landscape.LandscapeInfo;

public class LandscapeListViewModel {
    /**
     * Field initializers run in declaration order, so this context is already set when the
     * builders and the repository below are constructed with it.
     */
    private Context context = App.getInstance().getContext();
    /**
     * Keyed by group id ("native", "near", "user", "recent"). Each reload overwrites those four
     * keys, even for groups that end up left out of the posted list, such as an empty nearby
     * group.
     */
    private Map<String, LandscapeGroup> landscapes = new HashMap<>();
    private MutableLiveData<List<LandscapeGroup>> landscapeList = new PendingLiveData<>();
    private final NativeLandscapeBuilder nativeBuilder = new NativeLandscapeBuilder(context);
    private final ServerLandscapeBuilder serverBuilder = new ServerLandscapeBuilder();
    private final UserLandscapeRepository userRepository = new UserLandscapeRepository(context);
    private LandscapeOrganizerParams settings;
    /**
     * Target for refreshUser's change event; it stays null until setGroupChangeLiveData is called.
     */
    private MutableLiveData<GroupChangeEvent> groupChange;

    public void setGroupChangeLiveData(MutableLiveData<GroupChangeEvent> groupChange) {
        this.groupChange = groupChange;
    }


    /**
     * The native builder copies its flags here, so a later settings change reaches the native
     * group only on the next reload.
     */
    public void setSettings(LandscapeOrganizerParams settings) {
        this.settings = settings;
        nativeBuilder.applySettings(settings);
    }

    public void reload() {
        new Task<List<LandscapeGroup>>() {
            @Override
            protected void doRun() {
                // The order of the add calls below sets the display order: native, nearby, user,
                // recent.
                List<LandscapeGroup> list = new ArrayList<>();

                /* native landscapes */
                LandscapeGroup nativeGroup = new LandscapeGroup("native", RsLocale.localize("Live landscapes"));
                landscapes.put(nativeGroup.id, nativeGroup);
                nativeGroup.landscapes = nativeBuilder.build();
                list.add(nativeGroup);

                /* server landscapes */
                LandscapeGroup serverGroup = new LandscapeGroup("near", RsLocale.localize("Nearby"));
                landscapes.put(serverGroup.id, serverGroup);
                // The server builder has to get the location before loading, because
                // loadServerLandscapes reads the location's server info.
                serverBuilder.setLocation(settings.locationInfo);
                List<LandscapeItem> serverItems = serverBuilder.loadServerLandscapes();
                // An empty server response keeps the nearby group out of the list, though it stays
                // in the map.
                if (!serverItems.isEmpty()) {
                    serverGroup.landscapes = serverItems;
                    list.add(serverGroup);
                }

                // propagate selected server landscape to server landscape group
                String selectedServerLandscapeId = settings.selectedLandscapeId;
                // A selected server landscape that is missing from the nearby list is put first in
                // it. When the server sent nothing, the nearby group is added to the list here.
                if (selectedServerLandscapeId != null && LandscapeInfo.isServerLandscape(selectedServerLandscapeId)) {
                    LandscapeItem serverEntry = ServerLandscapeBuilder.createEntry(selectedServerLandscapeId);
                    if (!serverItems.contains(serverEntry)) {
                        serverItems.add(0, serverEntry);
                        // Guards against adding the group twice when the server list was non-empty
                        // and the group is already in the list.
                        if (!list.contains(serverGroup)) {
                            serverGroup.landscapes = serverItems;
                            list.add(serverGroup);
                        }
                    }
                }

                /* user defined landscapes */
                LandscapeGroup userGroup = new LandscapeGroup("user", RsLocale.localize("My landscapes"));
                userGroup.isLocked = true;
                landscapes.put(userGroup.id, userGroup);

                userGroup.landscapes = userRepository.load();
                boolean hasStoragePermission = PermissionUtil.hasPermission(context, "android.permission.READ_EXTERNAL_STORAGE");
                // Example: on a phone without storage permission and with no user landscapes,
                // noowner is false, so isDefault becomes true. On a TV, or when the permission is
                // granted, isDefault is false. When user landscapes exist, isDefault is left
                // untouched.
                if (userGroup.landscapes.isEmpty()) {
                    boolean noowner = ScreenInfo.isTv || hasStoragePermission;
                    userGroup.isDefault = !noowner;
                }
                // On a TV the user group is still loaded and mapped, but it is not shown.
                if (!ScreenInfo.isTv) {
                    list.add(userGroup);
                }

                /* recent landscapes */
                LandscapeGroup recentGroup = new LandscapeGroup("recent", RsLocale.localize("Recent"));
                landscapes.put(recentGroup.id, recentGroup);
                List<LandscapeItem> recent = new RecentLandscapeLoader(context).load();
                if (!recent.isEmpty()) {
                    recentGroup.landscapes = recent;
                    list.add(recentGroup);
                }

                // postValue hands the list to LiveData, which delivers it to observers on the main
                // thread.
                landscapeList.postValue(list);
            }
        }.start();
    }

    /**
     * Reloads only the user group and keeps its selection across the reload by matching on id.
     * Expects loadLandscapes and setGroupChangeLiveData to have run already; otherwise user or groupChange is
     * null.
     */
    public void refreshUser() {
        new Task<Object>() {
            @Override
            protected void doRun() {
                // Reads the user group from the map filled by reload; refreshUser depends on
                // reload having stored it.
                LandscapeGroup user = landscapes.get("user");

                // find selected
                LandscapeItem selected = CollectionUtils.find(user.landscapes, new CollectionUtils.IndexPredicate<LandscapeItem>() {
                    @Override
                    protected boolean matches() {
                        return current.selected;
                    }
                });

                user.landscapes = userRepository.load();
                if (selected != null) {
                    // set selected flag
                    LandscapeItem entry = findLandscape(selected.id);
                    if (entry != null) {
                        entry.selected = true;
                    }
                }
                // Always posts a user-group change event, even if nothing was selected.
                groupChange.postValue(new GroupChangeEvent("user", true));
            }
        }.start();
    }

    /**
     * Returns the live map itself, which later reloads keep writing into.
     */
    public Map<String, LandscapeGroup> getLandscapes() {
        return landscapes;
    }

    public LiveData<List<LandscapeGroup>> getLandscapeList() {
        return landscapeList;
    }

    @Nullable
    public final LandscapeItem findLandscape(final String id) {
        // Works in two passes: the first finds a group that contains the id, the second finds the
        // item again inside that group. The map's values are copied into a list for
        // CollectionUtils.find.
        LandscapeGroup group = CollectionUtils.find(new ArrayList<>(landscapes.values()), new CollectionUtils.IndexPredicate<LandscapeGroup>() {
            @Override
            protected boolean matches() {
                LandscapeItem landscape = CollectionUtils.find(current.landscapes, new CollectionUtils.IndexPredicate<LandscapeItem>() {
                    @Override
                    protected boolean matches() {
                        return current.id.equals(id);
                    }
                });
                return landscape != null;
            }
        });
        // No group holds the id, so there is nothing to return.
        if (group == null) {
            return null;
        }
        return CollectionUtils.find(group.landscapes, new CollectionUtils.IndexPredicate<LandscapeItem>() {
            @Override
            protected boolean matches() {
                return current.id.equals(id);
            }
        });
    }

    public LandscapeGroup getGroup(String id) {
        return landscapes.get(id);
    }
}
