/*
 * Turns the horse around in place. If the head is down, it first runs a HorseHeadScript with
 * direction 3 as a sub-script. If instead the horse is mid-gait, it first runs a HorseStopScript.
 * Afterwards, or at once when neither applies, it plays the "turn" track. When that track ends, it
 * rewinds the head_down track, flips direction between 1 and 2 and finishes.
 */
package yo.lib.yogl.animals.horse.script;

import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.view.box.Track;
import rs.lib.view.box.TrackScript;

import yo.lib.yogl.animals.horse.Horse;

public class HorseTurnScript extends HorseScript {
	private TrackScript myTrackScript;
	private ScriptFinishListener onSubScriptFinish = new ScriptFinishListener() {

		@Override
		public void onEvent(Script script) {
			startTrack();
		}
	};
	private ScriptFinishListener onTrackScriptFinish = new ScriptFinishListener() {

		@Override
		public void onEvent(Script script) {
			if (!myIsRunning) return;
			Horse horse = getHorse();
			horse.getTrackStack().selectTrackByName("head_down").gotoStart();
			horse.setDirection(horse.getDirection() == 1 ? 2 : 1);
			finish();
		}
	};

	
	public HorseTurnScript(Horse horse) {
		super(horse);
	}
	
	@Override
	protected void doStart() {
		Horse horse = getHorse();
		SequenceScript sequenceScript = new SequenceScript();
		
		if (horse.headDown) {
			HorseHeadScript hs = new HorseHeadScript(getHorse());
			hs.direction = 3;
			sequenceScript.add(hs);
		}
		else if (horse.firstLeg != 0) {
			sequenceScript.add(new HorseStopScript(horse));
		}
		if (sequenceScript.queueSize() != 0) {
			runSubScript(sequenceScript, onSubScriptFinish);
		}
		else startTrack();
	}
	
	@Override
	protected void doFinish() {
		if (myTrackScript != null) {
			myTrackScript.cancel();
			myTrackScript = null;
		}
		// A disposed horse is not notified, though the track script is still cancelled above.
		if (getHorse().isDisposed()) return;
		getHorse().controlPoint();

	}
	

	private void startTrack() {
		Horse horse = getHorse();
		// This can run later from the sub-script's finish callback, so the horse may have been
		// disposed in the meantime.
		if (horse.isDisposed()) throw new RuntimeException("disposed, horse.script=" + horse.getScript());
		Track track = horse.getTrackStack().getTrackByName("turn");
		horse.getTrackStack().selectTrack(track);
		myTrackScript = new TrackScript(track);
		myTrackScript.setPlay(isPlay());
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.start();
	}
	
	@Override
	protected void doPlay(boolean value) {
		if (myTrackScript == null) return;
		myTrackScript.setPlay(value);
	}

}
