// Stand-in for the Maps API's MapFragment: a plain android.app.Fragment (layouts inflate it with
// <fragment android:name="com.google.android.gms.maps.MapFragment" .../>) showing an empty
// FrameLayout; getMapAsync hands over the fragment's one GoogleMap later on the main thread.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    // The fragment's map; created by the first getMapAsync call.
    public GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * No main-thread check; the real call throws off that thread.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(getActivity());
        }
        final GoogleMap theMap = map;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(theMap);
            }
        });
    }
}
