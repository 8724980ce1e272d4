// Stand-in for Google's maps library, which needs Google Play services on the device and can't be had
// here: it keeps what the app puts on the map and draws no map. Only the members the app calls.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new FrameLayout(getActivity());
        map.view.setBackgroundColor(0xFFCFE3C0);
        return map.view;
    }
}
