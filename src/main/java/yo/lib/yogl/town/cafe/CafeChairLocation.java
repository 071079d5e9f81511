/*
 * A street location for one cafe seat: x and z are where a walking man reaches the chair, and
 * seatX and seatY are the screen position he takes when seated. add() places a man straight into
 * the seat, marks the chair busy and starts ManCafeScript. Walking in and out goes through
 * ManCafeEntranceScript, with direction 3 for entering and 4 for leaving.
 */
package yo.lib.yogl.town.cafe;

import rs.lib.Logger;
import rs.lib.script.Script;

import yo.lib.yogl.town.man.Man;
import yo.lib.yogl.town.street.GateLocation;
import yo.lib.yogl.town.street.Street;

public class CafeChairLocation extends GateLocation {
	public Cafe cafe;
	public CafeTable table;
	public float seatX;
	public float seatY;
	public Man man;
	
	public CafeChairLocation(String id, Street road, float x, float z, float seatX, float seatY, int direction) {
		this.id = id;
		this.road = road;
		this.x = x;
		this.z = z;
		this.seatX = seatX;
		this.seatY = seatY;
		this.direction = direction;
	}
	
	@Override
	public void add(Man man) {
		// A busy chair is only logged; the man is still seated here.
		if (isBusy()) Logger.logSevere("CafeChairLocation.add(), chair is busy, id=" + id);
		
		man.setZ(z);
		man.setScreenX(seatX);
		man.setScreenY(seatY);
		man.setDirection(direction);
		man.getStreetLife().addActor(man);
		man.runScript(new ManCafeScript(man, this));
		setBusy(true);
		man.setBigThreat(true);
	}

	@Override
	public Script createEnterScript(Man man) {
		return new ManCafeEntranceScript(man, this, 3);
	}
	
	@Override
	public Script createExitScript(Man man, float roadZ) {
		return new ManCafeEntranceScript(man, this, 4);
	}

}
