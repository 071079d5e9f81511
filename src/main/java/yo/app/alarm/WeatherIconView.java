/*
 * Builds a two-layer icon: the background image sets the control's size, and the foreground image
 * is centred on it. The pivot is set at the centre so rotation turns around the middle. Both icons
 * must be assigned before init. While the control is on a stage, colours and alphas are read from
 * the UI manager and applied again whenever it is invalidated.
 */
package yo.app.alarm;

import rs.lib.display.DisplayObject2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.ui.button.Control;
import rs.lib.ui.button.UiManager;

public class WeatherIconView extends Control {
	public DisplayObject2 backgroundIcon;
	public DisplayObject2 foregroundIcon;
	
	
	@Override
	protected void doInit() {
		this.backgroundIcon.filtering = 1;
		addChild(this.backgroundIcon);
		setSize(this.backgroundIcon.getWidth(), this.backgroundIcon.getHeight());
		this.setPivotX(this.backgroundIcon.getWidth() / 2);
		this.setPivotY(this.backgroundIcon.getHeight() / 2);
		
		this.foregroundIcon.filtering = 1;
		this.addChild(this.foregroundIcon);
		// Example: a 64 px background and a 24 px foreground give the foreground an offset of 20
		// on both axes.
		this.foregroundIcon.setX(this.backgroundIcon.getWidth() / 2 - this.foregroundIcon.getWidth() / 2);
		this.foregroundIcon.setY(this.backgroundIcon.getHeight() / 2 - this.foregroundIcon.getHeight() / 2);
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// Subscribed on stage add and removed on stage remove, so colours follow the current
		// stage's UI manager.
		this.stage.getUiManager().onInvalidated.addListener(this.colorChangeListener);
		this.applyColors();
	}
	
	@Override
	protected void doStageRemoved() {
		super.doStageRemoved();
		this.stage.getUiManager().onInvalidated.removeListener(this.colorChangeListener);
	}
	
	private EventListener colorChangeListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			applyColors();
		}
	};
	
	private void applyColors() {
		UiManager uiManager = this.stage.getUiManager();
		int backgroundColor = uiManager.getInt("backgroundColor");
		float backgroundAlpha = uiManager.getFloat("backgroundAlpha");
		this.backgroundIcon.setColor(backgroundColor);
		this.backgroundIcon.setAlpha(backgroundAlpha);
		
		int color = uiManager.getInt("color");
		float alpha = uiManager.getFloat("alpha");
		this.foregroundIcon.setColor(color);
		this.foregroundIcon.setAlpha(alpha);
	}
}
