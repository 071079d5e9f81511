/*
 * A street door that men come out of and walk into. A man is spawned through the door and sent
 * along a route to a random finish. The enter and exit scripts wrap a DoorScript in
 * StreetDoorScript, which marks the door busy while it runs.
 */
package yo.lib.yogl.town.street;

import java.util.ArrayList;

import rs.lib.script.Script;

import yo.lib.yogl.town.car.CarStreet;
import yo.lib.yogl.town.house.Door;
import yo.lib.yogl.town.man.Man;
import yo.lib.yogl.town.man.ManRouteScript;

public class StreetDoorLocation extends DoorLocation {

	public StreetDoorLocation(StreetLife host, Door door, String name, Street street, CarStreet cs) {
		super(host, door, name);
		road = street;
		carStreet = cs;
		// The road and car street are set before this check, so a location without a door still
		// has them but keeps the default x and z.
		if (door == null) return;
		x = door.enterScreenPoint.x;
		// The door's entry point is placed on the street's z1 edge.
		z = street.z1;
	}

	@Override
	public void spawn(Man man) {
		StreetLocation to = man.getStreetLife().getMenController().randomiseRouteFinish(man, this);
		ArrayList<StreetLocation> locations = man.getStreetLife().getMenController().getRouter().buildRoute(this, to);
		man.runScript(new ManRouteScript(man, locations));
	}

	@Override
	public void add(Man man) {
		// The door is marked busy after it spawns the man.
		door.spawnMan(man);
		setBusy(true);
	}

	@Override
	public Script createEnterScript(Man man) {
		man.setDirection(3);
		StreetDoorScript s = new StreetDoorScript(this, man);
		// When entering, the door script's end depth is the man's current z.
		s.doorScript.z2 = man.getZ();
		return s;
	}

	@Override
	public Script createExitScript(Man man, float z) {
		man.setOutside(false);
		StreetDoorScript s = new StreetDoorScript(this, man);
		// A NaN z sends the exiting man to a random depth on the street.
		float targetZ = Float.isNaN(z) ? ((Street) road).randomiseZ() : z;
		s.doorScript.z2 = targetZ;
		return s;
	}
}
