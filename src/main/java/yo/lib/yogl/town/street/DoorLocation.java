/*
 * A gate location tied to a house door, placed at the door's entry screen point with its depth
 * taken from the projector. Spawning is forwarded to an assigned SpawnHandler, and adding a man
 * hands him to the door and marks the location busy. Busy state is mirrored onto the door.
 */
package yo.lib.yogl.town.street;

import rs.lib.Logger;

import yo.lib.yogl.town.car.CarStreet;
import yo.lib.yogl.town.house.Door;
import yo.lib.yogl.town.man.Man;

public class DoorLocation extends GateLocation {
	public CarStreet carStreet;
	public SpawnHandler spawnHandler;
	public Door door;

	public DoorLocation(StreetLife sl, Door door, String id) {
		this.door = door;
		// A null door is logged and the id is still set, but x and z are left unassigned.
		if (door == null) {
			Logger.logSevere("door is null");
		}
		this.id = id;
		if (door == null) {
			return;
		}
		x = door.enterScreenPoint.x;
		z = sl.projector.getLimitFor(door.enterScreenPoint.y);
	}

	@Override
	public void spawn(Man man) {
		// spawnHandler must be assigned before this is called.
		spawnHandler.handleSpawn(this, man);
	}

	@Override
	public void add(Man man) {
		door.spawnMan(man);
		setBusy(true);
	}

	public interface SpawnHandler {
		void handleSpawn(DoorLocation location, Man man);
	}

	@Override
	public void setBusy(boolean busy) {
		super.setBusy(busy);
		// The door is updated on every call, even when the base class's flag did not change.
		door.setBusy(busy);
	}
}
