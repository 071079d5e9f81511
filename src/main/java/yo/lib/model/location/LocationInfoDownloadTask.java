/*
 * Downloads one location's JSON description from the world server and merges it into the shared
 * LocationInfoCollection, which is also where landscapes are registered. The constructor must run
 * on the main thread. doInit queues the primary download, and its finish callback validates and
 * keeps the "l" node. That callback may start a second download for the location's city when the
 * city is not cached or its digest has changed. After the composite finishes successfully,
 * doFinish either updates the cached LocationInfo in place or creates a new one. It then flags new
 * or newer landscapes and applies the changes.
 */
package yo.lib.model.location;

import android.net.Uri;
import android.support.annotation.MainThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;
import rs.lib.task.CompositeTask;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;
import rs.lib.util.TextUtil;

import yo.lib.model.server.LandscapeServer;
import yo.lib.model.server.YoServer;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;
import yo.lib.yogl.stage.landscape.LocalLandscapeInfo;

/*
* Downloads location info from server.
 */
public class LocationInfoDownloadTask extends CompositeTask {
    /**
     * Its id or coordinates choose the URL, and its background, force-update and client item
     * settings are copied onto the city request.
     */
    private ServerLocationInfoRequest myRequest;
    private JsonDownloadTask myCityTask;
    private final LocationManager myLocationManager;
    /**
     * Set only when the primary finish callback runs; it is read only for the diagnostic message
     * in doFinish.
     */
    private boolean myOnPrimaryTaskFinishCalled;
    /**
     * The "l" node of the primary response, which carries data from the primary callback to
     * doFinish; it stays null if the primary download failed.
     */
    private JSONObject myPrimaryLocationNode;
    /**
     * Copied onto each child download when that child is created, so it must be set before init.
     */
    public boolean manual = false;

    @MainThread
    public LocationInfoDownloadTask(ServerLocationInfoRequest request, LocationManager locationManager) {
        // Any thread other than the application's main-thread controller makes construction throw.
        if (App.getInstance().mainThreadController.getThread() != Thread.currentThread()) throw new RuntimeException("Not main thread");
        setName("LocationInfoDownloadTask");
        this.myRequest = request;
        myLocationManager = locationManager;
        setLabel("Loading location details...");
    }

    private JsonDownloadTask myPrimaryTask;
    /**
     * Failed downloads are ignored here; a success with null JSON is reported and still passed on,
     * where onPrimaryTaskSuccess throws.
     */
    private BaseTask.FinishListener onPrimaryTaskFinish = new BaseTask.FinishListener() {
        @Override
        public void onFinish(TaskEvent e) {
            JsonDownloadTask task = (JsonDownloadTask) e.getTask();
            myOnPrimaryTaskFinishCalled = true;
            if (!task.isSuccess()) return;
            if (task.getJson() == null) {
                com.crashlytics.android.Crashlytics.setBool("task.isCancelled()", task.isCancelled());
                com.crashlytics.android.Crashlytics.setString("task.getUri()", task.getUrl());
                com.crashlytics.android.Crashlytics.logException(new IllegalStateException("task.getJson() is null, though task is success"));
            }
            onPrimaryTaskSuccess(task.getJson());
        }
    };

    @Override
    protected void doInit() {
        // The primary task is only added as a child here, whereas the city task is started
        // explicitly.
        String url = createUrlRequest(myRequest);
        myPrimaryTask = new JsonDownloadTask(url);
        myPrimaryTask.manual = this.manual;
        myPrimaryTask.userCanRetryAfterError = this.userCanRetryAfterError;
        myPrimaryTask.onFinishCallback = onPrimaryTaskFinish;
        add(myPrimaryTask);
    }

    /**
     * The node must exist and have an id before it is kept. The city is then checked: with no city
     * id nothing more happens, an uncached city is loaded, a missing digest is only logged, and a
     * differing digest triggers a reload (cached "a" against server "b" loads the city).
     */
    private void onPrimaryTaskSuccess(JSONObject json) {
        if (json == null) {
            throw new IllegalStateException("json is null");
        }
        JSONObject node = JsonUtil.getJSONObject(json, "l", false);
        if (node == null) {
            throw new IllegalStateException("locationNode is null, json...\n" + json);
        }

        // normalizeId returns null only for a null or empty id.
        if (LocationUtil.normalizeId(JsonUtil.getString(node, "id")) == null) {
            throw new IllegalStateException("id is null\nlocationNode...\n" + JsonUtil.toStringOrNull(node) + ", json...\n" + json);
        }
        myPrimaryLocationNode = node;


        // check city digest
        String cityId = JsonUtil.getString(node, "city");
        String cityDigest = JsonUtil.getString(node, "e_city_digest");
        if (cityId == null) return;
        LocationInfo cityInfo = LocationInfoCollection.geti().get(cityId);
        if (cityInfo == null) {
            loadCityInfo(cityId);
            return;
        }

        if (cityDigest == null) {
            Logger.analyticsAssertLabeled("LocationInfoDownloadTask.onPrimaryTaskSuccess(), city digest missing", "myRequest=" + myRequest);
            return;
        }
        String infoDigest = cityInfo.getServerInfo().getDigest();
        if (!CoreUtil.equalsNullSafe(infoDigest, cityDigest)) {
            loadCityInfo(cityId);
        }
    }

