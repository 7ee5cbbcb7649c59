/*
 * Image view measured as a square and drawn with rounded top corners. onMeasure gives both
 * dimensions the incoming width as an exact size. onDraw rebuilds a clip path from a rounded
 * rectangle over the whole view plus a plain rectangle over its lower half, so the bottom corners
 * come out square. The image view then draws inside that clip.
 */
package com.peltenix.challa.neon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class FeedImage extends AppCompatImageView {

    /**
     * Corner radius before scaling. onDraw multiplies it by scaledDensity, so at a scaledDensity
     * of 2.0 the corners are 8 × 2 = 16 px.
     */
    private float radius;

    /**
     * The two rectangles and the path are allocated once and reset on every draw, so onDraw
     * creates no new objects.
     */
    private RectF rectBounds;

    private RectF bottomRect;

    private Path clipPath;

    public FeedImage(final Context context) {
        super(context);
        this.radius = 8.0f;
        this.rectBounds = new RectF();
        this.bottomRect = new RectF();
        this.clipPath = new Path();
        init();
    }

    public FeedImage(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.radius = 8.0f;
        this.rectBounds = new RectF();
        this.bottomRect = new RectF();
        this.clipPath = new Path();
        init();
    }

    public FeedImage(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.radius = 8.0f;
        this.rectBounds = new RectF();
        this.bottomRect = new RectF();
        this.clipPath = new Path();
        init();
    }

    private void init() {
    }

    protected void onDraw(final Canvas canvas) {
        final float radiusPx = this.radius * getResources().getDisplayMetrics().scaledDensity;
        this.rectBounds.left = 0.0f;
        this.rectBounds.top = 0.0f;
        this.rectBounds.right = (float)this.getWidth();
        this.rectBounds.bottom = (float)this.getHeight();
        this.bottomRect.left = 0.0f;
        // Half the height by right shift, e.g. 300 gives 150; this rectangle covers the lower half
        // and squares off the bottom corners.
        this.bottomRect.top = (float)(this.getHeight() >> 1);
        this.bottomRect.right = (float)this.getWidth();
        this.bottomRect.bottom = (float)this.getHeight();
        // Round only the top corners: the lower half is covered by a plain rectangle
        this.clipPath.reset();
        this.clipPath.addRoundRect(this.rectBounds, radiusPx, radiusPx, Path.Direction.CW);
        this.clipPath.addRect(this.bottomRect, Path.Direction.CW);
        canvas.clipPath(this.clipPath);
        super.onDraw(canvas);
    }

    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Square view: the height is forced to the exact width
        final int measureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.EXACTLY);
        // A 400 px wide slot therefore yields a 400 × 400 view, whatever height the parent
        // offered.
        super.onMeasure(measureSpec, measureSpec);
    }
}
