/*
 * A single cloud sprite: one textured image inside a container, scaled uniformly from a pseudo-Z
 * depth through its host field's scale rule, with an optional AmelieCloud released on dispose.
 */
package yo.lib.yogl.stage.sky.clouds.classicCloudField;

import rs.lib.display.DisplayObject2;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.TextureRegion;

public class ClassicCumulusCloud extends DisplayObjectContainer {
	private AmelieCloud myAmelieCloud;
	public DisplayObject2 image;
	private float myZ;
	private ClassicCloudField myHost;

	public ClassicCumulusCloud (ClassicCloudField host, TextureRegion cloudTextureRegion) {
		image = new DisplayObject2(cloudTextureRegion);
		image.name = "cloud_body";
		addChild(image);
		myHost = host;
	}

	@Override
	public void doDispose ()
	{
		if (myAmelieCloud != null)
		{
			myAmelieCloud.dispose();
			myAmelieCloud = null;
		}
	}

	public void setPseudoZ (float value)
	{
		// The scale is fixed here, so a later coupleScaleAndZ does not rescale existing clouds.
		float scale = myHost.getScaleForZ(value);
		setScaleX(scale);
		setScaleY(scale);
		myZ = value;
	}

	public float getPseudoZ ()
	{
		return myZ;
	}

	/**
	 * Per-second speed, matching the step tickCloud applies at this depth.
	 */
	public float getSpeed ()
	{
		return myHost.getScaleForZ(myZ) * myHost.getSpeed();
	}

	public void setAmelieCloud (AmelieCloud cloud)
	{
		myAmelieCloud = cloud;
	}

	public AmelieCloud getAmelieCloud ()
	{
		return myAmelieCloud;
	}

	public float getWidth ()
	{
		return image.getWidth() * getScaleX();
	}

	public float getHeight ()
	{
		// Uses scaleX for height too, which matches because setPseudoZ sets both axes equal.
		return image.getHeight() * getScaleX();
	}

	public ClassicCloudField getHost ()
	{
		return myHost;
	}
}
