/*
 * Builds and edits a neon text template held as an XML DOM. loadTemplate and updateTemplate
 * inflate layers 0, 1 and 2 into a scaling frame through TemplateParser, hand each neon text's
 * first animator to a drag layout, then reapply blur radius, neon intensity and scale.
 * buildEditors creates a labeled text or symbol editor for each editable TemplateText element,
 * with this object as focus listener; saveEditables writes edited values back into the same DOM,
 * and toXmlString serializes it. The rootView field is what the blur, intensity and color walks
 * traverse, and the frame field is what setScale rescales.
 */
package com.peltenix.challa.neon.layout;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.common.util.JsonUtils;
import com.peltenix.challa.neon.fonts.FontManager;
import com.peltenix.challa.neon.filter.TemplateStore;
import com.peltenix.challa.neon.util.Logger;
import com.peltenix.challa.neon.view.FrameView;
import com.peltenix.challa.neon.view.ItemFrame;
import com.peltenix.challa.neon.view.PlainFrame;
import com.peltenix.challa.neon.view.ShapeFrame;
import com.peltenix.challa.neon.view.base.AnimatedDragLayout;
import com.peltenix.challa.neon.view.base.BaseScalingFrame;
import com.peltenix.challa.neon.view.base.LabelTextView;
import com.peltenix.challa.neon.view.base.LimitedEditText;
import com.peltenix.challa.neon.view.base.NeonFrameLayout;
import com.peltenix.challa.neon.view.base.NeonLinearLayout;
import com.peltenix.challa.neon.view.base.NeonTextView2;
import com.peltenix.challa.neon.view.base.RotatedFrameLayout;
import com.peltenix.challa.neon.view.base.SymbolTextView;

