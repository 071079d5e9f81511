/*
 * Places its first child, which must be a PlaneBox, across the full width, starting at 80% of the
 * container's height.
 */
package yo.lib.yogl.stage.sky.planes;

import yo.lib.yogl.stage.sky.Sky;
import yo.lib.yogl.stage.sky.SkyPartBox;

public class PlaneBoxContainer extends SkyPartBox {

	public PlaneBoxContainer(Sky sky) {
		super(sky);
	}

	@Override
	protected void doLayout() {
		PlaneBox planeBox = (PlaneBox)getChildAt(0);
		float w = getWidth();
		float y = getHeight() * 0.8f;
		planeBox.setBounds(0, y, w, y);
	}
}
