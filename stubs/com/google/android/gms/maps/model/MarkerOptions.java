// Stand-in for play-services-maps com.google.android.gms.maps.model.MarkerOptions (the served maps AAR needs AndroidX).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    float alpha = 1f;
    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
