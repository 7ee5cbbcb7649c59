/*
 * Wraps the connectivity check for the older screens, shows a toast when offline and hides the
 * soft keyboard.
 */
package com.peltenix.challa.neon.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.peltenix.challa.challa_neon_iap.R;

/**
 * Network and keyboard helpers of the older screens.
 */
public class NetworkUtil {

    /**
     * Same answer as AppUtils.isNetworkConnected.
     */
    public static boolean isNetworkAvailable(Context context) {
        return AppUtils.isNetworkConnected(context);
    }

    /**
     * Shows msg_check_network_connection when there is no connected network.
     */
    public static void checkNetwork(Activity activity) {
        // Only informs the user; callers still need isNetworkAvailable to decide whether to go on.
        if (!isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.msg_check_network_connection, Toast.LENGTH_SHORT).show();
        }
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view supplies the window token that the keyboard is
            // hidden from.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flag 0 hides the keyboard however it was shown.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
