/*
 * Stand-in for the map renderer's SupportMapFragment (Google Maps SDK, not a dependency): an
 * androidx Fragment whose view is a plain FrameLayout. getMapAsync hands each callback, on the
 * main looper, the stand-in GoogleMap of the current view once that view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map = new GoogleMap(view);
        for (OnMapReadyCallback callback : waiting)
            deliver(callback);
        waiting.clear();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null)
            deliver(callback);
        else
            waiting.add(callback);
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap current = map;
        mainHandler.post(() -> callback.onMapReady(current));
    }
}
