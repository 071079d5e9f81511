/*
 * Shows one text field whose content comes from findStateText, refreshed on every MomentModel
 * change while the panel is on stage, and hides the panel when that text is null. The field is
 * created on the first stage add and kept; the model and touch listeners are added on each stage
 * add and removed on stage removal, so they stay paired. A tap counts only when a down was seen
 * and the up passes isHit.
 */
package yo.lib.yogl.ui.weather;

import rs.lib.display.TouchInputEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.text.cache.TextField;
import rs.lib.ui.button.Control;
import rs.lib.ui.button.SelectionState;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;

/**
 * A one-line notice under the HUD about the state of the moment's weather: missing or outdated.
 * Shown only when there is something to say; with error feedback off a missing weather says
 * nothing. When editable, tapping it dispatches onAction (the host opens the weather settings).
 */
public class WeatherStatePanel extends Control {
	public boolean showWeatherErrorFeedback = true;
	public Signal onAction = new Signal();

	private final MomentModel myMomentModel;
	private TextField myTxt;
	private boolean myIsEditable = false;
	/**
	 * Set by a down and cleared by the up or by cancelPress, so an up without a matching down is
	 * no tap.
	 */
	private boolean myIsPressed = false;
	private SelectionState myHudReadConflict;

	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			update();
		}
	};

	private EventListener onMotionSignal = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TouchInputEvent e = (TouchInputEvent)event;
			// When not editable, events are left unconsumed.
			if (!myIsEditable) return;
			e.consumed = true;
			if (e.isDown()) {
				myIsPressed = true;
			} else if (e.isUp()) {
				// The up must also pass isHit, otherwise the press ends without dispatching.
				boolean tap = myIsPressed && isHit();
				// Cleared before dispatch so an onAction handler finds no pending press.
				myIsPressed = false;
				if (tap) onAction.dispatch(null);
			}
		}
	};

	public WeatherStatePanel(MomentModel momentModel) {
		myMomentModel = momentModel;
		name = "weatherStatePanel";
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// Created only once; a later stage add reuses the field and only registers the listeners
		// again.
		if (myTxt == null) {
			myTxt = new TextField(stage.getUiManager().rootContainer.getFontStyle());
			myTxt.name = "state";
			addChild(myTxt);
		}
		myMomentModel.onChange.addListener(onMomentModelChange);
		onMotion.addListener(onMotionSignal);
		// Refreshes at once, since model changes made while off stage were not heard.
		update();
	}

	@Override
	protected void doStageRemoved() {
		myMomentModel.onChange.removeListener(onMomentModelChange);
		onMotion.removeListener(onMotionSignal);
		super.doStageRemoved();
	}

	@Override
	protected void doLayout() {
		// Before the first stage add there is no text field to measure.
		if (myTxt == null) return;
		// The panel is exactly as large as its text.
		setSizeInternal(myTxt.getTextWidth(), myTxt.getTextHeight(), false);
	}

	/**
	 * Null when there is nothing to say about the weather.
	 */
	public String findStateText() {
		MomentWeather weather = myMomentModel.weather;
		// Missing weather is checked before expiry, so absent weather never reads as outdated.
		if (!weather.have) return showWeatherErrorFeedback ? RsLocale.localize("Weather is not available") : null;
		if (weather.isExpired()) return RsLocale.localize("Weather is outdated");
		return null;
	}

	private void update() {
		if (myTxt == null) return;
		String text = findStateText();
		// Hidden when there is nothing to say, and the text is cleared so the layout measures no
		// stale message.
		setVisible(text != null);
		myTxt.setText(text != null ? text : "");
		invalidate();
	}

	public void setEditable(boolean value) {
		myIsEditable = value;
		// Editability also switches whether the control takes touch input.
		setInteractive(value);
	}

	public void setHudReadConflict(SelectionState value) {
		myHudReadConflict = value;
	}

	public void cancelPress() {
		// Dropping the press means the next up dispatches nothing.
		myIsPressed = false;
	}
}
