/*
 * Holds the activity it was created for. showAd only logs a line naming that activity's class;
 * nothing is loaded or displayed.
 */
package com.peltenix.challa.neon;

import android.app.Activity;

import com.peltenix.challa.neon.util.Logger;

/**
 * Stand-in for the interstitial ad shown on the share screen. The ad network's SDK is not served
 * to this build, so there is no ad to load or show: showAd only logs that none was shown.
 */
public class InterstitialAdManager {

    /**
     * Used only for its class name in the log line.
     */
    private final Activity activity;

    public InterstitialAdManager(Activity activity) {
        this.activity = activity;
    }

    public void showAd() {
        Logger.log("no ad SDK in this build; no interstitial shown on " + activity.getClass().getSimpleName());
    }
}
