/*
 * Holds the static tables that map characters to their vertical presentation forms, and the glyph
 * placement arithmetic the neon text subclasses share. For each character a subclass asks whether
 * it is a paired mark, has a vertical form, is a small kana to shift or must be laid on its side,
 * then calls getVerticalOffset for where to draw it. The two measure methods give the extent the
 * vertical layout needs. The RenderScript context follows the window: created on attach when
 * missing, destroyed and cleared on detach.
 */
package com.peltenix.challa.neon.view.base;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.Layout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.renderscript.RenderScript;

import com.peltenix.challa.neon.util.AppUtils;

import java.util.HashMap;

/**
 * Common base of NeonTextView and NeonTextView2: the colour slot, the glow-only switch and the
 * glyph rules of vertical text.
 *
 * Vertical text puts the characters of a layout line one after another along x, one text size
 * each (a space half of that outside Japanese and Chinese), and draws every glyph with the canvas
 * turned -90 degrees; the template's RotatedFrameLayout turns the whole view 90 degrees back. In
 * the turned glyph coordinates x runs across the column, which ends at x = 0, and y runs along it,
 * the character's cell starting at y = 0. The glyph is drawn with its top at the point the
 * correction returns (the callers add the ascent themselves).
 */
public class BaseTextView extends AppCompatTextView {

    /**
     * Paired marks that are their own closing form: occurrences alternate between the opening and
     * the closing vertical form. Each entry is {opening, closing}.
     */
    private static final HashMap<Character, String[]> PAIRED_FORMS = new HashMap<>();

    /**
     * Vertical presentation forms (U+FE10..FE19, U+FE30..FE4F) of brackets and punctuation. Each
     * form is a single character, because the glyph drawing takes one character only.
     */
    private static final HashMap<Character, String> VERTICAL_FORMS = new HashMap<>();

    /**
     * Small kana: vertical writing sets them toward the top right of their cell.
     */
    private static final String SMALL_KANA = "ぁぃぅぇぉっゃゅょゎゕゖァィゥェォッャュョヮヵヶ";

    static {
        // The ASCII and full-width forms of each quote map to the same pair, so both alternate
        // between the same vertical forms.
        PAIRED_FORMS.put('"', new String[]{"\uFE41", "\uFE42"});
        PAIRED_FORMS.put('\uFF02', new String[]{"\uFE41", "\uFE42"});
        PAIRED_FORMS.put('\'', new String[]{"\uFE43", "\uFE44"});
        PAIRED_FORMS.put('\uFF07', new String[]{"\uFE43", "\uFE44"});

        // Every character of the first string maps to the one form, so half-width and full-width
        // versions of a mark share a vertical glyph.
        putVerticalForm("(\uFF08", "\uFE35");
        putVerticalForm(")\uFF09", "\uFE36");
        putVerticalForm("[\uFF3B", "\uFE47");
        putVerticalForm("]\uFF3D", "\uFE48");
        putVerticalForm("{\uFF5B", "\uFE37");
        putVerticalForm("}\uFF5D", "\uFE38");
        putVerticalForm("<\uFF1C\u3008", "\uFE3F");
        putVerticalForm(">\uFF1E\u3009", "\uFE40");
        putVerticalForm("\u300A", "\uFE3D");
        putVerticalForm("\u300B", "\uFE3E");
        // Curly quotes get fixed forms here, because the character itself already says whether it
        // opens or closes, unlike the straight quotes in PAIRED_FORMS.
        putVerticalForm("\u300C\u201C", "\uFE41");
        putVerticalForm("\u300D\u201D", "\uFE42");
        putVerticalForm("\u300E\u2018", "\uFE43");
        putVerticalForm("\u300F\u2019", "\uFE44");
        putVerticalForm("\u3010", "\uFE3B");
        putVerticalForm("\u3011", "\uFE3C");
        putVerticalForm("\u3014", "\uFE39");
        putVerticalForm("\u3015", "\uFE3A");
        putVerticalForm("\u3016", "\uFE17");
        putVerticalForm("\u3017", "\uFE18");
        putVerticalForm("\u3001", "\uFE11");
        putVerticalForm("\u3002", "\uFE12");
        putVerticalForm("\uFF0C", "\uFE10");
        putVerticalForm("\uFF1A", "\uFE13");
        putVerticalForm("\uFF1B", "\uFE14");
        putVerticalForm("\uFF01", "\uFE15");
        putVerticalForm("\uFF1F", "\uFE16");
        putVerticalForm("\u2026", "\uFE19");
        putVerticalForm("\u2025", "\uFE30");
        putVerticalForm("\u2014\u2015\u30FC", "\uFE31");
        putVerticalForm("\u2013", "\uFE32");
        putVerticalForm("_\uFF3F", "\uFE33");
    }

