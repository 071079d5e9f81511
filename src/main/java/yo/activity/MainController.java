package yo.activity;

import android.support.annotation.WorkerThread;

import yo.app.App;
import yo.app.PermissionCallback;
import yo.app.view.ads.InterstitialController;
import yo.host.Host;

/**
 * The App of the main screen, owned by MainFragment.
 */
public class MainController extends App {
	private InterstitialController interstitialController;

	public MainController(MainFragment fragment) {
		super(fragment.getActivity(), "main");
		this.fragment = fragment;
	}

	@Override
	public void requestFirstLocationPermission(PermissionCallback callback) {
		((MainFragment) fragment).requestLocationPermission(callback);
	}

	@Override
	public void requestLocationPermission(PermissionCallback callback) {
		((MainFragment) fragment).requestLocationPermission(callback);
	}

	@Override
	@WorkerThread
	protected void loadInBackground() {
	}

	@Override
	public void onSessionEnd() {
	}

	/**
	 * The device was rotated or resized: the GL surface reports the new size to the stage itself, nothing else
	 * depends on the configuration here.
	 */
	public void onConfigurationChanged() {
	}

	/**
	 * The activity went to the background: after a minute there the screen returns to the live time and the
	 * home location.
	 */
	public void pause() {
		if (isPreloading() || getView() == null) return;
		startScreenRefreshTimer();
		startHomeResetTimer();
	}

	/**
	 * Writes the options now, as the process may be killed in the background.
	 */
	public void flush() {
		Host.getInstance().getModel().getOptionsWriter().flush();
	}

	/**
	 * @return null while ads are off
	 */
	public InterstitialController getInterstitialController() {
		if (!Host.getInstance().getModel().getAdManager().isEnabled()) return null;
		if (interstitialController == null) interstitialController = new InterstitialController();
		return interstitialController;
	}
}
