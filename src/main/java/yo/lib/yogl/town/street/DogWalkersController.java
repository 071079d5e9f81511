/*
 * Spawns a man of factory type 1 walking with a dog along a street from the MenController, and
 * only between hours 7 and 24. Both actors share the same depth, direction, speed and target
 * anchor, and both dispose themselves on exit. The dog's offset from the man is measured in world
 * units and converted to screen distance at the man's depth. For an instant spawn, a dog that
 * leads the man is pulled back together with him so that both start at or behind the entrance.
 */
package yo.lib.yogl.town.street;

import rs.lib.Range;
import rs.lib.DirectionUtil;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.town.creature.StreetWalkScript;
import yo.lib.yogl.town.dog.Dog;
import yo.lib.yogl.town.man.ClassicCreatureFactory;
import yo.lib.yogl.town.man.Man;
import yo.lib.yogl.town.man.NewMan;
import yo.lib.yogl.town.man.Woman;

public class DogWalkersController extends AbstractStreetSpawnController {
	private static final Range DELAY_RANGE = new Range(5000, 4 * 60 * 1000);

	public DogWalkersController(StreetLife streetLife) {
		super(streetLife);
		myDelayRange = DELAY_RANGE;
	}

	@Override
	protected int doProvideSaturateCount() {
		double r = (float) Math.random();
		int n = 0;
		if (r < 0.1) {
			n++;
		}
		if (r < 0.0001) {
			n++;
		}
		return n;
	}

	@Override
	protected void doSpawn(boolean instant) {
		MenController mc = myHost.getMenController();
		Man man = mc.getFactory().createForType(1);
		man.getManBody();
		man.profileProjection = true;
		man.randomise();
		Street street = mc.randomiseStreet();
		StreetLocation location = null;
		// An instant spawn enters at a street entrance, while any other spawn appears at a random
		// location along the street.
		if (instant) {
			location = mc.randomiseStreetEntrance(street);
		}
		else {
			location = mc.randomiseStreetLocation(street);
		}
		man.selectStreetLocation(location);
		Dog dog = (Dog)ClassicCreatureFactory.create(myHost.getCreatureContext(), "dog");
		dog.randomise();
		dog.getDogBody().selectArmature("Profile");
		float vs = myHost.getVectorScale();
		dog.vectorScale = 0.35f * vs;
		// animationXSpeed is inverse to the dog's vector scale, so vs 2 gives vectorScale 0.7 and
		// animationXSpeed of about 28.6.
		dog.animationXSpeed = 20f / dog.vectorScale;
		boolean toChild = false;
		if (man instanceof Woman) {
			if (Math.random() < 0.5f) {
				dog.setScale(0.71428573f);
			}
		}
		else if (man instanceof NewMan) {
			if (Math.random() < 0.5f) {
				dog.setScale(1.4285715f);
				toChild = true;
			}
		}
		// Screen units per world unit at the man's depth; a projector scale of 1000 and z 500 give
		// ppu 2, so dst falls between 20 and 100.
		float ppu = myHost.projector.getScale() / location.z;
		float dst = RandomUtil.randomFloat(10, 50) * ppu;
		// If not toChild, then in one case in ten a dst larger than 20·vs is negated, so the dog
		// trails the man instead of leading him.
		if (!toChild && Math.random() < 0.1) {
			if (dst > 20f * vs) {
				dst = -dst;
			}
		}
		// The sign of the man's direction turns dst into an offset along his line of travel.
		dog.setX(man.getX() + dst * DirectionUtil.sign(man.getDirection()));
		dog.setZ(man.getZ());
		dog.setDirection(man.getDirection());
		dog.setSpeed(man.getSpeed());
		myHost.addActor(dog);
		if (instant) {
			if (dst > 0) {
				// Both actors shift back by dst plus half the dog's width, which leaves the dog
				// half its width behind the man's original x, with the man behind the dog.
				float ds = (dst + dog.getWidth() / 2) * DirectionUtil.sign(man.getDirection());
				man.setX(man.getX() - ds);
				dog.setX(dog.getX() - ds);
			}
		}
		// Direction 2 maps to anchor 2 and any other direction to anchor 1, so both scripts walk
		// toward the same street end.
		int targetAnchor = man.getDirection() == 2 ? 2 : 1;
		StreetWalkScript sws = new StreetWalkScript(man, street);
		sws.setTargetAnchor(targetAnchor);
		man.autoDisposeOnExit = true;
		man.runScript(sws);
		sws = new StreetWalkScript(dog, street);
		sws.setTargetAnchor(targetAnchor);
		dog.autoDisposeOnExit = true;
		dog.runScript(sws);
	}

	@Override
	protected boolean doCanSpawn() {
		float h = myHost.stageModel.moment.getLocalRealHour();
		// Both bounds are exclusive: hour 7.0 is refused and 7.5 is allowed.
		return h > 7 && h < 24;
	}
}
