/*
 * Groups the horizon and cumulus cloud boxes, adding horizon clouds first. It forwards init only
 * to the cumulus box and gives both boxes its full size on layout.
 */
package yo.lib.yogl.stage.sky.clouds;

import yo.lib.yogl.stage.sky.Sky;
import yo.lib.yogl.stage.sky.SkyPartBox;

public class CloudsBox extends SkyPartBox {
	
	public CumulusCloudsBox cumulusClouds;
	public HorizonCloudsBox horizonClouds;

	public CloudsBox(Sky sky) {
		super(sky);
		
		horizonClouds = new HorizonCloudsBox(sky);
		addChild(horizonClouds);
		
		cumulusClouds = new CumulusCloudsBox(sky);
		addChild(cumulusClouds);
	}
	
	public void init () {
		cumulusClouds.init();
	}

	@Override
	protected void doLayout() {
		cumulusClouds.setSize(myWidth, myHeight);
		horizonClouds.setSize(myWidth, myHeight);
	}

}
