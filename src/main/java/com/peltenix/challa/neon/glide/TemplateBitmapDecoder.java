/*
 * Renders a LayoutTemplate into a square bitmap 50 dp on each side: the template is inflated into
 * a FrameLayout, which is laid out at 720 × 720 and drawn scaled down.
 */
package com.peltenix.challa.neon.glide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.peltenix.challa.neon.layout.LayoutTemplate;
import com.peltenix.challa.neon.util.AppContext;
import com.peltenix.challa.neon.util.AppUtils;

public class TemplateBitmapDecoder implements ResourceTranscoder<LayoutTemplate, Bitmap> {

    @Override
    public Resource<Bitmap> transcode(Resource<LayoutTemplate> source, Options options) {
        LayoutTemplate template = source.get();

        FrameLayout layout = new FrameLayout(AppContext.getContext());
        if(template.inflate(AppContext.getContext(), layout) == false){
            // A template that fails to inflate yields a null resource instead of a bitmap.
            return null;
        }

        float reqSize = AppUtils.dipToPx(50.0f);
        Bitmap bitmap = Bitmap.createBitmap((int)reqSize, (int)reqSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Example: if 50 dp is 150 px, the scale is 150 / 720 ≈ 0.208, so the 720-pixel layout
        // exactly fills the 150-pixel bitmap.
        float sizeScale = reqSize / 720.0f;
        canvas.scale(sizeScale, sizeScale);

        layout.layout(0, 0, 720, 720);
        layout.draw(canvas);

        return new SimpleResource<Bitmap>(bitmap);
    }

}
