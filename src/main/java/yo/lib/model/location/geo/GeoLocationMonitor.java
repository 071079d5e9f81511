/*
 * Shared base for geo location monitors: it tracks request tasks that are waiting for a location
 * and a count of callers that want continuous watching. Every change to either calls
 * updateWatching(), where a subclass starts or stops location updates. It also keeps a list of
 * recently resolved location ids, seeded from the last stored location and capped at fifty
 * entries, most recent last.
 */
package yo.lib.model.location.geo;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.event.Signal;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;

abstract public class GeoLocationMonitor {
   public static boolean TRACE = false;
   public static boolean DEBUG_MOCK_LOCATIONS = false;
   public static boolean DEBUG_LOCATION = false;
   public static double debugLatitude;

   public static double debugLongitude;
   public Signal onLastGeoLocationChange = new Signal();
   protected Location myAndroidLocation;
   protected Context myContext;
   protected boolean myIsDisposed;
   protected LocationInfo myLocationInfo = null;
   protected ArrayList<GeoLocationRequestTask> myLocationRequestTasks = new ArrayList();
   protected LocationManager myLocationManager;
   /**
    * Reference count of requestWatching() calls not yet released; updateWatching can use it with
    * the task list to decide whether to watch.
    */
   protected int myWatchingRequestCount = 0;
   /**
    * Ordered oldest first; returned directly by getVisitedLocationIds, so callers see and can
    * change the live list.
    */
   private ArrayList<String> myVisitedLocationIds = new ArrayList();
   private static final int MAX_LAST_LOCATIONS = 50;


   public GeoLocationMonitor(LocationManager locationManager, Context context) {
      this.myLocationManager = locationManager;
      this.myContext = context;
      String lastLocationId = locationManager.getGeoLocationInfo().getLocationId();
      if(lastLocationId != null) {
         this.myVisitedLocationIds.add(lastLocationId);
      }

   }

   /**
    * Called after every change to the request tasks or the watching count.
    */
   protected abstract void updateWatching();

   public void dispose() {
      this.myIsDisposed = true;
   }

   public void onLocationRequestTaskStart(GeoLocationRequestTask task) {
      this.myLocationRequestTasks.add(task);
      this.updateWatching();
   }

   public void onLocationRequestTaskFinish(GeoLocationRequestTask task) {
      this.myLocationRequestTasks.remove(task);
      this.updateWatching();
   }

   public void requestWatching() {
      ++this.myWatchingRequestCount;
      this.updateWatching();
   }

   public void releaseWatching() {
      // An unmatched release is reported and leaves the count at zero instead of going negative.
      if(this.myWatchingRequestCount == 0) {
         Logger.failWith( "myMonitoringRequestCount is 0");
      } else {
         --this.myWatchingRequestCount;
         this.updateWatching();
      }
   }

   protected void doLocationInfoKnown(double lat, double lon, LocationInfo info) {
   }

   /**
    * Moves the id to the end of the visited list. Example: [A, B, C] with B known becomes [A, C,
    * B]; adding a 51st distinct id drops the oldest at index 0.
    */
   public void locationInfoKnown(double lat, double lon, LocationInfo locationInfo) {
      String locationId = locationInfo.getId();
      Logger.log("GeoLocationMnonitor.locationInfoKnown(), add visited location=" + locationId);
      int i = this.myVisitedLocationIds.indexOf(locationId);
      if(i != -1) {
         this.myVisitedLocationIds.remove(i);
      }

      this.myVisitedLocationIds.add(locationId);
      if(this.myVisitedLocationIds.size() > MAX_LAST_LOCATIONS) {
         this.myVisitedLocationIds.remove(0);
      }

      this.doLocationInfoKnown(lat, lon, locationInfo);
   }

   public Location getAndroidLocation() {
      return this.myAndroidLocation;
   }

   public LocationInfo getLocationInfo() {
      return this.myLocationInfo;
   }

   public ArrayList<String> getVisitedLocationIds() {
      return this.myVisitedLocationIds;
   }
}
