/*
 * Writes a LayoutTemplate to the given cache file as a PNG thumbnail rather than as template data.
 * It uses the same 50 dp render of a 720 × 720 layout as TemplateBitmapDecoder. It returns true
 * only after the PNG bytes have been written to the file.
 */
package com.peltenix.challa.neon.glide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;
import com.peltenix.challa.neon.layout.LayoutTemplate;
import com.peltenix.challa.neon.util.AppContext;
import com.peltenix.challa.neon.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class TemplateThumbnailEncoder implements ResourceEncoder<LayoutTemplate> {


    @Override
    public EncodeStrategy getEncodeStrategy(Options options) {
        return EncodeStrategy.SOURCE;
    }

    @Override
    public boolean encode(Resource<LayoutTemplate> data, File file, Options options) {
        try {
            LayoutTemplate template = data.get();
            FrameLayout layout = new FrameLayout(AppContext.getContext());
            if(template.inflate(AppContext.getContext(), layout) == false){
                // Returning false tells Glide that nothing was written for this template.
                return false;
            }

            float reqSize = AppUtils.dipToPx(50.0f);
            Bitmap bitmap = Bitmap.createBitmap((int)reqSize, (int)reqSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            float sizeScale = reqSize / 720.0f;
            canvas.scale(sizeScale, sizeScale);


            layout.layout(0, 0, 720, 720);
            layout.draw(canvas);

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            // The quality value is ignored for PNG, which is lossless. Compressing into memory
            // first leaves the file untouched until the whole bitmap is encoded.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            // The bitmap is recycled as soon as its bytes are in the buffer, since only the PNG
            // bytes are needed after this.
            bitmap.recycle();


            try (FileOutputStream out = new FileOutputStream(file)) {
                os.writeTo(out);
            }


            return true;
        } catch (Exception e) {
            // Any exception, including one raised while writing the file, returns false; a write
            // that stops midway can leave a partial file behind.
            e.printStackTrace();
            return false;
        }
    }

}
