package com.peltenix.challa.neon;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.glide.GlideRequests;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PagerImageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PagerImageFragment extends Fragment {

    ViewGroup rootView;

    /**
     * Indexed by page, so page must be 0 to 4; any other value makes the lookup in onStart() throw
     * ArrayIndexOutOfBoundsException.
     */
    private int[] imageResIds = {
            R.drawable.step_01_img,
            R.drawable.step_02_img,
            R.drawable.step_03_img,
            R.drawable.step_04_img,
            R.drawable.step_05_img
    };

    private int page;
    private int layout;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static PagerImageFragment newInstance(Context context, String param1, int page, int layout) {
        // The keys "page" and "layout" must match the ones onCreate() reads back from
        // getArguments(); param1 is stored under its own key and is not read here.
        PagerImageFragment fragment = new PagerImageFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putInt("page", page);
        args.putInt("layout", layout);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // rootView is set in onCreateView(...), and the inflated layout must contain R.id.imageView
        // or the Glide target is null.
        ImageView imageView = rootView.findViewById(R.id.imageView);
        GlideRequests.withFragment(this).asBitmap().loadResourceId(imageResIds[page]).into(imageView);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clears the Glide request for this view first and then drops the drawable, so the view
        // holds no image after onStop().
        ImageView imageView = rootView.findViewById(R.id.imageView);
        GlideRequests.withFragment(this).clear(imageView);
        imageView.setImageDrawable(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(layout, container, false);

        // Any click listener makes the root clickable, so taps are taken by this page and do not
        // reach views beneath it.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false reports the long click as not handled.
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement OnFragmentInteractionListener always
        // throws.
        if (context instanceof OnFragmentInteractionListener) {
            OnFragmentInteractionListener listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, page and layout keep their default of 0.
        if (getArguments() != null) {
            page = getArguments().getInt("page");
            layout = getArguments().getInt("layout");
        }
    }

    /**
     * Must be implemented by the context this fragment is attached to.
     */
    public interface OnFragmentInteractionListener {
    }
}
