/*
 * Reports a rewarded video that never loads or rewards. All state queries return false, and
 * showAd, pause and resume have no effect.
 */
package yo.app.view.ads;

import rs.lib.event.Signal;

/**
 * Owner of a rewarded video ad. Stand-in: there is no ad network here, so every load ends in onAdLoadError
 * and no video is shown or rewarded.
 */
public class RewardedVideoOwner {
	public Signal onRewarded = new Signal();
	public Signal onAdClosed = new Signal();
	public Signal onAdLoaded = new Signal();
	public Signal onAdLoadError = new Signal();

	public boolean isLoaded() {
		return false;
	}

	public boolean isLoading() {
		return false;
	}

	public boolean isRewarded() {
		return false;
	}

	public void load() {
		// The error is dispatched synchronously inside load(), so listeners must be attached to
		// onAdLoadError before calling it.
		onAdLoadError.dispatch(null);
	}

	public void showAd() {
	}

	public void pause() {
	}

	public void resume() {
	}
}
