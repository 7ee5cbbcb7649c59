/*
 * Focusable, bordered text view in the same style as LimitedEditText that holds a list of symbol
 * strings and a current index. setSymbolList stores a converted copy of the input, getSymbol reads
 * one entry, and the index is kept for callers. No method checks an index against the list.
 */
package com.peltenix.challa.neon.view.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.util.JsonUtils;
import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.util.AppUtils;

/**
 * 특수키캡용 심볼을 표현하는 텍스트 뷰를 생성한다.
 */
@SuppressLint("AppCompatCustomView")
public class SymbolTextView extends TextView {
	
	/**
	 * Only stored and returned here; it does not choose the displayed text.
	 */
	int symbolIndex = 0;
	String[] symbols;
	
	public SymbolTextView(Context c, String id, Typeface tf) {
		super(c);
		// applyStyle runs before the typeface and text size are set.
		this.applyStyle(id);
		this.setTypeface(tf);
		this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 29f);
	}
	
	public String getSymbol(int index) {
		// Throws NullPointerException if the list was cleared and ArrayIndexOutOfBoundsException
		// for an index outside it.
		if (symbols[index].equals("0")) {
			return "";
		} else {
			return symbols[index];
		}
	}
	
	public void applyStyle(String tag) {
		this.setTag(tag);
		// Focusable in touch mode, so a tap gives the view focus.
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.setIncludeFontPadding(false);
		this.setTextColor(Color.WHITE);
		this.setBackgroundResource(R.drawable.selector_edittext_border);
		
		Context context = getContext();
		final int magin5 = (int) AppUtils.dipToPx(5f, context);
		final int margin10 = (int) AppUtils.dipToPx(10f, context);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
               ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START);
		layout.setMargins(0, magin5, 0, margin10);
        this.setLayoutParams(layout);
        this.setGravity(Gravity.START);
		this.setPadding(margin10, magin5, margin10, magin5);
		
		// Setting a listener, even an empty one, makes the view clickable.
		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
	}
	
	public int getSymbolIndex() {
		return symbolIndex;
	}
	
	public String[] getSymbolList() {
		// Returns the stored array itself, so changes to it change what getSymbol returns.
		return symbols;
	}
	
	public void setSymbolIndex(int index) {
		symbolIndex = index;
	}
	
	/**
	 * Null or empty input clears the list. Entries of "0" become empty strings, and any other
	 * entry goes through JsonUtils.unescapeString. A null entry throws.
	 */
	public void setSymbolList(String[] arrSymbol) {
		if (arrSymbol == null || arrSymbol.length == 0) {
			symbols = null;
		} else {
			// A new array is built, so the caller's array is never modified.
			symbols = new String[arrSymbol.length];
			for (int i = 0; i < arrSymbol.length; i++) {
				if (arrSymbol[i].equals("0")) {
					symbols[i] = "";
				} else {
					symbols[i] = JsonUtils.unescapeString(arrSymbol[i]);
				}
			}
		}
	}
	
}
