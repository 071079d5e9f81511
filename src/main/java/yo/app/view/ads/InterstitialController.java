/*
 * Accepts requests to show an interstitial ad, and requestShow has no effect.
 */
package yo.app.view.ads;

/**
 * Shows an interstitial ad now and then (after settings, landscape or location changes). Stand-in: no ad
 * network, nothing is shown.
 */
public class InterstitialController {
	public void requestShow() {
	}
}
