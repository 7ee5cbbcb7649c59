package com.peltenix.challa.neon.album;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SpanningLinearLayoutManager extends LinearLayoutManager {
    /**
     * A float, so 191 divides in floating point before rounding; 1000 / 3f is 333.33 and rounds to
     * 333.
     */
    float spanCount;

    public SpanningLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private int getAvailableSpace() {
        return r() - p() - o();
    }

    // Makes every item a square of the available space divided by spanCount.
    private RecyclerView.p setSquareLayoutParams(RecyclerView.p lp) {
        // spanCount must be positive; with 0 the division gives infinity and Math.round returns
        // Integer.MAX_VALUE.
        lp.height = lp.width = Math.round(getAvailableSpace() / spanCount);
        return lp;
    }

    @Override
    public RecyclerView.p a(Context c, AttributeSet attrs) {
        // Each params-producing override goes through setSquareLayoutParams, so every item gets
        // the same square size.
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
