/*
 * Shows the loading state of the stage's current landscape content as a message, a progress bar
 * and a retry button, and drives retries after a load error. The constructor and
 * landscapeChangeListener attach four listeners to the current landscape's content task, and each
 * of those events ends in updateView, which rebuilds every widget from the task's state. After an
 * error with network available, deferredCall schedules checkErrorRunnable as an automatic retry.
 * Without network, a connectivity broadcast receiver is registered, and once a connection appears
 * it posts a retry to the stage thread. doDispose detaches the listeners, stops the repeater and
 * unregisters the receiver.
 */
package yo.app.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import rs.lib.App;
import rs.lib.AutoRepeater;
import rs.lib.LoadError;
import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.task.CompositeTask;
import rs.lib.ui.button.Button2;
import rs.lib.ui.button.ContentControl;
import rs.lib.ui.button.LayoutControl;
import rs.lib.view.button.ProgressIndicator;
import rs.lib.ui.button.UiManager;
import rs.lib.flow.VerticalFlowLayout;
import rs.lib.util.CoreUtil;

import yo.lib.YoSession;
import yo.lib.yogl.stage.LandscapeChangeEvent;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.Landscape;

public class LandscapePanel extends ContentControl {
	private Button2 messageLabel;
	private ProgressIndicator progressBar;
	private final Button2 retryButton;
	private YoStage yoStage;
	private Landscape landscape;
	/**
	 * Tracks whether connectivityReceiver is currently registered with the app context; every
	 * register path checks it is false and every unregister path checks it is true, flipping it
	 * first, so the receiver is not registered twice or unregistered while absent.
	 */
	private boolean receiverRegistered;
	/**
	 * Repeater that runs checkErrorRunnable; errorListener schedules it, while the start, finish,
	 * landscape change and retry paths undo or reset it. doDispose stops it and sets it to null.
	 */
	protected AutoRepeater deferredCall;
	/**
	 * When true, updateView keeps the panel invisible even if there is a message to show.
	 */
	protected boolean hidden = false;
	
	public LandscapePanel(YoStage yostage) {
		// The layout is built by a static helper because it must be passed to the superclass
		// constructor before any field is assigned.
		super(new LayoutControl(createStageLayout(yostage.stage)));
		yoStage = yostage;
		this.name = "landscapePanel";
		// Starts hidden; updateView makes it visible only when there is a loading or error
		// message.
		setVisible(false);
		UiManager uiManager = yostage.stage.getUiManager();
		float density = uiManager.qualityScale;

		Button2 messageLabel_ = new Button2();
		messageLabel_.name = "yo-transparent-button";
		messageLabel_.setAlphaStyle("alpha");
		messageLabel_.setColorStyle("color");
		messageLabel_.setInteractive(false);
		messageLabel_.init();
		messageLabel_.ensureLabel().setStyle(uiManager.rootContainer.getFontStyle());
		messageLabel_.setVisible(false);
		getContent().addChild(messageLabel_);
		messageLabel = messageLabel_;
		
		ProgressIndicator temp = new ProgressIndicator();
		
		progressBar = temp;
		temp.setTrackColor(0xffffff);
		temp.setBarColor(0xffffff);
		temp.setBarAlpha(0.8f);
		temp.setTrackAlpha(0.2f);
		// Bar height scales with quality, e.g. 8 * 2 = 16 at a qualityScale of 2.
		temp.setHeight(8 * density);
		getContent().addChild(temp);

		Button2 temp2 = new Button2();
		retryButton = temp2;
		temp2.name = "yo-transparent-button";
		temp2.setAlphaStyle("alpha");
		temp2.setColorStyle("color");
		temp2.init();
		temp2.ensureLabel().setStyle(uiManager.rootContainer.getFontStyle());
		temp2.ensureLabel().setText(RsLocale.get("Retry"));
		temp2.setAlign(Button2.alignRight);
		if (ScreenInfo.isTv) temp2.setFocusable(true);
		temp2.active = true;
		temp2.onClick.add(retryListener);
		temp2.setIcon(YoSession.getCurrent().uiAtlas.createNamedRegion("reload"));
		float pivot = 0 * density;
		temp2.setPivotX(pivot);
		temp2.setPivotY(pivot);
        // Minimum touch area of 44 scaled units, e.g. 66 at a scale of 1.5, which keeps the small
        // icon button easy to hit.
        float spaceSize = 44 * density;
        temp2.minTouchWidth = spaceSize;
        temp2.minTouchHeight = spaceSize;
		temp2.setVisible(false);
		getContent().addChild(temp2);
		
		yoStage.onLandscapeChange.add(landscapeChangeListener);
		
		// The landscape may be null at construction; the content task listeners are then attached
		// only when landscapeChangeListener first fires.
		landscape = yoStage.getLandscape();
		if (landscape != null) {
			CompositeTask contentTask = landscape.getContentTask();
			contentTask.onStartSignal.add(startListener);
			contentTask.onProgressSignal.add(progressListener);
			contentTask.onErrorSignal.add(errorListener);
			contentTask.onFinishSignal.add(finishListener);
		}

		deferredCall = new AutoRepeater(checkErrorRunnable);
		deferredCall.tag = "LandscapePanel, stage=" + yostage.stage.name;
	}
	
