/*
 * Runs a Track as a script. doStart rewinds it to the end if reversed and to the start otherwise,
 * installs its own listener and plays it according to isPlay. Each event the track reports goes to
 * the public listener first, then counts repeatCount down, and the script finishes when the count
 * reaches zero. A repeatCount of -1 loops the track instead. Cancel and finish stop the track and
 * detach the listener.
 */
package rs.lib.view.box;

import rs.lib.Logger;
import rs.lib.script.Script;

public class TrackScript extends Script {

	private Track track;
	public Track.Listener listener;
	private int repeatCount;

		
	public TrackScript (Track track) {
		super();
			
		this.repeatCount = 1;
		this.track = track;
	}
		
	@Override
	protected void doStart () {
		if (track == null) {
			Logger.logSevere("TrackScript.doStart(), myTrack missing");
			return;
		}

		if (track.isReversed()) {
			track.gotoEnd();
		} else {
			track.gotoStart();
		}

		track.listener = trackListener;
			
		if (repeatCount == -1) {
			track.setLooping(true);
		}
			
		track.setPlaying(isPlay());
	}
		
	@Override
	protected void doCancel () {
		track.setPlaying(false);
		track.listener = null;
	}
		
	@Override
	protected void doFinish () {
		track.setPlaying(false);
		track.listener = null;
	}
		
	@Override
	protected void doPlay (boolean value) {
		// Only a running script passes play changes on to the track.
		if (!myIsRunning) return;
			
		track.setPlaying(value);
	}

	private Track.Listener trackListener = new Track.Listener() {
		@Override
		public void onEvent (Track t) {
			if (listener != null) listener.onEvent(t);
				
			if (!myIsRunning) return;
				
			if (repeatCount == -1) {
				track.setPlaying(isPlay());
				return;
			}
				
			repeatCount--;
			// With repeatCount 2, the second track event finishes the script.
			if (repeatCount == 0) finish();
		}
	};
		
	public void setRepeatCount (int value) {
		// Zero is rejected and logged; -1 selects looping in doStart.
		if (value == 0) {
			Logger.logSevere("TrackScript.repeatCount(), unexpected repeatCount, n=" + value);
			return;
		}
			
		repeatCount = value;
	}
}
