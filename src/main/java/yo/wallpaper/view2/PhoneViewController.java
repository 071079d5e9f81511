/*
 * Phone layout variant of the wallpaper view controller. doLayout stretches the optional inspector
 * across the width below the system top inset, places the background layer under it and centers
 * the location title. It then sizes the status-bar cover, the stage, the landscape container and
 * the dark glass. Unlike the classic layout, the landscape container needs both shift enabled and
 * portrait orientation, and the inset uses the full device default shift with no inactive
 * override.
 */
package yo.wallpaper.view2;

import rs.lib.Logger;
import rs.lib.device.DeviceProfile;
import rs.lib.device.SystemBars;
import rs.lib.display.Stage;
import rs.lib.display.ColoredQuad;
import rs.lib.app.ThreadManager;
import rs.lib.view.box.ActorSizer;
import rs.lib.ui.button.Control;
import yo.lib.yogl.stage.YoStage;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.settings.InspectorSettings;
import yo.wallpaper.settings.WallpaperSettings;

public class PhoneViewController extends WallpaperViewController {
	private PhoneInspectorHolder inspectorHolder;

	public PhoneViewController(Wallpaper.Engine wallpaper) {
		super(wallpaper);
	}

	@Override
	protected void createContent() {
		inspectorHolder = new PhoneInspectorHolder(this.wallpaper.getModel());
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
		// Layout is skipped until createContent has made the holder, and again after dispose.
		if (inspectorHolder == null) return;
		WallpaperScreenHolder holder = wallpaper.getViewHolder();
		Stage info = holder.getStage();
		float s = info.getUiManager().qualityScale;

		float border = 2.5f * s;

		// Content starts below the system top inset; at scale 2 with inset 48, the border is 5 and
		// y is 48 + 5 + 112.5 = 165.5, placed at 165 after flooring.
		float y = this.topInset + border + s * 56.25f;

		Control inspector;

		boolean visible = InspectorSettings.isInspectorVisible();


		inspector = inspectorHolder.getInspector();
		// Created on first show and kept afterwards; later hides only toggle visibility.
		if (visible && inspector == null) {
			inspector = inspectorHolder.createInspector();
			content.addChild(inspector);
		}
		if (inspector != null) inspector.setVisible(visible);
		if (visible) {
			inspector.validate();
			inspector.setX(border);
			inspector.setY((float) Math.floor(y));
			// The inspector spans the width minus one border on each side, e.g. 1080 - 10 = 1070
			// at scale 2; the next item follows its height plus one border.
			inspector.setWidth(getWidth() - 2 * border);
			y = y + inspector.getHeight() + border;
		}

		if(layer != null) {
			// The layer is centered horizontally, below the inspector when that is visible,
			// otherwise at the starting y.
			layer.setX((int)(getWidth()/2f - layer.getWidth()/2f));
			layer.setY(y);
		}

		if(titleView.isVisible()) {
			titleView.validate();
			titleView.setX((float)Math.floor(getWidth()/2f - titleView.getWidth()/2f));
			titleView.setY((float)Math.floor(getHeight()/2f - titleView.getHeight()/2f));
		}

		int stageWidth = info.getWidth();
		int stageHeight = info.getHeight();
		if (stageWidth == 0 || stageHeight == 0) {
			Logger.logSevere("WallpaperViewController.doLayout()" +
					", stage.width=" + stageWidth + ", stage.height="
					+ stageHeight);
			return;
		}

		boolean statusBarVisible = SystemBars.getInstance().statusBarVisible;
		ColoredQuad screen = this.getTopCover();
		// Here the top cover goes into the root container, so the animated y offset moves it along
		// with the stage.
		ActorSizer.addOrRemove(this.rootContainer, screen, statusBarVisible);
		if (statusBarVisible) {
			screen.setSize(stageWidth, (int)(s * 60));
		}

		boolean isShiftEnabled = WallpaperSettings.isShiftEnabled();

		boolean shifted = isShiftEnabled && stage.isPortrait();

		WallpaperScreenHolder viewHolder = this.wallpaper.getViewHolder();

		int top = computeTopInset();

		this.yoStage.getStageModel().getSkyModel().setScreenTopY(top);

		// While active the root container is moved up by the inset; inactive uses 0.
		int yOffset = inactive ? 0 : -top;
		setYOffset(yOffset);

		WallpaperViewController viewController = viewHolder.viewController;
		YoStage localStage = viewController.yoStage;

		localStage.setSize(stageWidth, stageHeight);

		// Same geometry as the classic layout, but shown only when shift is enabled and the stage
		// is portrait.
		boolean landscapeContainerVisible = shifted;
		ActorSizer.addOrRemove(this.rootContainer, this.landscapeContainer, landscapeContainerVisible);

		if (landscapeContainerVisible) {
			this.landscapeContainer.setX(0);
			this.landscapeContainer.setY(localStage.getHeight());
			this.landscapeContainer.setSize(myWidth, top);
			this.landscapeContainer.setScrollY(localStage.getHeight() - top);
		}

		boolean useDarkGlass = WallpaperSettings.isDarkGlass();
		useDarkGlass = useDarkGlass && !inactive;

		if (useDarkGlass) {
			ColoredQuad glass = getDarkGlass();
			glass.setSize(stageWidth, stageHeight);
			applyAstroAlpha(glass);
		}

		// Dark glass is attached to this controller rather than the root container, so the y
		// offset does not move it.
		ActorSizer.addOrRemove(this, darkGlass, useDarkGlass);

        ThreadManager.current().getQueue().flush();
		this.wallpaper.requestRender();
	}


	private int computeTopInset() {
		boolean handleShift = WallpaperSettings.isShiftEnabled();

		// -1 means unset, so the full device default shift is used, e.g. 200 stays 200; with shift
		// disabled -1 is returned.
		int shiftPx = handleShift ? WallpaperSettings.getShiftPx() : -1;
		int top = shiftPx;
		if (handleShift && top == -1) {
			top = (int)(1.0f * DeviceProfile.getInstance().getDefaultShift());
		}
		return top;
	}
}
