/*
 * When the timed launch fires, this guide switches the selection to the home location if needed
 * and shows a "New landscapes added" hint on the guide button. The hint's finish action posts a
 * task to the main thread. That task marks the fixed home's landscapes as notified and opens the
 * landscape organizer with "extra_show_new" set. The finish action then calls finishLater
 * directly, without waiting for that task.
 */
package yo.activity.guide;

import android.os.Bundle;

import rs.lib.App;
import rs.lib.locale.RsLocale;

import yo.activity.MainFragment;
import yo.app.alarm.GuideButton;
import yo.app.alarm.GuideController;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

public class NewLandscapesGuide extends TimedGuide {

	public NewLandscapesGuide(GuideManager guideManager) {
		super(guideManager);
	}

	@Override
	protected void updateActive() {
		getApp().glThreadController.post(new Runnable() {
			
			@Override
			public void run() {
				if (isPaused()) {
					return;
				}
				showNewLandscapesGuide();
			}
		});
	}

	private void showNewLandscapesGuide() {
		final MainFragment mainFragment = manager.getActivity();
		final yo.app.App app = mainFragment.getMainController();
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		String selectedId = locationManager.getSelectedId();
		// The home location is selected only when it is not already the selected one, so an
		// existing home selection is left untouched.
		if (!Location.ID_HOME.equals(selectedId)) {
			app.selectLocationAtomic(Location.ID_HOME, true);
		}
		GuideButton guideButton = app.getView().screen.getPromptLayoutController().getGuideButton();

		GuideController controller = new GuideController(guideButton);
		controller.setGuideText(RsLocale.localize("New landscapes added"));
		controller.state = GuideController.STATE_HIDDEN;
		controller.finishAction = new Runnable() {
			
			@Override
			public void run() {
				App.getInstance().mainThreadController.post(new Runnable () {
					
					@Override
					public void run() {
						// The finish action fires later, so pause is checked again here. A paused
						// guide skips marking and opening the organizer, but finishLater below
						// still runs.
						if (isPaused()) {
							return;
						}
						LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
						locationManager.markAllLandscapesNotified(locationManager.getFixedHomeId());

						Bundle bundle = new Bundle();
						bundle.putBoolean("extra_show_new", true);
						mainFragment.openLandscapeOrganizer(bundle);
					}
				});
				finishLater();
			}
		};
		controller.show();
	}

}
