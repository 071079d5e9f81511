/*
 * Reports that no ad is ever loaded or loading, and load() and show() have no effect. Callers that
 * check isLoaded before show() therefore never show one.
 */
package yo.app.view.ads;

import rs.lib.event.Signal;

/**
 * Owner of an interstitial ad. Stand-in: there is no ad network here, so an ad never loads and nothing is
 * shown; onClosed is never dispatched.
 */
public class InterstitialOwner {
	public Signal onClosed = new Signal();

	public boolean isLoaded() {
		return false;
	}

	public boolean isLoading() {
		return false;
	}

	public void load() {
	}

	public void show() {
	}
}
