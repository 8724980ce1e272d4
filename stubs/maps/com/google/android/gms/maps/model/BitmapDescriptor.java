// Stand-in for Google's maps library, which needs Google Play services on the device and can't be had
// here: it keeps what the app puts on the map and draws no map. Only the members the app calls.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
