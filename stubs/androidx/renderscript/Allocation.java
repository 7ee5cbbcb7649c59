/*
 * Stand-in for androidx.renderscript.Allocation (RenderScript support library).
 * Why: androidx.renderscript is not served here. An allocation here holds one byte of alpha per
 * pixel, read from and written back to an ALPHA_8 bitmap through its ARGB pixel accessors (the
 * alpha channel), which work the same on a device and under Robolectric.
 */
package androidx.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    final int width;
    final int height;
    /** Alpha values 0..255, row by row. */
    final int[] alpha;

    private Allocation(int width, int height) {
        this.width = width;
        this.height = height;
        this.alpha = new int[width * height];
    }

    /** Copies the bitmap's alpha channel into a new allocation of the same size. */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        // rs is ignored, and only each pixel's alpha byte is kept, whatever the bitmap's config.
        // The library's allocation takes its element from that config.
        Allocation allocation = new Allocation(b.getWidth(), b.getHeight());
        int[] pixels = new int[allocation.alpha.length];
        b.getPixels(pixels, 0, allocation.width, 0, 0, allocation.width, allocation.height);
        for (int i = 0; i < pixels.length; i++) {
            allocation.alpha[i] = pixels[i] >>> 24;
        }
        return allocation;
    }

    /** Writes the allocation into the bitmap as alpha (colour channels 0). */
    public void copyTo(Bitmap b) {
        if (b.getWidth() != width || b.getHeight() != height) {
            throw new IllegalArgumentException("Cannot update allocation from bitmap, sizes mismatch");
        }
        int[] pixels = new int[alpha.length];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = alpha[i] << 24;
        }
        b.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void destroy() {
    }
}
