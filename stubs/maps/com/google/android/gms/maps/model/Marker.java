// Stand-in for Google's maps library, which needs Google Play services on the device and can't be had
// here: it keeps what the app puts on the map and draws no map. Only the members the app calls.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private String title;
    private String snippet;
    public final BitmapDescriptor icon;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void remove() {
        map.markers.remove(this);
    }

    /** Asks the map's InfoWindowAdapter for the window and shows it over the map. */
    public void showInfoWindow() {
        View window = map.infoWindowAdapter.getInfoWindow(this);
        if (window == null) {
            window = map.infoWindowAdapter.getInfoContents(this);
        }
        if (map.view != null) {
            map.view.removeAllViews();
            map.view.addView(window);
        }
    }
}
