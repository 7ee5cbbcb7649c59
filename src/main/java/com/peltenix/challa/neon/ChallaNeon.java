package com.peltenix.challa.neon;

import android.app.Application;
import android.content.Context;

import com.peltenix.challa.neon.util.NeonInit;
import com.peltenix.challa.neon.util.NeonLog;

import h.a.a.i_2;

public class ChallaNeon extends Application {

    private void checkCpuSupport(final Context context) {
        if (!(i_2.a(context).a())) {
            NeonLog.log("Android cpu not supported!");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The CPU check only logs and never stops startup, so NeonInit always runs after it.
        checkCpuSupport(this);
        NeonInit.init(this);
    }
}
