/*
 * Shows a title-less dialog on a transparent window whose progress bar FontDownloader sets to the
 * download percent.
 */
package com.peltenix.challa.neon.fonts;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.util.Logger;

import java.util.Objects;

public class FontProgressDialog extends Dialog {

    private ProgressBar progressBar;

    public FontProgressDialog(Context context) {

        super(context);
        setupView();
    }

    private void setupView() {

        // Must come before setContentView, since Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.font_download_dialog);

        try {

            Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        catch (NullPointerException e) {

            Logger.log("EventPopupDlg cannot find  Window.");
        }

        progressBar =  findViewById(R.id.progressbar);
        // Starts at zero; values passed to setProgress are measured against the bar's max from the
        // layout.
        progressBar.setProgress(0);
    }
    public void setProgress(int progress) {
        progressBar.setProgress(progress);

    }
}
