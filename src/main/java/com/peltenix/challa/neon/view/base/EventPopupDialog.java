/*
 * Shows a popup dialog with no title bar built from the event_popup_dialog layout, with a
 * transparent window background so only the layout itself is visible. Callers get its image view
 * through getPopupImageView to fill in the picture.
 */
package com.peltenix.challa.neon.view.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ImageView;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.util.Logger;

import java.util.Objects;

public class EventPopupDialog extends Dialog {

    public EventPopupDialog(Context context) {
        super(context);
        setupWindow();
    }

    private void setupWindow() {
        // The title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.event_popup_dialog);

        try {
            // If there is no window, requireNonNull throws; the exception is caught and logged,
            // and the default background stays.
            Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (NullPointerException e) {
            Logger.log("EventPopupDlg cannot find  Window.");
        }

    }

    public ImageView getPopupImageView() {

        // Returns null if the layout has no popup_imageview.
        return   (ImageView)findViewById(R.id.popup_imageview);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
