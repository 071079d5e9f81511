/*
 * Holds one bench seat: its owning bench, its x position and the occupying man, where a non-null
 * man means the seat is reserved.
 */
package yo.lib.yogl.town.bench;

import yo.lib.yogl.town.man.Man;

public class BenchSeat {

	public BenchPart bench;
	private float myX;
	public Man man;

	public BenchSeat(BenchPart bench) {
		this.bench = bench;
	}

	public boolean isReserved() {
		return man != null;
	}

	public void setX(float x) {
		if(myX == x) return;
		myX = x;
	}

	public float getX() {
		return myX;
	}
}
