/*
 * Holds the current and forecast weather of one location and merges their events into its own.
 * Loads started by either part are wrapped in ThreadSwitchTask objects and gathered, on the
 * location's thread controller, into one CompositeTask that is announced once through onNewTask
 * when it starts. Changes in either part are recorded as flags in a pending LocationWeatherDelta
 * and sent to onChange listeners by apply(). After dispose() the location is null, so runnables
 * posted earlier return without acting.
 */
package yo.lib.model.location.weather;

import android.support.annotation.UiThread;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.task.CompositeTask;
import rs.lib.task.BaseTask;
import rs.lib.task.NewTaskEvent;
import rs.lib.task.ThreadSwitchTask;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDelta;

public class LocationWeather extends EventDispatcher  {

	public CurrentWeather current;
	public ForecastWeather forecast;
    public Location location;
    /**
     * Both task-launch listeners pass the child's new task into the shared composite load task.
     */
    private EventListener onCurrentTaskLaunch = new EventListener() {

        @Override
        public void onEvent(Event e) {
            NewTaskEvent event = (NewTaskEvent)e;
            handleWeatherLoadTaskLaunch(event.getTask());
        }
    };

    /**
     * A change in the current weather marks the delta and dispatches it at once through apply().
     */
    private EventListener onCurrentChange = new EventListener() {

        @Override
        public void onEvent(Event e) {
            requestDelta().current = true;
            apply();
        }
    };

    private EventListener onForecastTaskLaunch = new EventListener() {

        @Override
        public void onEvent(Event e) {
            NewTaskEvent event = (NewTaskEvent)e;
            handleWeatherLoadTaskLaunch(event.getTask());
        }
    };

    private EventListener onForecastChange = new EventListener() {

        @Override
        public void onEvent(Event e) {
            requestDelta().forecast = true;
            apply();
        }
    };

    /**
     * Added once per composite task; clearing the reference on the location's thread lets the next
     * launched load start a new composite.
     */
    private EventListener onWeatherLoadFinish = new EventListener() {

        @Override
        public void onEvent(Event e) {
              if (location == null) {
                  return;
              }

              location.getThreadController().post(new Runnable() {
                  @Override
                  public void run() {

                      myWeatherTask = null;

                  }
              });

        }
    };
	/**
	 * Non-null only while a composite load collects or runs child tasks; read by getWeatherTask().
	 */
	private CompositeTask myWeatherTask = null;
	
	public LocationWeather(Location location) {
        super();

		this.location = location;
        current = new CurrentWeather(location);
        current.onNewTask.addListener(onCurrentTaskLaunch);
        current.onChange.addListener(onCurrentChange);

        forecast = new ForecastWeather(location);
        forecast.onNewTask.addListener(onForecastTaskLaunch);
        forecast.onChange.addListener(onForecastChange);

        onChange = new Signal();
        onNewTask = new Signal();
	}

    public void dispose() {

        // Listeners are removed before the children are disposed, so no late event from them
        // reaches this object.
        current.onNewTask.removeListener(onCurrentTaskLaunch);
        current.onChange.removeListener(onCurrentChange);

        current.dispose();
        current = null;

        forecast.onNewTask.removeListener(onForecastTaskLaunch);
        forecast.onChange.removeListener(onForecastChange);
        forecast.dispose();
        forecast = null;

        // Clearing location makes any runnable that was already posted return early.
        location = null;
    }
	
	public void onLocationSwitch() {

		current.onLocationChange();
		forecast.onLocationChange();
        // Only marks the delta; onChange listeners see it on the next apply().
        requestDelta().all = true;
	}

	public void onLocationInfoChange(LocationInfoDelta infoDelta) {

		// A delta whose landscape flag is set returns here whatever its other flags are, leaving
		// the weather untouched.
		if (infoDelta.landscape) return;

        current.onLocationChange();
        forecast.onLocationChange();
        requestDelta().all = true;
	}

    private void handleWeatherLoadTaskLaunch(final BaseTask task) {

        location.getThreadController().post(new Runnable() {
            @Override
            public void run() {

                if (location == null) return;

                ThreadSwitchTask glTask = new ThreadSwitchTask(task, "LocationWeather.handleWeatherLoadTaskLaunch(), glTask");

                // The first launch creates the composite; later launches join it while it still
                // exists.
                if (myWeatherTask == null) {
                    myWeatherTask = new CompositeTask();
                    myWeatherTask.setLabel("Location MomentWeather load");
                    myWeatherTask.setName(myWeatherTask.getLabel());
                    myWeatherTask.onFinishSignal.addOnceListener(onWeatherLoadFinish);
                }

                myWeatherTask.add(glTask, true, null);

                // When the composite is already running, the new child is only added to it and no
                // second NewTaskEvent is sent.
                if (myWeatherTask.isRunning()) return;

                myWeatherTask.start();

                // the task may already have finished and been released during start()
                if (myWeatherTask ==  null) return;

                NewTaskEvent event = new NewTaskEvent(myWeatherTask);
                onNewTask.dispatch(event);
            }
        });

    }

    @UiThread
    public void reload(boolean forceReload) {
        current.reload(forceReload);
        forecast.reload(forceReload);
    }

    public Signal onChange;
    public Signal onNewTask;
    private LocationWeatherDelta myDelta = null;

    /**
     * Created lazily, so several changes made before apply() share one delta.
     */
    public LocationWeatherDelta requestDelta() {
        if (myDelta == null) myDelta = new LocationWeatherDelta();
        return myDelta;
    }

    public void apply() {
        if (myDelta == null) return;

        // The delta is cleared before dispatch, so a listener that calls requestDelta() gets a new
        // delta instead of changing the one being delivered.
        ObjectEvent e = new ObjectEvent("change", myDelta);
        myDelta = null;
        onChange.dispatch(e);
    }

    /**
     * Returns the pending delta, or null when nothing is pending.
     */
    public LocationWeatherDelta getDelta() {
        return myDelta;
    }

    public CompositeTask getWeatherTask() {
        return myWeatherTask;
    }
}
