/*
 * Draws one rounded bar per page of the attached ViewPager and highlights the selected one. The
 * page count is read from the adapter at measure and draw time, while the selected page is tracked
 * by a page-change listener that setViewPager adds. Before that call, or while the pager has no
 * adapter, the view draws nothing and measures to its padding alone.
 */
package com.peltenix.challa.neon.view.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Page indicator for a ViewPager: one short rounded bar per page, centred in the view, with the
 * current page's bar in full white and the others dimmed. It follows page changes.
 */
public class BarIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private final float barWidth;
    private final float barHeight;
    private final float barGap;
    private ViewPager viewPager;
    private int currentPage = 0;

    public BarIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        // Sizes in dp, converted once: at density 2 a bar is 32 by 6 px with 12 px gaps.
        barWidth = 16 * density;
        barHeight = 3 * density;
        barGap = 6 * density;
        paint.setStyle(Paint.Style.FILL);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        currentPage = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                invalidate();
            }
        });
        // requestLayout, because the page count changes the measured width.
        requestLayout();
        invalidate();
    }

    /**
     * Read on every draw, so an adapter set or changed later still counts.
     */
    private int getPageCount() {
        if (viewPager == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Three pages at density 1 want 3*16 + 2*6 = 60 px plus padding; with zero pages max keeps
        // the gap count from going negative.
        int width = (int) Math.ceil(count * barWidth + Math.max(0, count - 1) * barGap)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(barHeight) + getPaddingTop() + getPaddingBottom();
        // resolveSize lets an exact or smaller size from the parent win over the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float total = count * barWidth + (count - 1) * barGap;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The row is centred inside the padding; in a view narrower than the row, left falls below
        // the padding and the row spills equally on both sides.
        float left = getPaddingLeft() + (contentWidth - total) / 2f;
        float top = getPaddingTop() + (contentHeight - barHeight) / 2f;
        // Half the height as radius makes the bar ends fully round.
        float radius = barHeight / 2f;
        for (int i = 0; i < count; i++) {
            // Non-selected bars are white with a lower alpha.
            paint.setColor(i == currentPage ? Color.WHITE : 0x66FFFFFF);
            float x = left + i * (barWidth + barGap);
            bar.set(x, top, x + barWidth, top + barHeight);
            canvas.drawRoundRect(bar, radius, radius, paint);
        }
    }
}