    private static void putVerticalForm(String chars, String form) {
        for (int i = 0; i < chars.length(); i++) {
            VERTICAL_FORMS.put(chars.charAt(i), form);
        }
    }

    /**
     * Draw only the glow, not the stroke (NeonTextView2).
     */
    protected boolean glowOnly = false;

    /**
     * 1-based colour slot of the template's colour list; 0 means none.
     */
    protected int colorIndex = 0;

    /**
     * The blur's RenderScript context, made by the subclasses' init().
     */
    protected RenderScript renderScript;

    /**
     * Does not call init(): the subclasses call it after their own fields are set.
     */
    public BaseTextView(Context context) {
        super(context);
    }

    /**
     * Sets the view up for drawing; the subclasses override it.
     */
    public void init() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached again gets a new context for the one its detach destroyed.
        if (renderScript == null) {
            renderScript = RenderScript.create(getContext());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The cleared field is what lets onAttachedToWindow create a new context on the next
        // attach.
        renderScript.destroy();
        renderScript = null;
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    protected boolean isBracket(char c) {
        // Only the straight quotes, ASCII and full-width, count here; brackets that point one way
        // go through getVerticalForm.
        return PAIRED_FORMS.containsKey(c);
    }

    /**
     * The opening or closing vertical form of a paired mark; any other character as it is.
     */
    protected String getBracketText(char c, boolean open) {
        String[] forms = PAIRED_FORMS.get(c);
        if (forms == null) {
            return String.valueOf(c);
        }
        // For example a straight double quote gives U+FE41 when open and U+FE42 otherwise; which
        // occurrence is which is up to the caller.
        return open ? forms[0] : forms[1];
    }

    /**
     * The vertical presentation form of c, or null when c has none.
     */
    protected String getVerticalForm(char c) {
        return VERTICAL_FORMS.get(c);
    }

    /**
     * True for marks set at the right edge of the column.
     */
    protected boolean needsOffsetX(char c) {
        return SMALL_KANA.indexOf(c) >= 0;
    }

    /**
     * True for marks set at the top of their cell.
     */
    protected boolean needsOffsetY(char c) {
        // Uses the same list as needsOffsetX, so a small kana is always moved both right and up.
        return SMALL_KANA.indexOf(c) >= 0;
    }

    /**
     * True for characters that vertical writing lays on their side: Latin, digits, general
     * punctuation and symbols, and the wave dashes. Every glyph here is drawn with the same turn,
     * so these are placed by their ink rather than by the full-width cell.
     */
    protected boolean needsRotation(char c) {
        return c < 0x1100 || (c >= 0x2000 && c < 0x2E80) || c == '\u301C' || c == '\uFF5E';
    }

    protected PointF getVerticalOffset(Paint paint, String text, boolean offsetX, boolean offsetY,
                                       boolean rotated) {
        return computeVerticalOffset(paint, text, offsetX, offsetY, rotated);
    }

    public int getVerticalTextWidth() {
        return measureVerticalWidth();
    }

    public int getVerticalTextHeight() {
        return measureVerticalHeight();
    }

    /**
     * Where the glyph's top left goes in the turned coordinates. The column is as wide as the
     * font's ascent-to-descent height and the cell as long as the text size. By default the glyph's
     * advance box is centred in both; a rotated glyph is centred by its ink. toRight sets the ink
     * at the column's right edge and toTop at the cell's top, an eighth of the text size in.
     */
    private PointF computeVerticalOffset(Paint paint, String text, boolean toRight, boolean toTop,
                                         boolean rotated) {
        float size = paint.getTextSize();
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is made positive; columnWidth is the full line height from ascent to descent.
        float ascent = -metrics.ascent;
        float columnWidth = metrics.descent - metrics.ascent;
        float margin = size / 8f;
        Rect ink = new Rect();
        // Ink bounds are relative to the baseline origin, so ink.top is negative for ink above the
        // baseline.
        paint.getTextBounds(text, 0, text.length(), ink);

        float x;
        float y;
        if (rotated) {
            // The column spans -columnWidth..0, so x puts the ink's middle at its centre; y puts
            // the ink's middle at half the cell, shifted by the ascent since the glyph is placed
            // by its top. With size 40, ascent 37, descent 10 and ink top -30, bottom 0: y = 20 -
            // 37 + 15 = -2, putting the ink from 5 to 35 around 20.
            x = -columnWidth / 2f - (ink.left + ink.right) / 2f;
            y = size / 2f - ascent - (ink.top + ink.bottom) / 2f;
        } else {
            // The advance box is centred across the column, and a box one line height tall is
            // centred in the cell: with size 40 and columnWidth 47, y = (40 - 47) / 2 = -3.5.
            x = -(columnWidth + paint.measureText(text)) / 2f;
            y = (size - columnWidth) / 2f;
        }
        if (toRight) {
            // Puts the ink's right edge one margin inside x = 0: size 40 gives margin 5, so
            // ink.right 18 gives x = -23.
            x = -margin - ink.right;
        }
        if (toTop) {
            // Puts the ink top one margin into the cell: with margin 5, ascent 37 and ink.top -20,
            // y = 5 - 37 + 20 = -12, so the baseline is at 25 and the ink starts at 5.
            y = margin - ascent - ink.top;
        }
        return new PointF(x, y);
    }

    /**
     * Spaces take half the advance outside Japanese and Chinese, as the vertical drawing does.
     */
    private boolean halfSpace() {
        String language = AppUtils.getAppLanguage(getContext());
        // Any code starting with ja or zh, such as zh-CN, keeps spaces at the full text size.
        return !(language.startsWith("ja") || language.startsWith("zh"));
    }

    /**
     * The longest line's length along x: one text size per character, half for a space when
     * halfSpace applies. A line's closing newline takes no room.
     */
    private int measureVerticalWidth() {
        Layout layout = getLayout();
        if (layout == null) {
            return 0;
        }
        String text = getText().toString();
        float textSize = getPaint().getTextSize();
        boolean halfSpace = halfSpace();
        float longest = 0;
        for (int line = 0; line < layout.getLineCount(); line++) {
            int end = layout.getLineEnd(line);
            // The length check keeps an empty line from reading the character before its start;
            // e.g. the line "ab \n" with text size 20 and halfSpace measures 20 + 20 + 10 = 50,
            // the newline not counted.
            if (end > layout.getLineStart(line) && text.charAt(end - 1) == '\n') {
                end--;
            }
            float length = 0;
            for (int i = layout.getLineStart(line); i < end; i++) {
                length += (text.charAt(i) == ' ' && halfSpace) ? textSize / 2 : textSize;
            }
            longest = Math.max(longest, length);
        }
        return (int) Math.ceil(longest);
    }

    /**
     * The lines' extent along y, with the top padding the drawing adds after the first line.
     */
    private int measureVerticalHeight() {
        Layout layout = getLayout();
        if (layout == null) {
            return 0;
        }
        int lines = layout.getLineCount();
        // getLineTop at the line count is the bottom of the last line, so this is the height of
        // all lines together.
        return layout.getLineTop(lines) + (lines > 1 ? layout.getTopPadding() : 0);
    }
}
