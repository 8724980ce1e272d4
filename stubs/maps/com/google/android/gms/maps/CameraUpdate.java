// Stand-in for Google's maps library, which needs Google Play services on the device and can't be had
// here: it keeps what the app puts on the map and draws no map. Only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
