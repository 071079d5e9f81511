/*
 * Builds the harbour scene from three child parts and gives cutters a stack of per-kind slot
 * containers to draw into. Slots exist only while the part is attached. doAttach creates one slot
 * per cutters entry. doDetach removes each slot from its parent and drops the array, so getSlots
 * returns null outside that window. The projector is created once and lives with the part for its
 * whole life, across attach and detach.
 */
package yo.lib.yogl.landscapeparts.animated;

import rs.lib.Scaler;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.yogl.stage.landscape.LandscapePart;

/**
 * The harbour: masts, the beacon and the cutters sailing by. Cutters of each kind (see cutters)
 * sail in their own slot container, the farthest kind lowest.
 */
public class ShipsPart extends LandscapePart {
	/**
	 * Distances of the harbour layers: near (masts, beacon light), middle, far (beacon body).
	 */
	public static float[] distances = new float[] { 400, 700, 1000 };
	public static CutterData[] cutters = new CutterData[] {
		new CutterData(400, 700, 0, 1500),
		new CutterData(700, 1000, 0, 1500),
		new CutterData(1000, 1500, 0, 1500)
	};
	/**
	 * The water line cutters sail on, in vector units.
	 */
	public static float cutterY = 820;

	private DisplayObjectContainer[] mySlots;
	private Scaler myProjector = new Scaler();

	public ShipsPart() {
		super("ships_mc");
		add(new MastsPart());
		add(new BeaconPart());
		add(new CutterSpawnerPart());
	}

	@Override
	protected void doAttach() {
		DisplayObjectContainer container = getContentContainer();
		mySlots = new DisplayObjectContainer[cutters.length];
		// Counting down adds the last kind first, so it ends up beneath the others, while
		// mySlots[i] still pairs with cutters[i].
		for (int i = cutters.length - 1; i >= 0; i--) {
			DisplayObjectContainer slot = new DisplayObjectContainer();
			slot.name = "cutterSlot" + i;
			container.addChild(slot);
			mySlots[i] = slot;
		}
	}

	@Override
	protected void doDetach() {
		for (DisplayObjectContainer slot : mySlots) {
			if (slot.parent != null) slot.parent.removeChild(slot);
		}
		mySlots = null;
	}

	public DisplayObjectContainer[] getSlots() {
		return mySlots;
	}

	public Scaler getProjector() {
		return myProjector;
	}
}
