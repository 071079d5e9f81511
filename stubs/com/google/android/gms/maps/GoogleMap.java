// Stand-in for play-services-maps com.google.android.gms.maps.GoogleMap (the served maps AAR needs AndroidX).
// Plain host: keeps the camera (moves clamp the zoom and tell the camera listener), markers and tile
// overlays. For each visible overlay it asks the TileProvider for the tiles in view on a tile thread,
// as the real map does, and keeps the answers as the overlay's drawn tiles. No drawing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class GoogleMap {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final SupportMapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final List<TileOverlay> overlays = new CopyOnWriteArrayList<>();
    private final Set<String> pending = ConcurrentHashMap.newKeySet();
    private final ExecutorService tileThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "map-tiles");
            t.setDaemon(true);
            return t;
        }
    });
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraChangeListener cameraChangeListener;
    private float minZoomPreference = MIN_ZOOM;
    private float maxZoomPreference = MAX_ZOOM;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        View view = fragment.getView();
        return new Projection(camera, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight());
    }

    /**
     * Any thread may call this in the stub, but the real GoogleMap throws IllegalStateException
     * when called off the main thread.
     */
    public void moveCamera(CameraUpdate update) {
        CameraPosition p = update.position;
        float zoom = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), p.zoom));
        camera = new CameraPosition(p.target == null ? camera.target : p.target, zoom);
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
        for (TileOverlay overlay : overlays) {
            if (overlay.isVisible()) fetchTiles(overlay);
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setMinZoomPreference(float zoom) {
        minZoomPreference = zoom;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoomPreference = zoom;
    }

    public float getMinZoomLevel() {
        return Math.max(MIN_ZOOM, minZoomPreference);
    }

    public float getMaxZoomLevel() {
        return Math.min(MAX_ZOOM, maxZoomPreference);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        final TileOverlay[] holder = new TileOverlay[1];
        TileOverlay overlay = new TileOverlay(options, new Runnable() {
            @Override
            public void run() {
                fetchTiles(holder[0]);
            }
        });
        holder[0] = overlay;
        overlays.add(overlay);
        if (overlay.isVisible()) fetchTiles(overlay);
        return overlay;
    }

    public void clear() {
        for (TileOverlay overlay : overlays) overlay.remove();
        overlays.clear();
        markers.clear();
    }

    /** Stand-in only: the markers on the map. */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** Stand-in only: the tile overlays on the map. */
    public List<TileOverlay> getTileOverlays() {
        return overlays;
    }

    private void fetchTiles(final TileOverlay overlay) {
        LatLngBounds bounds = getProjection().getVisibleRegion().latLngBounds;
        if (bounds.northeast.equals(bounds.southwest)) return;
        final int z = Math.max(0, (int) camera.zoom);
        int n = 1 << z;
        int x0 = Math.max(0, Math.min(n - 1, (int) Math.floor(Projection.lngToX(bounds.southwest.longitude, n))));
        int x1 = Math.max(0, Math.min(n - 1, (int) Math.floor(Projection.lngToX(bounds.northeast.longitude, n))));
        int y0 = Math.max(0, Math.min(n - 1, (int) Math.floor(Projection.latToY(bounds.northeast.latitude, n))));
        int y1 = Math.max(0, Math.min(n - 1, (int) Math.floor(Projection.latToY(bounds.southwest.latitude, n))));
        final TileProvider provider = overlay.getTileProvider();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                final int tx = x;
                final int ty = y;
                final String key = System.identityHashCode(overlay) + ":" + TileOverlay.key(tx, ty, z);
                if (overlay.getDrawnTile(tx, ty, z) != null || !pending.add(key)) continue;
                tileThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Tile tile = overlay.isRemoved() ? null : provider.getTile(tx, ty, z);
                            if (tile != null && !overlay.isRemoved()) {
                                overlay.getDrawnTiles().put(TileOverlay.key(tx, ty, z), tile);
                            }
                        } finally {
                            pending.remove(key);
                        }
                    }
                });
            }
        }
    }
}
