/*
 * Base type for objects held by a Room: it keeps the room, a play flag and a disposed flag, and
 * leaves hooks that subclasses override. The public methods store their input or drop repeated
 * values before they call those hooks.
 */
package yo.lib.yogl.town.house;

public class RoomChild {
	protected Room myRoom;
	protected boolean myIsPlay = false;
	protected boolean myIsDisposed = false;
	
	public RoomChild(Room room) {
		myRoom = room;
	}
	
	public void dispose() {
		myIsDisposed = true;
	}
	
	public void attach() {
	}
	
	public void detach() {
	}

	protected float[] myCt;
	protected float[] myAirCt;
	
	/**
	 * The arrays are kept by reference so doUpdateLight can read them; the caller may overwrite
	 * them on its next update.
	 */
	public void updateLight(float[] ct, float[] airCt) {
		myCt = ct;
		myAirCt = airCt;
		doUpdateLight();
	}
	
	protected void doUpdateLight() {
		
	}
	
	public void roomPlayChange(boolean value) {
		// Only a real change of state reaches doPlay.
		if (myIsPlay == value) return;
		myIsPlay = value;
		doPlay(value);
	}
	
	protected void doPlay(boolean value) {
		
	}
	

	public Room getRoom() {
		return myRoom;
	}
	
	public House getHouse() {
		return myRoom.getHouse();
	}
	
	public boolean isDisposed() {
		return myIsDisposed;
	}
	
}
