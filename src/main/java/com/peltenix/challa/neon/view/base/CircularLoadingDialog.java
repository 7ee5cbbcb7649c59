/*
 * Shows a loading dialog with the circular_loading_dialog layout, no title bar and a transparent
 * window background; the back key does nothing, so the code that opens it must dismiss it.
 */
package com.peltenix.challa.neon.view.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.util.Logger;

import java.util.Objects;

public class CircularLoadingDialog extends Dialog {

    public CircularLoadingDialog(Context context) {
        super(context);
        setupWindow();
    }

    /**
     * 다이얼로그 창을 설정합니다.
     */
    private void setupWindow() {
        // 타이틀 제거
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // XML레이아웃 연결
        setContentView(R.layout.circular_loading_dialog);
        // A missing window becomes an exception that is caught and logged, so construction still
        // finishes without transparency.
        try {
            Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //투명 처리
        } catch (NullPointerException ex) {
            Logger.log("Circular Loading Dlg cannot find  Window.");
        }
    }

    // The back key does not close the dialog
    @Override
    public void onBackPressed() {

    }
}
