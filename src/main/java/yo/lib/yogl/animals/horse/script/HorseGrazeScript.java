/*
 * Plays the grazing loop: it first lowers the head and starts a stride when needed, then repeats
 * the left or right graze track according to firstLeg. An optional life delay arms a one-shot
 * timer that only marks the life as over. The script finishes at the next clip end, so the timer
 * never cuts a clip short, and every other clip end fires the horse's control point.
 */
package yo.lib.yogl.animals.horse.script;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.util.DelayTimer;
import rs.lib.view.box.Track;
import rs.lib.view.box.TrackScript;

import yo.lib.yogl.animals.horse.Horse;

public class HorseGrazeScript extends HorseScript {
	
	private TrackScript myTrackScript;
	private DelayTimer myTimer;
	private long myLifeDelaySec = -1;
	private boolean myIsLifeOver = false;

	public HorseGrazeScript(Horse horse) {
		super(horse);
	}
	
	@Override
	protected void doStart(){
		SequenceScript queue = new SequenceScript();
		// A raised head needs lowering and a stride start; a lowered head with no stride (firstLeg
		// 0) needs only the start; otherwise the track starts at once.
		if(!getHorse().headDown){
			HorseHeadScript headScript = new HorseHeadScript(getHorse());
			headScript.direction = 4;
			queue.add(headScript);
			queue.add(new HorseStartScript(getHorse()));
		} else
		if(getHorse().firstLeg == 0) queue.add(new HorseStartScript(getHorse())); 
		if(queue.queueSize() != 0) {
			runSubScript(queue, onSubScriptFinish);
		}
		else startTrack();
	}
	
	private void startTrack(){
		String trackName = getHorse().firstLeg == 1 ? Horse.GRAZE_LEFT : Horse.GRAZE_RIGHT; 
		Track track = getHorse().getTrackStack().selectTrackByName(trackName);
		myTrackScript = new TrackScript(track);
		myTrackScript.setRepeatCount(-1);
		myTrackScript.listener = handleClipEnd;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
		
		if(myLifeDelaySec != -1){
			// Seconds become milliseconds for the timer, and the timer fires once.
			myTimer = new DelayTimer(myLifeDelaySec * 1000, 1);
			myTimer.onTick.add(tick);
			validateTimer();
		}
	}
	
	@Override
	protected void doPlay(boolean value) {
		if(myTrackScript == null) return;
		myTrackScript.setPlay(value);
		validateTimer();
	}

	private void validateTimer(){
		// no timer when the life delay is not set
		if(myTimer == null) return;
		myTimer.setRunning(myIsPlay);
	}
	public void setLifeDelaySec(long value){
		myLifeDelaySec = value;
	}
	
	@Override
	protected void doFinish() {
		if(myTimer != null){
			myTimer.stop();
			myTimer.onTick.remove(tick);
			myTimer = null;
		}
		if(myTrackScript != null){
			// Detached before cancelling, so the loop's clip-end handler does not run again for a
			// finished script.
			myTrackScript.listener = null;
			myTrackScript.cancel();
			myTrackScript = null;
		}
	}
	
	private Track.Listener handleClipEnd = new Track.Listener() {
		@Override
		public void onEvent(Track track) {
			if(myIsLifeOver){
				finish();
			}
			else {
				getHorse().controlPoint();
			}
		}
	};

	private ScriptFinishListener onSubScriptFinish = new ScriptFinishListener() {
		@Override
		public void onEvent(Script script) {
			
			startTrack();
		}
	};
	
	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event evt) {
			myIsLifeOver = true;
		}
    };

}
