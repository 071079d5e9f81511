/*
 * Raises or lowers the head by playing the HEAD_DOWN track forward for direction 4 and backward
 * for any other direction, after stopping a stride if one is under way. If the head is already in
 * place, it finishes at once. When it finishes without being cancelled, it records the new
 * headDown state and fires the horse's control point.
 */
package yo.lib.yogl.animals.horse.script;

import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.view.box.Track;
import rs.lib.view.box.TrackScript;

import yo.lib.yogl.animals.horse.Horse;

public class HorseHeadScript extends HorseScript {

	public int direction = 3;
	private TrackScript myTrackScript;

	public HorseHeadScript(Horse horse) {
		super(horse);
	}
	
	@Override
	protected void doStart(){
		Horse horse = getHorse();
		if(horse.headDown == (direction == 4)){
			finish(); return;
		}
		SequenceScript queue = new SequenceScript();
		if(horse.firstLeg != 0)
			queue.add(new HorseStopScript(horse));
		if(queue.queueSize() != 0) {
			runSubScript(queue, onSubScriptFinish);
		}
		else startTrack();
	}

	private void startTrack(){

	    Horse horse = getHorse();
	    if(horse.isDisposed()) throw new RuntimeException("disposed, horse.script=" + horse.getScript());
	    
		Track track = getHorse().getTrackStack().selectTrackByName(Horse.HEAD_DOWN);
		if(direction == 4) track.setForward(true); else track.setForward(false);
		myTrackScript = new TrackScript(track);
		myTrackScript.setPlay(isPlay());
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.start();
	}
	
	@Override 
	protected void doPlay(boolean value) {
		if(myTrackScript != null) myTrackScript.setPlay(value);
	}
	
	@Override
	protected void doFinish() {
		if(myTrackScript != null) myTrackScript.cancel();
		// A cancelled move leaves headDown unchanged, since the track may not have reached its
		// end.
		if(isCancelled()) return;
		Horse horse = getHorse();
		horse.headDown = (direction == 4);
		horse.controlPoint();
	};
	
	private ScriptFinishListener onSubScriptFinish = new ScriptFinishListener() {
		@Override
		public void onEvent(Script script) {
			startTrack();
		}
	};

	private ScriptFinishListener onTrackScriptFinish = new ScriptFinishListener() {
		
		@Override
		public void onEvent(Script a_script) {
			// Ignores the callback once this script is no longer running.
			if(!myIsRunning) return;
			finish();		
		}
	};
}
