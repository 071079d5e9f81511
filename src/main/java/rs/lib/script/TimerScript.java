/*
 * Drives a periodic onTimer callback from a DelayTimer rather than a ticker, with the timer
 * ticking only while the script is both running and playing. start and setPlay recompute whether
 * the timer should run. finish stops the timer and detaches the listener before the base finish.
 */
package rs.lib.script;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;

public class TimerScript extends Script {

  protected DelayTimer timer;
  protected long period;
  private EventListener timerHandler;
  
  public TimerScript() {
	  this(33);
  }
  
  public TimerScript(long period) {
    timerHandler = new EventListener() {
		@Override
		public void onEvent(Event event) {
			onTimer(event);
		}
    };
    // The period is scaled by Logger.minScale before it reaches the timer; the default is 33.
    timer = new DelayTimer((long)(period * Logger.minScale));
  }
  
  protected void onTimer(Event event) {
  }
  
  public void start() {
    super.start();
    updateTimer();
    timer.onTick.addListener(timerHandler);
  }
  
  protected void finish() {
    if (!myIsRunning) {
      Logger.logSevere("TimerScript.finish(), unexpected call, the script instanceof not running");
      return;
    }
    timer.stop();
    timer.onTick.removeListener(timerHandler);
    super.finish();
  }
  
  private void updateTimer() {
    boolean shouldRun = (myIsPlay) && (myIsRunning);
    if (shouldRun) {
      timer.start();
    } else {
      timer.stop();
    }
  }
  
  public void setPlay(boolean play) {
    if (myIsPlay == play) return;
    super.setPlay(play);
    updateTimer();
  }
  
  public DelayTimer getTimer() {
    return timer;
  }
  
}
