package yo.app.alarm;

import rs.lib.ScreenInfo;
import rs.lib.display.Rectangle;
import rs.lib.locale.RsLocale;
import rs.lib.ui.button.Button2;
import rs.lib.texture.GridLayout;
import rs.lib.ui.button.Control;
import rs.lib.view.box.NinePartImage;

import yo.app.App;
import yo.app.socialink.SocialLinkPanel;
import yo.app.stage.HudLayers;
import yo.app.stage.InspectorPanelController;
import yo.app.widget.WidgetContainer;
import yo.host.controller.UiFactory;
import yo.lib.YoSession;
import yo.lib.yogl.ui.TemperatureIndicator;
import yo.lib.yogl.ui.forecastPanel.ForecastPanel;
import yo.lib.yogl.ui.inspector.Inspector;
import yo.lib.yogl.ui.inspector.InspectorFolder;
import yo.lib.yogl.ui.inspector.classic.ClassicInspector;
import yo.lib.yogl.ui.inspector.phone.PhoneInspector;

/**
 * The main screen over the landscape. The sliding HUD panel holds, top down: the top bar (landscape
 * button, location button, menu button), the clock on the left and the inspector folder with the
 * temperature on the right, the time bar and the forecast panel. Under the panel: the LIVE button, the
 * info flow (weather state, notices), the rain chance and the restore-view button; the pull-to-refresh
 * indicator, the extra widgets and the social links over the landscape.
 */
public class LandscapeScreen extends AbstractLandscapeScreen {
	private Control topBar;
	private InspectorFolder folder;
	private Button2 liveButton;
	private HudLayers hudLayers;
	private Button2 openAppButton;

	public LandscapeScreen(App app) {
		super(app);
	}

	@Override
	protected void buildScene() {
		UiFactory ui = (UiFactory) stage.getUiManager().rootContainer;
		addChild(yoStage);
		mainView = new SlidingPanel(this);
		mainView.name = "hud";
		mainView.init();
		addChild(mainView);

		promptLayoutController = new PromptLayoutController(app);
		topBar = promptLayoutController.create();
		mainView.addChild(topBar);

		overlay = new OverlayView(this, ui.getTemperatureFontStyle(), ui.getSmallFontStyle());
		overlay.init();
		mainView.addChild(overlay);

		expandController = new InspectorPanelController(this);
		Inspector inspector;
		if (ScreenInfo.isPhone) {
			PhoneInspector phoneInspector = new PhoneInspector(app.getModel().getMomentModel());
			phoneInspector.fontStyle = ui.getFontStyle();
			phoneInspector.smallFontStyle = ui.getSmallFontStyle();
			phoneInspector.temperatureFontStyle = ui.getTemperatureFontStyle();
			phoneInspector.windFontStyle = ui.getMediumFontStyle();
			inspector = phoneInspector;
		}
		else {
			ClassicInspector classicInspector = new ClassicInspector(app.getModel().getMomentModel());
			classicInspector.fontStyle = ui.getFontStyle();
			classicInspector.smallFontStyle = ui.getSmallFontStyle();
			classicInspector.temperatureFontStyle = ui.getTemperatureFontStyle();
			inspector = classicInspector;
		}
		TemperatureIndicator temperatureIndicator = new TemperatureIndicator(app.getModel().getMomentModel());
		temperatureIndicator.fontStyle = ui.getTemperatureFontStyle();
		folder = expandController.attachInspector(inspector, temperatureIndicator);
		mainView.addChild(folder);

		sunPanel = new SunPanel(app);
		sunPanel.getTimeBar().getTimeLayer().fontStyle = ui.getSmallFontStyle();
		// the time layer's background: a nine-part stripe, shown while the bar has the focus
		sunPanel.getTimeBar().getTimeLayer().setStripe(new NinePartImage(new GridLayout(YoSession.getCurrent().uiAtlas.createTextureRegion("time_bar_stripe"), new Rectangle(4, 4, 8, 8))));
		sunPanel.getTimeBar().getTemperatureLayer().fontStyle = ui.getSmallFontStyle();
		mainView.addChild(sunPanel);

		forecastController = new ForecastPanelController(app);
		ForecastPanel forecastPanel = forecastController.getPanel();
		forecastPanel.smallFontStyle = ui.getSmallFontStyle();
		forecastPanel.mediumFontStyle = ui.getMediumFontStyle();
		mainView.addChild(forecastPanel);

		liveButtonController = new LiveButtonController(this);
		addChild(liveButtonController.createButton());

		infoFlowLayout = new InfoFlowLayout(this);
		addChild(infoFlowLayout.infoFlow);

		rainView = new PrecipitationChanceView(this);
		addChild(rainView.getView());

		restoreViewController = new RestoreViewController(this);
		addChild(restoreViewController.getUndoButton());

		hudLayers = new HudLayers(stage, mainView);
		pullToRefreshController = new PullToRefreshController(this);
		addChild(pullToRefreshController.getIndicator());

		widgetContainer = new WidgetContainer(app);
		addChild(widgetContainer);

		socialLinkPanel = new SocialLinkPanel(this);
		socialLinkPanel.name = "socialLinks";
		socialLinkPanel.fontStyle = ui.getSecondaryTextStyle();
		addChild(socialLinkPanel);

		// the daydream (role 2) offers to open the app
		openAppButton = new Button2();
		openAppButton.name = "yo-transparent-button";
		openAppButton.init();
		openAppButton.setText(RsLocale.get("Open"));
		openAppButton.setVisible(app.getRole() == 2);
		addChild(openAppButton);

		alarmPrompt = new AlarmPrompt(this);
		addChild(alarmPrompt.buildPrompt());
		alarmPrompt.getPrompt().setVisible(false);
	}

