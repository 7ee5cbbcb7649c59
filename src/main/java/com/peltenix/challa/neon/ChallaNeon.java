package com.peltenix.challa.neon;

import android.app.Application;
import android.content.Context;

import com.peltenix.challa.neon.util.AppContext;
import com.peltenix.challa.neon.util.Logger;

import nl.bravobit.ffmpeg.FFmpeg;

public class ChallaNeon extends Application {

    private void checkCpuSupport(final Context context) {
        if (!(FFmpeg.getInstance(context).isSupported())) {
            Logger.log("Android cpu not supported!");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The CPU check only logs and never stops startup, so AppContext.init always runs after it.
        checkCpuSupport(this);
        AppContext.init(this);
    }
}
