/*
 * Spawns cutters as children of a ships part. On attach it places two cutters anywhere in range if
 * the temperature is known and not below zero, then arms a DelayTimer. Each time the timer fires,
 * it spawns a cutter entering from the side and re-arms with a random delay of 5 to 30 seconds.
 * Play changes pause or resume the timer, and detach removes every cutter and stops the timer.
 */
package yo.lib.yogl.landscapeparts.animated;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;
import rs.lib.util.RandomUtil;
import yo.lib.yogl.stage.landscape.LandscapePart;

public class CutterSpawnerPart extends LandscapePart {

	private DelayTimer cutterTimer;
	
	
	private EventListener timerListener = new EventListener() {

		@Override
		public void onEvent (Event e) {
			if (!myIsAttached) throw new RuntimeException("not attached");
			CutterPart cp = spawnCutter();
			if (cp != null) cp.startFromSide();
			restartTimer();
		}
	};
	
	
	public CutterSpawnerPart(){
		super();
		cutterTimer = new DelayTimer(1000, 1);
	}
	
	@Override
	protected void doAttach() {
		spawnInitialCutters();
		restartTimer();
		cutterTimer.onTick.add(timerListener);
	}
	
	@Override
	protected void doDetach() {
		removeAll();
		cutterTimer.onTick.remove(timerListener);
		cutterTimer.stop();
	}
	
	@Override
	protected void doPlay(boolean play) {		
		cutterTimer.setRunning(play);
		restartTimer();
	}
	
	private void restartTimer(){

		cutterTimer.stop();
		
		float temperature = stageModel.getWeather().temperature.getValue();
		// New cutters arrive only while playing and above zero degrees; otherwise the timer stays
		// stopped.
		boolean hasPeople = isPlay() && temperature > 0;
		if (!hasPeople) return;
		
		int delay = 1000 * 5;
		int maxDelay = 1000 * 30;
		// Draws a delay in seconds between 5 and 30 and converts it to milliseconds; for example,
		// 12.5 becomes 12500.
		long timeout = (long)(1000 * RandomUtil.randomFloat((float)delay / 1000, (float)maxDelay / 1000));
		cutterTimer.setDelay(timeout);
		
		cutterTimer.cancel();
		if (isPlay()) cutterTimer.start();
	}
	
	void disposeCutter(CutterPart p) {
		p.dispose();
	}
	
	private CutterPart spawnCutter() {
		return spawnCutterAt(-1);
	}
	
	private CutterPart spawnCutterAt(int index){
		if (index == -1) index = randomCutterIndex();
		CutterPart p = new CutterPart(index);
		add(p);
		// Adding the part attaches it; a null display object means the Cutter asset was not built,
		// so the part is removed and null returned.
		if (p.getDob() == null) {
			remove(p);
			return null;
		}
		return p;
	}
	
	private void spawnInitialCutters(){
		float temperature = stageModel.getWeather().temperature.getValue();
		// Unlike the timer, the initial cutters need only a known temperature of zero or above,
		// whatever the play state.
		boolean hasPeople = !(Float.isNaN(temperature) || temperature < 0);
		if (!hasPeople) return;
		
		int n = 2;
		for(int i=0;i<n;i++){
			CutterPart p = spawnCutterAt(-1);
			if (p != null) p.startTween(true);
		}
	}
	
	private int randomCutterIndex() {
		// Gives index 2 with probability 0.2, index 1 with 0.1 and index 0 otherwise.
		double rnd = (float) Math.random();
		if (rnd < 0.2) return 2;
		if (rnd < 0.3) return 1;
		return 0;
	}

	public ShipsPart getShips() {
		return (ShipsPart)myParent;
	}
	
	@Override
	protected boolean doSpecialEvent (String n) {
		// The special event "w" adds one cutter entering from the side and reports the event as
		// handled.
		if (CoreUtil.equalsNullSafe(n, "w")) {
			CutterPart p = spawnCutterAt(-1);
			if (p != null) p.startFromSide();
			return true;
		}
		return false;
	}
}
