/*
 * Plain mutable holder with public fields and no logic; a fresh instance has every flag false and
 * stageDelta null.
 */
package yo.lib.yogl.stage.sky.model;

import yo.lib.yogl.stage.model.YoStageModelDelta;

/**
 * Flags saying which parts of the sky model changed in one validation; stageDelta is the stage
 * change that caused it, if any.
 */
public final class SkyModelDelta {
	public boolean all;
	public boolean size;
	public boolean mist;
	public boolean location;
	public YoStageModelDelta stageDelta;
}
