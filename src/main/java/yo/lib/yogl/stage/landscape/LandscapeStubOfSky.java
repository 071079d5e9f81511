/*
 * Paints a colored quad with a sky color so it can stand behind the landscape. When the quad joins
 * the stage it subscribes to the landscape's stage model changes and repaints itself; on removal
 * it unsubscribes, so added and removed calls must pair up. Each repaint uses the air color under
 * overcast weather and otherwise the sky model's gradient color at ratio 255.
 */
package yo.lib.yogl.stage.landscape;

import rs.lib.display.ColoredQuad;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.sky.model.SkyModel;

public class LandscapeStubOfSky extends ColoredQuad {
	private EventListener onStageModelChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			updateColor();
			
		}
	};
	private final Landscape myLandscape;

	public LandscapeStubOfSky(Landscape landscape) 
	{
		myLandscape = landscape;
	}

	@Override
	protected void doStageAdded() {
		YoStageModel stage = myLandscape.getStageModel();
		stage.onChange.add(onStageModelChange);
		updateColor();
		
	}
	
	@Override
	protected void doStageRemoved() {
		YoStageModel stage = myLandscape.getStageModel();
		stage.onChange.remove(onStageModelChange);
	}

	private void updateColor() 
	{
		YoStageModel model = myLandscape.getStageModel();
		int color = 0;
		if (model.getWeather().sky.isOvercast()) color = myLandscape.getStageModel().air.airColor;
		else 
		{
			SkyModel skyModel = model.getSkyModel();
			color = skyModel.findGradientColorForRatio(255);
		}
		setColor(color);
		
	}
}
