/*
 * Draws a circle split into vertical colour bands. onDraw paints into an offscreen ARGB bitmap the
 * size of the padded content area: first a white circle as a mask, then, with SRC_ATOP, one
 * full-height rectangle per colour so colour lands only inside the circle. The bitmap is then
 * copied onto the view canvas. setColors stores the array and calls invalidate to trigger that
 * redraw.
 */
package com.peltenix.challa.neon.view.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class ColorBarView extends View {

    private int colorCount;
    private int[] colors;


    public ColorBarView(Context context ) {
        this(context, null);
    }

    public ColorBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        new Path();
        colorCount = 0;
        colors = null;
    }


    @Override
    protected void onDraw(final Canvas canvas) {

        // Width and height exclude padding; if padding leaves zero or less, Bitmap.createBitmap
        // throws IllegalArgumentException.
        final int w = getWidth() - getPaddingLeft() - getPaddingRight();
        final int h = getHeight() - getPaddingBottom() - getPaddingTop();

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);

        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);          // BG 완전 투명색.

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(Color.WHITE);                   // 원 모양의 clipRange를 만듬.
        // Radius is w/2, so in a view taller than wide the circle leaves blank space above and
        // below.
        bitmapCanvas.drawCircle(w/2, h/2, w/2, paint);

        // SRC_ATOP keeps the destination alpha, so the bands show only where the circle was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        if (colors != null && colorCount > 0) {
            // Band width is w/colorCount rounded to nearest: w=100 with 3 colours gives 33,
            // leaving column 99 empty; with 6 colours it gives 17, and the sixth band runs past
            // 100 and is cut off by the bitmap.
            int rectW = (int)((float)w / colorCount + 0.5F);
            for(int i=0; i<colorCount; i++) {
                paint.setColor(colors[i]);
                bitmapCanvas.drawRect(i*rectW , 0,
                        (i+1)*rectW, h, paint);
            }
        }

        canvas.drawBitmap(bitmap, getPaddingLeft(), getPaddingTop(), null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(View.getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                View.getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }


    public void setColors(int[] colors) {
        // A null array throws here; the array is stored by reference, so later edits to it appear
        // on the next redraw.
        colorCount = colors.length;
        this.colors = colors;
        invalidate();
    }

}
