// Stand-in for play-services-maps com.google.android.gms.maps.model.Marker (the served maps AAR needs AndroidX).
// A marker placed on the stand-in map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public float getAlpha() {
        return options.alpha;
    }
}
