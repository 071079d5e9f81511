/*
 * Spawns a boy or a man riding a bike across a random street. Spawning happens only between hours
 * 7 and 24, both exclusive, and outside winter, at random intervals of 5–120 s.
 */
package yo.lib.yogl.town.street;

import rs.lib.Range;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.yogl.town.bike.Bike;
import yo.lib.yogl.town.bike.BikeRideScript;
import yo.lib.yogl.town.man.Boy;
import yo.lib.yogl.town.man.ClassicCreatureFactory;
import yo.lib.yogl.town.man.Man;

public class BikesController extends AbstractStreetSpawnController {
	
	private static final Range DELAY_RANGE = new Range(5000, 120*1000);
	
	public BikesController(StreetLife host) {
		super(host);
		myDelayRange = DELAY_RANGE;
	}
	
	@Override
	protected int doProvideSaturateCount() {
		// One bike in ten is already on the street at start.
		return Math.random() < 0.1 ? 1 : 0;
	}
	
	@Override
	protected void doSpawn(boolean fromEdge) {
		String maleCreatureType = Math.random() < 0.4 ? "boy" : "new_man";
		Man m = (Man) ClassicCreatureFactory.create(myHost.getCreatureContext(), maleCreatureType);

		// create man
		m.vectorScale = myHost.getLandscape().getVectorScale() * 0.35f;

		m.canBeBig = false;
		if (m instanceof Boy) {
			// Only boys get a random age, from 5 to 20.
			m.age = RandomUtil.randomFloat(5, 20);
		}
		
		m.randomise();
		
		DisplayObjectContainer bikeSymbol = (DisplayObjectContainer)
				myHost.getActorsSpriteTree().createDisplayObject("BikeSymbol");

		Bike bike = new Bike(myHost.getActorsSpriteTree(), myHost.getLandscape(), m, bikeSymbol);
		bike.build();
		
		Street street = myHost.getMenController().randomiseStreet();
		m.setDirection(Math.random() < 0.5 ? 2 : 1);
		
		BikeRideScript ms = new BikeRideScript(m, bike);
		// Direction 2 rides toward x2, so the target lies one rider width past the far end and the
		// bike leaves fully; an edge spawn starts one width before the near end.
		ms.setTargetX(m.getDirection() == 2 ? street.x2 + m.getWidth(): street.x1 - m.getWidth());
		
		m.setZ(street.randomiseZ());
		if (fromEdge) {
			m.setX(m.getDirection() == 2 ? street.x1 - m.getWidth(): street.x2 + m.getWidth());
		}
		else {
			m.setX(street.randomiseX());
		}
		
		// For example, 200 × 0.35 (vector scale 1) / 1000 × scale 1 gives a speed of 0.07.
		float speed = RandomUtil.randomFloat(140, 300) * m.vectorScale / 1000 * m.getScale();
		bike.setSpeed(speed);
		
		myHost.addActor(m);
		m.runScript(ms);

	}

	@Override
	protected boolean doCanSpawn() {
		float h = myHost.stageModel.moment.getLocalRealHour();
		String seasonId = myHost.stageModel.getDay().getSeasonId();

		return h > 7 && h < 24 && seasonId.equals(SeasonMap.SEASON_WINTER) == false;
	}
}
