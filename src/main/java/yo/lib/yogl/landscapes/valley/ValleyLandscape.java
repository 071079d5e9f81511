/*
 * Builds the valley's part tree in doInit: the sky, then the land holding a season book with
 * mountains, pine and house. Alongside the tree it owns a wind model and, when the stage model has
 * a sound manager, a sound controller. Both follow content play and are disposed before the base
 * class.
 */
package yo.lib.yogl.landscapes.valley;

import yo.lib.yogl.house.HousePart;
import yo.lib.yogl.landscapeparts.LandscapeSoundController;
import yo.lib.yogl.landscapeparts.MountainsPart;
import yo.lib.yogl.pine.PinePart;
import yo.lib.yogl.stage.landscape.LandPart;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.yogl.stage.sky.SkyPart;
import yo.lib.yogl.stage.util.DynamicWindModel;

/**
 * Mountain valley with a house and a pine, swaying in gusty wind. Its seasons are sprite trees in
 * the app's assets, under the landscape's folder.
 */
public class ValleyLandscape extends Landscape {
	private DynamicWindModel myWind = new DynamicWindModel();
	private LandscapeSoundController mySoundController;

	public ValleyLandscape() {
		super();
		// Parallax settings are fixed in the constructor, before doInit can build any part.
		setParallaxFocalLength(1);
		setParallaxDistanceToLand(400);
	}

	@Override
	protected void doInit() {
		myWind.setStageModel(getStageModel());

		mySkyPart = new SkyPart("sky");
		myRootPart.add(mySkyPart);

		myLandPart = new LandPart("land");
		myRootPart.add(myLandPart);
		SpriteTreeSeasonBook seasonBook = new SpriteTreeSeasonBook("seasonBook");
		myLandPart.add(seasonBook);
		// The book is added as a child of the land and also stored in the land's seasonBook field.
		myLandPart.seasonBook = seasonBook;

		seasonBook.add(new MountainsPart());
		seasonBook.add(new PinePart());
		seasonBook.add(new HousePart());

		if (getStageModel().soundManager != null) {
			mySoundController = new LandscapeSoundController(getStageModel());
			// The controller takes the current play state before start, since later changes reach
			// it only through doContentPlay.
			mySoundController.setPlay(isPlay());
			mySoundController.start();
		}
	}

	@Override
	protected void doDispose() {
		if (mySoundController != null) {
			mySoundController.dispose();
			mySoundController = null;
		}
		myWind.dispose();
		myWind = null;
		super.doDispose();
	}

	@Override
	protected void doContentPlay(boolean play) {
		super.doContentPlay(play);
		myWind.setPlay(play);
		if (mySoundController != null) mySoundController.setPlay(play);
	}

	public DynamicWindModel getWind() {
		return myWind;
	}
}
