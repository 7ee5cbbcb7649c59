/*
 * Single-line white 15dp text label that fills the width of a LinearLayout parent, with 10dp top
 * and 5dp bottom padding.
 */
package com.peltenix.challa.neon.view.base;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.peltenix.challa.neon.util.AppUtils;

public class LabelTextView extends AppCompatTextView {
	
	public LabelTextView(Context c, String _label) {
		super(c);
		this.setLabel(_label);
	}
	
	/**
	 * Each call re-applies the whole style, so it also resets padding, colour and layout params
	 * set elsewhere.
	 */
	public void setLabel(String _label) {
		this.setText(_label);

		final Context context = getContext();
		int magin5 =  (int) AppUtils.dipToPx(5f, context);
		this.setPadding(0, (int)AppUtils.dipToPx(10f, context), 0, magin5);
		this.setIncludeFontPadding(false);
		this.setTextColor(Color.WHITE);
		this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
		// These params assume the parent is a LinearLayout.
		LinearLayout.LayoutParams params = new  LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.START);
        this.setLayoutParams(params);
        this.setGravity(Gravity.START);
        this.setSingleLine();
		
	}
	
}
