/*
 * Drives the landscape organizer's speed-dial button from the activity-scoped
 * LandscapeOrganizerViewModel. createView wires up views already in the activity layout, forwards
 * taps on the action items and the main button to the view model, and observes the edit state and
 * the add prompt. Edit-state changes rebuild the dial and then open or close it. Add-prompt
 * changes start or tear down a showcase overlay and the pulse animations grouped in ButtonGroup.
 * The main and child pulse groups are kept in fields, so each is created at most once and the main
 * pulse is stopped before the dial opens over it.
 */
package yo.host.ui.landscape;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialOverlayLayout;
import com.leinardi.android.speeddial.SpeedDialView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import yo.app.R;
import yo.host.ui.landscape.viewmodel.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.viewmodel.state.LandscapeAddPrompt;
import yo.host.ui.landscape.viewmodel.state.LandscapeEditState;
import yo.lib.android.BaseYoFragment;
import yo.lib.skyeraser.ui.navigation.ViewAnimator;

public class SpeedDialFragment extends BaseYoFragment {
    private SpeedDialView speedDial;
    /**
     * Pulse on the whole dial, shown while the add prompt is pending; null when not running.
     */
    private ButtonGroup mainButtons;
    /**
     * Pulse on two action items, started once the prompt is acknowledged; while non-null, it also
     * blocks starting the pulse again.
     */
    private ButtonGroup childButtons;
    private LandscapeOrganizerViewModel viewModel;
    /**
     * Highlight overlay on the dial; reset to null when it is dismissed or torn down.
     */
    private uk.co.deanwild.materialshowcaseview.MaterialShowcaseView showcase;

