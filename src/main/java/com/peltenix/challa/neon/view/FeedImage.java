/*
 * An image view that is always measured square to its given width. Its drawing is clipped so the
 * top corners are rounded and the bottom corners stay square. The rectangles and path are fields
 * that are reset on each draw, so onDraw allocates no new objects.
 */
package com.peltenix.challa.neon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class FeedImage extends AppCompatImageView {
    private float cornerRadius = 8f;
    private RectF rect = new RectF();
    private RectF rectRoundBottom = new RectF();
    private Path path = new Path();

    public FeedImage(Context context) {
        super(context);
        init();
    }

    public FeedImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FeedImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The 8-unit radius is scaled by scaledDensity on every draw. Example: a scaledDensity of
        // 3 gives a 24 px radius.
        float radius = cornerRadius * getResources().getDisplayMetrics().scaledDensity;

        rect.left = 0;
        rect.top = 0;
        rect.right = getWidth();
        rect.bottom = getHeight();

        // Covers the lower half so only the top corners stay rounded
        rectRoundBottom.left = 0;
        rectRoundBottom.top = getHeight() >> 1;
        rectRoundBottom.right = getWidth();
        rectRoundBottom.bottom = getHeight();

        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // Both shapes go into one path, so the clip is their union. The plain rectangle fills back
        // in the rounded bottom corners.
        path.addRect(rectRoundBottom, Path.Direction.CW);
        // The clip must be set before super.onDraw so that the image is drawn inside it.
        canvas.clipPath(path);

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is ignored. Both dimensions get the width as an exact size, so a width
        // of 300 px gives a 300 × 300 view.
        int squareSize = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        super.onMeasure(squareSize, squareSize);

    }

}