	@Override
	public void doDispose() {
		// Removes the same four listeners that the constructor or landscapeChangeListener
		// attached, and releases the landscape's content tasks with the same call used for an old
		// landscape on change.
		yoStage.onLandscapeChange.remove(landscapeChangeListener);
		Landscape landscape = this.landscape;
		if (landscape != null) {
			CompositeTask contentTask = landscape.getContentTask();
			contentTask.onStartSignal.remove(startListener);
			contentTask.onProgressSignal.remove(progressListener);
			contentTask.onErrorSignal.remove(errorListener);
			contentTask.onFinishSignal.remove(finishListener);
			
			if (landscape.haveContentTasks()) landscape.resumeContentTasks(false, true);
		}
		// With landscape cleared, updateView and updateConnectivityListener return early.
		this.landscape = null;
		deferredCall.stop();
		deferredCall = null;
		if (receiverRegistered) {
			receiverRegistered = false;
			App.getInstance().getContext().unregisterReceiver(connectivityReceiver);
		}
		super.doDispose();
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();

		Logger.log("LandscapePanel.doStageAdded()");
		// Refreshing the receiver first means an error that happened while offline gets its
		// connectivity watch before the view is drawn.
		updateConnectivityListener();
		if (landscape == null) {
			updateView();
			return;
		}
		CompositeTask contentTask = landscape.getContentTask();
		LoadError error = contentTask.getError();
		
		// An error on a task that is still running triggers an immediate retry; an error on a
		// stopped task is only logged with its construction stack.
		if(error != null){
			boolean isRunning = contentTask.isRunning();
			if (isRunning) {
				retry(true);
			} else {
				Logger.logWarning("contentTask.getError() != null, but task not running, contentTask.getError()=" + error + "\nerror.constructionStack...\n" + CoreUtil.getStackTraceString(error.constructionStack, true));
			}
		}
		

		updateView();
	}

	/**
	 * Registers the connectivity receiver while the landscape has a load error and the network is unavailable, unregisters it otherwise
	 */
	private void updateConnectivityListener() {
		if (landscape == null) return;
		LoadError error = landscape.getContentTask().getError();
		if (error != null && !App.getInstance().isNetworkAvailable()) {
			if (!receiverRegistered) {
				receiverRegistered = true;
				IntentFilter i = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				App.getInstance().getContext().registerReceiver(connectivityReceiver, i);
			}
		} else {
			if (receiverRegistered) {
				receiverRegistered = false;
				App.getInstance().getContext().unregisterReceiver(connectivityReceiver);
			}
		}
		
	}
	
	/**
	 * Asks ConnectivityManager for the active network. On a connection it unregisters the
	 * receiver, so one recovery triggers one retry, and posts the retry to the stage's thread
	 * controller, because Android delivers the broadcast on the app's main thread.
	 */
	private void retryIfConnected(Context context) {
		ConnectivityManager connection = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo net = connection.getActiveNetworkInfo();
	    boolean connected = net != null && net.isConnected();
	
	    if (connected) {
	    	if (receiverRegistered) {
				receiverRegistered = false;
				App.getInstance().getContext().unregisterReceiver(connectivityReceiver);
			}
	    	stage.getThreadController().post(new Runnable() {
	    		@Override
	    		public void run() {
	    			retry(true);
	    		}
	    	});
		}
	}
	
	private static VerticalFlowLayout createStageLayout(Stage stage) {
		float density = stage.getUiManager().qualityScale;
		VerticalFlowLayout l = new VerticalFlowLayout();
		l.setMainAlignment(5);
		// Padding scales with quality, e.g. 4 * 1.5 = 6.
		l.setPadding(4 * density);
		return l;
	}

