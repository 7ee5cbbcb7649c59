/*
 * A LinearLayoutManager that gives every item a square size, equal to the available width divided
 * by spanCount. The three generateLayoutParams paths all pass through setSquareLayoutParams, so
 * views inflated against the RecyclerView and views given default or converted params are sized
 * the same way.
 */
package com.peltenix.challa.neon.album;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SpanningLinearLayoutManager extends LinearLayoutManager {
    /**
     * A float, so the division is done in floating point before rounding; 1000 / 3f is 333.33 and rounds to
     * 333.
     */
    float spanCount;

    /**
     * Only this four-argument constructor is declared, the form RecyclerView uses when a layout
     * manager is named in XML.
     */
    public SpanningLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private int getAvailableSpace() {
        return getWidth() - getPaddingRight() - getPaddingLeft();
    }

    // Makes every item a square of the available space divided by spanCount.
    private RecyclerView.LayoutParams setSquareLayoutParams(RecyclerView.LayoutParams lp) {
        lp.height = lp.width = Math.round(getAvailableSpace() / spanCount);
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
     * Defers to LinearLayoutManager, so existing params it accepts keep their earlier size.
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
