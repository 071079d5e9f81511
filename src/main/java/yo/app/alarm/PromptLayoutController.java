/*
 * Builds and owns the prompt button panel with its location button, used as the panel's title,
 * plus the guide button and the overflow menu. getPromptLayoutOrCreate creates the panel on first
 * use. dispose releases the three helpers but neither disposes the panel nor clears the fields.
 */
package yo.app.alarm;

import yo.app.App;

public class PromptLayoutController {
	
	public int buttonSpacing = 14;
	private App app;
	private PromptButtonPanel promptLayout;
	private LocationButtonController sideButtons;
	private GuideButton guideButton;
	private OverflowMenuController overflowMenuController;
	
	public PromptLayoutController(App app) {
		this.app = app;
	}
	
	public PromptButtonPanel create() {
		PromptButtonPanel result = new PromptButtonPanel(this.app);
		result.init();
		// Stored before the helpers are built, so anything they fetch through getPromptLayout
		// already sees this panel.
		promptLayout = result;
		sideButtons = new LocationButtonController(this.app, promptLayout);
		result.setHeader(sideButtons.getButton());
		guideButton = new GuideButton(this);
		guideButton.layout();
		
		this.overflowMenuController = new OverflowMenuController(this);
		this.overflowMenuController.createButton();

		
		return result;
	}

	public void dispose() {
		if (this.sideButtons != null) {
			this.sideButtons.dispose();
		}
		if (this.guideButton != null) {
			this.guideButton.clearGuide();
		}
		if (this.overflowMenuController != null) {
			this.overflowMenuController.dispose();
		}
	}

	public LocationButtonController getSideButtons() {
		return sideButtons;
	}
	
	
	
	public GuideButton getGuideButton() {
		return guideButton;
	}
	
	public App getApp() {
		return app;
	}
	
	public PromptButtonPanel getPromptLayout() {
		return this.promptLayout;
	}

	public PromptButtonPanel getPromptLayoutOrCreate() {
		if (this.promptLayout == null) {
			this.promptLayout = create();
		}
		
		return promptLayout;
	}
}
