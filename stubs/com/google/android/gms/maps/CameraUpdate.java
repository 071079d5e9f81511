// Stand-in for play-services-maps com.google.android.gms.maps.CameraUpdate (the served maps AAR needs AndroidX).
// Holds the camera position a move leads to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
