/*
 * A full-size white quad that follows the thunder model. It is shown only during a flash, with its
 * alpha scaled from the thunder's flash cover alpha. It is refreshed on light changes and on every
 * layout, which also resizes it to the box.
 */
package yo.lib.yogl.stage.cover;

import rs.lib.display.ColoredQuad;
import rs.lib.event.ObjectEvent;

import yo.lib.yogl.stage.StagePartBox;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.model.ThunderModel;
import yo.lib.yogl.stage.model.YoStageModelDelta;

/**
 * Top layer over the visible part of the landscape: a white cover that lights the whole scene up
 * while a thunderbolt flashes, hidden otherwise.
 */
public class CoverBox extends StagePartBox {
	private static final float FLASH_ALPHA = 0.3f;

	private final ColoredQuad myQuad = new ColoredQuad();

	public CoverBox(YoStage yoStage) {
		super(yoStage);
		name = "cover";
		myQuad.setColor(0xffffff);
		myQuad.setVisible(false);
		addChild(myQuad);
	}

	@Override
	protected void doStageChange(ObjectEvent event) {
		YoStageModelDelta delta = (YoStageModelDelta)event.payload;
		if (delta.all || delta.light) update();
	}

	@Override
	protected void doLayout() {
		myQuad.setSize(getWidth(), getHeight());
		update();
	}

	private void update() {
		ThunderModel thunder = getModel().thunder;
		boolean flash = thunder.isFlash();
		myQuad.setVisible(flash);
		// Alpha is set only while flashing; a cover alpha of 0.5 gives 0.3 × 0.5 = 0.15.
		if (flash) myQuad.setAlpha(FLASH_ALPHA * thunder.findFlashCoverAlpha());
	}
}
