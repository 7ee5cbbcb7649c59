/*
 * Checks DimensionConverter on three things. It turns dimension strings such as "10dp" into pixels
 * for a given DisplayMetrics, rounding to whole pixels. It takes percentages from a parent's
 * measured width or height. It rejects numbers with no unit or an unknown one.
 */
package com.peltenix.challa.neon.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The unit rules that template layout rests on. */
@RunWith(RobolectricTestRunner.class)
public class DimensionConverterTest {

    private static DisplayMetrics metrics(float density) {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = density;
        metrics.scaledDensity = density;
        // density and scaledDensity are set equal, and xdpi 160 makes one inch equal 160 pixels.
        metrics.xdpi = 160;
        return metrics;
    }

    @Test
    public void convertsEachUnitAndRoundsToWholePixels() {
        // dimensionCache is static; clearing it keeps values computed under another test's metrics
        // out of these checks.
        DimensionConverter.dimensionCache.clear();
        DisplayMetrics metrics = metrics(2f);
        assertEquals(20f, DimensionConverter.toPixels("10dp", metrics), 0f);
        assertEquals(20f, DimensionConverter.toPixels("10DIP", metrics), 0f);
        assertEquals(7f, DimensionConverter.toPixels("7px", metrics), 0f);
        assertEquals(160f, DimensionConverter.toPixels("1in", metrics), 0.01f);
        // 1.25 dp × 2 = 2.5 px, rounded to 3.
        assertEquals(3, DimensionConverter.toPixelInt("1.25dp", metrics));
        assertEquals(1, DimensionConverter.toPixelInt("0.1px", metrics));
        // Any non-zero fraction gives at least one pixel in its sign: 0.1 becomes 1 and -0.1
        // becomes -1, while 0 stays 0.
        assertEquals(-1, DimensionConverter.toPixelInt("-0.1px", metrics));
        assertEquals(0, DimensionConverter.toPixelInt("0dp", metrics));
    }

    @Test
    public void percentagesUseTheParentsMeasuredSize() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // size | EXACTLY builds an exact MeasureSpec, so the parent measures 300 × 100.
        parent.measure(300 | android.view.View.MeasureSpec.EXACTLY, 100 | android.view.View.MeasureSpec.EXACTLY);
        // true selects the width: 50% of 300 is 150. false selects the height: 25% of 100 is 25.
        assertEquals(150, DimensionConverter.toPixelsRelative("50%", metrics(1f), parent, true));
        assertEquals(25, DimensionConverter.toPixelsRelative("25%", metrics(1f), parent, false));
    }

    @Test
    public void rejectsNumbersWithoutAKnownUnit() {
        assertThrows(NumberFormatException.class, () -> DimensionConverter.toPixels("5", metrics(1f)));
        assertThrows(NumberFormatException.class, () -> DimensionConverter.toPixels("5em", metrics(1f)));
    }
}
