/*
 * Keeps one process-wide Context for utilities that are called without one; getContext returns
 * null until init runs.
 */
package com.peltenix.challa.neon.util;

import android.content.Context;

/**
 * Holds the application context for helpers that are called without one.
 */
public class AppContext {

    private static Context context;

    /**
     * Called once from the Application's onCreate.
     */
    public static void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        // Prefers the application context so that no Activity is held.
        context = (app != null) ? app : ctx;
    }

    public static Context getContext() {
        return context;
    }
}
