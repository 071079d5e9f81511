// Stand-in for play-services-maps com.google.android.gms.maps.model.LatLngBounds (the served maps AAR needs AndroidX).
// A real value class: contains() checks the latitude span and the longitude span, which may cross the 180th meridian.
package com.google.android.gms.maps.model;

/**
 * equals and hashCode are not overridden here, so two bounds match only by identity; the real
 * class compares both corners.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        boolean inLat = southwest.latitude <= point.latitude && point.latitude <= northeast.latitude;
        double w = southwest.longitude;
        double e = northeast.longitude;
        double lng = point.longitude;
        boolean inLng = w <= e ? (w <= lng && lng <= e) : (w <= lng || lng <= e);
        return inLat && inLng;
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }
}
