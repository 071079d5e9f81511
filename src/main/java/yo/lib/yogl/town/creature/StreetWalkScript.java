/*
 * Walks a creature off one end of a street. The target anchor, defaulting to the end the creature
 * faces, becomes a target X half the creature's width beyond that end before the profile walk
 * starts. A finish that was not cancelled calls exited when autoExit is set.
 */
package yo.lib.yogl.town.creature;

import yo.lib.yogl.town.street.Street;

public class StreetWalkScript extends ProfileWalkScript {
	public boolean autoExit = true;
	
	private Street myStreet;
	// 0 - no anchor, 1 - left end of the street, 2 - right end of the street
	private int myTargetAnchor = 0;
	
	public StreetWalkScript (Creature creature, Street street) {
		super(creature);
		myStreet = street;
	}
	
	@Override
	protected void doStart () {
		// Direction 2 picks the right end (anchor 2); any other direction picks the left end
		// (anchor 1).
		if (myTargetAnchor == 0)
			myTargetAnchor = myCreature.getDirection() == 2 ? 2 : 1;
		
		if (myTargetAnchor == 1)
			setTargetX(myStreet.x1 - myCreature.getWidth() / 2.0f);
		else if (myTargetAnchor == 2)
			setTargetX(myStreet.x2 + myCreature.getWidth() / 2.0f);
		
		super.doStart();
	}
	
	@Override
	protected void doFinish () {
		super.doFinish();
		if (!myIsCancelled && myTargetAnchor != 0) {
			if (autoExit)
				myCreature.exited();
		}
	}
	
	public void setTargetAnchor (int value) {
		myTargetAnchor = value;
	}
}
