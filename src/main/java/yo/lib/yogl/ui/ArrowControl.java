package yo.lib.yogl.ui;

import rs.lib.display.DisplayObject2;
import rs.lib.ui.button.Control;

public class ArrowControl extends Control {

	private DisplayObject2 myImage;
	
	/**
	 * The hit area is a square as wide as the longer side of the image, so the image can rotate
	 * freely without leaving it.
	 */
	public ArrowControl(DisplayObject2 image)
	{
		myImage = image;
		
		// size the hit area
		float maxSize = Math.max(image.getWidth(), image.getHeight());
		setSize(maxSize, maxSize);
		
		// set pivot to image center
		image.setPivotX((float) Math.floor(image.getWidth() / 2.0f / image.getScaleX()));
		image.setPivotY((float) Math.floor(image.getHeight() / 2.0f / image.getScaleY()));
		// put image in the center of hit area
		image.setX((float) Math.floor(maxSize / 2.0f));
		image.setY((float) Math.floor(maxSize / 2.0f));
		
		// add image to control
		addChild(image);
	}
	
	public void setDirection(float direction)
	{
		// Adds half a turn, so the arrow points opposite to the raw direction value.
		myImage.setRotation((float)(direction + Math.PI));
	}
	
	public DisplayObject2 getImage(){
		return myImage;
	}

}
