/*
 * Lays out a RecyclerView grid in which every item is a square one column wide. Layout params can
 * be generated from XML attributes, from other params or as defaults. Each time, their width and
 * height are set to the available width divided by the span count.
 */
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
     * Width minus left and right padding. Before the RecyclerView is measured, getWidth() is 0, so
     * params made then get a size of 0 or less.
     */
    private int getAvailableSpace() {
        return getWidth() - getPaddingRight() - getPaddingLeft();
    }

    // Makes every item a square one span wide.
    private RecyclerView.LayoutParams setSquareLayoutParams(RecyclerView.LayoutParams lp) {
        // Width and height get one value, so items are square; with 1080 available and
        // getSpanCount() returning 3, both are 360.
        lp.height = lp.width = Math.round(getAvailableSpace() / getSpanCount());
        return lp;
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return setSquareLayoutParams(super.generateLayoutParams(c, attrs));
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return setSquareLayoutParams(super.generateLayoutParams(lp));
    }

    /**
     * Defers to GridLayoutManager, so params it already accepts are reused without being resized.
     */
    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return super.checkLayoutParams(lp);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return setSquareLayoutParams(super.generateDefaultLayoutParams());
    }
}
