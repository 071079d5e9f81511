// Stand-in for play-services-maps com.google.android.gms.maps.model.BitmapDescriptor (the served maps AAR needs AndroidX).
// Holds the drawable resource id of a marker image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
