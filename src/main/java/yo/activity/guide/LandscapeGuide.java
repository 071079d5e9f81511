/*
 * Offers the user a way to add a photo landscape: it points at the landscape button, then opens
 * the organizer with gallery and camera discovery. updateActive() turns off the offer schedule and
 * shows a welcome dialog. Add or the image starts discovery, while cancelling the dialog goes to
 * onSkipped(), which may reschedule the offer. Discovery runs a GuideController on the GL thread;
 * its finish action opens the organizer on the main thread and then ends the guide later. step
 * tracks progress: 0 idle, 1 button prompt, 2 organizer open.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

import yo.app.App;
import yo.app.R;
import yo.app.alarm.GuideButton;
import yo.app.alarm.GuideController;
import yo.activity.MainFragment;
import yo.host.Host;
import yo.host.build.settings.GeneralSettings;
import yo.host.build.settings.SaleOffers;

public class LandscapeGuide extends TimedGuide {
	private int step = 0;
	/**
	 * Mirrors the dialog's Remind Me Later check box; onSkipped() reads it to decide whether to
	 * reschedule.
	 */
	private boolean remindLater = false;

	public LandscapeGuide(GuideManager guideManager) {
		super(guideManager);
	}

	@Override
	@MainThread
	protected void updateActive() {
		rs.lib.App.getInstance().analytics.logEvent("photo_landscape_guide_launch", new Bundle());
		Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("sky_eraser").setAction("guide_launch").build());
		// Setting -1 turns off GuideManager's launch-count trigger, so the guide is not offered
		// again unless onSkipped() stores a new launch count.
		SaleOffers.setOfferLaunchCount(SaleOffers.photoLandscapeId, -1L);
		showWelcomeDialog();
	}

	private void showWelcomeDialog() {
        Tracker t = Host.getInstance().getTracker();
        t.send(new HitBuilders.EventBuilder().setCategory("sky_eraser").setAction("welcome").build());
        t.send(new HitBuilders.EventBuilder().setCategory("offers").setAction("createPhotoLandscape").build());

		LayoutInflater inflater = LayoutInflater.from(getMainActivity());
		View v = inflater.inflate(R.layout.create_photo_landscape_dialog_layout, null);
		final CheckBox checkBox = (CheckBox)v.findViewById(R.id.alert_checkbox);
		// The check box starts visible and checked, so reminding later is the default.
		checkBox.setVisibility(View.VISIBLE);
		checkBox.setChecked(true);
		checkBox.setText(RsLocale.localize("Remind Me Later"));
		
		String title = RsLocale.localize("Add your photo to YoWindow");
		AlertDialog.Builder builder = new AlertDialog.Builder(getApp().getContext());
		
		builder.setView(v).setTitle(title).setCancelable(true);
		final Dialog dialog = builder.create();

        Button button = (Button)v.findViewById(R.id.add_button);
        button.setText(RsLocale.localize("Add"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				onAddClicked();
                dialog.dismiss();
            }
        });

        ImageView imageView = (ImageView) v.findViewById(R.id.image);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(getMainActivity().getResources(), R.drawable.paris_welcome_640, null));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				remindLater = checkBox.isChecked();
				onAddClicked();
                dialog.dismiss();
            }
        });

		dialog.setCanceledOnTouchOutside(true);
		// Back or an outside tap cancels the dialog. The check box state is captured, and
		// onSkipped() reschedules the offer or drops it.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				remindLater = checkBox.isChecked();
				onSkipped();
			}});
		// Dismiss follows every close, including a cancel, and always re-reads the check box.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
			@Override
			public void onDismiss(DialogInterface dialog) {
				remindLater = checkBox.isChecked();
			}});
		
		dialog.show();
	}

	private void onAddClicked() {
		startDiscovery();
	}

	public void startDiscovery() {
		step = 1;
		rs.lib.App.getInstance().analytics.logEvent("photo_landscape_button_discovery", new Bundle());
		
		final MainFragment mainFragment = manager.getActivity();
        final App app = mainFragment.getMainController();
		app.glThreadController.post(new Runnable() {
			
			@Override
			public void run() {
				// Skips the prompt if the guide is paused by the time the GL thread runs this.
				if (isPaused()) return;
				GuideButton guideButton = app.getView().screen.getPromptLayoutController().getGuideButton();
				GuideController guideController = new GuideController(guideButton);
				guideController.setGuideText(RsLocale.localize("Tap \"Landscape\" button to open landscapes drawer"));
                guideController.state = GuideController.STATE_SHOWN;
				// When the prompt completes, the organizer opens with the gallery/camera discovery
				// flag and step moves to 2. finishLater() then ends the guide on a later
				// main-thread turn.
				guideController.finishAction = new Runnable() {
					
					@Override
					public void run() {
						rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
							
							@Override
							public void run() {
								if (isPaused()) return;
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("extra_gallery_and_camera_buttons_discovery", true);
								mainFragment.openLandscapeOrganizer(bundle);
								step = 2;
							}
						});
						finishLater();
					}
				};
				// finishListener treats a prompt that ends while still shown as a skip.
				guideController.finishedEvent.addListener(finishListener);
				guideController.show();
			}
		});
	}

	private void onSkipped() {
		Logger.log("skipped, remindMe=" + remindLater);
		// If a photo landscape already exists, nothing is rescheduled and the method returns
		// without calling finish().
		if (GeneralSettings.isPhotoLandscapeMade()) return;
		
		if (remindLater) {
			// Example: launch 10 with delta 5 schedules the next offer at launch 15 and doubles
			// the delta to 10. The new count uses the delta read before doubling.
			long launchCount = GeneralSettings.getLaunchCount();
			long delta = SaleOffers.getOfferLaunchDelta(SaleOffers.photoLandscapeId);
			SaleOffers.setOfferLaunchDelta(SaleOffers.photoLandscapeId, delta * 2);
			SaleOffers.setOfferLaunchCount(SaleOffers.photoLandscapeId, launchCount + delta);
		}

        finish();
	}

	/**
	 * Resets step. With remindLater set and not dismissed, the skip path reschedules before
	 * finishing; otherwise the guide finishes directly.
	 */
	public void finish(boolean isDismissed) {
		step = 0;
		if (remindLater && !isDismissed) {
			onSkipped();
		}
		else {
			finish();
		}
	}
	
	private EventListener finishListener = new EventListener() {
		public void onEvent(Event event){
			GuideController.GuideEvent e = (GuideController.GuideEvent)event;
			GuideController guide = e.guide;
			guide.finishedEvent.removeListener(this);
			// Only an action equal to STATE_SHOWN counts as skipped. The posted runnable checks
			// stopped again on the main thread.
			final boolean shown = e.action == GuideController.STATE_SHOWN;
            rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
                @Override
                public void run() {
                    if (stopped) return;
                    if (shown) {
                        onSkipped();
                    }
                }
            });
		}
	};

}
