/*
 * Keeps up to 32 mutable bitmaps, matched by exact width, height and config. obtain removes a
 * match or creates a bitmap, and release adds one back. Both lock the list, so they can be called
 * from several threads.
 */
package com.peltenix.challa.neon.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;

/**
 * Reuses the scratch bitmaps the neon text views draw glyphs into.
 */
public class BitmapPool {

    private static final int MAX_SIZE = 32;

    private static final BitmapPool instance = new BitmapPool();

    private final ArrayList<Bitmap> pool = new ArrayList<>();

    public static BitmapPool getInstance() {
        return instance;
    }

    /**
     * A mutable, transparent bitmap of the given size and config: a released one when the pool
     * has a match, otherwise a new one.
     */
    public Bitmap obtain(int width, int height, Bitmap.Config config) {
        Bitmap bitmap = null;
        synchronized (pool) {
            for (int i = 0; i < pool.size(); i++) {
                Bitmap b = pool.get(i);
                if (b.getWidth() == width && b.getHeight() == height && b.getConfig() == config) {
                    // Removing the bitmap under the lock hands it to one caller only, so the erase
                    // below can run outside the lock.
                    bitmap = pool.remove(i);
                    break;
                }
            }
        }
        if (bitmap == null) {
            return Bitmap.createBitmap(width, height, config);
        }
        // A reused bitmap still holds its last drawing, so it is cleared to match a freshly
        // created one.
        bitmap.eraseColor(Color.TRANSPARENT);
        return bitmap;
    }

    /**
     * Keeps the bitmap for a later obtain; the caller must not use it afterwards. The oldest entry
     * is dropped when the pool is full.
     */
    public void release(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) {
            return;
        }
        synchronized (pool) {
            // A second release of the same bitmap is ignored, so it cannot be handed out twice.
            if (pool.contains(bitmap)) {
                return;
            }
            if (pool.size() >= MAX_SIZE) {
                // Index 0 has been kept longest; it is dropped without recycle.
                pool.remove(0);
            }
            pool.add(bitmap);
        }
    }

    /**
     * Drops every kept bitmap.
     */
    public void clear() {
        synchronized (pool) {
            pool.clear();
        }
    }
}
