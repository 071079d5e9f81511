/*
 * Holds one house display part with a single lantern child, and turns the valley wind speed into a
 * sway value that the lantern reads. Attaching computes the sway and subscribes to wind changes.
 * Each change recomputes the sway first and then refreshes every lantern child, so lanterns read
 * the new value.
 */
package yo.lib.yogl.house;

import rs.lib.armature.stick.DragMath;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.yogl.landscapes.valley.ValleyLandscape;
import yo.lib.yogl.stage.landscape.LandscapePart;

public class HousePart extends LandscapePart {
	private float sway;

	/** Event listener for change in windState. */
	private EventListener speedListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The sway must be updated before the lanterns refresh, because refresh reads getSway.
			updateSway();
			for (int i = 0; i < myChildren.size(); i++) {
				LandscapePart part = myChildren.get(i);
				if (part instanceof LanternPart) ((LanternPart)part).refresh();
			}
		}
	};

	public HousePart () {
		super("house_mc");

		for (int i = 0; i < 1; i++) {
			// The pre-increment names the child lantern1_mc and pushes i to 1, so the loop adds
			// one lantern.
			add(new LanternPart("lantern" + (++i) + "_mc"));
		}
	}

	@Override
	protected void doStart() {
	}

	@Override
	protected void doAttach() {
		updateSway();
		((ValleyLandscape)myLandscape).getWind().onChange.add(speedListener);
	}

	@Override
	protected void doDetach() {
		((ValleyLandscape)myLandscape).getWind().onChange.remove(speedListener);
	}


	public float getSway() {
		return sway;
	}

	/**
	 * Updates sway. Depends on wind speed.
	 */
	private void updateSway() {

		sway = computeSway();
	}

	private float computeSway() {
		float speed = ((ValleyLandscape)myLandscape).getWind().getSpeed();
		// Clamps the speed to [-8, 8] before squaring: 12 becomes 8, -20 becomes -8, and 5 stays
		// 5.
		if (Math.abs(speed) > 8) {
			if (speed > 0) speed = 8;
			else speed = -8;
		}
		speed = DragMath.signedSquare(speed, 3);

		return speed;
	}

}