    /**
     * Returns null because the fragment has no view of its own. It works on speedDial and
     * speedDialOverlay found in the activity, so those must already be inflated when this runs.
     * The view model comes from the activity's provider, so this fragment shares one instance with
     * the activity's other fragments.
     */
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        SpeedDialOverlayLayout overlay = (SpeedDialOverlayLayout)this.getActivity().findViewById(R.id.speedDialOverlay);
        this.viewModel = ViewModelProviders.of(this.getActivity()).get(LandscapeOrganizerViewModel.class);
        this.speedDial = (SpeedDialView)this.getActivity().findViewById(R.id.speedDial);
        this.speedDial.setMainFabOpenedBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.fab_color));
        this.speedDial.setMainFabClosedBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.fab_color));
        this.speedDial.setOverlayLayout(overlay);
        this.speedDial.setOnActionSelectedListener(new SpeedDialView.OnActionSelectedListener() {
            public boolean onActionSelected(SpeedDialActionItem actionItem) {
                switch(actionItem.getId()) {
                    case R.id.browse:
                        SpeedDialFragment.this.viewModel.onShowTutorial();
                        break;
                    case R.id.camera:
                        SpeedDialFragment.this.viewModel.onOpenCamera();
                        break;
                    case R.id.device_gallery:
                        SpeedDialFragment.this.viewModel.onBrowseForPhoto();
                }

                return false;
            }
        });
        FloatingActionButton fab = this.speedDial.getMainFab();
        // The main button reports done to the view model; opening and closing then follow the edit
        // state through updateSpeedDial.
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SpeedDialFragment.this.viewModel.onDoneClicked();
            }
        });
        this.speedDial.setOnChangeListener(new SpeedDialView.OnChangeListener() {
            public boolean onMainActionSelected() {
                return false;
            }

            public void onToggleChanged(boolean isOpen) {
                // The child buttons exist only after the dial has laid out its items, so starting
                // their pulse is posted to run after the current toggle is handled.
                if (SpeedDialFragment.this.shouldShowChildButtons()) {
                    SpeedDialFragment.this.speedDial.post(new Runnable() {
                        public void run() {
                            SpeedDialFragment.this.showChildButtons();
                        }
                    });
                }

                // Reported on every toggle, with isOpen true when opening.
                SpeedDialFragment.this.viewModel.onDialogDismissed(isOpen);
            }
        });
        this.viewModel.getEditState().observe(this, new Observer<LandscapeEditState>() {
            public void onChanged(@Nullable LandscapeEditState state) {
                SpeedDialFragment.this.updateSpeedDial(state);
            }
        });
        this.viewModel.getAddPrompt().observe(this, new Observer<LandscapeAddPrompt>() {
            public void onChanged(@Nullable LandscapeAddPrompt state) {
                SpeedDialFragment.this.onViewModelStateChanged(state);
            }
        });
        // Called after both observers are registered, so any state it produces reaches them.
        this.viewModel.toggleDetails();
        return null;
    }

    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first.
        this.viewModel.onGalleryClicked();
    }

    /**
     * True only when no child pulse is running yet and the current add prompt exists and has been
     * acknowledged.
     */
    private boolean shouldShowChildButtons() {
        if (this.childButtons != null) {
            return false;
        } else {
            LandscapeAddPrompt addPrompt = this.viewModel.getAddPrompt().getValue();
            if (addPrompt == null) {
                return false;
            } else {
                return addPrompt.acknowledged;
            }
        }
    }

    private void updateSpeedDial(LandscapeEditState state) {
        // A null state leaves visibility as it is and closes the dial.
        if (state != null) {
            this.speedDial.setVisibility(state.visible ? View.VISIBLE : View.GONE);
        }

        if (state != null && state.expanded) {
            // Items are rebuilt from scratch each time, in the order Browse, Photos, Camera, each
            // only when its flag allows; Browse is tied to permissionGranted.
            this.speedDial.clearActionItems();
            if (state.permissionGranted) {
                this.speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.browse, R.drawable.ic_folder_white).setLabel(RsLocale.localize("Browse")).setFabBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.fab_color)).create());
            }

            if (state.showGallery) {
                this.speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.device_gallery, R.drawable.ic_photo_library).setLabel(RsLocale.localize("Photos")).setFabBackgroundColor(state.galleryColor).create());
            }

            if (state.showCamera) {
                this.speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.camera, R.drawable.ic_photo_camera).setLabel(RsLocale.localize("Camera")).setFabBackgroundColor(state.cameraColor).create());
            }

            LandscapeAddPrompt addPrompt = this.viewModel.getAddPrompt().getValue();
            // With an active, ready prompt the main pulse is stopped before a(true) runs; with no
            // main pulse running, a(true) is called at once.
            if (addPrompt != null && addPrompt.visible && addPrompt.acknowledged) {
                if (this.mainButtons != null) {
                    this.hideMainButtons(new Runnable() {
                        public void run() {
                            SpeedDialFragment.this.speedDial.open(true);
                        }
                    });
                } else {
                    this.speedDial.open(true);
                }
            } else {
                this.speedDial.open(true);
            }
        } else {
            // Reached when there is no state or the state is not expanded.
            this.speedDial.close();
        }

    }

    private void onViewModelStateChanged(LandscapeAddPrompt addPrompt) {
        // Three cases: a missing or hidden prompt tears down all overlays and pulses; a visible
        // prompt while the child pulse runs changes nothing; a visible prompt with no child pulse
        // starts the showcase and the main pulse only when the prompt is pending.
        if (this.childButtons != null || addPrompt == null || !addPrompt.visible) {
            if (addPrompt == null || !addPrompt.visible) {
                if (this.childButtons != null) {
                    this.childButtons.hide();
                    this.childButtons = null;
                }

                if (this.showcase != null) {
                    this.showcase.hide();
                    this.showcase = null;
                }

                // Stops the main pulse with no follow-up action.
                this.hideAllButtons();
            }

        } else {
            if (addPrompt.pending) {
                this.showShowcase((Runnable)null);
                this.showMainButtons();
            } else {
                boolean needDetailedGuidePrompts = addPrompt.acknowledged;
            }

        }
    }

    private void showMainButtons() {
        // Guarded so that repeated pending updates keep a single main pulse.
        if (this.mainButtons == null) {
            this.mainButtons = new ButtonGroup();
            this.mainButtons.buttons.add(new ViewAnimator(this.speedDial));
            this.mainButtons.show();
        }
    }

    private void showShowcase(final Runnable onShown) {
        int transparentColor = ContextCompat.getColor(this.getActivity(), R.color.radar_grey_transparent);
        // The target stays touchable and a touch dismisses the overlay, so the user's first tap on
        // the dial both closes the showcase and reaches the dial.
        this.showcase = (new uk.co.deanwild.materialshowcaseview.MaterialShowcaseView.Builder(this.getActivity())).setTarget(this.speedDial).setMaskColour(transparentColor).setTargetTouchable(true).setDismissOnTargetTouch(true).setListener(new uk.co.deanwild.materialshowcaseview.IShowcaseListener() {
            public void onShowcaseDisplayed(uk.co.deanwild.materialshowcaseview.MaterialShowcaseView showcaseView) {
                Logger.logTagged("SpeedDialFragment", "onShowcaseDisplayed");
                if (onShown != null) {
                    onShown.run();
                }

            }

            public void onShowcaseDismissed(uk.co.deanwild.materialshowcaseview.MaterialShowcaseView showcaseView) {
                Logger.logTagged("SpeedDialFragment", "onShowcaseDismissed");
                // Clearing the field lets a later hidden prompt skip hiding an overlay that is
                // already gone.
                SpeedDialFragment.this.showcase = null;
            }
        }).build();
        this.showcase.show(this.getActivity());
    }

    private void hideAllButtons() {
        this.hideMainButtons((Runnable)null);
    }

    private void hideMainButtons(final Runnable onHidden) {
        // With no main pulse the callback runs at once, so callers get the same follow-up whether
        // or not a pulse was running.
        if (this.mainButtons == null) {
            if (onHidden != null) {
                onHidden.run();
            }

        } else {
            ViewAnimator button = this.mainButtons.buttons.get(0);
            // Listens on the first animator only, which is the single one showMainButtons adds.
            // The listener is added before hide(), so an event raised during stop() still reaches
            // it.
            button.hiddenEvent.addListener(new EventListener() {
                public void onEvent(Event event) {
                    if (onHidden != null) {
                        onHidden.run();
                    }

                }
            });
            this.mainButtons.hide();
            // Nulled at once, so a second call made before the event fires runs its callback
            // immediately.
            this.mainButtons = null;
        }
    }

    private void showChildButtons() {
        // Picks the children at count - 3 and count - 4; with 6 children these are indexes 3 and
        // 2. The dial needs at least four children for both indexes to be in range.
        int count = this.speedDial.getChildCount();
        this.childButtons = new ButtonGroup();
        this.childButtons.buttons.add(new ViewAnimator(this.speedDial.getChildAt(count - 3)));
        this.childButtons.buttons.add(new ViewAnimator(this.speedDial.getChildAt(count - 4)));
        this.childButtons.show();
    }

    /**
     * Animators started and stopped together: show pulses each one and hide stops each one.
     */
    private static class ButtonGroup {
        public List<ViewAnimator> buttons = new ArrayList();

        public void show() {
            for (ViewAnimator button : this.buttons) {
                button.pulse();
            }

        }

        public void hide() {
            for (ViewAnimator button : this.buttons) {
                button.stop();
            }

        }
    }
}
