/*
 * Classic layout variant of the wallpaper view controller. createContent sets up the inspector
 * holder, and doLayout works from the top down: the optional inspector at the right edge, the
 * background layer beneath it, and the location title centered on screen. It then sizes the
 * status-bar cover, the stage, the landscape container and the dark glass from the current
 * settings. computeTopInset supplies the value used for the sky model, the root container's
 * vertical offset and the landscape container height.
 */
package yo.wallpaper.view2;

import rs.lib.Logger;
import rs.lib.device.DeviceProfile;
import rs.lib.device.SystemBars;
import rs.lib.display.ColoredQuad;
import rs.lib.display.Stage;
import rs.lib.app.ThreadManager;
import rs.lib.view.box.ActorSizer;
import rs.lib.ui.button.Control;
import yo.lib.yogl.stage.YoStage;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.settings.InspectorSettings;
import yo.wallpaper.settings.WallpaperSettings;

public class ClassicViewController extends WallpaperViewController {
	private ClassicInspectorHolder inspectorHolder;

	public ClassicViewController(Wallpaper.Engine wallpaper) {
		super(wallpaper);
	}

	@Override
	protected void createContent() {
        inspectorHolder = new ClassicInspectorHolder(this.wallpaper.getModel());
	}
	
	@Override
	protected void doBeforeChildrenDispose() {
		if (inspectorHolder != null) {
            inspectorHolder = null;
        }
		super.doBeforeChildrenDispose();
	}
	
	@Override
	protected void doLayout() {
        // Layout before createContent has run, or after dispose has nulled the holder, is skipped.
        if (inspectorHolder == null) return;
        WallpaperScreenHolder holder = wallpaper.getViewHolder();
        Stage info = holder.getStage();
        float s = info.getUiManager().qualityScale;

        // Positions scale with the UI quality scale; at scale 2, y starts at 180, the inspector
        // sits 20 from the right edge, and stacked items are 5 apart.
        float y = s * 90.0f;
        float border = 10.0f * s;

        float space = 2.5f * s;

        Control inspector;

        boolean visible = InspectorSettings.isInspectorVisible();

        inspector = inspectorHolder.getInspector();
        // The inspector is created only the first time it is shown and stays in the content
        // control; hiding it later only toggles visibility.
        if (visible && inspector == null) {
            inspector = inspectorHolder.createInspector();
            content.addChild(inspector);
        }
        if (inspector != null) inspector.setVisible(visible);
        if (visible) {
            // Validated before its width is read, so the right-edge placement uses the current
            // size; e.g. width 1080, border 20 and inspector width 400 give x 660.
            inspector.validate();
            inspector.setX((float) Math.floor(getWidth() - border - inspector.getWidth()));
            inspector.setY((float) Math.floor(y));
            y = y + inspector.getHeight() + space;
        }

        if(layer != null) {
            // The background layer is centered horizontally, below the inspector when that is
            // visible, otherwise at the starting y.
            layer.validate();
            layer.setX((int)(getWidth()/2f - layer.getWidth()/2f));
            layer.setY(y);
        }

        if(titleView.isVisible()) {
            titleView.validate();
            titleView.setX((float)Math.floor(getWidth()/2f - titleView.getWidth()/2f));
            titleView.setY((float)Math.floor(getHeight()/2f - titleView.getHeight()/2f));
        }

        WallpaperViewController vc = holder.viewController;

        int stageWidth = info.getWidth();
        int stageHeight = info.getHeight();
        // A zero-sized stage aborts the rest of the layout after logging; placements made above
        // stay applied.
        if (stageWidth == 0 || stageHeight == 0) {
            Logger.logSevere("WallpaperViewController.doLayout()" +
                    ", stage.width=" + stageWidth + ", stage.height="
                    + stageHeight);
            return;
        }

        boolean statusBarVisible = SystemBars.getInstance().statusBarVisible;
        ColoredQuad screen = this.getTopCover();
        // The top cover is attached to this controller only while the status bar is shown, and
        // then spans the stage width at 60 scaled pixels.
        ActorSizer.addOrRemove(this, screen, statusBarVisible);
        if (statusBarVisible) {
            screen.setSize(stageWidth, (int)(s * 60));
        }

        boolean isShiftEnabled = WallpaperSettings.isShiftEnabled();

        boolean shifted = isShiftEnabled && stage.isPortrait();

        int top = computeTopInset();

        // The sky model receives the same inset that moves the root container, so sky drawing
        // matches the shifted view.
        this.yoStage.getStageModel().getSkyModel().setScreenTopY(top);

        // While active, the root container moves up by the inset through the animated setYOffset;
        // while inactive the offset is 0.
        int yOffset = inactive ? 0 : -top;
        setYOffset(yOffset);

        YoStage localStage = vc.yoStage;

        localStage.setSize(stageWidth, stageHeight);

        // In this layout the landscape container depends on the shift setting alone, regardless of
        // orientation.
        boolean landscapeContainerVisible = WallpaperSettings.isShiftEnabled();
        ActorSizer.addOrRemove(this.rootContainer, this.landscapeContainer, landscapeContainerVisible);

        if (landscapeContainerVisible) {
            this.landscapeContainer.setX(0);
            this.landscapeContainer.setY(localStage.getHeight());
            // The container sits just below the stage, top pixels high, scrolled near the stage's
            // bottom; e.g. stage height 1920 and top 150 give y 1920, height 150 and scrollY 1770.
            this.landscapeContainer.setSize(myWidth, top);
            this.landscapeContainer.setScrollY(localStage.getHeight() - top);
        }

        boolean useDarkGlass = WallpaperSettings.isDarkGlass();
        // Dark glass is shown only while active; its alpha is refreshed from the sun elevation on
        // each layout here and on stage model changes.
        useDarkGlass = useDarkGlass && !inactive;
        if (useDarkGlass) {
            ColoredQuad glass = getDarkGlass();
            glass.setSize(stageWidth, stageHeight);
            applyAstroAlpha(glass);
        }

        ActorSizer.addOrRemove(this.rootContainer, darkGlass, useDarkGlass);

        // Pending tasks on the current thread's queue are flushed before a new frame is requested.
        ThreadManager.current().getQueue().flush();
        this.wallpaper.requestRender();
	}

    private int computeTopInset() {
        boolean handleShift = WallpaperSettings.isShiftEnabled();

        // A stored shift of -1 means unset, and then 75 percent of the device default shift is
        // used, e.g. 200 gives 150. With shift disabled the value stays -1, and inactive always
        // yields 0.
        int shiftPx = handleShift ? WallpaperSettings.getShiftPx() : -1;
        int top = shiftPx;
        if (handleShift && top == -1) {
            top = (int)(0.75f * DeviceProfile.getInstance().getDefaultShift());
        }
        if (inactive) {
            top = 0;
        }
        return top;
    }
}
