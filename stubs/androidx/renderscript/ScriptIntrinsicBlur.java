/*
 * Stand-in for androidx.renderscript.ScriptIntrinsicBlur (RenderScript support library).
 * Why: androidx.renderscript is not served here and its native kernels cannot run off-device.
 * This is a real Gaussian blur in Java, done as RenderScript's intrinsic does it: sigma =
 * 0.4 * radius + 0.6, a kernel reaching ceil(radius) pixels each way, one horizontal and one
 * vertical pass, edges clamped. Radius must lie in (0, 25].
 */
package androidx.renderscript;

public class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        // rs and e are ignored, while the library rejects element types its blur does not handle.
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            // Throws IllegalArgumentException, where the library throws its own
            // RSIllegalArgumentException.
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation ain) {
        input = ain;
    }

    /** Blurs the input allocation into aout, which must have the same size. */
    public void forEach(Allocation aout) {
        // Blurs at once on the calling thread, while the library queues the kernel on its context.
        if (input == null) {
            throw new IllegalStateException("No input set");
        }
        if (aout.width != input.width || aout.height != input.height) {
            throw new IllegalArgumentException("Input and output sizes differ");
        }
        int w = input.width;
        int h = input.height;
        float[] kernel = weights(radius);
        int reach = kernel.length / 2;

        float[] rows = new float[w * h];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                float sum = 0;
                for (int k = -reach; k <= reach; k++) {
                    int sx = Math.min(w - 1, Math.max(0, x + k));
                    sum += kernel[k + reach] * input.alpha[row + sx];
                }
                rows[row + x] = sum;
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float sum = 0;
                for (int k = -reach; k <= reach; k++) {
                    int sy = Math.min(h - 1, Math.max(0, y + k));
                    sum += kernel[k + reach] * rows[sy * w + x];
                }
                aout.alpha[y * w + x] = Math.min(255, Math.max(0, Math.round(sum)));
            }
        }
    }

    public void destroy() {
    }

    /** Normalised Gaussian weights for offsets -ceil(r)..ceil(r). */
    private static float[] weights(float radius) {
        float sigma = 0.4f * radius + 0.6f;
        int reach = (int) Math.ceil(radius);
        float[] kernel = new float[reach * 2 + 1];
        float total = 0;
        for (int i = -reach; i <= reach; i++) {
            float v = (float) Math.exp(-(i * i) / (2.0 * sigma * sigma));
            kernel[i + reach] = v;
            total += v;
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= total;
        }
        return kernel;
    }
}
