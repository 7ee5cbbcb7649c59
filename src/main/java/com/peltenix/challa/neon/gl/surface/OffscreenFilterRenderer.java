/*
 * Streams frames from a producer into a GL texture program, can composite a Canvas-drawn overlay
 * through a second SurfaceTexture, and sets the program's colour, gradient and vignette layers for
 * each filter type. A producer draws into the Surface returned by getInputSurface.
 * onFrameAvailable then sets a flag under frameLock, and awaitFrame on the rendering thread waits
 * for that flag, clears it and latches the image with updateTexImage before drawInputTexture hands
 * the texture to the program. configureFilterTexture must run before drawCanvas does anything.
 * release frees the surfaces and clears the references, so it must be the last call.
 */
package com.peltenix.challa.neon.gl.surface;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;
import com.peltenix.challa.neon.effects.BlendMode;
import com.peltenix.challa.neon.effects.FilterType;

/**
 * Acts as its own frame listener, so frame callbacks and rendering calls share the frameLock
 * handshake below.
 */
class OffscreenFilterRenderer implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * The EGL handles start as the NO_* sentinels, and release tears them down only when display
     * differs from EGL_NO_DISPLAY.
     */
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    /**
     * Guards frameAvailable, which is read and written only inside synchronized blocks, so a flag
     * set on the callback thread is visible to the thread in awaitFrame.
     */
    private Object frameLock = new Object();
    private boolean frameAvailable;

    /**
     * inputTexture receives the producer's frames, while filterTexture holds the Canvas overlay
     * and stays null until configureFilterTexture runs.
     */
    private SurfaceTexture inputTexture;
    private SurfaceTexture filterTexture;

    /**
     * Each Surface wraps the SurfaceTexture beside it, and release frees them in pairs.
     */
    private Surface inputSurface;
    private Surface outputSurface;

    private OverlayTextureRender program;

    /**
     * GL objects are created right away, so every later updateTexImage must run on the thread
     * whose GL context owns these textures.
     */
    public OffscreenFilterRenderer() {
        createSurfaces();
    }

    private void createSurfaces() {
        program = new OverlayTextureRender();
        program.initialize();

        // Streams into the texture name the program reports, so frames written to inputSurface
        // become the image that drawFrame uses.
        inputTexture = new SurfaceTexture(program.getTextureId());
        // The listener is set before the Surface exists, so no producer can post a frame that goes
        // unsignalled.
        inputTexture.setOnFrameAvailableListener(this);
        inputSurface = new Surface(inputTexture);
    }
    
    // Blocks until onFrameAvailable signals a new frame, then latches it into the input texture.
    public void awaitFrame() {
        synchronized (frameLock) {
            while (!frameAvailable) {
                try {
                    // Waits at most 10000 ms per attempt, and a return with the flag still clear
                    // raises a RuntimeException rather than waiting again.
                    frameLock.wait(10000);
                    if (!frameAvailable)
                        throw new RuntimeException("Surface frame wait timed out");
                } catch (InterruptedException ie) { throw new RuntimeException(ie); }
            }
            // Consumes exactly one frame per call, which clears the way for the next
            // onFrameAvailable to pass its already-set check.
            frameAvailable = false;
        }

        program.checkGlError("before updateTexImage");
        // Runs outside the lock so the frame callback is not blocked while the image is latched.
        inputTexture.updateTexImage();
    }

    public void configureFilterTexture(float translateX, float translateY, int filterWidth, int filterHeight,
                                       int extLeft, int extTop, int texWidth, int texHeight, int orientation) {
        // Creates a fresh overlay texture and Surface on each call, and the default buffer size
        // makes Canvas frames filterWidth by filterHeight.
        filterTexture = new SurfaceTexture(program.getOverlayTextureId());
        filterTexture.setDefaultBufferSize(filterWidth, filterHeight);
        outputSurface = new Surface(filterTexture);

        // Only the orientation varies here, and the first two arguments are fixed at zero.
        program.setRotation(0, 0, orientation);
        program.setExtents(extLeft, extTop, texWidth, texHeight);
    }

    public void drawInputTexture(int filterIndex) {
        program.drawFrame(inputTexture);
    }

    public void drawCanvas(VideoRenderer.VideoSurface videoSurface, int orientation) {
        if(filterTexture == null) return;

        // A null dirty rect locks the whole buffer.
        Canvas c = outputSurface.lockCanvas(null);
        // CLEAR overwrites alpha as well as colour, which wipes the previous overlay, whereas the
        // default source-over mode with a transparent colour would leave old pixels in place.
        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        videoSurface.draw(c, orientation);

        // The buffer must be posted before updateTexImage, or the latch would pick up an older
        // buffer or none at all.
        outputSurface.unlockCanvasAndPost(c);
        filterTexture.updateTexImage();
    }

    /**
     * The four ints go, in order, to the filter, vignette, white and black intensity setters.
     */
    public void applyFilter(FilterType filterType, int i, int j, int k, int l) {
        // reset runs first, so the intensities and layers below are applied on top of whatever
        // state it leaves.
        program.reset();

        program.setFilterIntensity(i);
        program.setVignetteIntensity(j);
        program.setWhiteIntensity(k);
        program.setBlackIntensity(l);

        // Several filter types share a case and so get identical layers, and where a case adds two
        // layers the colour or gradient layer is added before the vignette.
        switch(filterType){
            case FILTER_OLDBLUE:
            case FILTER_P_GB:
                program.addColorLayer(1712609883, BlendMode.NORMAL);
                break;
            case FILTER_LUNA:
            case FILTER_P_BK:
                program.addColorLayer(1711276032, BlendMode.NORMAL);
                break;
            case FILTER_DAYBREAK:
            case FILTER_P_NV:
                program.addColorLayer(1712469106, BlendMode.NORMAL);
                break;
            case FILTER_SAHARA:
            case FILTER_P_PP:
                program.addColorLayer(1716660841, BlendMode.NORMAL);
                break;

            case FILTER_P_WG1:
                program.addColorLayer(1714369053, BlendMode.NORMAL);
                break;
            case FILTER_P_WG2:
                program.addColorLayer(1718510166, BlendMode.NORMAL);
                break;
            case FILTER_P_BL:
                program.addColorLayer(1715819113, BlendMode.NORMAL);
                break;
            case FILTER_P_CG1:
                program.addColorLayer(1713123138, BlendMode.NORMAL);
                break;

            case FILTER_P_CG2:
            case FILTER_P_OR:
                program.addColorLayer(1724742147, BlendMode.NORMAL);
                break;
            case FILTER_P_BR:
                program.addColorLayer(1720934178, BlendMode.NORMAL);
                break;

            case FILTER_ONEIRISM:
                program.addVignetteLayer(-16777216, 66, BlendMode.OVERLAY);
                break;
            case FILTER_TWIGHLIGHT:
                // Each of the three colour arguments is followed by a position between 0.0 and 1.0
                // in non-decreasing order, and the next float is 0.0f here but 90.0f in the
                // FILTER_W_ cases.
                program.addGradientLayer(-763361, 0.0f, -13160840, 1.0f, -13160840, 1.0f, 0.0f, BlendMode.OVERLAY);
                program.addVignetteLayer(-16777216, 66, BlendMode.NORMAL);
                break;
            case FILTER_TOKYOMOON:
                program.addGradientLayer(-16722689, 0.0f, -16711768, 1.0f, -16711768, 1.0f, 0.0f, BlendMode.OVERLAY);
                program.addVignetteLayer(-16777216, 66, BlendMode.NORMAL);
                break;

            case FILTER_PINKPOOL:
                program.addColorLayer(-34377, BlendMode.SOFTLIGHT);
                program.addVignetteLayer(-10485715, 66, BlendMode.OVERLAY);
                break;
            case FILTER_PURPLISH:
                program.addColorLayer(-6553419, BlendMode.SOFTLIGHT);
                program.addVignetteLayer(-13958095, 66, BlendMode.OVERLAY);
                break;
            case FILTER_HAVANA:
                program.addGradientLayer(-1186211, 0.0f, -960569, 1.0f, -960569, 1.0f, 0.0f, BlendMode.OVERLAY);
                program.addVignetteLayer(-16777216, 66, BlendMode.NORMAL);
                break;

            case FILTER_H_YP:
                program.addGradientLayer(-12205, 0.0f, -3066175, 1.0f, -3066175, 1.0f, 0.0f, BlendMode.SOFTLIGHT);
                break;
            case FILTER_H_GB:
                program.addGradientLayer(-8257625, 0.0f, -11171073, 1.0f, -11171073, 1.0f, 0.0f, BlendMode.SOFTLIGHT);
                break;
            case FILTER_H_PP:
                program.addGradientLayer(-65325, 0.0f, 16743580, 0.5f, -33636, 1.0f, 0.0f, BlendMode.OVERLAY);
                break;
            case FILTER_H_BM:
                program.addGradientLayer(-10074881, 0.0f, 4912619, 0.5f, -867502613, 1.0f, 0.0f, BlendMode.OVERLAY);
                break;
            case FILTER_H_R:
                program.addGradientLayer(16777215, 0.0f, -42920, 0.3f, 16777215, 1.0f, 0.0f, BlendMode.OVERLAY);
                break;
            case FILTER_H_PG:
                program.addGradientLayer(-65325, 0.0f, 52577, 0.5f, -16724639, 1.0f, 0.0f, BlendMode.OVERLAY);
                break;


            case FILTER_V_PK:
                // The second argument is 50 for these vignettes and 66 for the ones above.
                program.addVignetteLayer(-7777170, 50, BlendMode.OVERLAY);
                break;
            case FILTER_V_BK:
                program.addVignetteLayer(-16777216, 50, BlendMode.OVERLAY);
                break;
            case FILTER_V_GB:
            case FILTER_GB:
                program.addVignetteLayer(-12752522, 50, BlendMode.OVERLAY);
                break;
            case FILTER_V_OR:
                program.reset();
                program.addVignetteLayer(-5937386, 50, BlendMode.OVERLAY);
                break;

            case FILTER_W_P:
                program.addGradientLayer(16777215, 0.0f, -47200, 0.3f, 16777215, 1.0f, 90.0f, BlendMode.OVERLAY);
                break;
            case FILTER_W_BM:
                program.addGradientLayer(-11881486, 0.0f, -8852796, 1.0f, -8852796, 1.0f, 90.0f, BlendMode.OVERLAY);
                break;
            case FILTER_W_BV:
                program.addGradientLayer(-11894785, 0.0f, -5944848, 1.0f, -5944848, 1.0f, 90.0f, BlendMode.OVERLAY);
                break;
            case FILTER_W_YP:
                program.addGradientLayer(-1186211, 0.0f, -960569, 1.0f, -960569, 1.0f, 90.0f, BlendMode.OVERLAY);
                break;
            case FILTER_W_YR:
                program.addGradientLayer(-1186211, 0.0f, -967936, 1.0f, -967936, 1.0f, 90.0f, BlendMode.OVERLAY);
                break;

            case FILTER_DBK:
                program.addColorLayer(-9474193, BlendMode.OVERLAY);
                program.addVignetteLayer(-16777216, 50, BlendMode.OVERLAY);
                break;
            case FILTER_OR:
                program.addVignetteLayer(-5937386, 50, BlendMode.OVERLAY);
                break;
            case FILTER_DPP:
                program.addColorLayer(-8232865, BlendMode.OVERLAY);
                program.addVignetteLayer(-16777216, 50, BlendMode.OVERLAY);
                break;
            case FILTER_DID:
                program.addColorLayer(-10523518, BlendMode.OVERLAY);
                program.addVignetteLayer(-16777216, 50, BlendMode.OVERLAY);
                break;
            case FILTER_V_PP:
                program.addVignetteLayer(-13630974, 50, BlendMode.OVERLAY);
                break;
            case FILTER_V_ID:
                program.addVignetteLayer(-16572334, 50, BlendMode.OVERLAY);
                break;

            case FILTER_P1:
                program.addColorLayer(-2843968, BlendMode.SOFTLIGHT);
                program.addVignetteLayer(-7777170, 50, BlendMode.OVERLAY);
                break;
            case FILTER_P2:
                program.addColorLayer(-2843968, BlendMode.OVERLAY);
                program.addVignetteLayer(-7777170, 50, BlendMode.OVERLAY);
                break;
            case FILTER_P3:
                program.addColorLayer(-3497569, BlendMode.SOFTLIGHT);
                program.addVignetteLayer(-7777170, 50, BlendMode.OVERLAY);
                break;

            default:
                // Unlisted types return early, which skips the enable call below and leaves the
                // program with its intensities set but disabled.
                program.setFilterEnabled(false);
                return;
        }

        // Every matched case breaks to this point, so the layers above are in place before the
        // filter is enabled.
        program.setFilterEnabled(true);
    }

    /**
     * Stays valid until release, after which this field is null.
     */
    public Surface getInputSurface() { return inputSurface; }

    public void release() {
        // The surface and context are destroyed before the thread is released and the display is
        // terminated.
        if(display != EGL14.EGL_NO_DISPLAY){
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }

        // The input pair always exists after construction, while the overlay pair exists only if
        // configureFilterTexture ran, and outputSurface being non-null implies filterTexture is
        // too because both are set together.
        inputSurface.release();
        inputTexture.release();
        if (outputSurface != null) {
            outputSurface.release();
            filterTexture.release();
        }

        // Restoring the sentinels makes any later check against EGL_NO_DISPLAY treat the EGL state
        // as gone.
        display = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;

        program = null;
        inputSurface = null;
        inputTexture = null;
        outputSurface = null;
        filterTexture = null;
    }
    
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (frameLock) {
            // A second frame before awaitFrame has consumed the first throws on the callback
            // thread, so the producer must not post faster than frames are awaited.
            if (frameAvailable) throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
            frameAvailable = true;
            // Wakes the thread blocked in awaitFrame so it can recheck the flag.
            frameLock.notifyAll();
        }
    }
}
