/*
 * Static shortcuts that return Glide's request manager for a fragment, an activity or a context,
 * cast to ChallaRequestManager. Each cast throws ClassCastException unless Glide is set up to
 * create ChallaRequestManager instances.
 */
package com.peltenix.challa.neon.glide;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideRequests  {

    public static Glide get(Context context) {
        return Glide.get(context);
    }

    public static ChallaRequestManager withFragment(Fragment fragment) {
        return (ChallaRequestManager) Glide.with(fragment);
    }

    public static ChallaRequestManager withActivity(FragmentActivity activity) {
        return (ChallaRequestManager) Glide.with(activity);
    }

    public static ChallaRequestManager withApplication(Context context) {
        return (ChallaRequestManager) Glide.with(context);
    }

}
