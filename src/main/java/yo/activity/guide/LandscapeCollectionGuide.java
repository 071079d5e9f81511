/*
 * Shows a localized "Landscape collection" hint on the prompt layout's guide button once the timed
 * launch fires. It finishes the guide later, when that hint reports it has finished. Showing is
 * posted to the GL thread and is skipped if the guide is paused when the task runs.
 */
package yo.activity.guide;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import yo.app.alarm.GuideButton;
import yo.app.alarm.GuideController;

public class LandscapeCollectionGuide extends TimedGuide {

	public LandscapeCollectionGuide(GuideManager guideManager) {
		super(guideManager);
	}

	@Override
	protected void updateActive() {
		getApp().glThreadController.post(new Runnable() {
			@Override
			public void run() {
				if (isPaused()) return;
				showCollectionGuide();
			}
		});
	}

	private void showCollectionGuide() {
		GuideButton guideButton = getApp().getView().screen.getPromptLayoutController().getGuideButton();

		GuideController controller = new GuideController(guideButton);
		controller.setGuideText(RsLocale.localize("Landscape collection"));
        controller.state = GuideController.STATE_HIDDEN;
		controller.finishedEvent.add(collectionListener);
		controller.show();
	}

	private EventListener collectionListener  = new EventListener() {
		@Override
		public void onEvent(Event event) {
			((GuideController.GuideEvent)event).guide.finishedEvent.remove(this);
			finishLater();
		}
	};
}
