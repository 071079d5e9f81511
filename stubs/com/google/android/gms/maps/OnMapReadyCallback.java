// Stand-in for play-services-maps com.google.android.gms.maps.OnMapReadyCallback (the served maps AAR needs AndroidX).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
