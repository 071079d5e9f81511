/*
 * Decides whether a download should run now, from the activity tracker's background state and
 * whether the ongoing notification service is running. start() hooks the activity tracker's state
 * listener so that each state change re-dispatches finishSignal, and it also attaches a listener
 * to Host's ongoingSignal. Both need Host.getInstance() and its activity tracker to exist first.
 */
package yo.host;

import rs.lib.event.Event;

/**
 * Handles scheduled download.
 */
public class DownloadScheduler {

    /**
     * Dispatched with null on each activity tracker state change once start() has run.
     */
    public rs.lib.event.Signal finishSignal = new rs.lib.event.Signal();
    private rs.lib.event.EventListener finishListener = new rs.lib.event.EventListener() {
        @Override
        public void onEvent(Event event) {
            finishSignal.dispatch(null);
        }
    };
    /**
     * Ignores every event; it is only attached to Host.ongoingSignal.
     */
    private rs.lib.event.EventListener emptyListener = new rs.lib.event.EventListener() {
        @Override
        public void onEvent(Event event) {

        }
    };

    public void start() {
        Host.getInstance().getActivityTracker().stateListener.addListener(this.finishListener);
        Host.getInstance().ongoingSignal.addListener(this.emptyListener);
    }

    /**
     * Starts from the background check and reads the remote flag only when in the background with
     * the ongoing notification running. Example: background, ongoing running and flag false gives
     * false; with flag true it stays true. Relies on Host's settings, which load() assigns.
     */
    public boolean shouldDownload() {
        RemoteConfigController settings = Host.getInstance().getSettings();
        boolean result = Host.getInstance().getDownloadScheduler().isInBackground();
        if (result && Host.getInstance().isOngoingRunning() && !settings.getRemoteBoolean("schedule_downloads_when_foreground_service_2")) {
            result = false;
        }
        return result;
    }

    public boolean isInBackground() {
        // True when the activity tracker state is STATE_BACKGROUND.
        return Host.getInstance().getActivityTracker().state == ActivityStateTracker.STATE_BACKGROUND;
    }
}
