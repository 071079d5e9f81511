/*
 * Runs as a loop of sub-scripts: walk toward a target, then either finish at the bound or pause
 * and walk again. Direction 2 means the right bound, any other the left; both bounds must be set
 * before start.
 */
package yo.lib.yogl.town.cat;

import rs.lib.script.DelayScript;
import rs.lib.script.Script;

import yo.lib.yogl.town.creature.CreatureScript;
import yo.lib.yogl.town.creature.ProfileWalkScript;

/**
 * A cat strolls in its direction between left and right, now and then stopping to look around for
 * one to five seconds; the script finishes when the cat reaches the bound ahead.
 */
public class CatBrowseScript extends CreatureScript {
	public float left = Float.NaN;
	public float right = Float.NaN;

	private Script.ScriptFinishListener onWalkFinish = new Script.ScriptFinishListener() {
		@Override
		public void onEvent(Script script) {
			// Finishing needs x exactly equal to the bound; a shorter walk leads to a pause
			// instead.
			if (myCreature.getX() == getBound()) {
				finish();
				return;
			}
			myCreature.getBody().stopAnimation();
			// The pause is 1000 + random × 4000 ms, between 1 and 5 seconds.
			runSubScript(new DelayScript(1000 + (long)(Math.random() * 4000)), onPauseFinish);
		}
	};

	private Script.ScriptFinishListener onPauseFinish = new Script.ScriptFinishListener() {
		@Override
		public void onEvent(Script script) {
			walk();
		}
	};

	public CatBrowseScript(Cat cat) {
		super(cat);
	}

	@Override
	protected void doStart() {
		walk();
	}

	private float getBound() {
		return myCreature.getDirection() == 2 ? right : left;
	}

	private void walk() {
		float bound = getBound();
		float target = bound;
		// Every other walk ends at a random point short of the bound, where the cat stops.
		if (Math.random() < 0.5) {
			// From x 100 toward bound 500 with random 0.25, the target is 100 + 400 × 0.25 = 200.
			target = myCreature.getX() + (float)((bound - myCreature.getX()) * Math.random());
		}
		ProfileWalkScript script = new ProfileWalkScript(myCreature);
		script.checkTargetOnTick = true;
		script.setTargetX(target);
		runSubScript(script, onWalkFinish);
	}
}
