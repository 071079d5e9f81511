// Stand-in for play-services-maps com.google.android.gms.maps.model.BitmapDescriptorFactory (the served maps AAR needs AndroidX).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /**
     * This works before the maps library is initialised, unlike the real factory, which throws
     * until the map has been initialised.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
