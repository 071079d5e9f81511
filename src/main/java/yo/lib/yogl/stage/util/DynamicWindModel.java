/*
 * Turns the stage model's weather into a fluctuating wind speed by feeding a
 * DynamicWindSpeedGenerator and passing its changes on through onChange. Attaching a stage model
 * subscribes to its change signal, and each full or weather delta calls update. update reads the
 * 2D wind speed and the gust speed and sets the generator's radius, interpolation functor and base
 * value. dispose detaches the generator listener and then the stage model listener.
 */
package yo.lib.yogl.stage.util;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;

import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class DynamicWindModel {
	private YoStageModel myStageModel;
	private DynamicWindSpeedGenerator myGenerator;
	
	
	public DynamicWindModel () {
		myGenerator = new DynamicWindSpeedGenerator();
		// The tick delay becomes 1000/5 = 200 ms times Logger.minScale, and the current
		// interpolation segment restarts.
		myGenerator.setFps(5);
		myGenerator.onChange.addListener(onWindGeneratorChange);
	}
	
	public void dispose() {
		if(myGenerator == null) {
			Logger.logSevere("DynamicWindModel.dispose(), myGenerator instanceof null, skipped");
			return;
		}
		myGenerator.onChange.removeListener(onWindGeneratorChange);
		myGenerator.dispose();
		myGenerator = null;
		
		if (myStageModel == null) return;
		myStageModel.onChange.removeListener(onStageModelChange);
		myStageModel = null;
		
	}

	
	public void setStageModel (YoStageModel stageModel) {
		// A second non-null model is rejected, so switching models means passing null first.
		if(myStageModel != null && stageModel != null) {
			Logger.logSevere("DynamicWindModel, stageModel is already set");
			return;
		}
		if (myStageModel == stageModel) return;
		if (myStageModel != null) {
			myStageModel.onChange.removeListener(onStageModelChange);
		}
		myStageModel = stageModel;
		if (myStageModel != null) {
			myStageModel.onChange.addListener(onStageModelChange);
		}
		
		if(myStageModel == null) return;
		// Runs at once so the generator reflects the current weather without waiting for a change
		// event.
		update();
	}
	
	private void update () {
		if (myStageModel == null) return;
		float windSpeed = myStageModel.getWindSpeed2d();
		// NaN counts as calm, because setBaseValue refuses NaN.
		if (Float.isNaN(windSpeed)) windSpeed = 0;
		float gustSpeed = myStageModel.momentModel.weather.wind.gustsSpeed.getValue();
		if (Float.isNaN(gustSpeed)) gustSpeed = 0;
		
		// Without gusts the spread is 20% of the wind speed, so wind 10 gives radius 2; a gust of
		// 15 raises it to 15 - 10 = 5.
		float hiDelta = Math.abs(windSpeed * 0.2f);  
		// adjust to gust
		if (Math.abs(gustSpeed) > Math.abs(windSpeed))
			hiDelta = Math.abs(gustSpeed) - Math.abs(windSpeed);
		

		float acceleration = Math.abs(windSpeed / 1f); 
		// With velocity 0 the displacement is a*t*t/2, so wind 4 moves the value 2 units in the
		// first second of a segment.
		float velocity = acceleration * 0f;
		
		DynamicWindSpeedGenerator.InterpolationFunctor f = new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(velocity, acceleration);
		
		myGenerator.setRadius(hiDelta);
		myGenerator.setInterpolationFunctor(f);
		myGenerator.setBaseValue(windSpeed);
		
		
		
	}
	
	public float getSpeed () {
		return myGenerator.getValue();
	}
	
	public void setPlay (boolean play) {
		myGenerator.setPlay(play);
	}
	
	public boolean getPlay () {
		return myGenerator.isPlay();
	}
	
	///////////////////////////////////
	// stage model
	
	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			final ObjectEvent e = (ObjectEvent) event;
			// Events that arrive after dispose or detachment are ignored.
			if(myStageModel == null) return; // we have been disposed
			YoStageModelDelta delta = (YoStageModelDelta)e.payload;
			if(delta.all || delta.weather) {
				update();
			}
		}
	};
	
	
	////////////////////////
	// wind generator
	private EventListener onWindGeneratorChange  = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The event carries a null payload; listeners read the new value through getSpeed.
			onChange.dispatch(null);
		}
	};
	
	
	public Signal onChange = new Signal();
}
