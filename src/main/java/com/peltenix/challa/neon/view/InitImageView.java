/*
 * An image view whose constructor calls init(), which is public and empty. A subclass can override
 * init() to run setup during construction.
 */
package com.peltenix.challa.neon.view;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

public class InitImageView extends AppCompatImageView {
    public InitImageView (Context context) {
        super(context);
        init ();
    }

    public void init () {
    }
}