    /**
     * The city request inherits the parent's flags so that its URL carries the same parameters. It
     * is started at once because the composite may already be running.
     */
    private void loadCityInfo(String cityId) {
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(cityId);
        request.setBackground(myRequest.isBackground());
        request.setForceUpdate(myRequest.isForceUpdate());
        request.clientItem = myRequest.clientItem;
        request.background = myRequest.background;
        String url = createUrlRequest(request);
        myCityTask = new JsonDownloadTask(url);
        myCityTask.manual = this.manual;
        myCityTask.userCanRetryAfterError = this.userCanRetryAfterError;
        myCityTask.onFinishSignal.add(onCityTaskFinish);
        add(myCityTask);
        myCityTask.start();
    }

    /**
     * A cancelled city download cancels this whole task unless it is already cancelled; a plain
     * failure is simply ignored here.
     */
    private EventListener onCityTaskFinish = new EventListener() {
        @Override
        public void onEvent(Event e) {
            JsonDownloadTask task = (JsonDownloadTask) ((TaskEvent) e).getTask();
            if (task.isCancelled()) {
                if (!isCancelled()) cancel();
                return;
            }
            if (!task.isSuccess()) return;
            JSONObject json = task.getJson();
            onCityTaskSuccess(json);
        }
    };

    /**
     * Builds a new LocationInfo from the city's "l" node and puts it into the shared collection.
     */
    private void onCityTaskSuccess(JSONObject json) {
        JSONObject locationNode = JsonUtil.getJSONObject(json, "l", false);
        if (json == null) {
            throw new IllegalStateException("locationNode is null, myCityTask.url=" + myCityTask.getUrl() + ", json...\n" + json);
        }
        ServerLocationInfo serverInfo = new ServerLocationInfo(locationNode);
        LocationInfo info = new LocationInfo(serverInfo);
        LocationInfoCollection.geti().put(info);
    }

    /**
     * The URL starts with the world request base and adds "&detail=full" when the server version
     * is below 2. An id takes precedence over coordinates, and Uri.encode escapes it, so "gn:123"
     * becomes "&id=gn%3A123". A request with neither only logs a severe message and gets no
     * location parameter.
     */
    private static String createUrlRequest(ServerLocationInfoRequest request) {
        StringBuilder sb = YoServer.geti().formatBaseUrlForWorldRequest();
        if (YoServer.geti().version < 2) {
            sb.append("&detail=full");
        }
        String id = request.getId();
        if (id != null) {
            id = Uri.encode(id);
            sb.append("&id=");
            sb.append(id);
        } else if (request.haveCoordinates()) {
            sb.append("&lat=");
            sb.append(LocationManager.formatEarthCoordinate(request.getLatitude()));
            sb.append("&lon=");
            sb.append(LocationManager.formatEarthCoordinate(request.getLongitude()));
        } else {
            Logger.logSevere("poor ServerLocationInfoRequest");
        }

        if (request.isBackground()) sb.append("&background");
        if (request.isForceUpdate()) {
            // A hex timestamp makes each force-update URL distinct.
            String no_cache = TextUtil.timestampHex();
            sb.append("&no_cache=");
            sb.append(no_cache);
        }

        if (request.background) sb.append("&background");
        if (request.clientItem != null) sb.append("&citem=" + request.clientItem);

        return sb.toString();

    }