import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EditableTemplate implements View.OnFocusChangeListener {
	private final String TAGGED_LINE = System.getProperty("line.separator");
	protected Document document = null;
	protected String prefix = "";
	protected String templateName = "";

	/**
	 * Font resource passed to FontManager in buildEditors for the typeface of every symbol editor.
	 */
	protected String fontRef = "@font/challa_symbol";
	FocusCallback listener;
	protected String focusedTag = "";					// android:tag of the focused editor
	protected String[] symbols = null;					// symbol list
	/**
	 * Used as the blur radius of every reachable NeonTextView2 through updateTextSize and
	 * applyBlur, and reapplied after each inflation.
	 */
	protected float textSize = 48.0f;					// template.setTextSize(float) > set from outside
	/**
	 * Multiplied with baseScale and density in layoutFrame and setScale; for example baseScale
	 * 1.0, density 1.5 and scale 2.0 give a view scale of 3.0.
	 */
	protected float scale = 1.0f;						// template.setScale(float) > set from outside
	/**
	 * Half of the display's scaledDensity, computed in layoutFrame, falling back to 1.0 when that
	 * half is zero or negative.
	 */
	protected float density = 1.0f;
	protected float baseScale = 1.0f;
	/**
	 * Last frame handed to layoutFrame; setScale rescales only this frame and does nothing to
	 * views while it is null.
	 */
	protected BaseScalingFrame frame;
	protected int neonIntensity = 70;
	/**
	 * After setColors this always holds exactly six entries, padded with 0.
	 */
	protected int colors[] = null;						// index 0,...,5
	protected int colorIndex = 0;						// 색상 인덱스
	/**
	 * Number of color slots applyColorIndex walks, from 1 up to this value.
	 */
	protected int symbolCount = 1;
	private ArrayList<TextWatcher> watchers = new ArrayList<TextWatcher>();

	/**
	 * Copied from the focused SymbolTextView in onFocusChange, together with lastSymbolIndex.
	 */
	protected int focusedSymbolIndex = 0;				// 선택된 symbol 의 인덱스
	protected int lastSymbolIndex = 0;
	/**
	 * Set by loadCurrentTemplate and reloadTemplate, even for tpl_none; the blur, intensity and
	 * color walks traverse this field rather than a parameter, so it has to be set before
	 * updateTextSize, updateNeonIntensity or applyColorIndex run.
	 */
	BaseScalingFrame rootView = null;					// updateTemplate(context, rootView)

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public void setColorIndex(int colorIndex) {
		this.colorIndex = colorIndex;
	}





	/**
	 * 기호 선택 윈도
	 * @param symbolIndex
	 * @param frame
	 */
	public void selectSymbol(int symbolIndex, FrameLayout frame) {
		// Relies on onFocusChange having stored a SymbolTextView's tag in focusedTag; if the tag
		// finds no view or a view of another type, the cast or the next call throws.
		SymbolTextView widget = (SymbolTextView) frame.findViewWithTag(focusedTag);
		widget.setSymbolIndex(symbolIndex);
		// Index and displayed text change together, so saveEditables later writes a matching text
		// and symbolIndex.
		widget.setText(widget.getSymbol(symbolIndex));
	}


	/**
	 * 초점 해제
	 * @param context
	 * @param frame
	 */
	public void clearFocus(Context context, FrameLayout frame) {
		// Only the stored tag is cleared; the context and frame are not used and view focus itself
		// is left as it is.
		focusedTag = "";
	}




	/**
	 * 애니메이션 객체 수집
	 * @param rootView
	 * @param rootAnim
	 */
	public void collectAnimators(ViewGroup rootView, AnimatedDragLayout rootAnim) {
		int childCount = rootView.getChildCount();
		// walk through all children

		for (int index = 0; index < childCount; index++) {
			View child = rootView.getChildAt(index);

			// add animators
			if (child instanceof NeonTextView2) {
				ArrayList<ObjectAnimator> animators = ((NeonTextView2) child).getAnimators();

				// Only the first animator of each NeonTextView2 is handed to rootAnim; any further
				// animators stay with the view.
				if (animators.size() > 0) {
					rootAnim.addAnimator(animators.get(0));

				}
			} else if (child instanceof FrameView || child instanceof PlainFrame || child instanceof ItemFrame || child instanceof ShapeFrame) {
				// Recursion descends only into FrameView, PlainFrame, ItemFrame and ShapeFrame
				// children, unlike the blur, intensity and color walks, which descend into
				// RotatedFrameLayout, NeonFrameLayout and NeonLinearLayout; neon text inside any
				// other container gets no animator collected.
				collectAnimators((ViewGroup) child, rootAnim);
			}
		}

	}



	/**
	 * baseScale 기반으로 scale 재계산
	 * @param frame
	 */
	protected void layoutFrame(BaseScalingFrame frame, float baseScale) {
		// Remembered so setScale can later rescale the same frame.
		this.frame = frame;

		// Measuring with UNSPECIFIED lets the frame report its content size, which is then copied
		// into its layout params so the frame keeps that size.
		frame.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int measuredWidth = frame.getMeasuredWidth();
		int measuredHeight = frame.getMeasuredHeight();

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame.getLayoutParams();
		// The params must be FrameLayout.LayoutParams or the cast above throws; when there are
		// none, the measured size is not applied.
		if (params != null) {
			params.width = measuredWidth;
			params.height = measuredHeight;
			frame.setLayoutParams(params);
		}

		// A zero or negative baseScale skips rescaling and keeps the previous density and
		// baseScale.
		if (baseScale > 0.0) {
			DisplayMetrics displayMetrics = frame.getContext().getResources().getDisplayMetrics();
			// Example: scaledDensity 3.0 gives density 1.5; with baseScale 1.0 and scale 2.0 the
			// frame is drawn at 3.0 times its size on both axes.
			this.density = displayMetrics.scaledDensity / 2.0f;
			if (this.density <= 0) this.density = 1.0f;
			this.baseScale = baseScale;
			float usingScale = this.baseScale * this.density * this.scale;
			frame.setScaleX(usingScale);
			frame.setScaleY(usingScale);
		}

		frame.refresh();
	}


	/**
	 * Notified from onFocusChange: onTextFocus for a text editor, onSymbolFocus after the symbol
	 * list and index have been recorded.
	 */
	public interface FocusCallback {
		public void onSymbolFocus();
		public void onTextFocus();
	}


	public void setListener(FocusCallback listener) {
		this.listener = listener;
	}

	/**
	 * Each stored symbol is JsonUtils.unescapeString applied to the store entry; getBannerSymbols must return at least
	 * symbolCount() entries or the loop throws.
	 */
	public EditableTemplate(String templateName) {
		this.templateName = templateName;
		this.symbols = new String[TemplateStore.symbolCount()];
		String[] tmpSymbols = TemplateStore.getBannerSymbols();		// get symbols
		for (int index = 0; index < symbols.length; index++) {
			String symbol = JsonUtils.unescapeString(tmpSymbols[index]);
			this.symbols[index] = symbol;
		}
	}


	/**
	 * 템플릿 문서를 파싱하여 설정
	 * @param filename
	 */
	public void setSource(String filename) {
		// Replaces the document without inflating views; buildEditors, saveEditables and
		// updateTemplate then work on this parsed document.
		this.document = TemplateParser.parse(filename);
	}

	/**
	 * 네온강도 설정
	 * @param intensity
	 */
	public void setNeonIntensity(int intensity) {
		this.neonIntensity = intensity;
	}

	/**
	 * 색상 설정
	 * @param colors
	 */
	public void setColors(int[] colors) {
		// A fresh six-slot array is always built: {a, b} becomes {a, b, 0, 0, 0, 0}, null or empty
		// input gives all zeros, and entries past the sixth are dropped.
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
	 * 현재 템플릿을 로드
	 * @param context
	 * @param rootView
	 * @return
	 */
	public boolean loadCurrentTemplate(Context context, BaseScalingFrame rootView, AnimatedDragLayout rootAnim) {
		// A null or empty name fails before rootView is stored; tpl_none stores rootView and
		// reports success without inflating anything.
		if (this.templateName == null || this.templateName.length() <= 0) return false;

		this.rootView = rootView;
		if (this.templateName.equals("tpl_none")) return true;
		boolean success = loadTemplate(context, this.templateName, rootView, rootAnim);
		return success;
	}


	/**
	 * 템플릿 로딩
	 * @param templateName
	 * @param context
	 * @param rootView
	 * @return
	 */
	public boolean loadTemplate(Context context, String templateName, BaseScalingFrame rootView, AnimatedDragLayout rootAnim) {
		try {
			// Parsed into a local so that this.document is replaced only after all three layers
			// inflate without an exception.
			Document source = TemplateParser.loadDocument(context, templateName, 1.0f);
			if (source == null) return false;

			rootAnim.clearAnimation();


			// Layers 0, 1 and 2 are inflated in that order into the same rootView, and each
			// non-null layer is cast to ViewGroup for animator collection.
			View layer0 = TemplateParser.inflate(context, this, source, rootView, 0);
			if (layer0 != null) {
				collectAnimators((ViewGroup) layer0, rootAnim);
			}

			View layer1 = TemplateParser.inflate(context, this, source, rootView, 1);
			if (layer1 != null) {
				collectAnimators((ViewGroup) layer1, rootAnim);
			}

			View layer2 = TemplateParser.inflate(context, this, source, rootView, 2);
			if (layer2 != null) {
				collectAnimators((ViewGroup) layer2, rootAnim);
			}
			// The following blur and intensity updates are needed because the inflated views are
			// new; they walk the rootView field, which loadCurrentTemplate sets to this same frame
			// before calling here.
			this.document = source;

			// 폰트 크기 적용
			updateTextSize(this.textSize);

			// neon intensity 적용
			updateNeonIntensity(this.neonIntensity);

			// Sizes the frame to its content and resets baseScale to 1.0, so the frame ends at
			// density times scale.
			layoutFrame(rootView, 1.0f);
		} catch (Exception e) {
			// Any failure, including a non-ViewGroup layer, is logged and reported as false,
			// leaving the previous document in place.
			Logger.logException(" cannot read" + templateName, e);
			return false;
		}

		return true;
	}

	public String[] getSymbols() {
		return symbols;
	}

	/**
	 * @return 설정된 문자크기를 되돌려 준다
	 */
	public float getTextSize() {
		return textSize;
	}

	public void updateTextSize(float textSize) {
		this.textSize = textSize;
		// Walks the rootView field, so that field has to be set first.
		applyBlur(rootView, textSize);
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
				// Only NeonTextView2 leaves change, each invalidated to redraw; recursion enters
				// only RotatedFrameLayout, NeonFrameLayout and NeonLinearLayout, so text inside
				// other groups keeps its old radius.
				applyBlur((ViewGroup) child, textSize);
			}
		}
	}

	public void setSuffix(String suffix) {
	}

	/**
	 * symbol 의 개수 설정
	 * @param symbolCount
	 */
	public void setSymbolCount(int symbolCount) {
		this.symbolCount = symbolCount;
	}

	/**
	 * register EditText objects for input events
	 * @param context
	 * @param rootView
	 * @return
	 */
	public boolean buildEditors(Context context, FrameLayout rootView) {
		// tpl_none has no editors and counts as success; otherwise a document from loadTemplate or
		// setSource is required.
		if (this.templateName.equals("tpl_none")) return true;
		if (document == null) return false;

		Typeface typeface = FontManager.getInstance().getTypeface(context, fontRef);
		// editor용 컨테이너 레이아웃 생성
		LinearLayout containerLayout = new LinearLayout(context);
		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		containerParams.gravity = Gravity.START;
		containerLayout.setLayoutParams(containerParams);
		containerLayout.setPadding(0, 0, 0, 0);
		containerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		containerLayout.setOrientation(LinearLayout.VERTICAL);
		// All editors go into one vertical, horizontally centered container appended to rootView,
		// so a second call adds a second set.
		rootView.addView(containerLayout);

		// Elements are matched by their full tag name, and each needs a non-empty android:id to
		// get an editor.
		NodeList textList = document.getElementsByTagName("com.peltenix.challa.neon.TemplateText");
		for (int index = 0, count = textList.getLength(); index < count; index++) {
			Element textElement = (Element) textList.item(index);
			String nameId = textElement.getAttribute("android:id");
			if (nameId.length() == 0) continue;

			String editableObject = textElement.getAttribute("challa:editableObject");
			String textValue = textElement.getAttribute("android:text");
			String hintValue = textElement.getAttribute("android:hint");


			// The id is read by position: the character at index 5 picks the editor type, t for
			// text or s for symbol, and the one at index 6 is the label number; an id shorter than
			// seven characters makes substring throw.
			String type = nameId.substring(5, 6);

			String number = nameId.substring(6, 7);
			// Only elements whose challa:editableObject is exactly true get an editor; other type
			// characters are skipped.
			if (editableObject.equals("true")) {
				if (type.equals("t")) {
					containerLayout.addView(new LabelTextView(context, "TEXT " + number));
					EditText editText = new LimitedEditText(context, nameId);
					// Text that is empty or equal to the hint leaves the field empty with the hint
					// shown; any other text is prefilled.
					if (textValue.equals(hintValue) || textValue.isEmpty()) {
						editText.setHint(hintValue);
					} else {
						editText.setText(textValue);
					}
					// Focus events route to onFocusChange, which records this editor's tag and
					// notifies the listener.
					editText.setOnFocusChangeListener(this);
					containerLayout.addView(editText);
				} else if (type.equals("s")) {
					containerLayout.addView(new LabelTextView(context, "ICON " + number));
					SymbolTextView editText = new SymbolTextView(context, nameId, typeface);
					// The attribute holds an escaped form that is unescaped for display;
					// saveEditables escapes it again when writing back.
					editText.setText(JsonUtils.unescapeString(textValue));
					editText.setOnFocusChangeListener(this);
					containerLayout.addView(editText);		// 윈도


					// symbolList 를 파라미터로 받아서 setSymbolList로 기호표목록 문자열배열 set 한다
					String symbolList = textElement.getAttribute("challa:symbolList");
					if (!TextUtils.isEmpty(symbolList)) {
						try {
							// Whitespace is stripped before splitting on commas, so "a, b ,c"
							// gives the tokens a, b and c.
							String tokens[] = symbolList.replaceAll("\\s+", "").split(",");

							if (tokens.length > 0) {
								editText.setSymbolList(tokens);
								// 선택된 문자 돌리기
								if (!TextUtils.isEmpty(textValue)) {
									// The raw attribute text is compared with each token and the
									// loop does not stop at a match, so with duplicates the last
									// matching position becomes the index.
									for (int pos = 0; pos < tokens.length ; pos++) {
										if (textValue.equals(tokens[pos])) {
											editText.setSymbolIndex(pos);
										}
									}
								}
							}
						} catch (NumberFormatException e) {
							Logger.logException("Invalid symbolList", e);
						}
					} else {
						// 기호표, 문자 돌리기
						String[] tokens = TemplateStore.getBannerSymbols();
						if (tokens.length > 0) {
							editText.setSymbolList(tokens);
							if (!TextUtils.isEmpty(textValue)) {
								for (int pos = 0; pos < tokens.length ; pos++) {
									if (textValue.equals(tokens[pos])) {
										editText.setSymbolIndex(pos);
									}
								}
							}
						}
					}

					// symbolIndex 가 있으면 파라미터로 받은 초기 index 로 선택한다
					String symbolIndex = textElement.getAttribute("challa:symbolIndex");
					// An explicit challa:symbolIndex is applied last and overrides any index found
					// by matching; a non-numeric value is logged and ignored.
					if (!TextUtils.isEmpty(symbolIndex)) {
						try {
							int pos = Integer.parseInt(symbolIndex);
							editText.setSymbolIndex(pos);
						} catch (NumberFormatException e) {
							Logger.logException("Invalid symbolIndex", e);
						}
					}
				}
			}
		}

		return true;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * 현재 템플릿을 재로드
	 * @param context
	 * @param rootView
	 * @return
	 */
	public boolean reloadTemplate(Context context, BaseScalingFrame rootView, AnimatedDragLayout rootAnim) {
		// Same guards as loadCurrentTemplate, but updateTemplate re-inflates from the document
		// already in memory, so values written by saveEditables appear in the new views.
		if (this.templateName == null || this.templateName.length() <= 0) return false;

		this.rootView = rootView;
		if (this.templateName.equals("tpl_none")) return true;
		boolean success = updateTemplate(context, rootView, rootAnim);
		return success;
	}

	public int getColorIndex() {
		return colorIndex;
	}

	/**
	 * scale 변경 후 frame 에 다시 적용
	 * @param scale
	 */
	public void setScale(float scale) {
		// Uses the same product as layoutFrame; with no frame laid out yet the value is only
		// stored for the next layoutFrame.
		this.scale = scale;
		FrameLayout frame = this.frame;
		if (frame != null) {
			frame.setScaleX(baseScale * density * scale);
			this.frame.setScaleY(baseScale * density * this.scale);
			this.frame.refresh();
		}
	}

	/**
	 * 템플릿 업데이트
	 * @param context
	 * @param rootView
	 * @return
	 */
	public boolean updateTemplate(Context context, BaseScalingFrame rootView, AnimatedDragLayout rootAnim) {
		try {
			// Needs a document from loadTemplate or setSource, and keeps it instead of reading the
			// template again.
			if (document == null) return false;
			rootAnim.clearAnimation();


			View layer0 = TemplateParser.inflate(context, this, document, rootView, 0);
			if (layer0 != null) {
				collectAnimators((ViewGroup) layer0, rootAnim);
			}

			View layer1 = TemplateParser.inflate(context, this, document, rootView, 1);
			if (layer1 != null) {
				collectAnimators((ViewGroup) layer1, rootAnim);
			}

			View layer2 = TemplateParser.inflate(context, this, document, rootView, 2);
			if (layer2 != null) {
				collectAnimators((ViewGroup) layer2, rootAnim);
			}

			// 폰트 크기 적용
			updateTextSize(textSize);

			// neon intensity 적용
			updateNeonIntensity(this.neonIntensity);

			layoutFrame(rootView, 1.0f);
		} catch (Exception e) {
			// Failures are printed instead of going through Logger, and reported as false.
			e.printStackTrace();
			return false;
		}
		return true;
	}


	public int getSymbolCount() {
		return symbolCount;
	}

	/**
	 * 색상 인덱스 설정
	 * @param colorIndex
	 */
	public void applyColorIndex(int colorIndex) {
		this.colorIndex = colorIndex;
		// Slot entry i - 1 goes to neon text whose own color index is i; for symbolCount 3,
		// entries 0, 1 and 2 color views with indexes 1, 2 and 3. The slot must hold at least
		// symbolCount entries or the lookup throws.
		for (int index = 1; index <= this.symbolCount; index++) {
			int[] colorSlot = TemplateStore.getColorSlot(this.symbolCount, this.colorIndex);
			int color = colorSlot[(index - 1)];
			applyTextColor(this.rootView, index, color);				// NeonText
		}
	}


	/**
	 * 빌드된 뷰를 루트로, 그 하위에 NeonText가 있으면 네온색상을 하나씩 적용
	 * applyColorIndex()에서 호출됨
	 * @param parentView
	 */
	private void applyTextColor(ViewGroup parentView, int targetColorIndex, int textColor) {			// foreach NeonText
		int childCount = parentView.getChildCount();
		for (int index = 0; index < childCount; index++) {
			View child = parentView.getChildAt(index);
			if (child instanceof NeonTextView2) {
				NeonTextView2 neonText = (NeonTextView2) child;
				int viewColorIndex = neonText.getColorIndex();
				// Views with any other color index keep their current color.
				if (viewColorIndex == targetColorIndex) {
					neonText.setTextColor(textColor);
				}
			} else if (child instanceof RotatedFrameLayout || child instanceof NeonFrameLayout || child instanceof NeonLinearLayout) {
				applyTextColor((ViewGroup) child, targetColorIndex, textColor);
			}
		}
	}


	// 네온강도를 변경하고 모든 text view 에 적용
	public void updateNeonIntensity(int intensity) {
		this.neonIntensity = intensity;
		// Walks the rootView field, like updateTextSize.
		applyNeonIntensity(rootView, intensity);
	}


	// 편집창의 키보드를 숨긴다
	public void hideKeyboard(Context context, FrameLayout frame) {
		InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (keyboard != null) {
			// The window token of the first visible EditText under frame is used; with no such
			// editor nothing is hidden.
			View view = findEditText(frame);
			if (view == null) return;
			keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}


	// return the first visible edit text in rootView
	public static EditText findEditText(View rootView) {
		// collectViews lists each parent before its children, depth-first, so the first match is
		// the earliest visible editor in that order.
		ArrayList<View> viewList = collectViews(rootView);
		for (View view: viewList) {
			if (view instanceof EditText && view.getVisibility() == View.VISIBLE) {
				return (EditText) view;
			}
		}
		return null;
	}

	// 첫 EditText 에 포커스를 주고 30ms 후 키보드를 연다
	public void showKeyboard(Context context, FrameLayout frame) {
		View view = findEditText(frame);
		if (view == null) return;
		view.requestFocus();
		final InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (keyboard != null) {
			// The show request is posted to the view's message queue 30 ms after requestFocus
			// instead of being made in the same call.
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					keyboard.showSoftInput(view, 0);
				}
			}, 30);
		}
	}

	/**
	 * Each root is included in the result, followed by its whole subtree.
	 */
	public static ArrayList<View> collectViews(View... views) {
		ArrayList<View> list = new ArrayList<>();
		for (View v: views) {
			collectViews(list, v);
		}
		return list;
	}

	private static void collectViews(ArrayList<View> list, View view) {
		// Every view is added before its children, giving a pre-order list.
		list.add(view);
		if( view instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup)view;
			for(int idx=0; idx < parent.getChildCount(); idx++) {
				collectViews(list, parent.getChildAt(idx));     //note: recursive call
			}
		}
	}





	/**
	 * 모든 text view 의 네온강도를 변경하고 다시 그린다
	 */
	private void applyNeonIntensity(ViewGroup parentView, int intensity) {
		int childCount = parentView.getChildCount();
		for (int index = 0; index < childCount; index++) {
			View child = parentView.getChildAt(index);
			if (child instanceof NeonTextView2) {
				((NeonTextView2) child).setNeonIntensity(intensity);
				child.invalidate();
			} else if (child instanceof RotatedFrameLayout || child instanceof NeonFrameLayout || child instanceof NeonLinearLayout) {
				// Same traversal as applyBlur: only RotatedFrameLayout, NeonFrameLayout and
				// NeonLinearLayout are entered.
				applyNeonIntensity((ViewGroup) child, intensity);
			}
		}
	}


	// 편집된 텍스트와 기호를 문서의 TemplateText 속성으로 저장한다
	// - t : LimitedEditText 의 텍스트 (hint 와 같으면 저장하지 않음)
	// - s : SymbolTextView 의 텍스트와 symbolIndex
	public void saveEditables(Context context, FrameLayout rootFrame) {
		// Apart from tpl_none this needs a non-null document.
		if (this.templateName.equals("tpl_none")) return;

		// Clearing focusedTag ends the current target of selectSymbol.
		focusedTag = "";
		NodeList nodes = document.getElementsByTagName("com.peltenix.challa.neon.TemplateText");
		for (int index = 0, count = nodes.getLength(); index < count; index++) {
			Element element = (Element) nodes.item(index);
			String idValue = element.getAttribute("android:id");
			if (idValue.length() == 0) continue;

			String editableObject = element.getAttribute("challa:editableObject");
			String hintValue = element.getAttribute("android:hint");


			String type = idValue.substring(5, 6);
			String number = idValue.substring(6, 7);
			if (editableObject.equals("true")) {
				if (type.equals("t")) {
					// Editors are found by a tag equal to the element id, the same id buildEditors
					// passed when creating them; a matching view of another type fails this cast.
					EditText editText = (LimitedEditText) rootFrame.findViewWithTag(idValue);
					if (editText != null) {
						String text = editText.getText().toString();
						// Text equal to the hint is not written, so the element keeps its previous
						// android:text.
						if (!text.equals(hintValue)) {
							element.setAttribute("android:text", text);
						}
					}
				} else if (type.equals("s")) {
					SymbolTextView symbolWidget = (SymbolTextView) rootFrame.findViewWithTag(idValue);
					if (symbolWidget != null) {
						// Symbol text is escaped with the same JsonUtils pair used in
						// buildEditors, and the index is stored as a decimal string that
						// buildEditors parses back.
						element.setAttribute("android:text", JsonUtils.escapeString(symbolWidget.getText().toString()));
						element.setAttribute("challa:symbolIndex", Integer.toString(symbolWidget.getSymbolIndex()));
					}
				}
			}
		}
	}

	public int[] getColors() {
		return this.colors;
	}

	public String toXmlString() {
		if (document == null) return "";

		// The default Transformer copies the DOM to a string as it is; a null document or a
		// transform failure yields an empty string.
		DOMSource mDOMSource = new DOMSource(document);
		StringWriter mStringWriter = new StringWriter();
		StreamResult mStreamResult = new StreamResult(mStringWriter);
		TransformerFactory mTransformerFactory = TransformerFactory.newInstance();
		try {
			Transformer mTransformer = mTransformerFactory.newTransformer();
			mTransformer.transform(mDOMSource, mStreamResult);

			return mStringWriter.toString();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return "";
	}

	public int getFocusedSymbolIndex() {
		return focusedSymbolIndex;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getTemplateName() {
		return templateName;
	}

	public int getNeonIntensity() {
		return neonIntensity;
	}

	public int getLastSymbolIndex() {
		return lastSymbolIndex;
	}

	public int getSymbolTotal() {
		// Zero when no symbol array is held.
		return this.symbols != null ? this.symbols.length : 0;
	}


	public String getFontRef() {
		return fontRef;
	}


	// 편집 뷰가 포커스를 받으면 focusedTag 를 갱신하고 listener 에 알린다
	@Override
	public void onFocusChange(View view, boolean hasFocus) {

		// Nothing happens on focus loss or without a listener, so focusedTag and the symbol fields
		// change only while a listener is set.
		if (hasFocus) {
			if (listener != null) {
				if (view instanceof LimitedEditText) {
					listener.onTextFocus();
					// The tag must be non-null; it is the id that saveEditables and selectSymbol
					// look up.
					focusedTag = view.getTag().toString();
				} else if (view instanceof SymbolTextView) {
					InputMethodManager keyboard = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					// A symbol editor hides the soft keyboard before the listener is told.
					keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);

					focusedTag = view.getTag().toString();

					// symbolList 받았으면 기호 선택루틴에서 symbolList 를 기호로 사용한다.
					SymbolTextView symbolWidget = (SymbolTextView) view;
					String[] symbolList = symbolWidget.getSymbolList();
					if (symbolList != null) {
						// The widget's own list replaces the symbols array when it has one, so
						// getSymbols and getSymbolTotal then describe that list instead of the
						// banner symbols.
						this.symbols = symbolList;
					} else {
						this.symbols = TemplateStore.getBannerSymbols();
					}

					// Both indexes take the widget's current index before onSymbolFocus fires.
					lastSymbolIndex = this.focusedSymbolIndex = symbolWidget.getSymbolIndex();
					if (listener != null) {
						listener.onSymbolFocus();
					}
				}
			}
		}
	}
}
