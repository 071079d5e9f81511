/*
 * Alarm prompt with two animated buttons, snooze and dismiss, shown over a dimmed screen. show
 * builds the button row on first use, starts both animators, fades the row in and turns on the
 * screen's interactive backdrop. A click records the choice, dispatches outcome and then hides
 * everything again. reset clears the choice and hides, so it needs the row already built.
 */
package yo.app.alarm;

import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.texture.TextureAtlas;
import rs.lib.ui.button.Button2;
import rs.lib.ui.button.ContentWrapper;
import rs.lib.ui.button.Control;
import rs.lib.ui.button.LayoutControl;
import rs.lib.flow.HorizontalFlowLayout;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.display.DisplayObject2;
import rs.lib.locale.RsLocale;
import yo.lib.YoSession;

public class AlarmPrompt {
	private AbstractLandscapeScreen screen;
	private Control promptView;
	private EventListener snoozeListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			Logger.log("Snooze");
			// choice is set before outcome is dispatched so listeners can read it; 1 means snooze.
			AlarmPrompt.this.choice = 1;
			AlarmPrompt.this.outcome.dispatch(null);
			AlarmPrompt.this.hide();
		}
	};
	
	private EventListener dismissListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Logger.log("Dismiss");
			// 2 means dismiss.
			AlarmPrompt.this.choice = 2;
			AlarmPrompt.this.outcome.dispatch(null);
			AlarmPrompt.this.hide();
		}
	};
	private ShakeAnimator snoozeAnimation;
	private WobbleAnimator dismissAnimation;
	public Signal outcome = new Signal();
	private boolean shown = false;
	/**
	 * -1 while nothing has been chosen, 1 after snooze, 2 after dismiss.
	 */
	public int choice = -1;
	
	public AlarmPrompt(AbstractLandscapeScreen screen) {
		this.screen = screen;
	}
	
	/**
	 * Needs screen.yoStage for the animators' ticker, and each call replaces promptView and both
	 * animators. The row starts at alpha 0 so show can fade it in; spacing is 64 on tablets and 16
	 * elsewhere, times qualityScale.
	 */
	public Control buildPrompt() {
		float scale = this.screen.stage.getUiManager().qualityScale;
		HorizontalFlowLayout layout = new HorizontalFlowLayout();
		layout.setMainAlignment(2);
		float spacing = ScreenInfo.isTablet ? 64 * scale : 16 * scale;
		layout.setItemSpacing(spacing);
		LayoutControl layoutControl = new LayoutControl(layout);
		promptView = layoutControl;
		layoutControl.setAlpha(0);
		float gap = 8*scale;
		TextureAtlas atlas = YoSession.getCurrent().uiAtlas;

		Button2 button = createButton();
		button.init();
		button.setGap(gap);
		button.setAlign(Button2.alignLeft);
		button.setIcon(new DisplayObject2(atlas.createTextureRegion("ic_snooze")));
		button.ensureLabel().setText(RsLocale.localize("Snooze"));
		snoozeAnimation = new ShakeAnimator(screen.yoStage.getModel().ticker, button);
		button.onClick.addListener(snoozeListener);
		ContentWrapper contentWrapper = new ContentWrapper(button);
		layoutControl.addChild(contentWrapper);
		
		button = createButton();
		button.init();
		button.setGap(gap);
		button.setAlign(Button2.alignLeft);
		button.setIcon(new DisplayObject2(atlas.createTextureRegion("ic_alarm_off")));
		button.ensureLabel().setText(RsLocale.localize("Dismiss"));
		dismissAnimation = new WobbleAnimator(screen.yoStage.getModel().ticker, button);
		button.onClick.addListener(dismissListener);
		contentWrapper = new ContentWrapper(button);
		layoutControl.addChild(contentWrapper);
		
		return promptView;
	}

	public Control getPrompt() {
		return promptView;
	}
	
	/**
	 * Builds the row only on the first call.
	 */
	public void show() {
		if (promptView == null) {
			buildPrompt();
		}
		snoozeAnimation.start();
		dismissAnimation.start();
		shown = true;
		promptView.setTargetAlpha(1);
		
		this.screen.setBackdropVisible(true);
		this.screen.setBackdropInteractive(true);
		this.screen.invalidate();
	}
	
	public void reset() {
		choice = -1;
		hide();
	}

	/**
	 * Dereferences promptView and both animators, so it works only after the row has been built.
	 */
	private void hide() {
		shown = false;
		snoozeAnimation.stop();
		dismissAnimation.stop();
		promptView.setTargetAlpha(0);
		
		this.screen.setBackdropVisible(false);
		this.screen.setBackdropInteractive(false);
		this.screen.invalidate();
	}

	public boolean isShown() {
		return shown;
	}
	
	private Button2 createButton() {
		Button2 result = new Button2();
		result.name = "alarm-prompt-button";
		return result;
	}

}
