// Stand-in for Google's maps library, which needs Google Play services on the device and can't be had
// here: it keeps what the app puts on the map and draws no map. Only the members the app calls.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportStreetViewPanoramaFragment extends Fragment {
    private final StreetViewPanorama panorama = new StreetViewPanorama();

    public StreetViewPanorama getStreetViewPanorama() {
        return panorama;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        panorama.view = new TextView(getActivity());
        panorama.view.setGravity(Gravity.CENTER);
        panorama.view.setBackgroundColor(0xFF37474F);
        panorama.view.setTextColor(0xFFFFFFFF);
        return panorama.view;
    }
}
