/*
 * ImageView subclass whose onDraw only calls the parent; its constructor is protected, so only
 * subclasses or code in this package can create it.
 */
package com.peltenix.challa.neon.view.base;

import android.content.Context;
import android.graphics.Canvas;

import androidx.appcompat.widget.AppCompatImageView;

public class NeonImageView extends AppCompatImageView {

    @Override
    protected void onDraw(Canvas canvas) {


        super.onDraw(canvas);
    }

    protected NeonImageView(Context context) {
        super(context);
    }
}
