/*
 * Runs the app under the name "daydream" for YoDreamService. Preloading applies the stored dream
 * volume, background loading does nothing, and both location permission requests report a grant at
 * once through the callback.
 */
package yo.daydream;

import android.support.annotation.WorkerThread;

import yo.app.App;
import yo.app.PermissionCallback;

public class DaydreamAppController extends App {
	
	private YoDreamService service;

	public DaydreamAppController(YoDreamService service) {
		super(service, "daydream");
		this.service = service;
	}

	@Override
	protected void onPreload() {
		float volume = DreamSettings.getVolume();
		getSoundManager().setVolume(volume);
	}

	@Override
	@WorkerThread
	protected void loadInBackground() {
	}

	@Override
	public void requestFirstLocationPermission(PermissionCallback callback) {
		// to the service we have permission
		callback.onResult(true);
	}

	@Override
	public void requestLocationPermission(PermissionCallback callback) {
		// to the service we have permission
		callback.onResult(true);
	}

	@Override
	public void onSessionEnd() {
		// empty
	}
}
