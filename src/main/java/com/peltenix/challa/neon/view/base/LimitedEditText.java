/*
 * Single-line text field with white 29dp text and a bordered background, capped at maxLength
 * characters by an InputFilter. A TextWatcher sets an error message on the field once its length
 * reaches the cap and clears it below that.
 */
package com.peltenix.challa.neon.view.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.util.AppUtils;

@SuppressLint("AppCompatCustomView")
public class LimitedEditText extends EditText {

	/**
	 * The filter copies this value when applyStyle runs, while the error check reads it on every
	 * edit; changing it later moves only the error threshold.
	 */
	int maxLength = 20;
	
	public LimitedEditText(Context c, String id) {
		super(c);
		this.applyStyle(id);
	}

	/**
	 * Each call adds another TextWatcher and replaces all input filters.
	 */
	public void applyStyle(String tag) {
		this.setTag(tag);
		final Context context = getContext();
		context.getResources().getDisplayMetrics();
		// dip values are converted to pixels and truncated by the int cast.
		final int magin5 = (int) AppUtils.dipToPx(5f, context);
		final int margin10 = (int) AppUtils.dipToPx(10f, context);
		this.setIncludeFontPadding(false);
		this.setTextColor(Color.WHITE);
		this.setBackgroundResource(R.drawable.selector_edittext_border);
		this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 29f);
        LinearLayout.LayoutParams layout = new  LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.START);
		layout.setMargins(0, magin5, 0, margin10);
        this.setLayoutParams(layout);
		this.setGravity(Gravity.START);
		this.setPadding(margin10, magin5, margin10, magin5);
		this.setSingleLine();
		this.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength)});
		this.addTextChangedListener(new TextWatcher() {
	        @Override
	        public void afterTextChanged(Editable s) {
				int len = LimitedEditText.this.getText().toString().length();
				// The error appears at exactly maxLength, since the filter blocks longer text:
				// with 20, length 19 clears it and 20 shows "Max 20 Chars".
				LimitedEditText.this.setError(len < maxLength ? null : ("Max " + maxLength + " Chars"));
	        }
	        @Override
	        public void beforeTextChanged(CharSequence s, int start,
	                int count, int after) {
	        }
	        @Override
	        public void onTextChanged(CharSequence s, int start,
	                int before, int count) {
	        }
	    });
	}

}
