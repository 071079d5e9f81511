/*
 * Fires onSpawn after a random delay while there are fewer units than expected. The count setters
 * re-run validate at once, while setAverageUnitLife only marks the delay stale until the next
 * schedule or count change. Each delay averages the unit life divided by the expected count: a
 * life of 1000 with 4 expected gives 250, drawn from 125 to 375, unless fixedDelay overrides it.
 * onSpawn fires once per delay, and the next delay starts only through schedule or a setter.
 */
package yo.lib.yogl.town.street;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.script.DelayScript;
import rs.lib.script.Script.ScriptEvent;
import rs.lib.time.Ticker;
import rs.lib.util.RandomUtil;

public class UnitSpawnController {

	private DelayScript myDelayScript;
	private EventListener onDelay = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			DelayScript script = (DelayScript) ((ScriptEvent)event).script;
			// A cancelled delay does not spawn.
			if(script.isCancelled())
				return;
			onSpawn.dispatch(null);
		}
	};
	
	public Signal onSpawn = new Signal();
	
	public long fixedDelay = -1;
	
	private int myExpectedUnitCount = 0;
	private int myUnitCount = 0;
	private float myAverageUnitLife = 1000;
	private boolean myIsInvalid = false;
	private Ticker myTicker;
	
	public UnitSpawnController(Ticker ticker){
		myTicker = ticker;
	}

	public void dispose(){
		if(myDelayScript != null){
			if(myDelayScript.isRunning())
				myDelayScript.cancel();
			myDelayScript = null;
		}
	}
	
	public void setUnitCount(int value){
		
		if(myUnitCount == value)
			return;
		
		myUnitCount = value;
		myIsInvalid = true;
		validate();
	}
	
	public void setExpectedUnitCount(int value){
		
		if(myExpectedUnitCount == value)
			return;
		
		myExpectedUnitCount = value;
		myIsInvalid = true;
		validate();
	}
	
	public void setAverageUnitLife(float value){
		
		if(myAverageUnitLife == value)
			return;
		
		myAverageUnitLife = value;
		myIsInvalid = true;
	}
	
	public void cancel(){
		if(myDelayScript != null && myDelayScript.isRunning())
			myDelayScript.cancel();
	}
	
	public void schedule(){
		validate();
	}
	
	private void validate(){
		
		// A running delay is kept unless something changed; otherwise it is cancelled and
		// replaced.
		if(!myIsInvalid && myDelayScript != null && myDelayScript.isRunning())
			return;
		myIsInvalid = false;
		
		if(myDelayScript == null){
			myDelayScript = new DelayScript(1000);
			myDelayScript.setTicker(myTicker);
			myDelayScript.onFinishSignal.addListener(onDelay);
		}
		
		if(myDelayScript.isRunning())
			myDelayScript.cancel();
		
		// Returns before the division whenever the unit count has reached the expected count, so
		// an expected count of 0 with 0 units never divides.
		boolean play = myUnitCount < myExpectedUnitCount;
		myDelayScript.setPlay(play);
		if(!play)
			return;
		
		float averageDelay = myAverageUnitLife / myExpectedUnitCount;
		long delay = (long)RandomUtil.randomFloat(averageDelay * 0.5f, averageDelay * 1.5f);
		
		if(fixedDelay != -1)
			delay = fixedDelay;
		
		myDelayScript.setDelay(delay);
		myDelayScript.start();

	}
}
