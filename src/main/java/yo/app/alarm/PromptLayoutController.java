package yo.app.alarm;

import yo.app.App;

/**
 * Builds the prompt button panel and its helper controllers, and owns them until dispose.
 */
public class PromptLayoutController {
	
	public int buttonSpacing = 14;
	private App app;
	private PromptButtonPanel promptLayout;
	private LocationButtonController sideButtons;
	private GuideButton swipeController;
	private OverflowMenuController titleController;
	
	public PromptLayoutController(App app) {
		this.app = app;
	}
	
	public PromptButtonPanel create() {
		PromptButtonPanel result = new PromptButtonPanel(this.app);
		result.init();
		// Stored before the helpers are built because GuideButton and OverflowMenuController
		// receive this controller.
		promptLayout = result;
		sideButtons = new LocationButtonController(this.app, promptLayout);
		result.setHeader(sideButtons.getButton());
		swipeController = new GuideButton(this);
		swipeController.layout();
		
		this.titleController = new OverflowMenuController(this);
		this.titleController.createButton();

		
		return result;
	}

	/**
	 * promptLayout itself is not disposed here.
	 */
	public void dispose() {
		if (this.sideButtons != null) {
			this.sideButtons.dispose();
		}
		if (this.swipeController != null) {
			this.swipeController.clearGuide();
		}
		if (this.titleController != null) {
			this.titleController.dispose();
		}
	}

	public LocationButtonController getSideButtons() {
		return sideButtons;
	}
	
	
	
	public GuideButton getSwipeController() {
		return swipeController;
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
