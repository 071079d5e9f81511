/*
 * Composite task that loads the UI texture atlas from the tablet or phone folder, with the variant
 * picked by screen size bucket; getAtlas must be called before release.
 */
package yo.host;

import rs.lib.ScreenInfo;
import rs.lib.display.SceneRenderer;
import rs.lib.texture.TextureAtlas;
import rs.lib.texture.TextureAtlasLoadTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;

public class UiPreloadTask extends CompositeTask {
	private TextureAtlasLoadTask uiLoadTask;
	private SceneRenderer renderer;

	public UiPreloadTask(SceneRenderer renderer) {
		super();
		this.renderer = renderer;
	}
	
	@Override
	protected void doInit() {
		setName("uiPreload");
		String spaceId = ScreenInfo.isTablet || ScreenInfo.isTv ? "tablet" : "phone";
		uiLoadTask = new TextureAtlasLoadTask(renderer, "ui/" + spaceId + "/ui");
		uiLoadTask.variantIndex = ScreenInfo.screenSizeBucket;
		// Bucket 5 loads the bucket-4 variant and scales it up by the density ratio between the
		// two buckets.
		if (uiLoadTask.variantIndex == 5) {
			uiLoadTask.variantIndex = 4;
			uiLoadTask.scale = ScreenInfo.getDensityScale(5) / ScreenInfo.getDensityScale(4);
		}
		
		add(uiLoadTask);
	}
	
	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		// A cancelled atlas load marks this whole task as cancelled.
		if (uiLoadTask.isCancelled()) {
			myIsCancelled = true;
			return;
		}
		if (e.getTask().isCancelled()) {
			return;
		}
			
	}
	
	public void release() {
		uiLoadTask = null;
	}
	
	public TextureAtlas getAtlas() {
		return uiLoadTask.getAtlas();
	}
}
