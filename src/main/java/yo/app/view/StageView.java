/*
 * Keeps the UiManager's HUD colours in step with day and night. init() subscribes to stage model
 * changes and pushes the properties once. After that, each change pushes them again only when the
 * night flag flips, and notifyChanged follows every push so the controls redraw.
 */
package yo.app.view;

import java.util.HashMap;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.ui.button.UiManager;

import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.ui.YoUiScheme;

/**
 * Gives the HUD its colours from the stage: the UiManager properties "color", "alpha" and the YoUiScheme
 * colours, dimmed while the sun is below the horizon; the controls redraw on UiManager.onInvalidated.
 */
public class StageView {
	private final UiManager uiManager;
	private final YoStageModel stageModel;
	private boolean night;
	private boolean started;
	/**
	 * Held in a field so that dispose() removes the same listener instance.
	 */
	private final EventListener changeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			update(false);
		}
	};

	public StageView(UiManager uiManager, YoStageModel stageModel) {
		this.uiManager = uiManager;
		this.stageModel = stageModel;
	}

	public void init() {
		started = true;
		stageModel.onChange.addListener(changeListener);
		// The forced update makes the first push happen even though night starts false and may not
		// change.
		update(true);
	}

	public void dispose() {
		// started prevents removing a listener that init() never added.
		if (started) stageModel.onChange.removeListener(changeListener);
		started = false;
	}

	private void update(boolean force) {
		// For example, an elevation of -7 counts as night and gives alpha 0.8 plus the darker
		// background. An elevation of -5 gives alpha 1.
		boolean isNight = stageModel.momentModel.astro.sunMoonState.sunPoint.elevation < -6;
		// Unforced updates that leave the flag unchanged return here, so ordinary stage changes
		// cost nothing.
		if (!force && isNight == night) return;
		night = isNight;
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("color", 0xffffff);
		p.put("alpha", isNight ? 0.8f : 1f);
		p.put("backgroundColor", 0x000000);
		p.put("backgroundAlpha", 0.3f);
		p.put(YoUiScheme.DARK_BACKGROUND_COLOR, isNight ? 0x111a26 : 0x1f3f5f);
		p.put(YoUiScheme.HIGHLIGHT_BACKGROUND_COLOR, YoUiScheme.ACCENT_COLOR_VALUE);
		p.put(YoUiScheme.MINOR_COLOR, 0xcccccc);
		uiManager.setProperties(p);
		uiManager.notifyChanged();
	}
}
