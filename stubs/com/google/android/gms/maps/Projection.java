// Stand-in for play-services-maps com.google.android.gms.maps.Projection (the served maps AAR needs AndroidX).
// Web Mercator arithmetic: a world of 256 * 2^zoom pixels, the camera target at the centre of a
// width x height view. A view not laid out yet (0 x 0) gives all corners at (0,0), as the real map does.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double MAX_LAT = 85.05112878;
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    /**
     * Only target and zoom shape this projection; the real map also applies the camera's bearing
     * and tilt, so a rotated or tilted view there gets other corners.
     */
    Projection(CameraPosition camera, int width, int height) {
        this.width = width;
        this.height = height;
        this.worldSize = 256.0 * Math.pow(2.0, camera.zoom);
        this.centerX = lngToX(camera.target.longitude, worldSize);
        this.centerY = latToY(camera.target.latitude, worldSize);
    }

    static double lngToX(double lng, double worldSize) {
        return (lng + 180.0) / 360.0 * worldSize;
    }

    static double latToY(double lat, double worldSize) {
        double rad = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat)));
        return (1.0 - Math.log(Math.tan(rad) + 1.0 / Math.cos(rad)) / Math.PI) / 2.0 * worldSize;
    }

    public LatLng fromScreenLocation(Point point) {
        double wx = centerX + point.x - width / 2.0;
        double wy = centerY + point.y - height / 2.0;
        wy = Math.max(0, Math.min(worldSize, wy));
        double lng = wx / worldSize * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy / worldSize))));
        return new LatLng(lat, lng);
    }

    public Point toScreenLocation(LatLng location) {
        double wx = lngToX(location.longitude, worldSize);
        double wy = latToY(location.latitude, worldSize);
        return new Point((int) Math.round(wx - centerX + width / 2.0), (int) Math.round(wy - centerY + height / 2.0));
    }

    public VisibleRegion getVisibleRegion() {
        if (width == 0 || height == 0) {
            LatLng zero = new LatLng(0, 0);
            return new VisibleRegion(zero, zero, zero, zero, new LatLngBounds(zero, zero));
        }
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLngBounds bounds = new LatLngBounds(new LatLng(nearLeft.latitude, nearLeft.longitude),
                new LatLng(farRight.latitude, farRight.longitude));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