    @Override
    protected void doFinish(TaskEvent e) {
        // The parent's finish handling runs first, and merging happens only when the whole
        // composite succeeded.
        super.doFinish(e);
        if (!isSuccess()) return;
        JSONObject node = myPrimaryLocationNode;
        // A successful finish without a primary node is treated as a broken invariant and throws
        // with diagnostic state.
        if (node == null) {
            throw new IllegalStateException("myPrimaryLocationNode is null, request=" + myRequest + ", myOnPrimaryTaskFinishCalled=" + myOnPrimaryTaskFinishCalled + ", myPrimaryTask.isSuccess()=" + (myPrimaryTask == null ? "null" : myPrimaryTask.isSuccess()));
        }

        String id = LocationUtil.normalizeId(JsonUtil.getString(node, "id"));
        if (id == null) {
            Logger.logNonFatalDetail("LocationInfoDownloadTask.doFinish(), node.id is null", "request=" + myRequest + ", node...\n" + JsonUtil.toStringOrNull(myPrimaryLocationNode));
            return;
        }
        // An existing entry is updated in place, and its previous landscape items are kept so
        // versions can be compared.
        myInfo = LocationInfoCollection.geti().get(id);

        ServerLocationInfo.LandscapeItem[] oldLandscapeItems = null;
        if (myInfo != null) {
            ServerLocationInfo serverInfo = myInfo.getServerInfo();
            oldLandscapeItems = serverInfo.getLandscapeItems();
            serverInfo.readServerNode(myPrimaryLocationNode);
            // Marks every field as changed before apply.
            myInfo.requestDelta().all = true;
            // a district hands its landscape over to its city if the city has none
            if (serverInfo.isDistrict()) {
                String cityId = serverInfo.getCityId();
                LocationInfo cityInfo = LocationInfoCollection.geti().get(cityId);
                String landscapeId = myInfo.getLandscapeId();
                // Only moves the landscape when the city has none, so a city's own landscape is
                // never overwritten.
                if (landscapeId != null && cityInfo.getLandscapeId() == null) {
                    cityInfo.setLandscapeId(landscapeId);
                    myInfo.setLandscapeId(null);
                }
            }
        } else {
            ServerLocationInfo serverInfo = new ServerLocationInfo(myPrimaryLocationNode);
            myInfo = new LocationInfo(serverInfo);
            LocationInfoCollection.geti().put(myInfo);
        }

        // Listeners hear about local landscape changes only when something was added or flagged
        // for reload.
        if (updateLocationLandscapes(myInfo, oldLandscapeItems)) {
            LandscapeInfoCollection.geti().dispatchLocalInfoChange();
        }
        // The location is applied before the collection.
        myInfo.apply();
        LocationInfoCollection.geti().apply();
    }

    /**
     * For each server landscape item, a reload is pending when there was no old list or when an
     * equal old item has a lower version, for example old version 2 against new 3. Items that were
     * absent from the old list are not marked. Unknown landscapes are created, registered and
     * marked new. Returns whether anything was added or flagged.
     */
    private boolean updateLocationLandscapes(LocationInfo locationInfo, ServerLocationInfo.LandscapeItem[] oldLandscapeItems) {
        ServerLocationInfo.LandscapeItem[] items = locationInfo.getServerInfo().getLandscapeItems();
        // With no items, nothing is touched and false is returned.
        if (items == null) return false;
        LandscapeInfoCollection landscapeCollection = LandscapeInfoCollection.geti();
        List<LandscapeInfo> newInfos = new ArrayList<LandscapeInfo>();
        List<ServerLocationInfo.LandscapeItem> oldItemsList = null;
        if (oldLandscapeItems != null) {
            oldItemsList = Arrays.asList(oldLandscapeItems);
        }

        boolean changed = false;

        for (int i=0;i<items.length;i++) {
            ServerLocationInfo.LandscapeItem item = items[i];
            String id = LandscapeServer.resolvePhotoLandscapeUrl(item.shortId);


            boolean updatePending = false;
            if (oldItemsList == null) {
                updatePending = true;
            } else {
                // Matching relies on LandscapeItem.equals, and the found index reads the original
                // array.
                int oldIndex = oldItemsList.indexOf(item);
                if (oldIndex != -1) {
                    ServerLocationInfo.LandscapeItem oldItem = oldLandscapeItems[oldIndex];
                    updatePending = oldItem.version < item.version;
                }
            }

            LandscapeInfo landscapeInfo = landscapeCollection.get(id);
            LocalLandscapeInfo localInfo;
            if (landscapeInfo == null) {
                landscapeInfo = new LandscapeInfo(Uri.parse(id));
                newInfos.add(landscapeInfo);
                landscapeCollection.put(landscapeInfo);
                localInfo = new LocalLandscapeInfo(id);
                localInfo.setNew(true);
                // New landscapes of the home location are marked as not yet notified.
                if (myLocationManager.resolveHomeId().equals(locationInfo.getId())) {
                    localInfo.setNotified(false);
                }
                landscapeInfo.setLocalInfo(localInfo);
                changed = true;
            } else {
                localInfo = landscapeInfo.getLocalInfo();
                if (localInfo == null) {
                    // TODO: find out cases when that happen, remove this block
                    localInfo = new LocalLandscapeInfo(id);
                    landscapeInfo.setLocalInfo(localInfo);
                }
            }
            if (updatePending) {
                localInfo.setReloadPending(true);
                changed = true;
            }
        }

        return changed;
    }

    public LocationInfo getInfo() {
        return myInfo;
    }

    public ServerLocationInfoRequest getRequest() {
        return myRequest;
    }

    /**
     * Set in doFinish; it stays null before finishing, on failure, or when the node id is missing.
     */
    private LocationInfo myInfo;
}
