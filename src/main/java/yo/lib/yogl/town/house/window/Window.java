/*
 * Looks up its clip by name in the house clip on attach and clears it on detach. It listens for
 * the room light switch from construction until dispose and retints on each switch. It uses the
 * air transform while the light is on and the plain one otherwise.
 */
package yo.lib.yogl.town.house.window;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.yogl.town.house.Room;
import yo.lib.yogl.town.house.RoomChild;

/**
 * A window of a room: the house clip's child of the window's name, lit (tinted with the air light)
 * while the room light is on. A box added to the window is tinted with the house.
 */
public class Window extends RoomChild {
	protected final String myName;
	protected DisplayObject myMc;
	private ClassicWindowBox myBox;

	private EventListener onRoomLightSwitch = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (myMc != null) doUpdateLight();
		}
	};

	public Window(Room room, String name) {
		super(room);
		myName = name;
		myRoom.light.onSwitch.add(onRoomLightSwitch);
	}

	@Override
	public void dispose() {
		myRoom.light.onSwitch.remove(onRoomLightSwitch);
		super.dispose();
	}

	@Override
	public void attach() {
		DisplayObjectContainer houseMc = getHouse().getMc();
		// The house clip must exist here; a null name leaves the window without a clip.
		myMc = myName != null ? houseMc.getChildByName(myName) : null;
	}

	@Override
	public void detach() {
		myMc = null;
	}

	@Override
	protected void doUpdateLight() {
		// Until a plain transform has been set, nothing is tinted.
		if (myMc == null || myCt == null) return;
		boolean on = myRoom.light.on;
		myMc.setColorTransform(on ? myAirCt : myCt);
		if (myBox != null) myBox.updateLight(myCt);
	}

	void setBox(ClassicWindowBox box) {
		myBox = box;
	}

	public DisplayObject getMc() {
		return myMc;
	}
}
