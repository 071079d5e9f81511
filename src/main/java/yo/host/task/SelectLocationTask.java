/*
 * Composite task that switches the stage to a location and hides the stage while it runs. If
 * LocationInfoCollection already holds the location info, the location is applied during init.
 * Otherwise a download child is added, and the location is applied once that child finishes
 * without error or cancellation. Applying the location adds a weather load when weather may be
 * loaded, plus a landscape load when the wanted landscape differs from the one shown. On finish
 * the stage is shown again unless the task was cancelled, and the loaded landscape is selected
 * unless an error occurred.
 */
package yo.host.task;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.CompositeTask;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskBuilder;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.util.CoreUtil;

import yo.host.Host;
import yo.host.build.HostConfig;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.LandscapeLoadTask;
import yo.lib.yogl.stage.landscape.LandscapeLoadTaskFactory;

/**
 * Landscape will be reloaded if needed right in this task
 * @property landscapeOverrideId landscape id to use immediately at stage within this SelectTAsk.
 * 		null used to use the one set at location
 */
public class SelectLocationTask extends CompositeTask {
	private String landscapeOverrideId;
	private LandscapeLoadTask landscapeTask;
	private YoStage stage;
	private ThreadSwitchTask downloadTask;
	private String locationId;
	private EventListener downloadListener = new EventListener() {

		@Override
		public void onEvent (Event event) {
			handleLoadStartLocationInfoFinish();
		}
		
	};

	public SelectLocationTask (YoStage stage, String id) {
		super();
		this.stage = stage;
		this.locationId = id;
		userCanCancel = true;
		setName("SelectLocationTask, abstractId=" + id);
	}

	@Override
	protected void doInit () {
		super.doInit();
		
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		// The resolved id is used for the cache lookup and for the download request. The
		// unresolved locationId is the value later set on the location.
		final String resolvedId = locationManager.resolveId(locationId);

		LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
		if (info != null) {
			onLocationInfoKnown();
		}
		else {
			// The download is added within doInit, so this task waits for it. It is built on
			// threadController (the main thread) and its finish comes back on this task's thread.
			downloadTask = new ThreadSwitchTask(App.getInstance().threadController, new TaskBuilder() {

				@Override
				public BaseTask build () {
					ServerLocationInfoRequest r = new ServerLocationInfoRequest(resolvedId);
					LocationInfoDownloadTask task = new LocationInfoDownloadTask(r, locationManager);
					task.setName("LocationInfoDownloadTask from SelectLocationTask");
					return task;
				}
			});
			downloadTask.setName("SelectLocationTask.doInit(), threadSwitch");
			downloadTask.onFinishSignal.addListener(downloadListener);
			add(downloadTask, true);
		}
	}

	@Override
	protected void doStart () {
		stage.setVisible(false);
		super.doStart();
	}

	private void handleLoadStartLocationInfoFinish () {
		// On cancel or error no weather or landscape child is added, so the composite finishes
		// with only the download.
		ThreadSwitchTask task = downloadTask;
		downloadTask = null;
		task.onFinishSignal.removeListener(downloadListener);
		if (task.isCancelled()) return;

		if (task.getError() != null) {
			return;
		}

		onLocationInfoKnown();
	}

	private void onLocationInfoKnown () {
		MomentModel mm = stage.getModel().momentModel;
		Location location = mm.location;
		// Runs either inside doInit or when the download finishes, so the children added here join
		// the composite while it is still running.
		location.setId(locationId);
		mm.apply();
		
		boolean gettingWeather = App.getInstance().canLoadWeather();
		if (gettingWeather) {
			WeatherRequest request = location.weather.current.createRequest();
			WeatherLoadTask task = new WeatherLoadTask(request);
			task.setName(task.getName() + " from onLocationInfoKnown.SelectLocationTask");
			// With a two-second timeout and no user retry, a slow or failing weather load ends
			// quickly instead of holding up the switch.
			task.setTimeoutMs(2000);
			task.userCanRetryAfterError = false;
			add(new ThreadSwitchTask(task, "SelectLocationTask.onLocationInfoKnown(), threadSwitch"), true);
		}
		
		landscapeTask = createLandscapeTask();
		if (landscapeTask != null) {
			// The current landscape is closed before its replacement starts loading. The
			// replacement is only selected in doFinish.
			stage.closeLandscape();
			Logger.log("SelectLocationTask.onLocationInfoKnown(), landscapeId=" + landscapeTask.landscapeId + ", myLandscapeLoadTask=" + landscapeTask);
			add(landscapeTask, true);
		}
		

	}
	
	/**
	 * Finds what landscape is actual for the location.
	 * @return null if no landscape load need
	 */
	private LandscapeLoadTask createLandscapeTask () {
		HostConfig config = Host.getInstance().getModel();
		// The override takes precedence over the location's configured landscape. If the result
		// equals the stage's current landscape id, including when both are null, no load is
		// created.
		String landscapeId = landscapeOverrideId;
		if (landscapeId == null) landscapeId = config.getLandscapeIdForLocation(locationId);
		if (CoreUtil.equalsNullSafe(stage.getLandscape().info.getId(), landscapeId)) return null;
		
		
		return LandscapeLoadTaskFactory.build(stage, landscapeId);
	}

	@Override
	protected void doFinish (TaskEvent event) {
		super.doFinish(event);
		// A cancelled switch returns before the stage is shown again. An error shows the stage but
		// selects no new landscape.
		if (isCancelled()) return;
		stage.setVisible(true);
		if (getError() != null) {
			return;
		}
		
		if (landscapeTask != null) {
			stage.selectLandscape(landscapeTask.landscape);
		}
	}

	public String getLocationId () {
		return locationId;
	}
	
	public void setLandscapeOverrideId (String value) {
		landscapeOverrideId = value;
	}

}
