/*
 * Holds a house's rooms and relays host events to them. attach stores the house clip and its
 * "snow" child, then attaches every room; detach detaches them. setPlay and setRealHour push the
 * play state and hour to each room, and setRealHour updates each room's light. updateLight tints
 * the house "body" clip and stores luminance before passing both transforms to each room. A room
 * added later receives the current play state.
 */
package yo.lib.yogl.town.house;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.time.Ticker;

import yo.lib.yogl.stage.landscape.Landscape;

public class House {
	protected RoomFactory myRoomFactory;

	public String name;
	public float distance;
	public float actorScale = 1.0f;
	
	private boolean myIsAttached = false;
	private boolean myIsPlay = false;
	private float myLuminance = 1.0f;
	private DisplayObjectContainer myMc;

	private Landscape myLandscape;
	private DisplayObject mySnowMc;
	
	private ArrayList<Room> myRooms; 
	 
	public House (Landscape landscape) {
		myLandscape = landscape;
		myRoomFactory = new RoomFactory(this);
		myRooms = new ArrayList<Room>();		
	}
	
	public void dispose () {
		disposeRooms();
	}
	
	public void attach (DisplayObjectContainer mc) {
		myIsAttached = true; 
		myMc = mc;
		
		mySnowMc = mc.getChildByName("snow");
		int n = myRooms.size();
		for (int i = 0; i < n; i++)
			myRooms.get(i).attach();
	}
	
	public void detach () {
		myIsAttached = false;
		int n = myRooms.size();
		for (int i = 0; i < n; i++)
			myRooms.get(i).detach();
	}
	
	public void addRoom (Room room) {
		// setPlay only reaches rooms already listed, so a new room is given the current state
		// here.
		room.setPlay(myIsPlay);
		myRooms.add(room);
	}
	
	private void disposeRooms () {
		int n = myRooms.size();
		for (int i = 0; i < n; i++)
			myRooms.get(i).dispose();
		myRooms = null;
	}
	
	public void updateLight (float[] ct, float[] airCt, float luminance) {
		// Before attach the clip is null, so the call only logs and luminance keeps its old value.
		if (myMc == null) {
			Logger.logSevere("myMc is nulls");
			return;
		}
		DisplayObject body = myMc.getChildByName("body");
		body.setColorTransform(ct);
		
		myLuminance = luminance;
		
		int n = myRooms.size();
		for (int i = 0; i < n; i++)
			myRooms.get(i).updateLight(ct, airCt);
	}
	
	public void setPlay (boolean value) {
		// A repeated value does nothing, so rooms are not re-notified.
		if (myIsPlay == value)
			return;
		myIsPlay = value;
		int n = myRooms.size();
		for (int i = 0; i < n; i++)
			myRooms.get(i).setPlay(myIsPlay);
	}
	
	public void setRealHour (float hours) {
		int n = myRooms.size();
		for (int i = 0; i < n; i++) {
			// Each room light gets the hour and then recomputes itself through update.
			RoomLight light = myRooms.get(i).light;
			light.time = hours;
			light.update();
		}
	}
	
	public ArrayList<Room> getRooms () {
		return myRooms;
	}
	
	public RoomFactory getRoomFactory () {
		return myRoomFactory;
	}

	public DisplayObjectContainer getMc () {
		return myMc;
	}
	
	public DisplayObject getSnowMc () {
		return mySnowMc;
	}
	
	public Landscape getLandscape () {
		return myLandscape;
	}
	
	public Ticker getTicker () {
		return myLandscape.getStageModel().ticker;
	}
	
	public float getLuminance () {
		return myLuminance;
	}
	
	public boolean isAttached () {
		return myIsAttached;
	}
}
