/*
 * Lays out a wind readout made of a large speed field, a small state field, a small units field
 * and a direction arrow. All of them are created in the constructor and exposed as public fields
 * for WindPart to fill. doLayout right-aligns the group by summing the visible widths. It then
 * places speed, arrow and state left to right on the top row, and the units after the speed, below
 * the state's height. The view has a fixed height of 24 density-scaled units.
 */
package yo.lib.yogl.ui.inspector.phone;

import rs.lib.display.DisplayObject2;
import rs.lib.text.cache.TextField;
import rs.lib.ui.button.Control;

import yo.lib.YoSession;
import yo.lib.yogl.ui.ArrowControl;

public class WindView extends Control{
	private PhoneInspector myHost;
	
	public TextField speedTxt;
	public TextField stateTxt;
	public TextField unitsTxt;
	public ArrowControl arrow;

	public WindView (PhoneInspector host){
		myHost = host;
		
		TextField text = new TextField(myHost.windFontStyle);
		addChild(text);
		speedTxt = text;
		
		text = new TextField(myHost.smallFontStyle);
		text.alignment = 0;
		addChild(text);
		stateTxt = text;
		
		text = new TextField(myHost.smallFontStyle);
		text.alignment = 0;
		addChild(text);
		unitsTxt = text;
		
		DisplayObject2 arrorTexture = YoSession.getCurrent().uiAtlas.createNamedRegion("arrow1");
		arrorTexture.filtering = 1;
		ArrowControl arrow = new ArrowControl(arrorTexture);
		arrow.setDirection((float)(Math.PI/6));
		addChild(arrow);
		this.arrow = arrow;
	}
	
	protected void doLayout(){
		float scale = stage.getDisplayMetrics().scale;
		
		float speedTxtWidth = speedTxt.isVisible() ? speedTxt.getTextWidth() : 0;
		float stateWidth = 0;
		if(stateTxt.isVisible()){
			stateWidth = stateTxt.getTextWidth();
			// The state column is at least 24 scaled units wide, and it widens by the arrow's
			// width plus 3 units when the arrow shows.
			stateWidth = Math.max(stateWidth, 24 * scale);
			if(arrow.isVisible()){
				stateWidth += scale * 3 + arrow.getWidth();
			}
		}
		float unitsTxtWidth = unitsTxt.isVisible() ? unitsTxt.getTextWidth() : 0;
		
		float offset = 3 * scale;
		float width = getWidth();
		// Example at scale 1, with speed width 20, state width 30 and units width 10 in a view 100
		// wide: left = 100 - (20 + 3 + 30) = 47.
		float left = width - (speedTxtWidth + offset + Math.max(stateWidth, unitsTxtWidth));
		
		TextField field = speedTxt;
		if(field.isVisible()){
			field.setX((float)Math.floor(left));
			field.setY((float)Math.floor(1 * scale));
			left += speedTxt.getTextWidth() + 2 * scale;
		}
		
		if(arrow.isVisible()){
			left += scale;
			arrow.setX((float) Math.floor(left));
			left += scale + arrow.getWidth() + scale;
			arrow.setY((float)Math.floor(1 * scale));			
		}
		
		field = stateTxt;
		float topYStop = 1 * scale;
		
		if(field.isVisible()){
			field.setX((float)Math.floor(left));
			field.setY((float)Math.floor(topYStop));
			topYStop = field.getTextHeight() + 1 * scale;
		}
		
		left = speedTxt.getX() + speedTxt.getTextWidth() + offset;
		
		field = unitsTxt;
		if(field.isVisible()){
			field.setX((float)Math.floor(left));
			field.setY((float)Math.floor(topYStop));
			float h = field.getTextHeight();
		}
		setHeight(24 * scale);

	}

}
