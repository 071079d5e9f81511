/*
 * Owns one DynamicWindModel for the landscape's whole life. It is bound to the stage model in
 * doInit, runs or pauses with content play, and is disposed before the base class. getWindModel
 * returns null after disposal.
 */
package yo.lib.yogl.landscapes.lanterns;

import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.util.DynamicWindModel;

/**
 * A landscape with gusty wind that its parts (lanterns) follow: the wind model follows the stage
 * model's wind and runs while the landscape plays.
 */
public class WindLandscape extends Landscape {
	private DynamicWindModel myWindModel = new DynamicWindModel();

	@Override
	protected void doInit() {
		myWindModel.setStageModel(getStageModel());
	}

	@Override
	protected void doDispose() {
		myWindModel.dispose();
		myWindModel = null;
		super.doDispose();
	}

	@Override
	protected void doContentPlay(boolean play) {
		super.doContentPlay(play);
		myWindModel.setPlay(play);
	}

	public DynamicWindModel getWindModel() {
		return myWindModel;
	}
}