	@Override
	protected void doBeforeChildrenDispose() {
		super.doBeforeChildrenDispose();
		if (hudLayers != null) {
			hudLayers.dispose();
			hudLayers = null;
		}
		if (infoFlowLayout != null) {
			infoFlowLayout.dispose();
			infoFlowLayout = null;
		}
		if (expandController != null) {
			expandController.detach();
			expandController = null;
		}
		if (promptLayoutController != null) {
			promptLayoutController.dispose();
			promptLayoutController = null;
		}
		if (forecastController != null) {
			forecastController.dispose();
			forecastController = null;
		}
		if (liveButtonController != null) {
			liveButtonController.unlisten();
			liveButtonController = null;
		}
		if (restoreViewController != null) {
			restoreViewController.detach();
			restoreViewController = null;
		}
		if (rainView != null) {
			rainView.detach();
			rainView = null;
		}
	}

	@Override
	protected void doLayout() {
		float w = getWidth();
		float h = getHeight();
		if (Float.isNaN(w) || Float.isNaN(h)) return;
		float scale = stage.getUiManager().qualityScale;
		float margin = 8 * scale;
		yoStage.setSize(w, h);
		if (gameBox != null) gameBox.setSize(w, h);

		// the panel, top down
		float y = 0;
		topBar.setSize(w, ((PromptButtonPanel) topBar).buttonSize);
		topBar.validate();
		y += topBar.getHeight();

		overlay.validate();
		overlay.setX(margin);
		overlay.setY(y);
		folder.validate();
		folder.setX(w - folder.getWidth() - margin);
		folder.setY(y);
		y += Math.max(overlay.getHeight(), folder.getHeight()) + margin;

		sunPanel.getTimeBar().getTimeLayer().setHeight(20 * scale);
		sunPanel.setSize(w, 64 * scale);
		sunPanel.setY(y);
		sunPanel.validate();
		y += sunPanel.getHeight();

		ForecastPanel forecastPanel = forecastController.getPanel();
		forecastPanel.setWidth(w);
		forecastPanel.validate();
		forecastPanel.setY(y);
		y += forecastPanel.getHeight();

		mainView.setSize(w, y);
		mainView.setOpenHeight(y);
		float panelBottom = mainView.getY() + y;

		// under the panel
		liveButton = liveButtonController.getButton();
		liveButton.validate();
		liveButtonController.setVisibleX((int) margin);
		liveButtonController.setHiddenX((int) (-liveButton.getWidth() - margin));
		liveButton.setY(panelBottom + margin);
		float flowY = liveButton.getY() + liveButton.getHeight() + margin;
		infoFlowLayout.layout(flowY);

		Control rain = rainView.getView();
		rain.validate();
		rain.setX(w / 2 - rain.getWidth() / 2);
		rain.setY(flowY + infoFlowLayout.infoFlow.getHeight());

		Button2 undo = restoreViewController.getUndoButton();
		undo.validate();
		restoreViewController.setShownX((int) (w - undo.getWidth() - margin));
		restoreViewController.setHiddenX((int) (w + margin));
		undo.setY(panelBottom + margin);

		pullToRefreshController.setBase(w / 2, panelBottom);

		socialLinkPanel.setSize(w, 44 * scale);
		socialLinkPanel.validate();
		socialLinkPanel.setY(h - socialLinkPanel.getHeight());

		openAppButton.validate();
		openAppButton.setX(w - openAppButton.getWidth() - margin);
		openAppButton.setY(socialLinkPanel.getY() - openAppButton.getHeight() - margin);

		Control prompt = alarmPrompt.getPrompt();
		prompt.setVisible(alarmPrompt.isShown());
		prompt.setWidth(w);
		prompt.validate();
		prompt.setY(h / 2 - prompt.getHeight() / 2);

		if (ScreenInfo.isPhone) folder.setStageHorizontalMargin((int) margin);
	}

	public HudLayers getHudLayers() {
		return hudLayers;
	}

	public Button2 getOpenAppButton() {
		return openAppButton;
	}
}
