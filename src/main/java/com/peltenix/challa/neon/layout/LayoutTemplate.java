/*
 * Parses a neon layout from an InputStream into a DOM with NeonLayoutParser and inflates it into a
 * FrameLayout. inflate builds only layer 1, sets each reachable NeonTextView2's blur radius to
 * textSize times scale, then fixes the root frame's layout size to its measured content. parse or
 * load must run first; without a document inflate returns false.
 */
package com.peltenix.challa.neon.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.peltenix.challa.neon.view.base.NeonFrameLayout;
import com.peltenix.challa.neon.view.base.NeonLinearLayout;
import com.peltenix.challa.neon.view.base.NeonTextView2;
import com.peltenix.challa.neon.view.base.RotatedFrameLayout;

import java.io.InputStream;

import org.w3c.dom.Document;

public class LayoutTemplate implements NeonTemplateSettings {
	private final String TAGGED_LINE = System.getProperty("line.separator");
	protected Document document = null;
	private NeonLayoutParser builder = null;
	/**
	 * Set by setNeonBlurRadius and used as the blur radius in inflate; 24.0 with scale 1.0 gives a
	 * radius of 24.0.
	 */
	protected float textSize = 24.0f;
	private float scale = 1.0f;
	protected int colors[] = null;

	/**
	 * Parses at once, so the returned instance is ready for inflate unless parsing produced no
	 * document.
	 */
	public static LayoutTemplate load(InputStream in) {
		LayoutTemplate instance = new LayoutTemplate();
		instance.parse(in);
		return instance;
	}

	public LayoutTemplate() {
		builder = new NeonLayoutParser();
	}


	public void setNeonBlurRadius(float blurRadius) {
		this.textSize = blurRadius;
	}

	public void setColorListType(int colorListType) {
	}

	public void setColorListIndex(int colorListIndex) {
	}

	public void setNeonLightness(int neonLightness) {
	}

	/**
	 * 레이아웃의 wrap_content 조정
	 */
	protected void sizeToContent(FrameLayout frame, float baseScale) {
		// Measures with UNSPECIFIED specs and writes the result into the params so the frame keeps
		// its content size; baseScale is not used.
		frame.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int measuredWidth = frame.getMeasuredWidth();
		int measuredHeight = frame.getMeasuredHeight();

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame.getLayoutParams();
		if (params != null) {
			params.width = measuredWidth;
			params.height = measuredHeight;
			frame.setLayoutParams(params);
		}
	}



	public void parse(InputStream source) {
		document = builder.parseDocument(source);
	}


	public void setVersion(String version) {
	}

	/**
	 * Always six entries: missing ones are 0 and extras past the sixth are dropped.
	 */
	public void setColors(int[] colors) {
		this.colors = new int[6];
		if (colors != null && colors.length > 0) {
			for (int index = 0; index < 6; index++) {		// max 6
				if (index < colors.length) {
					this.colors[index] = colors[index];
				} else {
					this.colors[index] = 0;
				}
			}
		} else {
			for (int index = 0; index < 6; index++) {
				this.colors[index] = 0;
			}
		}
	}


	/**
	 * 모든 text view의 blur 를 변경하고 다시 그린다
	 */
	private void applyBlur(ViewGroup parentView, float textSize) {
		int childCount = parentView.getChildCount();
		for (int index = 0; index < childCount; index++) {
			View child = parentView.getChildAt(index);
			if (child instanceof NeonTextView2) {
				((NeonTextView2) child).setBlurRadius(textSize);
				child.invalidate();
			} else if (child instanceof RotatedFrameLayout || child instanceof NeonFrameLayout || child instanceof NeonLinearLayout) {
				// Recursion enters only RotatedFrameLayout, NeonFrameLayout and NeonLinearLayout.
				applyBlur((ViewGroup) child, textSize);
			}
		}
	}




	/**
	 * 템플릿을 레이아웃에 inflate
	 * @param context
	 * @param rootView
	 * @return
	 */
	public boolean inflate(Context context, FrameLayout rootView) {
		if (document == null) return false;
		try {
			// 템플릿 lines (레이어) 생성
			ViewGroup lines = (ViewGroup) builder.inflate(context, this, document, rootView, 1);

			// Blur reaches only the inflated layer 1 group; a non-ViewGroup result fails the cast
			// above and returns false.
			applyBlur(lines, textSize * scale);

			// The root frame, not the layer, is sized to its content.
			sizeToContent(rootView, 1.0f);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
