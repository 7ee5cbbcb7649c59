/*
 * Shows the device's photos and videos in a three-column grid inside a fragment. onCreateView
 * inflates the layout and attaches the RecyclerView, onResume fills it from LocalMediaQuery when
 * it isn't loaded, and onStop empties it again, with adapterLoaded recording which of these ran
 * last.
 */
package com.peltenix.challa.neon.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peltenix.challa.challa_neon_iap.R;

import java.util.ArrayList;

public class AlbumFragment extends Fragment {
    View rootView;
    private AlbumAdapter adapter;
    boolean adapterLoaded = false;

    RecyclerView recyclerView;

    /**
     * Runs before any adapter exists, so the RecyclerView first gets a null adapter and a plain
     * grid layout manager; reloadAlbum replaces both.
     */
    private void setupRecyclerView() {
        recyclerView = rootView.findViewById(R.id.album_recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop() clears the items and resets adapterLoaded, so every onResume() after an
        // onStop() reloads from MediaStore.
        if(adapterLoaded == false || adapter == null)
            reloadAlbum();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(adapter != null) {
            adapter.setItems(null);
            adapterLoaded = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.tab_my_album, container, false);
        setupRecyclerView();
        return rootView;
    }

    public void reloadAlbum() {
        // The query runs on the calling thread, which from onResume is the main thread, and may
        // return null, which the adapter treats as an empty list.
        ArrayList<AlbumItem> items = LocalMediaQuery.loadAlbumItems(getContext());
        if(adapter == null) {
            adapter = new AlbumAdapter(getActivity(), items);
            // Requires onCreateView(...) to have run first, because recyclerView is only set there.
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new SpanningGridLayoutManager(getContext(), 3));
        } else {
            adapter.setItems(items);
        }
        adapterLoaded = true;
    }
}