	/**
	 * Resumes the content tasks with true as the first argument and the given flag as the second;
	 * manual and event-driven retries pass true, and checkErrorRunnable passes false. Requires a
	 * non-null landscape. The view is refreshed afterwards so the message switches from the error
	 * to loading.
	 */
	private void retry(boolean s) {
		Logger.log("LandscapePanel.retry(), stage.name=" + stage.name);
		landscape.resumeContentTasks(true, s);
        updateView();
	}
	
	private void updateView() {
		if (landscape == null)  {
			return;
		}
        CompositeTask contentTask = landscape.getContentTask();
        Landscape currentLandscape = yoStage.getLandscape();

        float scale = yoStage.stage.getUiManager().qualityScale;
        
        // Keeps the message inside the screen with a 20-unit scaled margin, e.g. 1080 - 20 * 2 =
        // 1040 pixels at scale 2.
        messageLabel.getLabel().setMaxWidth(ScreenInfo.getWidth() - 20 * scale);
        LoadError error = contentTask.getError();
        String baseMessage;
        // The quoted name comes from the manifest of the stage's current landscape and is left out
        // when that landscape has no info.
        String landscapeName = currentLandscape.info == null ? null : currentLandscape.info.getManifest().getName();
        boolean hasMessage = false;
        // An error gives "Landscape \"Name\"" plus the localized error message on a new line, or
        // plus " Error" when the message is empty; a running task gives a loading text; otherwise
        // there is no message and the panel hides.
        if (error != null) {
        	baseMessage = RsLocale.get("Landscape");
        	if (landscapeName != null) baseMessage += " \"" + landscapeName + "\"";
        	if (!TextUtils.isEmpty(error.getMessage())) {
        		baseMessage += "\n" + RsLocale.get(error.getMessage());
        	} else {
        		baseMessage += " " + RsLocale.get("Error");
        	}
        	messageLabel.setText(baseMessage);
        	hasMessage = true;
        } else if (contentTask.isRunning()) {
        	baseMessage = RsLocale.get("Loading landscape...");
        	messageLabel.setText(baseMessage);
        	hasMessage = true;
        }
		messageLabel.setVisible(hasMessage);

        // The bar shows only during a load that has not failed.
        boolean progressVisible = contentTask.isRunning() && error == null;
        progressBar.setVisible(progressVisible);

        // Percent of units done, e.g. 3 of 12 units gives 0.25 * 100 = 25; 0 of 0 gives NaN, which
        // is mapped to 0.
        float value = (float)contentTask.getUnits() / (float)contentTask.getTotalUnits();
        if (Float.isNaN(value)) value = 0;
        value *= 100;
        progressBar.setProgress(value);

        boolean retryVisible = error != null;
        // An error without an error event is treated as inconsistent task state: in test mode it
        // throws, otherwise it is reported to analytics along with the log buffer.
        if (retryVisible && contentTask.getErrorEvent() == null) {
        	String msg = "error=" + error + ", contentTask.isFinished()=" + contentTask.isFinished() + ", landscape=" + landscape + ", error.constructionStack...\n" + CoreUtil.getStackTraceString(error.constructionStack) + "\nlog...\n" + Logger.getLogBuffer();
        	if (Logger.testMode) throw new IllegalStateException("LandscapePanel, contentTask.getErrorEvent() is null, " + msg);
        	Logger.analyticsAssertLabeled("LandscapePanel, contentTask.getErrorEvent() is null" , msg);
        }

        if (!retryVisible) {
        	deferredCall.isTimerRunning();
        }
        
        retryButton.setVisible(retryVisible);

        setVisible(hidden ? false : hasMessage);
        
        // Invalidate before apply so the flow layout re-measures the children whose visibility or
        // text just changed.
        invalidate();
		apply();
	}
	
