/*
 * Decides what Back and refresh do for the landscape: an open mini game is closed first, otherwise
 * a non-live moment returns to live. isOpen and isBlocked both reflect whether the session holds a
 * game.
 */
package yo.app.view;

import rs.lib.time.Moment;

import yo.app.App;
import yo.app.ballgame.AbstractMiniGame;

/**
 * What covers the landscape: a mini game is an open screen (the LIVE button and the rain chance stay hidden
 * under it); Back and LIVE close it, and Back goes back to the live time.
 */
public class ScreenController {
	private App app;

	public ScreenController(App app) {
		this.app = app;
	}

	public void dispose() {
		app = null;
	}

	public boolean isOpen() {
		return app.getAppSession().hasGame();
	}

	public boolean isBlocked() {
		return isOpen();
	}

	public void close() {
		AbstractMiniGame game = app.getAppSession().getGame();
		// A game that has already ended is not stopped again, and no game means nothing happens.
		if (game != null && !game.isEnded()) game.stop();
	}

	/**
	 * @return true when Back was used: an open screen is closed, else the moment goes back to live
	 */
	public boolean handleBack() {
		// For example, with a game open Back only closes it and returns true. A second Back then
		// finds no game; if the moment is not live it goes live and returns true, and if it is
		// live it returns false.
		if (isOpen()) {
			close();
			return true;
		}
		Moment moment = app.getModel().getMomentModel().moment;
		if (moment.isLive()) return false;
		moment.goLive();
		return true;
	}

	/**
	 * After a while in the background the screen shows the live time again.
	 */
	public void refresh() {
		// Guards against use after dispose(), which nulls app, and against a model that is not yet
		// loaded.
		if (app == null || app.getModel() == null) return;
		Moment moment = app.getModel().getMomentModel().moment;
		if (moment.isLive()) return;
		moment.goLive();
	}

	public void update() {
		// A null screen (before createStageView or after dispose) skips the update.
		if (app.getView().screen != null) app.getView().screen.getLiveButtonController().updateState();
	}
}
