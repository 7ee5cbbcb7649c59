/*
 * A view that can only be created from code. Its single constructor passes the Context to
 * NeonFrameLayout.
 */
package com.peltenix.challa.neon.view;

import android.content.Context;

import com.peltenix.challa.neon.view.base.NeonFrameLayout;

public class PlainFrame extends NeonFrameLayout {
    public PlainFrame(Context context) {
        super(context);
    }

}
