/*
 * Loops a walk track so the horse steps with alternating legs, one frame range per step. doStart
 * selects the plain or head-down walk track, sets its frame range and fps, and attaches
 * handleClipEnd. Each time a range ends, the listener flips firstLeg, re-ranges the track for the
 * other leg and notifies the horse and onStep. It then replays the track or finishes, depending on
 * the step count.
 */
package yo.lib.yogl.animals.horse.script;

import rs.lib.Logger;
import rs.lib.view.box.Track;
import rs.lib.view.box.TrackStack;

import yo.lib.yogl.animals.horse.Horse;

/**
 * Script controlling walk animation of the horse
 *
 */
public class HorseStepScript extends HorseScript {
	private Track myTrack;
	public ScriptFinishListener onStep;
	private Track.Listener handleClipEnd = new Track.Listener() {
		
		@Override
		public void onEvent(Track sender) {
			Horse horse = getHorse();
			// Legs alternate between 1 and 2, and the track range is switched to match before the
			// next replay.
			horse.firstLeg = horse.firstLeg == 1 ? 2 : 1;
			updateTrackForFirstLeg(sender);
			horse.controlPoint();

			if (!myIsRunning) return;
			if (onStep != null) onStep.onEvent(HorseStepScript.this);
			// onStep may finish or cancel this script, so running is checked again before
			// replaying.
			if (!myIsRunning) return;

			// -1 means walk until stopped from outside; otherwise, with a count of 3, the third
			// clip end brings it to 0 and finishes.
			boolean infinite = myStepCount == -1;
			if (infinite) {
				sender.setPlaying(true);
			}
			else {
				myStepCount--;
				if (myStepCount == 0) finish();
				else {
					sender.setPlaying(true);
				}
			}
		}
	};
	private int myStepCount = -1;
	private int myFps = 30;

	public HorseStepScript(Horse horse) {
		super(horse);
	}

	@Override
	protected void doStart() {
		Horse horse = getHorse();
		if (horse.isDisposed()) throw new RuntimeException("disposed, horse.script=" + horse.getScript());
		TrackStack stack = horse.getTrackStack();
		Track track;
		// Decrementing a count of 0 would give -1, which the clip-end listener reads as infinite
		// walking, so it is rejected here.
		if (myStepCount == 0) {
			Logger.logSevere("HorseStepScript.doStart(), unexpected step count=" + myStepCount);
			finish();
			return;
		}
		
		track = stack.selectTrackByName(horse.headDown ? "walk_head_down" : "walk");
		updateTrackForFirstLeg(track);
		track.setFps((int)(myFps/Logger.minScale));
		track.listener = handleClipEnd;
		track.setPlaying(isPlay());
		myTrack = track;
	}
	
	private void updateTrackForFirstLeg(Track track) {
		Horse horse = getHorse();
		// The frame ranges split the track into two half-steps. Example, 33-frame track, role 0:
		// leg 1 plays 2 to floor(16.5) = 16, and leg 2 plays 17 to -1. Roles other than 0 and 1
		// leave the range unchanged.
		int size = horse.headDown ? 81 : 33;
		if (horse.firstLeg == 1) {
			if (horse.getRole() == 0) {
				track.setStartFrame(2);
				track.setEndFrame((int)Math.floor(size / 2f));
			}
			else if (horse.getRole() == 1) {
				if (horse.headDown) {
					track.setStartFrame(1);
						track.setEndFrame(size - 29);
				}
				else {
					track.setStartFrame(2);
					track.setEndFrame(size - 10);
				}
			}
		}
		else {
			if (horse.getRole() == 0) {
				track.setStartFrame((int)(Math.floor(size / 2f) + 1));
				track.setEndFrame(-1);
			}
			else if (horse.getRole() == 1) {
				if (horse.headDown) {
					track.setStartFrame(size - 29);
					track.setEndFrame(-1);
				}
				else { 
					track.setStartFrame((size - 9));
					track.setEndFrame(-1);
				}
			}
		}
	}
	

	@Override
	protected void doPlay(boolean value) {
		if (!myIsRunning) return;
		myTrack.setPlaying(value);
	}
	
	@Override 
	protected void doCancel() {
		myTrack.setPlaying(false);
	}
	

	public void setStepCount(int count) {
		myStepCount = count;
	}
	
	public void setFps(int fps) {
		myFps = fps;
	}
	
	public Track getTrack() {
		return myTrack;
	}
	
	public int getFps() {
		return myFps;
	}


}
