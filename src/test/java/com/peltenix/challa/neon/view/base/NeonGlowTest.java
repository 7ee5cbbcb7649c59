package com.peltenix.challa.neon.view.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A neon text glows: its blurred glow spreads well past the letters it lights. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NeonGlowTest {

    private static final int COLOR = Color.rgb(255, 40, 160);

    /** Draws "I" as a template's neon text does; mode 3 is glow and strokes, mode 1 strokes only. */
    private static Bitmap draw(int renderMode) {
        NeonTextView2 view = new NeonTextView2(RuntimeEnvironment.getApplication());
        view.setText("I");
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 160);
        view.setTextColor(COLOR);
        view.setPadding(120, 120, 120, 120);
        view.setNeonRenderMode(renderMode);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static Rect drawnArea(Bitmap bitmap) {
        Rect area = new Rect(bitmap.getWidth(), bitmap.getHeight(), 0, 0);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
                    area.left = Math.min(area.left, x);
                    area.top = Math.min(area.top, y);
                    area.right = Math.max(area.right, x + 1);
                    area.bottom = Math.max(area.bottom, y + 1);
                }
            }
        }
        return area;
    }

    @Test
    public void glowSpreadsInTheTextColourWellBeyondTheLetters() {
        Rect letters = drawnArea(draw(1));
        assertFalse("the letters are drawn", letters.isEmpty());
        Bitmap neon = draw(3);

        // Unblurred, the glow layers reach only a few pixels past the strokes.
        Rect near = new Rect(letters);
        near.inset(-16, -16);
        int glow = 0;
        for (int y = 0; y < neon.getHeight(); y++) {
            for (int x = 0; x < neon.getWidth(); x++) {
                int pixel = neon.getPixel(x, y);
                if (!near.contains(x, y) && Color.alpha(pixel) > 0) {
                    glow++;
                    if (Color.alpha(pixel) >= 16) {
                        assertTrue("glow is tinted like the text", Color.red(pixel) > Color.green(pixel));
                    }
                }
            }
        }
        assertTrue("glow pixels beyond the letters: " + glow, glow > 2000);
    }
}
