/*
 * A view that can only be created from code. Its single constructor passes the Context to
 * RotatedFrameLayout.
 */
package com.peltenix.challa.neon.view;

import android.content.Context;

import com.peltenix.challa.neon.view.base.RotatedFrameLayout;

public class ShapeFrame extends RotatedFrameLayout {
    public ShapeFrame (Context context) {
        super (context);
    }
}
