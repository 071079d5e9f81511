/*
 * Draws a thin bar across the bottom of the host forecast panel. doAdded creates the bar with a
 * height of 2 × qualityScale, and update stretches it to the host's width and places it at the
 * host's bottom edge. update uses the bar, so it must be called only after the outline has been
 * added.
 */
package yo.lib.yogl.ui.forecastPanel;

import rs.lib.display.ColoredQuad;
import rs.lib.display.DisplayObjectContainer;

public class DayOutline extends DisplayObjectContainer {
	private ColoredQuad myTimeTop;
	private ColoredQuad myTop;
	private ColoredQuad myBottom;
	private ColoredQuad myLeftDayEdge;
	private ColoredQuad myLeftTimeEdge;
	private ColoredQuad myLeftTimeTop;
	private ColoredQuad myRightDayEdge;
	private ColoredQuad myRightTimeEdge;
	private ColoredQuad myRightTimeTop;
	private ForecastPanel myHost;
	int mySize;

	public DayOutline (ForecastPanel host) {
		myHost = host;
	}
	
	@Override
	protected void doAdded () {
		super.doAdded();
		
        // The bar thickness, for example 2 × 1.5 = 3 pixels; update also uses it to place the bar
        // so its bottom edge meets the host's bottom.
        mySize = (int)(2 * stage.getUiManager().qualityScale);
		
		ColoredQuad bar = new ColoredQuad();
		myTimeTop = bar;
		myTimeTop.setHeight(mySize);
		addChild(bar);
	}
	
	public void update () {
		myHost.getSelectedTile();
		myTimeTop.setX(0);
		myTimeTop.setWidth(myHost.getWidth());
		myTimeTop.setY(myHost.getHeight() - mySize);
	}
}
