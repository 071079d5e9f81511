/*
 * Runs a DoorScript as a sub-script and holds the door location busy while it runs. When the
 * sub-script finishes, the door is freed and this script finishes too. If this script is
 * cancelled, the sub-script is cancelled as well.
 */
package yo.lib.yogl.town.street;

import rs.lib.Logger;
import rs.lib.script.Script;

import yo.lib.yogl.town.man.DoorScript;
import yo.lib.yogl.town.man.Man;

public class StreetDoorScript extends Script {

	private Script.ScriptFinishListener onDoorScriptFinish = new Script.ScriptFinishListener() {

		@Override
		public void onEvent(Script e) {
			// Stops the finish from being handled twice once this script has already ended.
			if (!isRunning()) return;
			// The door is freed only if this script really started, since doStart is what set it
			// busy.
			if (myStarted) myLocation.setBusy(false);
			finish();
		}
	};

	private StreetDoorLocation myLocation;

	public DoorScript doorScript;

	public StreetDoorScript(StreetDoorLocation location, Man man) {
		myLocation = location;
		doorScript = new DoorScript(man, location);
	}

	@Override
	protected void doStart() {
		// A busy door is reported only for a man with direction 3, the direction set by
		// createEnterScript.
		if (myLocation.isBusy() && doorScript.getMan().getDirection() == 3) Logger.logSevere("DoorScript.doStart(), the door is busy");
		myLocation.setBusy(true);
		runSubScript(doorScript, onDoorScriptFinish);
	}

	@Override
	protected void doFinish() {
		if (isCancelled() && doorScript.isRunning()) {
			doorScript.cancel();
		}
	}
}
