package yo.lib.yogl.ui.forecastPanel;

import rs.lib.display.DisplayObject;
import rs.lib.view.box.ActorSizer;
import rs.lib.view.box.RsBox;
import rs.lib.ui.button.Pressable;

/**
 * A two-layer box that draws the back layer under the front. Layout gives both layers the box's
 * size. The pressed state is forwarded to each layer that is itself Pressable.
 */
public class DayTileSkin extends RsBox implements Pressable {
	private DisplayObject myFront;
	private DisplayObject myBack;

	public DayTileSkin (DisplayObject front, DisplayObject back) {
		myFront = front;
		myBack = back;
		// The back is added first, so the front is drawn over it.
		addChild(myBack);
		addChild(myFront);
	}
	
	@Override
	protected void doLayout () {
		ActorSizer.setSize(myBack, myWidth, myHeight);
		ActorSizer.setSize(myFront, myWidth, myHeight);
	}
	
	@Override
	public void setPressed (boolean value) {
		if (myFront instanceof Pressable) {
			((Pressable)myFront).setPressed(value);
		}
		if (myBack instanceof Pressable) {
			((Pressable)myBack).setPressed(value);
		}
	}

}
