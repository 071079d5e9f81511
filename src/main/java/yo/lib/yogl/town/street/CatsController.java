/*
 * Spawns cats that wander a street chosen at random from the host's man street indices, by
 * overriding the hooks of AbstractStreetSpawnController. Each cat's size, speed and acceleration
 * scale with the landscape vector scale. A CatBrowseScript then moves the cat, with bounds set one
 * cat width past each street end. When that script finishes without being cancelled, the cat is
 * removed from the host and disposed.
 */
package yo.lib.yogl.town.street;

import rs.lib.Range;
import rs.lib.DirectionUtil;
import rs.lib.display.Point2;
import rs.lib.script.Script;
import rs.lib.view.box.ActorSizer;

import yo.lib.yogl.town.cat.Cat;
import yo.lib.yogl.town.cat.CatBody;
import yo.lib.yogl.town.cat.CatBrowseScript;
import yo.lib.yogl.town.man.ClassicCreatureFactory;

public class CatsController extends AbstractStreetSpawnController {
	/**
	 * The demo range is compared against DELAY_RANGE in doProvideSaturateCount; the constructor
	 * installs DELAY_RANGE as the spawn delay.
	 */
	private static final Range DELAY_DEMO_RANGE = new Range(5000, 5000);
	private static final Range DELAY_RANGE = new Range(5000, 4 * 60 * 1000);
	private Point2 myTempPoint = new Point2();

	public CatsController(StreetLife streetLife) {
		super(streetLife);
		myDelayRange = DELAY_RANGE;
	}

	@Override
	protected int doProvideSaturateCount() {
		double r = (float) Math.random();
		int n = 0;
		if (r < 0.3) {
			n++;
		}
		if (r < 0.05) {
			n++;
		}
		if (r < 0.0001) {
			n++;
		}
		if (DELAY_RANGE == DELAY_DEMO_RANGE) {
			n = 6;
		}
		return n;
	}

	@Override
	protected void doSpawn(boolean instant) {
		StreetLife sl = myHost;
		final Cat cat = (Cat) ClassicCreatureFactory.create(sl.getCreatureContext(), "cat");
		// Every cat metric derives from this value: a landscape vector scale of 2 gives scale 1,
		// animationXSpeed 20, speed 0.04 and acceleration about 0.0002.
		float scale = 0.5f * sl.getLandscape().getVectorScale();
		cat.vectorScale = scale;
		cat.animationXSpeed = 20f / scale;
		float speed = 0.04f * scale;
		cat.setPreferredSpeed(speed);
		cat.setSpeed(speed);
		cat.acceleration = 0.00020000001f * scale;
		cat.randomise();
		// Picks a uniform index into manStreetIndices, so that list must be non-empty or get
		// throws.
		int si = sl.manStreetIndices.get((int)(Math.random() * sl.manStreetIndices.size()));

		Street street = sl.streets.get(si);
		cat.setDirection(2);
		CatBody catBody = cat.getCatBody();
		catBody.selectArmature("Profile");
		// Depth is drawn uniformly between the street's z2 and z1.
		cat.setZ((float)(street.z2 + ((street.z1 - street.z2) * Math.random())));
		// Size is measured after the Profile armature is selected, then multiplied by the cat's
		// scale to get its width and height.
		ActorSizer.measure(catBody.display, myTempPoint);
		cat.setWidth(myTempPoint.x * cat.getScale());
		cat.setHeight(myTempPoint.y * cat.getScale());
		CatBrowseScript cs = new CatBrowseScript(cat);
		// The browse bounds reach one cat width beyond each street end.
		cs.left = street.x1 - cat.getWidth();
		cs.right = street.x2 + cat.getWidth();
		// An instant spawn starts at the left bound facing direction 2, or half the time at the
		// right bound with the direction reversed.
		if (instant) {
			cat.setX(cs.left);
			if (Math.random() < 0.5) {
				cat.setX(cs.right);
				cat.setDirection(DirectionUtil.reverse(cat.getDirection()));
			}
		}
		else {
			// Otherwise the cat starts at a uniform x along the street, facing direction 1 half
			// the time and direction 2 otherwise.
			cat.setX((float)(street.x1 + ((street.x2 - street.x1) * Math.random())));
			if (Math.random() < 0.5) {
				cat.setDirection(1);
			}
		}

		cs.onFinishCallback = new Script.ScriptFinishListener() {
			@Override
			public void onEvent(Script script) {
				// A cancelled script skips cleanup, so the cat is neither removed nor disposed
				// here.
				if (script.isCancelled()) {
					return;
				}
				StreetLife sl = myHost;
				if (sl.isChild(cat)) {
					sl.removeActor(cat);
				}
				cat.dispose();
			}
		};

		// The cat joins the host before its script starts running.
		sl.addActor(cat);
		cat.runScript(cs);
	}
}
