package com.peltenix.challa.neon.album;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SpanningGridLayoutManager extends GridLayoutManager {
    public SpanningGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public SpanningGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Every layout-params override below sizes items from this value, so all items get the same
     * size.
     */
    private int getAvailableSpace() {
        return r() - p() - o();
    }

    // Makes every item a square one span wide.
    private RecyclerView.p setSquareLayoutParams(RecyclerView.p lp) {
        // Width and height get one value, so items are square; with 1080 available and M()
        // returning 3, both are 360.
        lp.height = lp.width = Math.round(getAvailableSpace() / M());
        return lp;
    }

    @Override
    public RecyclerView.p a(Context c, AttributeSet attrs) {
        // Every params-producing override goes through setSquareLayoutParams, so no item skips the
        // square sizing.
        return setSquareLayoutParams(super.a(c, attrs));
    }

    @Override
    public RecyclerView.p a(ViewGroup.LayoutParams lp) {
        return setSquareLayoutParams(super.a(lp));
    }

    @Override
    public boolean a(RecyclerView.p lp) {
        return super.a(lp);
    }

    @Override
    public RecyclerView.p c() {
        return setSquareLayoutParams(super.c());
    }
}
