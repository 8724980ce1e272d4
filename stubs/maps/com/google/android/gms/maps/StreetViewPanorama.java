// Stand-in for Google's maps library, which needs Google Play services on the device and can't be had
// here: it keeps what the app puts on the map and draws no map. Only the members the app calls.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

public class StreetViewPanorama {
    private LatLng position;
    TextView view;

    public void setPosition(LatLng position) {
        this.position = position;
        if (view != null) {
            view.setText("Vista de calle: " + position.latitude + ", " + position.longitude);
        }
    }

    public LatLng getPosition() {
        return position;
    }
}
