/*
 * Finishes after a set amount of tick time has elapsed, listening to its own ticker only while
 * both playing and running. start, setPlay and setTicker add the tick listener under that
 * condition, and finish or a pause removes it. Each tick adds the ticker's delta to the elapsed
 * total until it reaches the delay.
 */
package rs.lib.script;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Ticker;

public class DelayScript extends Script {
	
	  private long delay;
	  private long elapsed = 0;
	  private Ticker ticker;
	  private EventListener tickHandler;
	  
	  public DelayScript() {
		  this(1000);
	  }
	  
	  public DelayScript(long delay) {
	    tickHandler = new EventListener() {

			@Override
			public void onEvent(Event event) {
				float delta = ticker.delta;
			    tick(delta);
			};
	    };
	    this.delay = delay;
	    if (delay == -1) {
	      throw new Error("delay is -1");
	    }
	  }
	  
	  protected void doStart() {
	    elapsed = 0;
	    if (myIsPlay) 
	    	if (ticker != null) 
	    		ticker.eventDispatcher.addListener(tickHandler);
	  }
	  
	  protected void doFinish() {
	    if (ticker != null) ticker.eventDispatcher.removeListener(tickHandler);
	  }
	  
	  public void setPlay(boolean play) {
	    if (this.myIsPlay == play) return;
	    super.setPlay(play);
	    if (play) {
	      if (myIsRunning) 
	    	  if (ticker != null) 
	    		  ticker.eventDispatcher.addListener(tickHandler);
	    } else if (ticker != null) ticker.eventDispatcher.removeListener(tickHandler);
	  }

	  protected void doTick(float delta) {
	    elapsed += delta;
	    // With a delay of 1000 and ticks of 400, elapsed reaches 1200 on the third tick, and the
	    // script finishes then.
	    if (elapsed >= delay) finish();
	  }
	  
	  public void setDelay(long value) {
	    if (myIsRunning) {
	      throw new Error("DelayScript, script is running");
	    }
	    // Stores the given value scaled by Logger.minScale, and only while the script is stopped.
	    delay = (long)(value * Logger.minScale);
	  }
	  
	  @Override
	  public void setTicker(Ticker ticker) {
	    this.ticker = ticker;
	    if (this.myIsPlay && this.myIsRunning)
	    	this.ticker.eventDispatcher.addListener(tickHandler);
	  }
	
}
