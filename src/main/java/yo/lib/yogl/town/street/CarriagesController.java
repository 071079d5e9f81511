/*
 * Spawns a woman pushing a baby carriage along a random street between hours 8.5 and 20, outside
 * winter, at random intervals of 5–300 s, and in one start out of ten. The woman walks by script.
 * The carriage is a separate actor matched to her scale, direction, speed and position, and it is
 * disposed when she is.
 */
package yo.lib.yogl.town.street;

import rs.lib.DirectionUtil;
import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.yogl.town.carriage.Carriage;
import yo.lib.yogl.town.creature.StreetWalkScript;
import yo.lib.yogl.town.man.Man;
import yo.lib.yogl.town.man.WomanBody;

public class CarriagesController extends AbstractStreetSpawnController {
	
	private static final Range DELAY_RANGE = new Range(5000, 300*1000);
	
	public CarriagesController(StreetLife host) {
		super(host);
		myDelayRange = DELAY_RANGE;
	}
	
	@Override
	protected int doProvideSaturateCount() {
		return (float)Math.random() < 0.1 ? 1 : 0;
	}
	
	@Override
	public void doSpawn(boolean fromEdge) {
		final float vectorScale = myHost.getLandscape().getVectorScale() * 0.35f;

		final MenController menController = myHost.getMenController();
		final Man man = menController.getFactory().createMan("woman");
		man.profileProjection = true;
		man.randomHeight = false;
		man.canBeBig = false;
		man.canHoldUmbrella = false;
		final WomanBody womanBody = (WomanBody) man.getManBody();
		womanBody.primaryHandBehavior = WomanBody.HAND_BABY_CARRIAGE;
		man.randomise();

		final Street street = menController.randomiseStreet();
		// Edge spawns start at a street entrance; saturation spawns may start anywhere on the
		// street.
		StreetLocation streetLocation = fromEdge ? menController.randomiseStreetEntrance(street) : menController.randomiseStreetLocation(street);
		man.selectStreetLocation(streetLocation);
		
		final Carriage carriage = new Carriage(myHost);
		carriage.randomise();
		
		man.onDisposed.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				carriage.dispose();
			}
		});
		
		carriage.setScale(man.getIdentityScale());
		carriage.setDirection(man.getDirection());
		
		
		// The carriage copies the magnitude of her speed; its sign comes from setDirection
		// instead.
		man.updateXSpeed();
		carriage.xSpeed = Math.abs(man.xSpeed);
		
		carriage.setY(man.getY());
		carriage.setZ(man.getZ());
		// The carriage sits ahead in x by 68 vector units times its scale; for example, landscape
		// scale 1 and scaleX 1 give 0.35 × 68 = 23.8.
		float carriageShift =  + vectorScale * 68 * carriage.getScaleX();
		carriage.setX(man.getX() + carriageShift);
		
		myHost.addActor(carriage);

		if (fromEdge) {
			// For edge spawns, both are pulled back by that offset plus half the carriage width
			// signed by the walking direction.
			carriageShift = carriageShift + (carriage.getWidth()/2 * DirectionUtil.directionSign(man.getDirection()));
			man.setX(man.getX() - carriageShift);
			carriage.setX(carriage.getX() - carriageShift);
		}
			
		carriage.start();

		StreetWalkScript script = new StreetWalkScript(man, street);
		man.autoDisposeOnExit = true;
		man.runScript(script);
	}

	@Override
	protected boolean doCanSpawn() {
		float h = myHost.stageModel.moment.getLocalRealHour();
		String seasonId = myHost.stageModel.getDay().getSeasonId();

		return h > 8.5 && h < 20 && !SeasonMap.SEASON_WINTER.equals(seasonId);
	}
}
