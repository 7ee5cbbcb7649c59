/*
 * Stand-in for the crop view library's CropInfo (naver imagecropview,
 * com.naver.android.helloyako.imagecrop.model.CropInfo; the project names it cropper.model).
 * Why: that library is not served here. The crop frame as a part of the image, in fractions of
 * its width and height, so the same frame can cut any copy of the image whatever its size.
 */
package cropper.model;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class CropInfo {

    private final RectF frame;

    /** frame: left, top, right and bottom as fractions (0..1) of the image's size. */
    public CropInfo(RectF frame) {
        this.frame = new RectF(frame);
    }

    /** The frame's part of the bitmap, as a new bitmap. */
    public Bitmap crop(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int left = clamp(Math.round(frame.left * w), 0, w - 1);
        int top = clamp(Math.round(frame.top * h), 0, h - 1);
        int right = clamp(Math.round(frame.right * w), left + 1, w);
        int bottom = clamp(Math.round(frame.bottom * h), top + 1, h);
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
