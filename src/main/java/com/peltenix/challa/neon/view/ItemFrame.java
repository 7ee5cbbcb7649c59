/*
 * A view that can only be created from code. Its single constructor passes the Context to
 * NeonLinearLayout.
 */
package com.peltenix.challa.neon.view;

import android.content.Context;

import com.peltenix.challa.neon.view.base.NeonLinearLayout;

public class ItemFrame extends NeonLinearLayout {
    public ItemFrame (Context context) {
        super (context);
    }
}
