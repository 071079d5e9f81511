/*
 * Builds a sun sprite from the atlas: a centred half-scale body drawn with the "moon_back"
 * texture, and a centred crown layered above it. The atlas must be set before init; until init
 * succeeds, getBody and getCrown return null.
 */
package yo.lib.yogl.stage.sky.space;

import rs.lib.display.DisplayObject2;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.texture.TextureAtlas;

public class Sun extends DisplayObjectContainer {

	private DisplayObject2 myBody;
	private DisplayObject2 myCrown;

	public TextureAtlas atlas;
	
	public Sun() {
		name = "Sun";
	}

	public void init() {
		if (atlas == null) return;
		
		myBody = new DisplayObject2(atlas.createTextureRegion("moon_back"));
		myBody.setPivotX(myBody.getWidth() / 2);
		myBody.setPivotY(myBody.getHeight() / 2);
		// This half scale multiplies with the scale that SunBox applies to the whole Sun.
		myBody.setScaleX(0.5f);
		myBody.setScaleY(0.5f);
		addChild(myBody);
		
		myCrown = new DisplayObject2(atlas.createTextureRegion("crown"));
		myCrown.setPivotX(myCrown.getWidth() / 2);
		myCrown.setPivotY(myCrown.getHeight() / 2);
		addChild(myCrown);
		
	}

	public DisplayObject2 getBody() {
		return myBody;
	}

	public DisplayObject2 getCrown() {
		return myCrown;
	}
}
