/*
 * Stand-in for the crop view library's BitmapLoadUtils (naver imagecropview,
 * com.naver.android.helloyako.imagecrop.util.BitmapLoadUtils; the project names it
 * cropper.util).
 * Why: that library is not served here. Decodes an image file no larger than reqWidth x
 * reqHeight, turned upright by its EXIF orientation: a power-of-two sampled decode, and with
 * exactFit the sampled image is then scaled to fill the bounds as far as its aspect allows
 * (never enlarged past its own size). Null when the file cannot be decoded.
 */
package cropper.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class BitmapLoadUtils {

    public static Bitmap decode(String path, int reqWidth, int reqHeight, boolean exactFit) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int exif = exifOrientation(path);
        Matrix orientation = orientationMatrix(exif);
        boolean swapped = swapsSides(exif);
        // Bounds apply to the upright image; the file is stored before rotation.
        int boundW = swapped ? reqHeight : reqWidth;
        int boundH = swapped ? reqWidth : reqHeight;
        int w = options.outWidth;
        int h = options.outHeight;

        float scale = Math.min(1f, Math.min((float) boundW / w, (float) boundH / h));
        int targetW = Math.max(1, Math.round(w * scale));
        int targetH = Math.max(1, Math.round(h * scale));

        int sample = 1;
        if (exactFit) {
            // The largest sample that still leaves at least the target size.
            while (w / (sample * 2) >= targetW && h / (sample * 2) >= targetH) {
                sample *= 2;
            }
        } else {
            // The smallest sample that fits inside the bounds.
            while (w / sample > boundW || h / sample > boundH) {
                sample *= 2;
            }
        }

        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        if (exactFit && (bitmap.getWidth() != targetW || bitmap.getHeight() != targetH)) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetW, targetH, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        if (!orientation.isIdentity()) {
            Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), orientation, true);
            if (upright != bitmap) {
                bitmap.recycle();
            }
            bitmap = upright;
        }
        return bitmap;
    }

    private static int exifOrientation(String path) {
        try {
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    private static boolean swapsSides(int exif) {
        switch (exif) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return true;
            default:
                return false;
        }
    }

    /** The transform that turns the stored image upright. */
    private static Matrix orientationMatrix(int exif) {
        Matrix m = new Matrix();
        switch (exif) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                m.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                m.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                m.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                m.setRotate(90);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                m.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                m.setRotate(-90);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                m.setRotate(-90);
                break;
            default:
                break;
        }
        return m;
    }
}
