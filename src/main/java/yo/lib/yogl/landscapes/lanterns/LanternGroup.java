/*
 * Holds four Lantern children and keeps one shaped wind speed for them. On attach it reads the
 * speed from the landscape's wind model and subscribes to that model's changes. On each change it
 * recomputes the speed and calls onWindChange on every Lantern child. getWindModel casts the
 * landscape to WindLandscape, so this group only works inside such a landscape.
 */
package yo.lib.yogl.landscapes.lanterns;

public class LanternGroup extends yo.lib.yogl.stage.landscape.LandscapePart {

	private float windSpeed;

	private rs.lib.event.EventListener windListener = new rs.lib.event.EventListener() {

		@Override
		public void onEvent (rs.lib.event.Event e) {
			windSpeed = readWindSpeed();

			int n = myChildren.size();

			for (int i = 0; i < n; i++) {
				yo.lib.yogl.stage.landscape.LandscapePart part = myChildren.get(i);
				// Children that are not Lanterns are skipped.
				if (!(part instanceof Lantern)) continue;

				((Lantern)part).onWindChange();
			}
		}
	};

	public LanternGroup () {
		for (int i = 0; i < 4; i++) {
			String name = "lantern" + (i + 1);
			// Children are named lantern1 to lantern4.
			Lantern lantern = new Lantern(225, name);
			add(lantern);
		}
	}

	@Override
	protected void doAttach () {
		windSpeed = readWindSpeed();
		getWindModel().onChange.add(windListener);
	}

	@Override
	protected void doDetach () {
		// Removing the listener on detach stops a detached group from reacting to wind changes.
		getWindModel().onChange.remove(windListener);
	}

	private float readWindSpeed () {
		// clamp the wind speed to [-8, 8] before shaping it
		float s = getWindModel().getSpeed();
		if (Math.abs(s) > 8) {
			if (s > 0) s = 8;
			else s = -8;
		}

		s = rs.lib.armature.stick.DragMath.signedSquare(s, 3);
		return s;
	}

	private yo.lib.yogl.stage.util.DynamicWindModel getWindModel () {
		return ((WindLandscape)getLandscape()).getWindModel();
	}

	/**
	 * Returns the value cached at attach or at the last wind change, not a fresh reading.
	 */
	public float getWindSpeed () {
		return windSpeed;
	}

}
