/*
 * Renders neon text views under Robolectric's native graphics and checks the resulting pixels.
 * draw sets up a NeonTextView2 for one render mode and passes it to render, which measures, lays
 * out and draws any view into a new bitmap. drawnArea then reduces a bitmap to the bounding box of
 * the pixels a predicate accepts. The tests compare these boxes, or count pixels against them, and
 * the last test checks measured sizes only.
 */
package com.peltenix.challa.neon.view.base;

import static org.junit.Assert.assertEquals;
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

import java.util.function.IntPredicate;

/** Neon text: the glow spreads past the letters, the shadow falls behind them, the flagged characters show. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NeonGlowTest {

    /**
     * Red is far above green (255 against 40), so any pixel tinted by this colour passes the glow
     * test's red-over-green check.
     */
    private static final int COLOR = Color.rgb(255, 40, 160);

    /** Draws "I" as a template's neon text does; mode 3 is glow and strokes, mode 1 strokes only. */
    private static Bitmap draw(int renderMode) {
        NeonTextView2 view = new NeonTextView2(RuntimeEnvironment.getApplication());
        view.setText("I");
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 160);
        view.setTextColor(COLOR);
        // The bitmap's size includes the padding, so the wide padding gives the glow room to
        // spread inside the picture.
        view.setPadding(120, 120, 120, 120);
        view.setNeonRenderMode(renderMode);
        return render(view);
    }

    private static Bitmap render(View view) {
        // The bare UNSPECIFIED mode is a spec of size 0 with no limit, so the view takes the size
        // it asks for. The ARGB_8888 bitmap starts fully transparent.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static Rect drawnArea(Bitmap bitmap, IntPredicate pixel) {
        // The box starts inverted (left at the width, right at 0), so it stays empty when no pixel
        // matches. Each match widens it as a half-open box: a single match at (5, 7) gives 5, 7,
        // 6, 8.
        Rect area = new Rect(bitmap.getWidth(), bitmap.getHeight(), 0, 0);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Fully transparent pixels never count, whatever the predicate says.
                if (Color.alpha(bitmap.getPixel(x, y)) > 0 && pixel.test(bitmap.getPixel(x, y))) {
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
        // Mode 1 draws strokes only, so this box bounds the letter itself.
        Rect letters = drawnArea(draw(1), pixel -> true);
        assertFalse("the letters are drawn", letters.isEmpty());
        Bitmap neon = draw(3);

        // Unblurred, the glow layers reach only a few pixels past the strokes.
        Rect near = new Rect(letters);
        // A negative inset grows the box by 16 pixels on every side.
        near.inset(-16, -16);
        int glow = 0;
        for (int y = 0; y < neon.getHeight(); y++) {
            for (int x = 0; x < neon.getWidth(); x++) {
                int pixel = neon.getPixel(x, y);
                if (!near.contains(x, y) && Color.alpha(pixel) > 0) {
                    glow++;
                    // Faint pixels below alpha 16 are counted but their colour is not checked.
                    if (Color.alpha(pixel) >= 16) {
                        assertTrue("glow is tinted like the text", Color.red(pixel) > Color.green(pixel));
                    }
                }
            }
        }
        assertTrue("glow pixels beyond the letters: " + glow, glow > 2000);
    }

    @Test
    public void onlyTheFlaggedCharacterOfTheSecondLineIsDrawnAcrossAndDown() {
        // A character animation's view of "AB\nCD" that shows C alone.
        NeonTextView2 view = new NeonTextView2(RuntimeEnvironment.getApplication());
        view.setText("AB\nCD");
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 160);
        view.setTextColor(COLOR);
        view.setNeonRenderMode(1);
        // In "AB\nCD" the indices are A 0, B 1, newline 2, C 3, D 4. The first call sets false
        // over the whole text, and the second sets true on C alone.
        view.setCharFlags(false, 0, 5);
        view.setCharFlags(true, 3, 4);
        // render measures and lays out the same view again on each pass, so the change of
        // orientation takes effect before drawing.
        for (boolean vertical : new boolean[]{false, true}) {
            view.setVerticalText(vertical);
            Rect drawn = drawnArea(render(view), pixel -> true);
            // C starts its line; D would start one text size (160) along it.
            assertTrue("vertical " + vertical + ": " + drawn, !drawn.isEmpty() && drawn.right < 160);
        }
    }

    @Test
    public void theShadowFallsAsFarRightAsDownBehindANarrowLetter() {
        NeonTextView view = new NeonTextView(RuntimeEnvironment.getApplication());
        view.setText("I");
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 160);
        view.setTextColor(COLOR);
        // The right padding is 200, against 60 elsewhere, which leaves room for a shadow offset to
        // the right.
        view.setPadding(60, 60, 200, 60);
        Bitmap bitmap = render(view);

        // The letter is drawn light, its shadow black.
        Rect letter = drawnArea(bitmap, pixel -> Color.red(pixel) > 128);
        // Pixels with red from 60 to 128 fall in neither box, so blended edges are left out of
        // both.
        Rect shadow = drawnArea(bitmap, pixel -> Color.red(pixel) < 60);
        assertFalse("the shadow is drawn", shadow.isEmpty());
        // The ints go to the double overload with a tolerance of 2. The shadow must extend past
        // the letter downward as far as it does to the right, within 2 pixels.
        assertEquals(shadow.bottom - letter.bottom, shadow.right - letter.right, 2);
    }

    @Test
    public void verticalTextKeepsWithinTheSizeItIsOffered() {
        NeonTextView view = new NeonTextView(RuntimeEnvironment.getApplication());
        view.setText("HELLO");
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 160);
        view.setVerticalText(true);
        int atMost = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST);

        view.measure(atMost, atMost);

        // Both sizes must be exactly 100: neither above the AT_MOST limit nor below it.
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
