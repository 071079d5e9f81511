/*
 * A street location with a busy flag that changes only when the new value differs. Its enter and
 * exit scripts are null, and add and spawn do nothing; subclasses such as DoorLocation override
 * these defaults.
 */
package yo.lib.yogl.town.street;

import rs.lib.display.Point2;
import rs.lib.script.Script;

import yo.lib.yogl.town.man.Man;

public class GateLocation extends StreetLocation {

	private boolean myIsBusy = false;
	protected Point2 myTempPoint = new Point2();

	public void setBusy(boolean busy) {
		if (myIsBusy == busy) {
			return;
		}
		myIsBusy = busy;
	}

	public boolean isBusy() {
		return myIsBusy;
	}

	public Script createEnterScript(Man man) {
		return null;
	}

	public Script createExitScript(Man man, float z) {
		return null;
	}

	public void add(Man man) {
		return;
	}

	public void spawn(Man man) {

	}
}
