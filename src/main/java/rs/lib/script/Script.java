/*
 * Base lifecycle for scripts: start marks the script running and calls doStart, and tick forwards
 * the delta to any sub-script and to doTick while playing. finish or cancel end the script,
 * calling onFinishCallback before dispatching onFinishSignal. Subclasses extend it through the do*
 * hooks. runSubScript keeps at most one child; when the child ends, its slot is cleared and an
 * optional one-shot listener runs unless the child was cancelled.
 */
package rs.lib.script;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.Ticker;

public class Script {
	
	public static final String EVENT_FINISH = "finish";
	
	public interface ScriptFinishListener {
		public void onEvent(Script script);
	}
	
	protected boolean myIsCancelled;
	protected boolean myIsRunning;
	protected boolean myStarted;
	protected boolean myIsPlay;
	protected Ticker myTicker;
	protected Script mySubScript;
	private ScriptEvent myTempFinishEvent;
	private float myUin;
	/**
	 * Shared by all instances; each constructor takes the next value as its id.
	 */
	private static float ourCounter;
	private ScriptFinishListener mySubScriptOnFinish;
	public Signal onStartSignal;
	public Signal onFinishSignal;
	public ScriptFinishListener onFinishCallback;
	public Exception constructionStack;
	public Exception startStack;
	public Exception finishStack;
		
	public Script() {
		myIsCancelled = false;
		myIsRunning = false;
		myStarted = false;
		myIsPlay = true;
		myTempFinishEvent = new ScriptEvent(this, EVENT_FINISH);
		myUin = 0f;
		myUin = ourCounter++;
		constructionStack = null;
		startStack = null;
		finishStack = null;
		
		onStartSignal = new Signal();
		onFinishSignal = new Signal();
		
		// Records where the script was created; start and finish record their own call sites the
		// same way.
		constructionStack = new Exception();
	}
  
  public void start() {
	startStack = new Exception();
    // Restarting a running script logs a failure and cancels it first, so its finish handlers fire
    // before the restart.
    if (myIsRunning) {
        Logger.failWith("Script is already running, cancelled.");
        cancel();
    }
    myStarted = true;
    myIsCancelled = false;
    myIsRunning = true;
    onStartSignal.dispatch(myTempFinishEvent);
    doStart();
    if (myTicker != null) {
      myTicker.eventDispatcher.addListener(onTickerTick);
    }
  }
  
  private EventListener onTickerTick = new EventListener() {
	@Override
	public void onEvent(Event event) {
		tick(myTicker.delta);	
	}
  };
  
  public void cancel() {
    if (myIsCancelled) {
    	Logger.logSevere("Script.cancel(), already cancelled, this=" + this);
    	return;
    }
    
    // A script that was never started is marked cancelled and still notifies its callback and
    // signal, but skips doCancel and doFinish.
    if (!myStarted) {
      myIsCancelled = true;
      if (onFinishCallback != null) onFinishCallback.onEvent(this);
      onFinishSignal.dispatch(myTempFinishEvent);
      return;
    }
    if (!myIsRunning) return;
    myIsCancelled = true;
    // The sub-script is cancelled first; doCancel may itself finish this script, hence the second
    // running check before finish.
    if ((mySubScript != null) && (mySubScript.isRunning())) mySubScript.cancel();
    doCancel();
    if (!myIsRunning) return;
    finish();
  }
  
  protected void finish() {
    if (myTicker != null) {
        myTicker.eventDispatcher.removeListener(onTickerTick);
    }
    finishStack = new Exception();
    // Only a running script finishes; any later call just logs.
    if (!myIsRunning) {
      Logger.logSevere("Script.finish(), unexpected call, the script is not running");
      return;
    }
    myIsRunning = false;
    doFinish();
    if (onFinishCallback != null) onFinishCallback.onEvent(this);
    onFinishSignal.dispatch(myTempFinishEvent);
  }
  
  public boolean isRunning() {
    return myIsRunning;
  }
  
  public boolean isCancelled() {
    return myIsCancelled;
  }
  
  public void tick(float delta) {
    if (!myIsPlay) return;
    if (mySubScript != null) {
    	mySubScript.tick(delta);
	}
    doTick(delta);
  }
  
  public void setTicker(Ticker ticker) {
    // The ticker can change only while stopped, because start is where its listener is attached.
    if (myIsRunning) {
      Logger.logSevere("Script is already running, skipped, script=" + this);
      return;
    }
    if (myTicker == ticker) return;
    myTicker = ticker;
  }
  
  public void setPlay(boolean play) {
    if (myIsPlay == play) return;
    myIsPlay = play;
    if (mySubScript != null) mySubScript.setPlay(play);
    doPlay(play);
  }
  
  public boolean isPlay() {
    return myIsPlay;
  }
  
  protected void doPlay(boolean play) {
  }
  
  protected void doStart() {
  }
  
  protected void doCancel() {
  }
  
  protected void doFinish() {
  }
  
  protected void doTick(float delta) {
  }
  
  protected void runSubScript(Script script) {
    runSubScript(script, null);
  }
  
  protected void runSubScript(Script script, ScriptFinishListener onFinish) {
    if (script == null) {
    	Logger.logSevere("Script.runSubScript(), script missing");
    	return;
    }
    if (null != mySubScript) {
        mySubScript.cancel();
        mySubScript = null;
    }
    mySubScriptOnFinish = onFinish;
    mySubScript = script;
    mySubScript.onFinishCallback = handleSubScriptOnFinish;
    mySubScript.start();
    // The child may finish inside start, and its finish callback then nulls mySubScript, so this
    // check avoids calling setPlay on null.
    if (mySubScript == null) return;
    mySubScript.setPlay(isPlay());	
  }

  private ScriptFinishListener handleSubScriptOnFinish = new ScriptFinishListener() {
	@Override
	public void onEvent(Script script) {
	    // The slot and the one-shot listener are cleared before the listener runs, so the listener
	    // may start another sub-script; a cancelled child never reaches it.
	    mySubScript = null;
	    if (mySubScriptOnFinish != null) {
	    	ScriptFinishListener listener = mySubScriptOnFinish;
	    	mySubScriptOnFinish = null;
	        if (script.isCancelled()) return; 
	    	listener.onEvent(script);
	    }
	}
  };
  
  public boolean isStarted() {
    return myStarted;
  }
  
  public boolean isComplete() {
    // True once started and not cancelled; it does not require that finish has run.
    return (isStarted()) && (!isCancelled());
  }
  
  public float getUin() {
    return myUin;
  }
  
  public static class ScriptEvent extends Event {
    public Script script;
    
    public ScriptEvent(Script script, String type) {
      super(type);
      this.script = script;
    }
  }

}
