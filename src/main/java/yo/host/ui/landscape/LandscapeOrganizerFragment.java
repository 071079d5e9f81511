/*
 * Shows the landscape organizer as a vertical list of group rows, each holding its own horizontal
 * list of landscape cells, and turns every tap, long press, menu action and dialog button into a
 * call on the activity-scoped LandscapeOrganizerViewModel. Data flows one way: the view model
 * publishes LiveData channels and observe maps each one to a view update, dialog, toast,
 * permission request, activity launch or final result. The view model must be set up in onCreate
 * before createView adds the child fragments, subscribes and requests a refresh. Thumbnail loads
 * report back through the loader's change events into the adapters, and onDeactivate releases the
 * loader and any video flow.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import yo.app.R;
import yo.app.view.ads.InterstitialOwner;
import yo.app.view.ads.RewardedVideoOwner;
import yo.app.view.ads.RewardedVideoWithFallbackController;
import yo.host.ui.landscape.thumb.LandscapeThumbnailLoader;
import yo.host.ui.landscape.thumb.ThumbnailSizer;
import yo.host.ui.landscape.viewmodel.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.viewmodel.options.ActionModeState;
import yo.host.ui.landscape.viewmodel.options.BoolOption;
import yo.host.ui.landscape.viewmodel.options.Dimensions;
import yo.host.ui.landscape.viewmodel.options.LandscapeEntry;
import yo.host.ui.landscape.viewmodel.options.LandscapeNavigation;
import yo.host.ui.landscape.viewmodel.options.NamedCount;
import yo.host.ui.landscape.viewmodel.options.ThumbnailSettings;
import yo.host.ui.landscape.viewmodel.state.ItemChangeEvent;
import yo.host.ui.landscape.viewmodel.state.LandscapeExtras;
import yo.host.ui.landscape.viewmodel.state.GroupChangeEvent;
import yo.lib.android.BaseYoFragment;
import yo.lib.skyeraser.activity.SkyEraserActivity;

/**
 * The landscape list: one row per group, each a horizontal list of landscapes. It shows what the
 * shared view model publishes and passes the user's actions to it; the top section and the
 * speed-dial button are child fragments on the same view model.
 */
