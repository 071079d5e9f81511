/*
 * Groups one room of a House: it owns a RoomLight and a list of RoomChild objects and registers
 * itself with the house when built. Lifecycle, light and play calls are passed on to every child
 * in the order the children were added. The play state is kept on the room, so a child added later
 * receives the current state before it joins the list.
 */
package yo.lib.yogl.town.house;

import java.util.ArrayList;

public class Room {
	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_LIVING = 1;
	public static final int TYPE_SHOP = 2;
	public String name;
	public int type = TYPE_DEFAULT;
	private House myHouse;
	public RoomLight light; 
	private ArrayList<RoomChild> myChildren;
	private boolean myIsDisposed;
	private boolean myIsPlay = false;
	/**
	 * Stays NaN until set; SimpleHousePart copies it into the light for shop rooms, where a NaN
	 * wake or sleep hour keeps the light asleep and so off.
	 */
	public float wakeTime = Float.NaN;
	public float sleepTime = Float.NaN;

	public Room(House house, int type) {
		myHouse = house;
		this.type = type;
		light = new RoomLight(this);
		myChildren = new ArrayList<RoomChild>();
		// Registration is the last step, so the house only ever sees a room whose light and child
		// list already exist.
		myHouse.addRoom(this);
	}
	
	public void dispose() {
		myIsDisposed = true;
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			RoomChild child = myChildren.get(i);
			child.dispose();
		}
		// The list is dropped here, so attach, detach, updateLight, setPlay and addChild must not
		// be called after dispose.
		myChildren = null;
	}
	
	public void attach() {
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			RoomChild child = myChildren.get(i);
			child.attach();
		}
	}
	
	public void detach() {
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			RoomChild child = myChildren.get(i);
			child.detach();
		}		
	}
	
	public void updateLight(float[] ct, float[] airCt) {
		light.update();
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			RoomChild child = myChildren.get(i);
			child.updateLight(ct, airCt);
		}		
	}
	
	public void setPlay(boolean value) {
		// Repeated values return early, so children are told only about real changes.
		if (myIsPlay == value) return;
		myIsPlay = value;
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			RoomChild child = myChildren.get(i);
			child.roomPlayChange(value);
		}
	}

	public void addChild(RoomChild child) {
		// The child is synced to the room's play state before it is stored, so it never misses a
		// change.
		child.roomPlayChange(myIsPlay);
		myChildren.add(child);
	}
	
	public House getHouse() {
		return myHouse;
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}
	
	public String toString() {
		if (name == null) return "[Room]";
		return name;
	}
	
}
