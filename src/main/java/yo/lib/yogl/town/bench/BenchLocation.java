/*
 * A street gate location placed at a bench seat. It copies the seat's x and the bench's z once at
 * construction, so moving the seat later does not move it. Both add and the enter script start
 * sitting through the bench's enter.
 */
package yo.lib.yogl.town.bench;

import rs.lib.script.ActionScript;
import rs.lib.script.Script;

import yo.lib.yogl.town.man.Man;
import yo.lib.yogl.town.street.GateLocation;

public class BenchLocation extends GateLocation {
	public BenchSeat seat;
	
	public BenchLocation(BenchSeat seat) {
		this.seat = seat;
		x = seat.getX();
		z = seat.bench.z;
	}

	@Override
	public void add(Man man) {
		seat.bench.enter(seat);
	}
	
	@Override
	public Script createEnterScript(Man man) {
		return new ActionScript(new Runnable() {

			@Override
			public void run() {
				seat.bench.enter(seat);
			}
			
		});
	}
}
