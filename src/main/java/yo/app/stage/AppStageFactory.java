/*
 * Builds and configures the YoStage for the app and keeps the stage's egg hunt state in storage.
 * createStage wires the app's moment model, renderer and sound manager into a new stage and stores
 * it in the inherited stage field. init needs that stage: it loads the saved egg hunt state and
 * then listens for changes. Each change saves the state and reapplies options on the main thread,
 * and dispose removes that listener before the superclass teardown.
 */
package yo.app.stage;

import rs.lib.App;
import rs.lib.ScreenInfo;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.host.build.settings.EggHuntStorage;
import yo.host.build.settings.GeneralSettings;
import yo.host.build.settings.Options;
import yo.host.controller.YoStageController;
import yo.lib.yogl.effects.eggHunt.EggHuntModel;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.model.YoStageModel;

public class AppStageFactory extends YoStageController {
	private EventListener eggHuntListener = new EventListener() {
		public void onEvent(Event e) {
			// The model is read on the thread that fires the change, then handed to the main
			// thread, where storage and options are updated.
			final EggHuntModel eggHuntModel = stage.getModel().eggHuntModel;
			App.getInstance().mainThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					EggHuntStorage.saveEggHunt(eggHuntModel);
					Options options = Options.getOnMainThread();
					options.apply();
				}
			});
		}
	};
	private yo.app.App app;

	public AppStageFactory(yo.app.App app) {
		this.app = app;
	}

	@Override
	protected YoStage createStage() {
		YoStage stage = new YoStage(app.getModel().getMomentModel(), app.getView().getStage().renderer, app.getSoundManager());
		stage.name = "YoStage App";
		if (app.getFragment() != null) {
			stage.activityContext = app.getFragment().getActivity();
		}
		YoStageModel stageModel = stage.getModel();
		stageModel.name = "YoStage App";
		stageModel.clipDir = "clip";
		stage.getStageModel().appRole = app.getRole();
		// Parallax starts off on TV screens; on other screens onStageReady later applies the user
		// setting.
		stage.setParallaxEnabled(!ScreenInfo.isTv);
		setParallaxProvider(app.getTiltSensor());

		this.stage = stage;

		// The egg hunt is enabled only when isNotableDate(4) and haveFun both hold and the app
		// role is neither 2 nor 3.
		stageModel.eggHuntModel.setEnabled(stageModel.momentModel.day.isNotableDate(4) && stageModel.haveFun()&& app.getRole() != 3 && app.getRole() != 2);
		return  stage;
	}

	@Override
	public void dispose() {
		// Only createStage sets a stage, so without one no listener was ever attached.
		if (stage == null) return;
		EggHuntModel eggHuntModel = stage.getModel().eggHuntModel;
		if (eggHuntModel.onChange.hasListener(eggHuntListener)) {
			eggHuntModel.onChange.removeListener(eggHuntListener);
		}
		super.dispose();
	}

	@Override
	protected void onStageReady() {
		if (!ScreenInfo.isTv) stage.setParallaxEnabled(GeneralSettings.isParallaxEnabled());
	}

	@Override
	public void init() {
		super.init();
		EggHuntModel eggHuntModel = stage.getModel().eggHuntModel;
		// State is loaded before the listener is attached, so loading it does not cause a save.
		EggHuntStorage.loadEggHunt(eggHuntModel);
		eggHuntModel.onChange.addListener(eggHuntListener);
	}
}
