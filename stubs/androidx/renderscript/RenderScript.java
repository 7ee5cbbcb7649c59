/*
 * Stand-in for androidx.renderscript.RenderScript (RenderScript support library).
 * Why: androidx.renderscript is not served here, and its native runtime could not run off-device.
 * This context only carries what NeonTextView and NeonTextView2 use: create(Context) and
 * destroy(). The blur it drives (ScriptIntrinsicBlur) runs in plain Java.
 */
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    /** A context for the Java blur; nothing native is created. */
    public static RenderScript create(Context ctx) {
        return new RenderScript();
    }

    /**
     * Does nothing, while the library's destroy releases the native context.
     */
    public void destroy() {
    }
}
