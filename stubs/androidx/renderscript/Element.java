/*
 * Stand-in for androidx.renderscript.Element (RenderScript support library).
 * Why: androidx.renderscript is not served here. Only A_8 is called: the element of ALPHA_8
 * bitmaps, one unsigned byte of alpha per pixel.
 */
package androidx.renderscript;

public class Element {

    private Element() {
    }

    /** The 8-bit alpha element. */
    public static Element A_8(RenderScript rs) {
        // Ignores rs; this element carries no data type.
        return new Element();
    }
}
