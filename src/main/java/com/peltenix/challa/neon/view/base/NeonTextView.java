/*
 * Draws a TextView's text one character at a time as a glow: each character gets a blurred, offset
 * shadow bitmap, then a dark copy shifted by one pixel, then the main glyph composited behind what
 * is already drawn. onDraw first calls updatePaints, which sets the three paints, the four derived
 * colours and the shared baseline from the current text size, typeface and colour. It then takes
 * either the horizontal path, which follows the Layout's lines, or the vertical path, which
 * rotates every character by -90 degrees. Both paths use the same blur-size formula and call
 * drawBlurredShadow and then drawCharOutline for each character. Shadow bitmaps come from the
 * shared BitmapPool and are blurred with the RenderScript context that init creates.
 */
package com.peltenix.challa.neon.view.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.Layout;
import android.view.View;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.util.AppUtils;
import com.peltenix.challa.neon.util.BitmapPool;
import com.peltenix.challa.neon.util.Logger;

public class NeonTextView extends BaseTextView{
    protected boolean drawOutline  = false;
    /**
     * Base value for the blur formula in both draw paths, not a pixel radius by itself.
     */
    protected float shadowBlurRadius= 5;
    protected float strokeWidth= 0f;
    /**
     * Pixels the shadow is shifted right and down from its character.
     */
    protected float shadowOffset   = 8f;
    /**
     * A negative value means "not set". The next updatePaints replaces it with a default, and that
     * value then stays until a setter changes it.
     */
    protected float darkStrokeWidth = -1;
    protected Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.SUBPIXEL_TEXT_FLAG);
    protected Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.SUBPIXEL_TEXT_FLAG);
    protected Paint darkPaint = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.FILTER_BITMAP_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

    protected boolean verticalText = false;
    /**
     * These four colours are recomputed on every updatePaints call from the current text colour,
     * so any value set here is overwritten before the first draw.
     */
    int shadowColor =0x00000000;
    int darkColor =0x00000000;
    int fillColor =0x00000000;
    int strokeColor =0x00000000;
    protected BitmapPool bitmapPool = BitmapPool.getInstance();
    public NeonTextView(Context context) {

        super(context);
        init();
    }
    @Override
    public void init(){
        // The view gets its own layer, so the DST_OVER draws in drawCharOutline blend only with
        // pixels already in this view's layer.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setDrawingCacheEnabled(false);
        setIncludeFontPadding(false);

        // white with zero alpha
        setTextColor(0x00FFFFFF);
        // blur() depends on this context, so init must run before the first draw.
        renderScript = RenderScript.create(getContext());
    }
    /**
     * Blurs into a new bitmap of the same size and config. Element.A_8 matches the ALPHA_8 bitmaps
     * made by renderCharBitmap. The intrinsic accepts radii up to 25, which is why both draw paths
     * cap blurSize at 25. If any RuntimeException occurs, the message is logged and the input
     * bitmap itself is returned, so the caller may get back the same object it passed in.
     */
    public Bitmap blur(Bitmap tmp, float radius) {
        if (tmp==null)
            return null;
        try {
            Bitmap dst = Bitmap.createBitmap(tmp.getWidth(), tmp.getHeight(), tmp.getConfig());
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.A_8(renderScript));

            Allocation tmpIn = Allocation.createFromBitmap(renderScript, tmp);
            Allocation tmpOut = Allocation.createFromBitmap(renderScript, dst);
            theIntrinsic.setRadius(radius);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            // Copies the script output back into dst before the allocations are destroyed.
            tmpOut.copyTo(dst);
            tmpIn.destroy();
            tmpOut.destroy();
            theIntrinsic.destroy();
            return dst;
        }catch (RuntimeException runTimeException){
            String message = runTimeException.getMessage();
            Logger.log(message);
            return tmp;
        }
    }
    /**
     * Makes a cleared ALPHA_8 bitmap holding one glyph, with room around it for the blur to
     * spread. Example: ascent -80, descent 20, glyph width 60, stroke 0, blurSize 4. Padding is
     * (80+20-60+0.5) truncated to 40, then halved to 20. Width is (61+8+40)*1.2 = 130.8, which
     * becomes 130. With baseline 80, the height is 8 + (80+20+1) = 109.
     */
    private Bitmap renderCharBitmap(String text, int pos, float textsize, int blurSize) {
        // roughly estimate horizontal padding for ssaa
        String charStr = text.substring(pos, pos + 1);
        float textWidth = textPaint.measureText(text, pos, pos + 1);
        // Half the difference between the line height and the glyph width, rounded. Narrow glyphs
        // therefore get extra horizontal room.
        int ssaaHorizontalPadding = (int) (-textPaint.ascent() + textPaint.descent() - textWidth + 0.5);
        ssaaHorizontalPadding /= 2;

        double tempWidth=(textWidth + 1.0 + strokeWidth*4f);
        int bitmapWidth = (int) ((tempWidth + blurSize * 2 + 2 * ssaaHorizontalPadding) * 1.2f);
        // Depends on baseline having been set by updatePaints.
        float baseLineF = baseline + textPaint.descent() + 1;
        float strokeWidth4 = strokeWidth * 4;
        float cuttingCorePadding = baseLineF + strokeWidth4;
        int cuttingCorePaddingInted = (int) cuttingCorePadding;
        int bitmapHeight= blurSize*2 + cuttingCorePaddingInted;
        Bitmap bitmap = bitmapPool.obtain(bitmapWidth,
                bitmapHeight
                , Bitmap.Config.ALPHA_8);
        // A pooled bitmap can still hold an earlier glyph, so it is cleared before drawing.
        bitmap.eraseColor(Color.TRANSPARENT);
        if (text.length() > 0) {
            Canvas canvas = new Canvas(bitmap);

            float x;
            // With an outline the glyph is inset by 2*stroke. Otherwise it is inset by the blur
            // size, so the blur has room to spread. The y inset follows the same rule.
            if (drawOutline) {
                x = strokeWidth * 2;
            }else{
                x = blurSize;
            }

            float y = 0f;
            if (drawOutline) {
                y = (strokeWidth * 2);
            }else{
                y = (0) + blurSize;
            }
            // The glyph is drawn with textPaint, so the shadow follows textPaint's current style:
            // a stroked outline when drawOutline is set, a fill otherwise. The ALPHA_8 bitmap
            // keeps only coverage; the colour is applied later by drawBlurredShadow.
            canvas.drawText(charStr, x, y + baseline, textPaint);
        }
        return bitmap;
    }

    /**
     * Copies the view's text size and typeface into the three paints, then picks their styles.
     * With drawOutline and a positive stroke, both paints stroke, and strokePaint uses half the
     * width. With a positive stroke and no outline, textPaint fills and strokePaint fills and
     * strokes at full width. When strokeWidth is 0 or less neither branch runs, so both paints
     * keep the style left by an earlier call, or Paint's default fill.
     */
    private void updatePaints() {
        float textSize = getPaint().getTextSize();

        textPaint.setTextSize(textSize);
        textPaint.setTypeface(getTypeface());
        textPaint.setFakeBoldText(false);

        strokePaint.setTextSize(textSize);
        strokePaint.setTypeface(getTypeface());
        strokePaint.setFakeBoldText(false);

        if (drawOutline && strokeWidth >0) {
            textPaint.setStyle(Style.STROKE);
            textPaint.setStrokeWidth(strokeWidth);
            textPaint.setStrokeJoin(Join.ROUND);
            textPaint.setStrokeCap(Cap.ROUND);
            textPaint.setStrokeMiter(4);

            strokePaint.setStyle(Style.STROKE);
            strokePaint.setStrokeWidth(strokeWidth*0.50f);
            strokePaint.setStrokeJoin(Join.ROUND);
            strokePaint.setStrokeCap(Cap.ROUND);
            strokePaint.setStrokeMiter(4);
        } else if (strokeWidth >0) {
            textPaint.setStyle(Style.FILL);
            textPaint.setStrokeWidth(strokeWidth);
            textPaint.setStrokeJoin(Join.ROUND);
            textPaint.setStrokeCap(Cap.ROUND);
            textPaint.setStrokeMiter(4);

            strokePaint.setStyle(Style.FILL_AND_STROKE);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setStrokeJoin(Join.ROUND);
            strokePaint.setStrokeCap(Cap.ROUND);
            strokePaint.setStrokeMiter(4);
        }
        if (darkStrokeWidth < 0) {
            // The default dark width is half the stroke when outlining, otherwise 3. Example:
            // outline with stroke 4 gives 2, so darkPaint's width below is 4+2 = 6.
            darkStrokeWidth = (drawOutline && (strokeWidth) > 0) ? (strokeWidth) / 2 : 3;
        }

        if (drawOutline && (strokeWidth)>0 ) {
            darkPaint.setStyle(Style.STROKE);
        }else{
            darkPaint.setStyle(Style.FILL_AND_STROKE);
        }
        darkPaint.setTextSize(textSize);
        darkPaint.setTypeface(getTypeface());
        darkPaint.setFakeBoldText(false);
        darkPaint.setStrokeWidth(strokeWidth + darkStrokeWidth);
        darkPaint.setStrokeJoin(Join.ROUND);
        darkPaint.setStrokeCap(Cap.ROUND);
        darkPaint.setStrokeMiter(4);

        AppUtils.getLightness(getCurrentTextColor());
        // Each colour is derived from the current text colour through
        // AppUtils.withLightnessAndAlpha with its own pair of arguments. Fill and stroke use the
        // same pair, so they always match.
        shadowColor = AppUtils.withLightnessAndAlpha(getCurrentTextColor(), 0f, 0.6f);   //shadow color
        darkColor =   AppUtils.withLightnessAndAlpha(getCurrentTextColor(), 1.0f, 0.15f);
        fillColor =   AppUtils.withLightnessAndAlpha(getCurrentTextColor(), 0.90f, 0.1f);       //text fill color
        strokeColor = AppUtils.withLightnessAndAlpha(getCurrentTextColor(), 0.90f, 0.1f);       //text stroke color

        textPaint.setColor(fillColor);
        strokePaint.setColor(strokeColor);
        darkPaint.setColor(darkColor );
        // Distance from the top of a line to its baseline. renderCharBitmap and drawCharOutline
        // both add it, so updatePaints must run before them, as onDraw ensures.
        baseline = -textPaint.ascent();
    }
    float baseline = 0f;
    /**
     * Walks the Layout line by line and draws each character at its measured x position within its
     * line.
     */
    protected void drawHorizontalText(Canvas canvas) {
        String text = getText().toString();
        int length = text.length();
        if (length == 0) {
            return;
        }

        float textSize = getPaint().getTextSize();
        int lines = getLayout().getLineCount();
        int scrollX = getScrollX();

        // Example: radius 5 at text size 100 gives 1.5 + 3.5 = 5. At size 50 it gives 1.5 + 1.75 =
        // 3.25.
        float blurSize = shadowBlurRadius * (0.3f )
                + 0.7f * shadowBlurRadius * textSize / 100f;
        if (blurSize > 25) {//blur max is 25f of RenderScript
            blurSize = 25f;
        }
        canvas.save();
        // Moves the origin to where the Layout's coordinates start, accounting for scroll and
        // padding. The save and restore pair keep this translation from leaking to later drawing.
        canvas.translate(scrollX + getTotalPaddingLeft(), 0f + getTotalPaddingTop());
        Layout layout = getLayout();
        for (int i = 0; i < lines; i++) {
            String line = text.substring(layout.getLineStart(i), layout
                    .getLineEnd(i));
            int linelen = line.length();
            if (linelen == 0) {
                continue;
            }
            float lineX = layout.getLineLeft(i);
            float lineY = layout.getLineTop(i);

            if (i > 0) {
                lineY += layout.getTopPadding();
            }

            float adjust = 0;
            for (int j = 0; j < linelen; j++) {

                if (j > 0) {
                    // offset of the current character from the line start
                    float xc = textPaint.measureText(line, 0, j + 1) - textPaint.measureText(line, j, j + 1);
                    // Example: "AB" with A 10 wide and a two-character width of 22 gives 22 - 12 =
                    // 10 for B, so any kerning between the pair is included. The whole prefix is
                    // measured for every character.
                    adjust = xc;
                }
                float charX = (lineX + adjust);
                // The shadow goes first. The main glyph in drawCharOutline uses DST_OVER, so it
                // lands beneath the shadow and the dark copy, and beneath every character already
                // drawn in this layer.
                drawBlurredShadow(canvas, charX, lineY, line, j, blurSize, shadowColor);
                drawCharOutline(canvas, charX, lineY, line, j);
            }
        }
        canvas.restore();
    }

    /**
     * Draws the dark copy one pixel down and right, then the main glyph behind everything drawn so
     * far. The first and last branches both use textPaint. The middle branch, taken when there is
     * a stroke without an outline, uses strokePaint.
     */
    protected void drawCharOutline(Canvas canvas, float x, float y, String line, int column){
        String sChar = line.substring(column, column+1);
        if (sChar.length() <= 0) {
            return;
        }
        if (drawOutline) {
            canvas.drawText(sChar, x + 1f, y + baseline + 1f, darkPaint);
            textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            canvas.drawText(sChar, x, y + baseline, textPaint);
            // Clearing the xfermode matters because textPaint is shared: renderCharBitmap draws
            // with it next and needs normal blending.
            textPaint.setXfermode(null);
        }else if (strokeWidth >0) {
            canvas.drawText(sChar, x + 1f, y + baseline + 1f, darkPaint);
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            canvas.drawText(sChar, x, y + baseline, strokePaint);
            strokePaint.setXfermode(null);
        }else {
            canvas.drawText(sChar, x + 1f, y + baseline + 1f, darkPaint);
            textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            canvas.drawText(sChar, x, y + baseline, textPaint);
            textPaint.setXfermode(null);
        }
    }
    /**
     * Places the pooled glyph bitmap so the glyph sits shadowOffset from the character. Example
     * without outline: stroke 0, blurSize 3.25, so the glyph inset is ceil(3.25) = 4. The bitmap
     * is drawn at x+8-3.25 = x+4.75, which puts the glyph at x+8.75.
     */
    protected void drawBlurredShadow(Canvas canvas, float x, float y, String line, int column, float blurSize, int shadowColor){
        Bitmap bitmap = renderCharBitmap(line, column, textPaint.getTextSize(), (int) Math.ceil(blurSize) );
        boolean blurred = false;
        if (blurSize > 0) {
            blurred = true;
        }
        
        Bitmap blurredShadow = blurred?blur(bitmap, blurSize): bitmap;
        // A fresh paint per character. Only its colour matters, because drawing an ALPHA_8 bitmap
        // tints it with the paint colour.
        Paint p = new Paint();
        p.setColor(shadowColor);

        canvas.drawBitmap(blurredShadow, x + shadowOffset - blurSize- strokeWidth, y + shadowOffset - blurSize- strokeWidth , p);
        // When blurred, only the pooled source goes back to the pool. Otherwise the pooled bitmap
        // itself was drawn and is recycled instead.
        if(blurred){
            bitmapPool.release(bitmap);
        }else{
            blurredShadow.recycle();
        }
    }
    /**
     * Lays each line's characters along x and rotates each glyph by -90 degrees. Under a +90
     * rotation of the whole view, such as RotatedFrameLayout applies at its default angle, the
     * lines then read top to bottom with upright glyphs. For locales whose string does not start
     * with "ja" or "zh", spaces advance by half the font size.
     */
    protected void drawVerticalText(Canvas canvas) {
        String lang = getContext().getResources().getString(R.string.locale);
        boolean useHalfAmp =!(lang.startsWith("ja")||lang.startsWith("zh"));
        if(useHalfAmp){
            lang = "half space for " + lang;
        }
        String text = getText().toString();
        int length = text.length();
        if (length == 0) {
            return;
        }

        float textSize = getPaint().getTextSize();
        int realLineCount = getLayout().getLineCount();
        int scrollX = getScrollX();
       final float kMaxBlurRadius = 25.0f;
        float blurSize = shadowBlurRadius * (0.3f )
                + 0.7f * shadowBlurRadius * textSize / 100f;
        if (blurSize > kMaxBlurRadius) {
            blurSize = kMaxBlurRadius;
        }

        canvas.save();
        canvas.translate(scrollX + getTotalPaddingLeft(), 0f + getTotalPaddingTop());
        Layout layout = getLayout();
        // Flips on every bracket across all lines, so brackets alternate: the first gets
        // needBaseAdjust true, the second false, and so on.
        boolean verticalSwitch= false;
        int realLine,lineCounted,restPadding,characterBegin,boolSize, lineCountedPlusOne ;
        String line;
        float characterOffset;
        float lineStartX,lineEndX,lineStartY,lineTopPadding,xIndent, yIndent;
        for ( realLine = 0; realLine < realLineCount; realLine++) {
            boolSize = realLine;
            lineCountedPlusOne = (boolSize + 1);
            // Only lines after the first get the Layout's top padding, matching the horizontal
            // path.
            restPadding = lineCountedPlusOne >1 ? layout.getTopPadding() : 0;
            line = text.substring(layout.getLineStart( realLine), layout
                    .getLineEnd( realLine));
            lineCounted = line.length();
            if (!( line.length() != 0 )){
                continue;
            }
            // Both start values stay 0, so xIndent reduces to characterOffset, the running advance
            // along the line.
            lineStartX= 0f;
            lineEndX= 0f;
            lineStartY= layout.getLineTop( realLine)+ restPadding;
            lineTopPadding =  lineStartY;
            characterBegin= 0;
            characterOffset= 0;
            
            String character;
            char charAtCharacterBegin;
            while (characterBegin < lineCounted) {
                character = line.substring(characterBegin, characterBegin + 1);
                charAtCharacterBegin = character.charAt(0);
                
                String fontString;
                boolean needBaseAdjust;
                boolean needMirror;
                boolean needsRotate;


                if (isBracket(charAtCharacterBegin)) {
                    // paired symbols alternate between their two forms
                    needBaseAdjust = !verticalSwitch;
                    needMirror = false;
                    needsRotate = !needBaseAdjust;
                    verticalSwitch = !verticalSwitch;
                    fontString = getBracketText(charAtCharacterBegin, needBaseAdjust);
                }else if (getVerticalForm(charAtCharacterBegin) != null) {
                    needBaseAdjust =  needsOffsetX(charAtCharacterBegin);
                    needMirror = needsOffsetY(charAtCharacterBegin);
                    needsRotate = false;
                    fontString = getVerticalForm(charAtCharacterBegin);
                }else {
                    fontString = character;
                    needBaseAdjust =  needsOffsetX(charAtCharacterBegin);
                    needsRotate = needsRotation(charAtCharacterBegin);
                    needMirror = needsOffsetY(charAtCharacterBegin);
                }

                float fontSize = getPaint().getTextSize();
                // Example at font size 40: a space advances 20 when useHalfAmp is set, otherwise
                // 40. Every other character advances 40.
                float separatorHeight = fontSize;
                if (charAtCharacterBegin == ' ' && useHalfAmp) {
                    separatorHeight = fontSize / (2.0f);
                }else if (charAtCharacterBegin == ' ' || charAtCharacterBegin == '\n') {
                    separatorHeight = fontSize;
                }

                // Spaces and newlines only advance the position and draw nothing.
                if (charAtCharacterBegin != ' ' && charAtCharacterBegin != '\n') {
                    PointF rotatePositionCorrection = getVerticalOffset(textPaint, fontString, needBaseAdjust, needMirror,
                            needsRotate);
                    float rotateXC = rotatePositionCorrection.x;
                    float rotateYC = rotatePositionCorrection.y;

                    xIndent = (lineStartX+ lineEndX) + characterOffset;
                    yIndent = lineTopPadding ;

                    canvas.save();
                    // Order matters: move to the character's slot, rotate, then apply the
                    // correction from getVerticalOffset in the rotated frame.
                    canvas.translate(xIndent, yIndent);
                    canvas.rotate(-90f);
                    canvas.translate(rotateXC, rotateYC);
                    // fontString can differ from the source character, so it is drawn at column 0,
                    // and only its first character is used.
                    drawBlurredShadow(canvas, 0f, 0f, fontString, 0, blurSize, shadowColor);
                    drawCharOutline(canvas, 0f, 0f, fontString,0);
                    canvas.restore();
                }
                characterOffset += separatorHeight;//character position
                characterBegin =  (characterBegin + 1)
                ;
            }// while
        }// for
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updatePaints();
        if (verticalText) {
            drawVerticalText(canvas);
        }else {
            drawHorizontalText(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (verticalText) {
            int w=getVerticalTextWidth() + getPaddingLeft() + getPaddingRight();
            int h=getVerticalTextHeight() + getPaddingTop() + getPaddingBottom();
            int wMode = MeasureSpec.getMode(widthMeasureSpec);
            int wSize = MeasureSpec.getSize(widthMeasureSpec);
            int hMode = MeasureSpec.getMode(heightMeasureSpec);
            int hSize = MeasureSpec.getSize(heightMeasureSpec);
            if (wMode == MeasureSpec.EXACTLY) {
            }else if (wMode == MeasureSpec.AT_MOST) {
                w = Math.min(w, wSize);
            }
            if (hMode == MeasureSpec.EXACTLY) {
            }else if (hMode == MeasureSpec.AT_MOST) {
                h = Math.min(h, hSize);
            }
            setMeasuredDimension(w, h);
        }
    }
    /**
     * Unlike the other setters, this one redraws and relayouts even if the value is unchanged.
     */
    public void setVerticalText(boolean verticalText) {
        this.verticalText = verticalText;
        invalidate();
        requestLayout();
    }
    public void setStrokeWidthAndRefresh(float strokeWidth) {
        if (this.strokeWidth != strokeWidth) {
            this.strokeWidth = strokeWidth;
            invalidate();
            requestLayout();
        }
    }
    /**
     * Passing a negative value makes the next updatePaints compute the default dark width again.
     */
    public void setDarkStrokeWidth(float darkStrokeWidth) {
        if (this.darkStrokeWidth != darkStrokeWidth) {
            this.darkStrokeWidth = darkStrokeWidth;
            invalidate();
            requestLayout();
        }
    }
    public void setDrawOutline(boolean drawOutline) {
        if (this.drawOutline != drawOutline) {
            this.drawOutline = drawOutline;
            invalidate();
            requestLayout();
        }
    }
    public void setShadowBlurRadius(float shadowBlurRadius) {
        if (this.shadowBlurRadius != shadowBlurRadius) {
            this.shadowBlurRadius = shadowBlurRadius;
            invalidate();
            requestLayout();
        }
    }
    public void setStrokeWidth(float strokeWidth) {
        if (this.strokeWidth != strokeWidth) {
            this.strokeWidth = strokeWidth;
            invalidate();
            requestLayout();
        }

    }
}
