/*
 * Sets up process-wide services when the app starts and releases memory when the system asks for
 * it. onCreate warms the Glide request manager, checks whether FFmpeg can run on this CPU,
 * registers an AppsFlyer conversion listener and starts tracking, then initializes AppContext and
 * creates the FontManager singleton. onLowMemory clears Glide's memory cache and the AppUtils
 * caches, while onTrimMemory passes the trim level to Glide and clears the same caches.
 */
package com.peltenix.challa.neon;

import android.app.Application;
import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.peltenix.challa.neon.fonts.FontManager;
import com.peltenix.challa.neon.glide.GlideRequests;
import com.peltenix.challa.neon.util.AppContext;
import com.peltenix.challa.neon.util.AppUtils;
import com.peltenix.challa.neon.util.Logger;

import nl.bravobit.ffmpeg.FFmpeg;

import java.util.Map;

public class ChallaApp extends Application {


    /**
     * Registers a listener whose success callbacks walk each attribute of the received map; the
     * two failure callbacks do nothing.
     */
    private void initAppsFlyer() {
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    String log= "attribute: "+attrName+ " = "+ conversionData.get(attrName);
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    String log= "attribute: "+ attrName+ " = "+ conversionData.get(attrName);
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
            }

        };

        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionDataListener, getApplicationContext());
        // Tracking starts after init has registered the key and the listener on the shared
        // instance.
        AppsFlyerLib.getInstance().startTracking(this);
    }

    private void checkCpuSupport(Context context) {
        // An unsupported CPU is only logged, and startup continues.
        boolean isSupported = FFmpeg.getInstance(context).isSupported();
        if (!isSupported) {
            Logger.log("Android cpu not supported!");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        GlideRequests.get(this);

        checkCpuSupport(this);

        initAppsFlyer();

        AppContext.init(this);

        FontManager.getInstance();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Low memory drops Glide's whole memory cache, whereas onTrimMemory below lets Glide trim
        // according to the level it receives.
        GlideRequests.get(this).clearMemory();
        AppUtils.clearCaches();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        GlideRequests.get(this).trimMemory(level);
        AppUtils.clearCaches();
    }
}
