/*
 * Task that asks a GeoLocationMonitor for the current LocationInfo. If the monitor already has
 * one, the task finishes at once; otherwise it registers with the monitor, starts a timeout timer
 * and waits for onLocationDetectionFinish to supply the result or an error. On finish it stops the
 * timer and unregisters from the monitor, but only on the path where it registered.
 */
package yo.lib.model.location.geo;

import android.location.Location;
import android.os.Handler;

import rs.lib.App;
import rs.lib.LoadError;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;
import rs.lib.util.DelayTimer;

import yo.lib.model.location.LocationInfo;

public class GeoLocationRequestTask extends BaseTask {
   public LocationInfo locationInfo;
   /**
    * True when the result came from the monitor right away; doFinish then skips the cleanup, since
    * no timer or registration exists.
    */
   private boolean myIsFastFinish;
   private boolean myIsTestingDelay;
   private GeoLocationMonitor myHost;
   private DelayTimer myTimeoutTimer;
   private EventListener myTimeoutTimerListener = new EventListener() {
      @Override
      public void onEvent(Event e) {
         if(GeoLocationMonitor.TRACE) {
            Logger.log("GeoLocationMonitor.onTimeOut()");
         }

         LoadError error = new LoadError("Error", "timeout");
         GeoLocationRequestTask.this.errorFinish(error);
      }
   };
   /**
    * Time allowed for detection, 10000 ms by default; read when the timer is created, so it must
    * be set before start().
    */
   public long timeoutMs = 10000L;

   public GeoLocationRequestTask(GeoLocationMonitor host) {
      this.myHost = host;
      this.setName("GeoLocationRequestTask()");
   }

   @Override
   protected void doStart() {
      if(App.getInstance().mainThreadController.getThread() != Thread.currentThread()) {
         throw new RuntimeException("Not a main thread");
      } else {
         if(GeoLocationMonitor.TRACE) {
            Logger.log("LocationRequestTask.doStart()");
         }

         // Handler() binds to the main thread's looper here, so the zero delay defers
         // performAfterStart to a later message instead of running it inside start().
         if(this.myIsTestingDelay) {
            (new Handler()).postDelayed(new Runnable() {
               @Override
               public void run() {
                  GeoLocationRequestTask.this.performAfterStart();
               }
            }, 0L);
         } else {
            this.performAfterStart();
         }

      }
   }

   private void performAfterStart() {
      if(this.myHost.getLocationInfo() != null) {
         this.locationInfo = this.myHost.getLocationInfo();
         this.myIsFastFinish = true;
         this.done();
      } else {
         // Started before the monitor is notified, so the timeout applies even if detection never
         // reports back and ends the task with a "timeout" LoadError.
         this.myTimeoutTimer = new DelayTimer(this.timeoutMs, 1);
         this.myTimeoutTimer.onTick.addListener(this.myTimeoutTimerListener);
         this.myTimeoutTimer.start();
         this.myHost.onLocationRequestTaskStart(this);
      }

   }

   @Override
   protected void doFinish(TaskEvent event) {
      super.doFinish(event);
      // Only the waiting path created a timer and registered with the host, so only it must undo
      // both; the host then recomputes watching without this task.
      if(!this.myIsFastFinish) {
         if(this.myTimeoutTimer != null) {
            this.myTimeoutTimer.onTick.removeListener(this.myTimeoutTimerListener);
            this.myTimeoutTimer.stop();
            this.myTimeoutTimer = null;
         }

         this.myHost.onLocationRequestTaskFinish(this);
      }

   }

   public void onLocationCoordinatesReceived(Location location) {
      if(GeoLocationMonitor.TRACE) {
         Logger.log("LocationRequestTask.onLocationUpdate()");
         Logger.log("location: " + (location == null?"null":location.getLatitude() + ", " + location.getLongitude() + ", accuracy=" + location.getAccuracy()));
      }

   }

   /**
    * A non-null error always wins and finishes the task as failed; otherwise the given info, which
    * may be null, becomes the result.
    */
   public void onLocationDetectionFinish(Location location, LocationInfo locationInfo, LoadError error) {
      if(error != null) {
         this.errorFinish(error);
      } else {
         this.locationInfo = locationInfo;
         this.done();
      }

   }

   public void setTestingDelay(boolean testingDelay) {
      this.myIsTestingDelay = testingDelay;
   }
}