public class LandscapeOrganizerFragment extends BaseYoFragment {
    /**
     * Activity-scoped, so it outlives view recreation, and its LiveData hands the latest values to
     * the observers registered again in createView.
     */
    private LandscapeOrganizerViewModel viewModel;
    /**
     * Outer adapter with one GroupHolder per group row; it also routes item-level updates into the
     * right row.
     */
    private GroupAdapter adapter;
    private RecyclerView list;
    /**
     * Visible only while the loading channel reports enabled; a null value counts as not loading.
     */
    private View progress;
    private LandscapeThumbnailLoader thumbnailLoader;
    /**
     * Non-null exactly while a contextual action bar started by updateActionMode is open.
     */
    private ActionMode actionMode;
    /**
     * Non-null while the delete confirmation is on screen; showDeleteDialog refuses a second one
     * and the dismiss listener resets it.
     */
    private AlertDialog deleteDialog;
    private AlertDialog unlockDialog;
    /**
     * Set while a video flow runs, so watchVideo will not start another one alongside it.
     */
    private RewardedVideoWithFallbackController rewardedVideo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up before the child fragments are created, since they read the view model's state.
        viewModel = ViewModelProviders.of(getActivity()).get(LandscapeOrganizerViewModel.class);
        // After recreation this receives the same bundle that onSaveInstanceState filled through
        // saveState.
        viewModel.setup(getActivity().getIntent(), savedInstanceState);
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.landscape_organizer_fragment, container, false);
        progress = root.findViewById(R.id.organizer_progress);

        thumbnailLoader = new LandscapeThumbnailLoader(getActivity());
        int thumbSize = ThumbnailSizer.computeThumbSize(getActivity());
        // Thumbnails are square, so the one side from ThumbnailSizer is used for both dimensions.
        thumbnailLoader.setThumbSize(new Point2(thumbSize, thumbSize));
        // Each finished thumbnail rebinds only its own cell: info.type is passed as the group id
        // and position as the item index, with removed false. The adapter field is assigned below,
        // before any item binds and so before any load can start.
        thumbnailLoader.changeDispatcher.addListener(new EventListener() {
            @Override
            public void onEvent(Event e) {
                LandscapeThumbnailLoader.ThumbChangedEvent event = (LandscapeThumbnailLoader.ThumbChangedEvent) e;
                adapter.notifyItemChanged(event.info.type, event.position, false);
            }
        });

        adapter = new GroupAdapter();
        list = root.findViewById(R.id.organizer_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);

        // Only on a fresh start: after recreation the FragmentManager restores the child fragments
        // itself, and adding them again would duplicate them.
        if (savedInstanceState == null) {
            // commitNow attaches both children right away, before observe and the refresh run.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.organizer_top_section, new TopSectionFragment())
                    .add(new SpeedDialFragment(), "speed_dial")
                    .commitNow();
        }

        // Subscribe first, then ask the view model to reload, so the observers are in place for
        // what the reload publishes.
        observe();
        viewModel.onRefreshRequested();
        return root;
    }

    private void observe() {
        // Each observer is tied to this fragment's lifecycle, so it fires only while the fragment
        // is started and is removed when it is destroyed.
        viewModel.getCategories().observe(this, new Observer<List<LandscapeGroup>>() {
            @Override
            public void onChanged(@Nullable List<LandscapeGroup> groups) {
                adapter.setGroups(groups);
            }
        });
        viewModel.getLoadingState().observe(this, new Observer<BoolOption>() {
            @Override
            public void onChanged(@Nullable BoolOption option) {
                progress.setVisibility(option != null && option.enabled ? View.VISIBLE : View.GONE);
            }
        });
        viewModel.getScrollTarget().observe(this, new Observer<Dimensions>() {
            @Override
            public void onChanged(@Nullable Dimensions target) {
                // Dimensions is used as a pair: width is the group row and height the item inside
                // it. A negative width means no target. Example: (2, 5) scrolls the outer list to
                // row 2 and that row's horizontal list to item 5.
                if (target == null || target.width < 0) return;
                list.scrollToPosition(target.width);
                // scrollGroupTo ignores rows past the end and only moves rows that already have a
                // holder.
                adapter.scrollGroupTo(target.width, target.height);
            }
        });
        viewModel.getSelectedIndex().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer index) {
                // Moves only the outer list; a null or negative index is ignored.
                if (index != null && index >= 0) list.scrollToPosition(index);
            }
        });
        viewModel.getItemChange().observe(this, new Observer<ItemChangeEvent>() {
            @Override
            public void onChanged(@Nullable ItemChangeEvent event) {
                // A null event or a negative index names no particular item and is ignored.
                if (event == null || event.index < 0) return;
                // If no holder currently shows that group, the whole row is rebound instead.
                adapter.notifyItemChanged(event.groupId, event.index, event.removed);
            }
        });
        viewModel.getGroupChange().observe(this, new Observer<GroupChangeEvent>() {
            @Override
            public void onChanged(@Nullable GroupChangeEvent event) {
                // Only events flagged changed trigger a rebind, of the row found by group id.
                if (event != null && event.changed) adapter.notifyGroupChanged(event.groupId);
            }
        });
        viewModel.getSelectionMode().observe(this, new Observer<ActionModeState>() {
            @Override
            public void onChanged(@Nullable ActionModeState state) {
                updateActionMode(state);
            }
        });
        viewModel.getConfirmDialog().observe(this, new Observer<ThumbnailSettings>() {
            @Override
            public void onChanged(@Nullable ThumbnailSettings settings) {
                showDeleteDialog(settings);
            }
        });
        viewModel.getProgress().observe(this, new Observer<ThumbnailSettings>() {
            @Override
            public void onChanged(@Nullable ThumbnailSettings settings) {
                // An enabled value on this channel opens the unlock dialog; showUnlockDialog
                // blocks a second copy.
                if (settings != null && settings.enabled) showUnlockDialog();
            }
        });
        viewModel.getStatus().observe(this, new Observer<BoolOption>() {
            @Override
            public void onChanged(@Nullable BoolOption option) {
                if (option != null && option.enabled) {
                    // Every enabled status shows the same generic localized error toast.
                    Toast.makeText(getActivity(), RsLocale.localize("Error"), Toast.LENGTH_SHORT).show();
                }
            }
        });
        viewModel.getMessage().observe(this, new Observer<NamedCount>() {
            @Override
            public void onChanged(@Nullable NamedCount message) {
                if (message == null) return;
                // A count of 0 picks the short toast and any other count the long one.
                Toast.makeText(getActivity(), message.name, message.count == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
            }
        });
        viewModel.getPermissionRequest().observe(this, new Observer<LandscapeEntry>() {
            @Override
            public void onChanged(@Nullable LandscapeEntry entry) {
                if (entry == null) return;
                // Exactly one permission is asked for, and the answer comes back in
                // onRequestPermissionsResult under the same request code.
                requestPermissions(new String[]{entry.permission}, entry.requestCode);
            }
        });
        viewModel.getNavigation().observe(this, new Observer<LandscapeNavigation>() {
            @Override
            public void onChanged(@Nullable LandscapeNavigation navigation) {
                if (navigation != null) navigate(navigation);
            }
        });
        viewModel.getResult().observe(this, new Observer<LandscapeExtras>() {
            @Override
            public void onChanged(@Nullable LandscapeExtras extras) {
                if (extras != null) finishWith(extras);
            }
        });
    }

    @Override
    public void onDeactivate() {
        // Both were created for the current view. The video controller is also nulled so a later
        // watchVideo can start a fresh one.
        thumbnailLoader.dispose();
        if (rewardedVideo != null) {
            rewardedVideo.dispose();
            rewardedVideo = null;
        }
    }

    @Override
    public boolean consumesBackPress() {
        // True when the view model handled back itself; false lets the host go on with its normal
        // back handling.
        return viewModel.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The view model adds its own state to the same bundle that onCreate later passes to
        // setup.
        viewModel.saveState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every launched screen's result reaches the view model keyed by request code; for import
        // and share navigate fixes those codes at 4 and 6.
        viewModel.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, because this fragment never requests more than one
        // permission at a time.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // A denial is dropped; a grant is reported with the original request code.
        if (granted) viewModel.onResultDismissed(requestCode);
    }

    private void finishWith(LandscapeExtras extras) {
        // These extra keys are what the calling activity receives in the result, so renaming any
        // of them changes what the caller reads.
        Intent data = new Intent();
        data.putExtra("selectedLandscapeId", extras.landscapeId);
        data.putExtra("extra_landscape_name", extras.name);
        data.putExtra("extra_landscape_modified", extras.modified);
        data.putExtra("extra_landscape_unlocked", extras.unlocked);
        data.putExtra("extra_gallery_and_camera_buttons_discovery", extras.discovery);
        data.putExtra("extra_select_to_geo_location", extras.permanent);
        // The ad id is passed to finishWithResult alongside the result data.
        finishWithResult(extras.adId, data);
    }

    private void navigate(LandscapeNavigation navigation) {
        Intent intent;
        int requestCode = navigation.requestCode;
        // The type is checked first (4, 6, 10). Any other type falls through to a switch on
        // requestCode: 2 is the camera, 3 the gallery, and every other code opens the sky eraser.
        // Example: type 0 with code 9 opens the sky eraser with the new-photo action.
        if (navigation.type == 4) {
            // A landscape file to import; KitKat and later let any document provider offer it.
            intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // Import and share results always come back under 4 and 6, whatever requestCode the
            // navigation carried.
            requestCode = 4;
        } else if (navigation.type == 6) {
            Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
            send.setType("*/*");
            // The extras supply the items to share, and the read grant lets the receiving app open
            // the content URIs in them.
            send.putExtras(navigation.extras);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // A chooser makes the user pick the target app every time.
            intent = Intent.createChooser(send, RsLocale.localize("Share"));
            requestCode = 6;
        } else if (navigation.type == 10) {
            // A plain view with no result expected, so it returns before startActivityForResult.
            startActivity(new Intent(Intent.ACTION_VIEW, navigation.uri));
            return;
        } else if (requestCode == 2) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the photo to this uri; the flags grant it write and read access to
            // it.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, navigation.data);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else if (requestCode == 3) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Any image type, limited to content that can be opened as a stream.
            intent.setType("image/*");
        } else {
            // The sky eraser: 9 a new photo, 5 the landscape's properties, 7 and 8 a landscape to edit.
            intent = new Intent(getActivity(), SkyEraserActivity.class);
            intent.setData(navigation.data);
            // Extras are optional here; when present, they go on the intent together with the data
            // uri.
            if (navigation.extras != null) intent.putExtras(navigation.extras);
            if (requestCode == 9) {
                intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
            } else if (requestCode == 5) {
                intent.setAction("yo.skyeraser.activity.ACTION_OPEN_PROPERTIES");
            } else {
                intent.setAction("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity");
            }
        }
        // The device may have no app for the intent, such as no camera or file picker; the error
        // toast is shown instead of letting ActivityNotFoundException escape.
        try {
            startActivityForResult(intent, requestCode);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(getActivity(), RsLocale.localize("Error"), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateActionMode(ActionModeState state) {
        // A null or inactive state closes any open bar. An active state starts the bar if needed
        // and then sets which actions are visible.
        if (state == null || !state.active) {
            if (actionMode != null) {
                ActionMode mode = actionMode;
                // Cleared before finish so the onDestroyActionMode that follows finds null and
                // does not report a close back to the view model.
                actionMode = null;
                mode.finish();
            }
            return;
        }
        if (actionMode == null) {
            // The callback inflates the menu as the mode starts, so getMenu below already holds
            // the items.
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }
        Menu menu = actionMode.getMenu();
        menu.findItem(R.id.organizer_delete).setVisible(state.deleteEnabled);
        menu.findItem(R.id.organizer_edit).setVisible(state.editEnabled);
        // Info follows the edit flag, so both appear and disappear together.
        menu.findItem(R.id.organizer_info).setVisible(state.editEnabled);
        menu.findItem(R.id.organizer_share).setVisible(state.shareEnabled);
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.organizer_action_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing to refresh here: updateActionMode sets item visibility directly.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Each known item forwards to one view-model call and returns true. Unknown ids return
            // false so the framework can handle them.
            int id = item.getItemId();
            if (id == R.id.organizer_delete) {
                viewModel.onOpenSelection();
            } else if (id == R.id.organizer_share) {
                viewModel.onCloseSelection();
            } else if (id == R.id.organizer_edit) {
                viewModel.onShowSelection();
            } else if (id == R.id.organizer_info) {
                viewModel.onSelectAll();
            } else {
                return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closed by the user (not by the view model): the selection is dropped.
            if (actionMode != null) {
                // Cleared first so that any state the view model publishes in response finds no
                // open mode to finish.
                actionMode = null;
                viewModel.onConfirmSelection();
            }
        }
    };

    private void showDeleteDialog(ThumbnailSettings settings) {
        // Skips null or disabled settings and any dialog already on screen, so a repeated emission
        // shows the dialog only once.
        if (settings == null || !settings.enabled || deleteDialog != null) return;
        deleteDialog = new AlertDialog.Builder(getActivity())
                .setMessage(settings.title)
                .setPositiveButton(RsLocale.localize("Delete"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button reaches the view model; Cancel and dismissal
                        // just close the dialog.
                        viewModel.onClearSelection();
                    }
                })
                .setNegativeButton(RsLocale.localize("Cancel"), null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        deleteDialog = null;
                    }
                })
                .show();
    }

    /**
     * A locked landscape: buy the full version, or watch a video that unlocks it for a while.
     */
    private void showUnlockDialog() {
        // Stops the dialog from stacking; the dismiss listener clears the field again.
        if (unlockDialog != null) return;
        // Captured once so the button handler passes the same activity the dialog was built with.
        final Activity activity = getActivity();
        unlockDialog = new AlertDialog.Builder(activity)
                .setTitle(RsLocale.localize("Landscape is locked"))
                .setMessage(RsLocale.localize("Watch a short video to unlock the landscape"))
                .setPositiveButton(RsLocale.localize("Get Full Version"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        viewModel.onAddPressed();
                    }
                })
                .setNeutralButton(RsLocale.localize("Watch now"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        watchVideo(activity);
                    }
                })
                .setNegativeButton(RsLocale.localize("Cancel"), null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        unlockDialog = null;
                    }
                })
                .show();
    }

    private void watchVideo(Activity activity) {
        // A second tap while a video flow is running is ignored.
        if (rewardedVideo != null) return;
        rewardedVideo = new RewardedVideoWithFallbackController(activity, new RewardedVideoOwner(), new InterstitialOwner());
        rewardedVideo.onFinish.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                boolean success = ((RewardedVideoWithFallbackController.FinishEvent) e).success;
                // Released and cleared before reporting, so a view-model reaction that calls
                // watchVideo again can start a new flow.
                rewardedVideo.dispose();
                rewardedVideo = null;
                if (success) {
                    viewModel.onMoreInfoPressed();
                } else {
                    viewModel.onRetryPressed();
                }
            }
        });
        rewardedVideo.show();
    }

    /**
     * Keeps every GroupHolder it creates in bound; per-item updates and per-row scrolling use that
     * list to find the holder showing a given group id.
     */
    private class GroupAdapter extends RecyclerView.Adapter<GroupHolder> {
        private List<LandscapeGroup> groups = new ArrayList<>();
        /**
         * Holders are matched by their current group, so a holder rebound to another group stops
         * matching the old id.
         */
        private final List<GroupHolder> bound = new ArrayList<>();

        void setGroups(List<LandscapeGroup> groups) {
            // The list is held by reference; null becomes an empty list so getItemCount and the
            // lookups keep working.
            this.groups = groups == null ? new ArrayList<LandscapeGroup>() : groups;
            notifyDataSetChanged();
        }

        int indexOf(String groupId) {
            // Linear search by id; -1 when no group matches.
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).id.equals(groupId)) return i;
            }
            return -1;
        }

        void notifyGroupChanged(String groupId) {
            int i = indexOf(groupId);
            // Rebinding the row resets its inner adapter through GroupHolder.bind.
            if (i != -1) notifyItemChanged(i);
        }

        /**
         * Example: groupId "a", index 3, removed false calls notifyItemChanged(3) on every holder
         * bound to "a". If there is none, row "a" is rebound, and if "a" is not in the list
         * nothing happens.
         */
        void notifyItemChanged(String groupId, int index, boolean removed) {
            boolean found = false;
            for (GroupHolder holder : bound) {
                if (holder.group == null || !holder.group.id.equals(groupId)) continue;
                if (removed) {
                    holder.items.notifyItemRemoved(index);
                } else {
                    holder.items.notifyItemChanged(index);
                }
                found = true;
            }
            if (!found) notifyGroupChanged(groupId);
        }

        void scrollGroupTo(int groupIndex, int position) {
            // Only the upper bound is checked; the scroll-target observer already drops negative
            // rows.
            if (groupIndex >= groups.size()) return;
            String groupId = groups.get(groupIndex).id;
            for (GroupHolder holder : bound) {
                // Only rows that have a holder move; other rows keep their scroll position.
                if (holder.group != null && holder.group.id.equals(groupId)) holder.list.scrollToPosition(position);
            }
        }

        @NonNull
        @Override
        public GroupHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.organizer_group_item, parent, false);
            GroupHolder holder = new GroupHolder(view);
            // Registered at creation so the lookups above can find it.
            bound.add(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull GroupHolder holder, int position) {
            holder.bind(groups.get(position));
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }
    }

    /**
     * One group row: a title and a horizontal list whose adapter reads whatever group the holder
     * is bound to at the moment.
     */
    private class GroupHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final RecyclerView list;
        /**
         * Each row owns one inner adapter, created with the holder and kept across rebinds.
         */
        final ItemAdapter items = new ItemAdapter();
        LandscapeGroup group;

        GroupHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            list = view.findViewById(R.id.organizer_group_list);
            list.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
            list.setAdapter(items);
        }

        void bind(LandscapeGroup group) {
            // The inner adapter reads landscapes from this field, so it has to be set before the
            // refresh below.
            this.group = group;
            title.setText(group.title);
            // A full refresh, because a recycled holder may be switching to a different group.
            items.notifyDataSetChanged();
        }

        /**
         * Sizes and binds from the enclosing holder's group; a holder that is not yet bound shows
         * no items.
         */
        private class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
            @NonNull
            @Override
            public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.organizer_landscape_item, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
                // position is the item's index inside this group's landscapes.
                holder.bind(position, group.landscapes.get(position));
            }

            @Override
            public int getItemCount() {
                return group == null ? 0 : group.landscapes.size();
            }
        }
    }

    /**
     * One landscape cell: a thumbnail, a subtitle, and marks for the selected and locked states.
     */
    private class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView title;
        final View selectedMark;
        final View lockMark;

        ItemHolder(View view) {
            super(view);
            thumb = view.findViewById(R.id.organizer_item_thumb);
            title = view.findViewById(R.id.title);
            selectedMark = view.findViewById(R.id.organizer_item_selected);
            lockMark = view.findViewById(R.id.organizer_item_locked);
        }

        void bind(final int position, final LandscapeItem item) {
            title.setText(item.subtitle);
            selectedMark.setVisibility(item.selected ? View.VISIBLE : View.GONE);
            // Example: priority 2 with unlocked false shows the lock; priority 2 already unlocked,
            // or any other priority, hides it.
            lockMark.setVisibility(item.priority == 2 && !item.unlocked ? View.VISIBLE : View.GONE);
            // In action mode the chosen items are marked by the loading flag.
            itemView.setActivated(item.loading);
            // Half opacity goes together with the activated state, so flagged cells look dimmed.
            itemView.setAlpha(item.loading ? 0.5f : 1f);
            if (item.thumbnailUrl != null) {
                // Results come back through changeDispatcher, which createView routes to
                // notifyItemChanged.
                thumbnailLoader.loadLandscape(getActivity(), position, item, thumb);
            } else {
                // Reset to the placeholder so a recycled view does not keep the previous item's
                // thumbnail.
                thumb.setImageResource(R.drawable.landscape_thumb_placeholder);
            }
            // The listeners are replaced on each bind so they capture the item now shown.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the live position, which can differ from the bound
                    // one after inserts or removals, and is -1 while a layout is pending.
                    viewModel.onItemClicked(getAdapterPosition(), item);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning the view model's answer tells the framework whether the long press
                    // was consumed.
                    return viewModel.onItemLongClicked(getAdapterPosition(), item);
                }
            });
        }
    }
}