	/**
	 * A new load has begun, so a pending automatic retry is undone to keep it from firing during
	 * the load.
	 */
	private EventListener startListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Logger.log("LandscapePanel.onContentLoadStart()");
			if (deferredCall.isTimerRunning()) deferredCall.undoRetry();
			updateView();
		}
	};
	
	/**
	 * Run by deferredCall; it does nothing if the error has cleared since scheduling, otherwise it
	 * retries with false as the second flag.
	 */
	private final Runnable checkErrorRunnable = new Runnable() {
		@Override
		public void run() {
			if (landscape.getContentTask().getError() == null) return;
			retry(false);
		}
	};
	
	/**
	 * Updates only the bar, with the same percent formula as updateView, avoiding a full relayout
	 * on each progress step.
	 */
	private final EventListener progressListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) 
		{
			CompositeTask contentTask = landscape.getContentTask();

            float value = (float)contentTask.getUnits() / (float)contentTask.getTotalUnits();
            if (Float.isNaN(value)) value = 0;
            value *= 100;
            progressBar.setProgress(value);			
		}
	};
	
	/**
	 * Re-checks the connectivity receiver first. Here a missing error event always throws, unlike
	 * updateView, which throws only in test mode. With network, an automatic retry is scheduled;
	 * without it, the receiver triggers the retry once a connection appears.
	 */
	private final EventListener errorListener = new EventListener() {
		
		@Override
		public void onEvent(Event event)
		{
			Logger.log("LandscapePanel.onContentLoadError()");
			updateConnectivityListener();
            CompositeTask contentTask = landscape.getContentTask();
            LoadError error = contentTask.getError();
            if (error != null) {
            	if (contentTask.getErrorEvent() == null) {
            		String msg = "contentTask.getErrorEvent() is null, " + 
            				"error=" + error + ", " +
            				"contentTask.isFinished()=" + contentTask.isFinished();
            		throw new IllegalStateException(msg);	
            	}
	            if (App.getInstance().isNetworkAvailable()) {
					deferredCall.scheduleNextRetry();	
	            } 
			}
			updateView();
		}
	};
	
	/**
	 * Must run on the stage's thread unless its controller is disposed. On any finish the repeater
	 * is reset and the receiver dropped; a cancelled task leaves the view unchanged.
	 */
	private final EventListener finishListener = new EventListener() {
		
		@Override
		public void onEvent(Event event)
		{
			Logger.log("LandscapePanel.onContentLoadFinish()");

            CompositeTask contentTask = landscape.getContentTask();
            
            if (!getThreadController().isDisposed() && getThreadController().getThread() != Thread.currentThread()) {
            	throw new IllegalThreadStateException("GL thread expected");
            }
			deferredCall.reset();
            if (receiverRegistered) {
				receiverRegistered = false;
				App.getInstance().getContext().unregisterReceiver(connectivityReceiver);
			}
            if (contentTask.isCancelled()) return;
			updateView();
		}
	};
	
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	        String action = intent.getAction();
	        // Only connectivity broadcasts lead to a retry check.
	        if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
	        	retryIfConnected(context);
	        	return;
	        }
	    }
	};
	
	/**
	 * Moves the four listeners from the old content task to the new one, releases the old
	 * landscape's tasks, resets the repeater, and retries at once if the new task has already
	 * failed. e.newLandscape is dereferenced directly, so it must be non-null.
	 */
	private EventListener landscapeChangeListener = new EventListener() {
		public void onEvent(rs.lib.event.Event event) {
			LandscapeChangeEvent e = (LandscapeChangeEvent)event;
			Landscape oldLandscape = e.oldLandscape;
			if (oldLandscape != null) {
				CompositeTask oldContentTask = oldLandscape.getContentTask();
				oldContentTask.onStartSignal.remove(startListener);
				oldContentTask.onProgressSignal.remove(progressListener);
				oldContentTask.onErrorSignal.remove(errorListener);
				oldContentTask.onFinishSignal.remove(finishListener);
				if (oldLandscape.haveContentTasks()) oldLandscape.resumeContentTasks(false, true);
			}
			
			CompositeTask newContentTask = e.newLandscape.getContentTask();
			newContentTask.onStartSignal.add(startListener);
			newContentTask.onProgressSignal.add(progressListener);
			newContentTask.onErrorSignal.add(errorListener);
			newContentTask.onFinishSignal.add(finishListener);
			
			landscape = e.newLandscape;
			
			Logger.log("LandscapePanel.onLandscapeChange(), newContentTask=" + newContentTask + ", landscape=" + e.newLandscape + ", newContentTask.getError()=" + newContentTask.getError());
			
			deferredCall.reset();
			if (newContentTask.getError() != null) {
				retry(true);
			}
			
			updateView();
		}
	};
	
	/**
	 * A manual retry clears the repeater's schedule before retrying, so an automatic retry does
	 * not follow right after.
	 */
	private EventListener retryListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			deferredCall.reset();
			retry(true);
		}
	};


}
