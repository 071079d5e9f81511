/*
 * An actor bound to a landscape that follows that landscape's stage model. When the actor is
 * added, it copies the model's play state and ticker and starts listening for play changes.
 * Removal undoes all three. getWeather and the listener guard against a missing stage model: in
 * test mode they throw with diagnostics, and otherwise they quietly do nothing.
 */
package yo.lib.yogl.stage.landscape;

import rs.lib.Logger;
import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.actor.Actor;

import yo.lib.model.weather.model.MomentWeather;

public class LandscapeActor extends Actor {
	protected Landscape myLandscape;

	public LandscapeActor(Landscape landscape, DisplayObject view) {
        super(view);
        setLandscape(landscape);
    }

	public void setLandscape(Landscape value) {
		if (myLandscape == value) return;
		myLandscape = value;
	}
	
	public Landscape getLandscape() {
		return myLandscape;
	}

	/**
	 * Without a landscape nothing is subscribed, and doRemoved then skips the matching cleanup as
	 * well.
	 */
	@Override
	protected void doAdded() {
		super.doAdded();
		if (myLandscape == null) return;
        setPlay(myLandscape.getStageModel().isPlay());
		myLandscape.getStageModel().onPlayChange.addListener(onStagePlayChange);
        setTicker(myLandscape.getStageModel().ticker);
	}
	
	@Override
	protected void doRemoved() {
		// Stops play and detaches the listener and ticker before the base class runs its own
		// removal.
		if (myLandscape != null) {
			setPlay(false);
			myLandscape.getStageModel().onPlayChange.removeListener(onStagePlayChange);
            setTicker(null);
		}
		super.doRemoved();
	}

	/**
	 * Returns null when there is no landscape, or, outside test mode, when the stage model is
	 * missing.
	 */
	public MomentWeather getWeather() {
		if (myLandscape == null) return null;
		if (myLandscape.getStageModel() == null) {
			if (Logger.testMode) {
				String errorMessage = "myLandscape.getStageModel() == null";
				errorMessage += ", Actor.isDisposed()=" + this.isDisposed();
				errorMessage += ", myLandscape.isDisposed()=" + myLandscape.isDisposed();
				errorMessage += ", myLandscape.isInitialised()=" + myLandscape.isInitialised();
				throw new RuntimeException(errorMessage);
			}
			return null;
		}
		return myLandscape.getStageModel().getWeather();
	}
	
	/**
	 * Keeps the actor's play flag in step with the stage model whenever the model signals a play
	 * change.
	 */
	private EventListener onStagePlayChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// A disposed actor ignores late events that arrive before it is unsubscribed.
			if (isDisposed()) return;
			if (myLandscape.getYoStage() == null) {
				if (Logger.testMode) {
					String errorMessage = "myLandscape.getYoStage() is null";
					errorMessage += ", myLandscape.isInitialised()=" + myLandscape.isInitialised();
					errorMessage += ", landscape="+myLandscape;
					errorMessage += ", this="+this;
					errorMessage += ", name="+name;
					throw new RuntimeException(errorMessage);
				}
				return;
			}
			if (myLandscape.getStageModel() == null) {
				if (Logger.testMode) {
					String errorMessage = "myLandscape.getStageModel() is null";
					errorMessage += ", myLandscape.isInitialised()=" + myLandscape.isInitialised();
					if (myLandscape.getYoStage() != null) {
						errorMessage += ", yostage.isDisposed()=" + myLandscape.getYoStage().isDisposed();
					}
					throw new RuntimeException(errorMessage);
				}
				return;
			}
			// Outside test mode a null stage model returns above and never reaches this
			// line.
			setPlay(myLandscape.getStageModel().isPlay());
		}
	};
}
