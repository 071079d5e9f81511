/*
 * Windows are added hidden, and complete then shuffles their indices into one random order.
 * doUpdateTransform, run on each update pass, maps the lit count and the offset onto that order.
 * It changes visibility only when either field differs from the last applied pass. complete must
 * follow the last addWindow.
 */
package yo.lib.yogl.effects.building.lights;

import java.util.ArrayList;
import java.util.Collections;

import rs.lib.display.ColoredQuad;
import rs.lib.display.DisplayObjectContainer;

/**
 * The windows of a building block as colored quads, added once and completed. roomLitCount of
 * them are lit (shown, tinted with the air light); which ones follows a fixed random order of the
 * windows, shifted by roomIndexOffset, so raising the offset switches some lights off and others
 * on. BuildingLights sets both fields; the sheet applies them before each frame.
 */
public class BuildingWindowSheet extends DisplayObjectContainer {
	public int roomLitCount = 0;
	public int roomIndexOffset = 0;
	public int currentRoomCount = 0;

	private final ArrayList<ColoredQuad> myWindows;
	private final ArrayList<Integer> myOrder = new ArrayList<Integer>();
	/**
	 * -1 means nothing has been applied, which forces the first pass after complete to set every
	 * window.
	 */
	private int myAppliedLitCount = -1;
	private int myAppliedOffset = -1;
	private boolean myIsComplete = false;

	public BuildingWindowSheet(int windowCount) {
		myWindows = new ArrayList<ColoredQuad>(windowCount);
		// Enables the update pass that calls doUpdateTransform.
		myUpdateIsEnable = true;
	}

	public void addWindow(int color, float x, float y, float width, float height) {
		ColoredQuad quad = new ColoredQuad();
		quad.setColor(color);
		quad.setX(x);
		quad.setY(y);
		quad.setSize(width, height);
		// Hidden until doUpdateTransform lights it.
		quad.setVisible(false);
		myWindows.add(quad);
		addChild(quad);
	}

	public void complete() {
		myOrder.clear();
		for (int i = 0; i < myWindows.size(); i++) myOrder.add(i);
		Collections.shuffle(myOrder);
		myIsComplete = true;
		myAppliedLitCount = -1;
	}

	public int getWindowCount() {
		return myWindows.size();
	}

	public void updateAirColorTransform(float[] colorTransform) {
		setColorTransform(colorTransform);
	}

	@Override
	protected void doUpdateTransform() {
		if (!myIsComplete) return;
		if (myAppliedLitCount == roomLitCount && myAppliedOffset == roomIndexOffset) return;
		myAppliedLitCount = roomLitCount;
		myAppliedOffset = roomIndexOffset;
		int n = myWindows.size();
		for (int k = 0; k < n; k++) {
			// With n 10, offset 3 and lit count 4, positions 3 to 6 of the shuffled order are
			// shown. Raising the offset to 4 drops position 3 and adds position 7.
			int index = myOrder.get((k + roomIndexOffset) % n);
			myWindows.get(index).setVisible(k < roomLitCount);
		}
	}
}
