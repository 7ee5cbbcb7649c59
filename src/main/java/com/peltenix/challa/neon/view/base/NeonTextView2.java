/*
 * Draws a TextView's text one character at a time as layered neon glyphs, either along the
 * Layout's normal lines or rotated for vertical text. onDraw first rebuilds every paint, stroke
 * width, offset and derived color in setupPaints from the current text size, typeface and text
 * color. It then runs a glow pass and a stroke pass, chosen by bits of neonRenderMode, so all
 * halos lie beneath all strokes. The glow pass either strokes glyph outlines additively or draws
 * alpha-only glyph bitmaps blurred with RenderScript; the stroke pass draws an offset dark stroke
 * and then shade and light layers. charFlags hides characters by index, and the animator factories
 * build endless five-second alpha animations on this view.
 */
package com.peltenix.challa.neon.view.base;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.text.Layout;
import android.util.SparseIntArray;
import android.view.View;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.peltenix.challa.neon.util.AppUtils;
import com.peltenix.challa.neon.util.BitmapPool;
import com.peltenix.challa.neon.util.Logger;

import java.util.ArrayList;

public class NeonTextView2 extends BaseTextView {
	/**
	 * Per-character visibility keyed by position across the whole text: 1 draws, 0 hides. An
	 * absent key counts as 1 in every draw loop, so each character shows until setCharFlags says
	 * otherwise.
	 */
	protected SparseIntArray charFlags = new SparseIntArray();
	protected boolean drawOutline = false;
	protected float strokeWidth = 0;
	/**
	 * The three -1 widths are sentinels. setupPaints derives a width only while its field is
	 * negative, so after the first draw the derived value stays until a setter replaces it.
	 */
	protected float darkStrokeWidth = -1;
	protected float shadeStrokeWidth = -1;
	protected float glowStrokeWidth = -1;
	protected float outlineWidth = 0;
	protected int blurColor = 0;
	protected int x4BlurColor = 0;
	protected int lightTextColor = 0;
	protected int shadeColor = 0;
	protected int glowColor = 0;
	protected int darkStrokeColor = 0;
	/**
	 * Kept within 0..25 by setBlurRadius and again at the start of each draw; 25 is also the
	 * largest radius ScriptIntrinsicBlur accepts.
	 */
	protected float blurRadius = 12;
	/**
	 * Percentage from 0 to 100; setupPaints divides it by 100 to lift the derived colors toward
	 * full lightness.
	 */
	protected float neonIntensity = 70;
	/**
	 * Bit flags read by the draw methods: 0x02 enables the glow pass, which also needs blurRadius
	 * above 0, and 0x01 enables the stroke pass. The default 3 runs both.
	 */
	protected int neonRenderMode = 3;
	/**
	 * Derived in setupPaints on every draw; the shade layer is drawn this far up and left of the
	 * glyph.
	 */
	protected float shadeOffset = -1;
	protected float darkStrokeOffset = 1;
	/**
	 * Positive distance from the baseline to the top of the glyphs, taken from fillPaint; draw
	 * calls add it to a line top to get a baseline. blurAscent is the same measure for the
	 * quarter-size bitmapPaint.
	 */
	protected float ascent;
	protected float blurAscent;
	protected boolean verticalText = false;
	/**
	 * Holds only the animator built most recently by createAnimator or createOffsetAnimator,
	 * because both clear it first.
	 */
	ArrayList<ObjectAnimator> animators = new ArrayList<ObjectAnimator>();
	/**
	 * fillPaint draws the main glyph body; setupPaints switches its style between FILL,
	 * FILL_AND_STROKE and STROKE depending on drawOutline and strokeWidth.
	 */
	protected Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	protected Paint blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	/**
	 * bitmapPaint renders glyphs at a quarter of the text size into small alpha bitmaps, which
	 * drawBlurLayer blurs and then scales back up four times.
	 */
	protected Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	protected Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	protected Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	protected Paint darkStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	/**
	 * When true, drawGlowLayer turns the glyph into a Path once and strokes that path for each
	 * halo instead of calling drawText each time.
	 */
	private boolean usePath=true;
	
	/**
	 * Source of the ALPHA_8 glyph bitmaps built by createCharBitmap and createGlowCharBitmap;
	 * after a blurred draw, the layer methods release the unblurred source back to it.
	 */
	protected BitmapPool bitmapPool=BitmapPool.getInstance(); 
	
	public NeonTextView2(Context context) {
		super(context);
		init();
	}

	/**
	 * Blurs an alpha-only bitmap with RenderScript's intrinsic blur into a new bitmap of the same
	 * size and config. A null source gives null. Any RuntimeException is logged and the source
	 * itself is returned, so callers still get a drawable bitmap, though unblurred. The A_8
	 * element matches the ALPHA_8 bitmaps the glyph builders produce.
	 */
	public Bitmap blurBitmap(Bitmap source1, float blur) {
		Bitmap result = null;
		try {
			if (source1 == null) {
				return null;
			}
			
			result = Bitmap.createBitmap(source1.getWidth(),
					source1.getHeight(), source1.getConfig());
			ScriptIntrinsicBlur script1 = ScriptIntrinsicBlur.create(
					renderScript, Element.A_8(renderScript));

			Allocation tmpIn = Allocation.createFromBitmap(renderScript,
					source1);
			Allocation tmpOut = Allocation.createFromBitmap(renderScript, result);

			// Callers pass blurRadius or half of it, and only when it is above 0, which keeps the
			// value inside the (0, 25] range this call accepts.
			script1.setRadius(blur);

			script1.setInput(tmpIn);
			script1.forEach(tmpOut);
			// The blurred allocation is copied back into the result bitmap before the allocations
			// are destroyed.
			tmpOut.copyTo(result);
			tmpIn.destroy();
			tmpOut.destroy();
			script1.destroy();

		} catch (RuntimeException e) {
			Logger.log(e.getMessage());
			result = source1;
		}

		return result;
	}

	/**
	 * Stroke width feeds nearly every size in setupPaints and in the glyph bitmaps, so a change
	 * both redraws and remeasures; an equal value does nothing.
	 */
	public void updateStrokeWidth(float strokeWidth) {
		if (this.strokeWidth != strokeWidth) {
			this.strokeWidth = strokeWidth;
			invalidate();
			requestLayout();
		}
	}

	/**
	 * Builds a quarter-scale alpha bitmap of one character for the blurred halo. The size adds one
	 * pixel, four outline widths and half the dark stroke to the measured glyph, plus marginSpace
	 * on each side so the blur can spread. For example, glyph width 10, outlineWidth 3,
	 * darkStrokeWidth 2.5 and margin 10 give (int)(10+1+12+1.25)=24 plus 20, a 44-pixel-wide
	 * bitmap.
	 */
	private Bitmap createCharBitmap(String text, int charIndex, int marginSpace) {
		int spaceSize = 1;

		String txt = new String(text.substring(charIndex, charIndex + 1));
		int textWidth = (int) (bitmapPaint.measureText(text, charIndex,
				charIndex + 1) + spaceSize + outlineWidth * 4 + darkStrokeWidth / 2);
		int textHeight = (int) (ascent + bitmapPaint.descent() + 4
				+ outlineWidth * 4 + darkStrokeWidth / 2);
		int marginSize = marginSpace * 2;
		// The glyph origin sits inside the margin by a quarter of the dark stroke plus two outline
		// widths, so the stroked outline is not cut off at the top-left edge.
		float textX = darkStrokeWidth/4 +outlineWidth * 2 + marginSpace;
		float textY = darkStrokeWidth/4 +outlineWidth * 2 + marginSpace;
		
		// The bitmap comes from the shared pool, so it is erased to transparent before the glyph
		// is drawn.
		Bitmap bmpResult = bitmapPool.obtain(textWidth+ marginSize, textHeight+marginSize, Bitmap.Config.ALPHA_8);

		bmpResult.eraseColor(Color.TRANSPARENT);

		if (text.length() > 0) {

			Canvas c = new Canvas(bmpResult);
			// Adding blurAscent moves from the top of the text box to the baseline at quarter
			// size.
			c.drawText(txt, textX, textY + blurAscent, bitmapPaint);

		}

		return bmpResult;
	}

	/**
	 * Builds a full-size alpha bitmap of one character stroked with glowPaint, for
	 * drawShadowLayer. Width and height add twice the stroke and glow stroke widths and twice
	 * marginSpace; textPadding widens only the horizontal sides. The text origin includes
	 * strokeWidth only when drawOutline is set, and drawShadowLayer mirrors this when it places
	 * the bitmap.
	 */
	private Bitmap createGlowCharBitmap(String text, int charIndex,
			int marginSpace, int textPadding) {
		int spaceSize = 1;

		String txt = new String(text.substring(charIndex, charIndex + 1));
		int textWidth = (int) (glowPaint.measureText(text, charIndex,
				charIndex + 1)
				+ spaceSize
				+ strokeWidth
				* 2
				+ glowStrokeWidth
				* 2
				+ (textPadding * 2));

		int marginSize = marginSpace * 2;
		textWidth += marginSize;
		int textHeight = (int) (ascent + fillPaint.descent() + 4 + strokeWidth
				* 2 + glowStrokeWidth * 2);
		textHeight += marginSize;

		float textX = (drawOutline ? strokeWidth : 0) + glowStrokeWidth
				+ marginSpace + textPadding;
		float textY = (drawOutline ? strokeWidth : 0) + glowStrokeWidth
				+ marginSpace;
		
		Bitmap bmpResult = bitmapPool.obtain(textWidth, textHeight, Bitmap.Config.ALPHA_8);
		bmpResult.eraseColor(Color.TRANSPARENT);

		Canvas c = new Canvas(bmpResult);

		c.drawText(txt, textX, textY + ascent, glowPaint);

		return bmpResult;
	}

	/**
	 * Builds an endless alpha animation from a flat array: the first size entries are times in
	 * milliseconds within a 5000 ms cycle, and the next size entries are alpha percentages. For
	 * example, values {0, 2500, 5000, 100, 20, 100} with size 3 give keyframes (0, 1.0), (0.5,
	 * 0.2) and (1.0, 1.0). values must hold at least 2 * size entries.
	 */
	public ObjectAnimator createAnimator(float[] values, int size) {
		Keyframe[] keys = new Keyframe[size];
		for (int i = 0; i < size; i++) {
			float fraction = values[i] / 5000.0f;
			Keyframe frame = Keyframe.ofFloat(fraction,
					values[i + size] / 100.0f);
			keys[i] = frame;
		}

		// "alpha" targets this view's own alpha property, so the whole view fades, glow included.
		PropertyValuesHolder holder = PropertyValuesHolder.ofKeyframe("alpha",
				keys);

		ObjectAnimator objAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
				holder);

		objAnimator.setDuration(5000).setRepeatCount(ObjectAnimator.INFINITE);

		// The list is cleared so that getAnimators returns only this animator.
		animators.clear();
		animators.add(objAnimator);

		return objAnimator;
	}

	/**
	 * Like createAnimator, except the first keyframe is always alpha 0 at time 0 and each later
	 * time is shifted by offset milliseconds. For example, offset 500 moves a 1000 ms key to
	 * fraction 1500/5000 = 0.3.
	 */
	public ObjectAnimator createOffsetAnimator(float[] values, int size,
			int offset) {
		Keyframe[] keys = new Keyframe[size];
		Keyframe frame = Keyframe.ofFloat(0, 0);
		keys[0] = frame;
		for (int i = 1; i < size; i++) {
			float fraction = (values[i] + offset) / 5000.0f;
			frame = Keyframe.ofFloat(fraction, values[i + size] / 100.0f);
			keys[i] = frame;
		}

		PropertyValuesHolder holder = PropertyValuesHolder.ofKeyframe("alpha",
				keys);

		ObjectAnimator objAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
				holder);

		objAnimator.setDuration(5000).setRepeatCount(ObjectAnimator.INFINITE);

		animators.clear();
		animators.add(objAnimator);

		return objAnimator;
	}

	/**
	 * Draws the blurred halo of one character. A quarter-scale glyph bitmap with a margin of
	 * ceil(drawBlurRadius) is blurred and then drawn four times larger in outlineColor, so at full
	 * scale the glow spreads four times the blur radius.
	 */
	protected void drawBlurLayer(Canvas canvas, float pointX, float pointY,
			String text, int charIndex, float drawBlurRadius, int outlineColor) {

		int padding = (int) Math.ceil(drawBlurRadius);
		Bitmap orgBitmap = createCharBitmap(text, charIndex, padding);

		boolean blurred = false;
		Bitmap bitmap = orgBitmap;
		
		if (drawBlurRadius > 0){
			blurred = true;
			bitmap = blurBitmap(orgBitmap, drawBlurRadius);
		}

		// Drawing an ALPHA_8 bitmap fills its coverage with the paint color, which is how
		// outlineColor tints the halo.
		Paint paint = new Paint();

		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setColor(outlineColor);

		Rect clipSrc = new Rect(0, 0, bitmap.getWidth() - 1,
				bitmap.getHeight() - 1);
		// The destination is four times the source size, undoing the quarter-size text of
		// bitmapPaint.
		int clipDestWidth = bitmap.getWidth() * 4 - 1;
		int clipDestHeight = bitmap.getHeight() * 4 - 1;

		RectF clipDest = null;

		if (drawOutline && strokeWidth > 0) {
			
			// The bitmap's margin and outline inset, scaled by four, are subtracted so the glyph
			// in the bitmap lines up with pointX, pointY; with an outline, the stroke width is
			// left out of the inset.
			float leftX=pointX - (drawBlurRadius * 4) - (outlineWidth * 8)
					- darkStrokeWidth;
			float topY=pointY - (drawBlurRadius * 4) - (outlineWidth * 8)
					- darkStrokeWidth;
			
			clipDest = new RectF(leftX,
					topY, 
					leftX + clipDestWidth, topY + clipDestHeight);
			
		} else {
			// For example, drawBlurRadius 10, outlineWidth 3, darkStrokeWidth 2.5 and strokeWidth
			// 0 put the left edge 40+24+0+2.5 = 66.5 pixels left of pointX.
			float leftX=pointX - (drawBlurRadius * 4) - (outlineWidth * 8)
					- strokeWidth - darkStrokeWidth;
			float topY=pointY - (drawBlurRadius * 4) - (outlineWidth * 8)
					- strokeWidth - darkStrokeWidth;
			
			clipDest = new RectF(leftX,
					topY, 
					leftX + clipDestWidth, topY + clipDestHeight);
		}

		canvas.drawBitmap(bitmap, clipSrc, clipDest, paint);

		// When a blurred copy was made, the unblurred source goes back to the pool; otherwise the
		// single bitmap is recycled.
		if (blurred){
			bitmapPool.release(orgBitmap);
		}
		else{
			bitmap.recycle();
		}
	}

	/**
	 * Draws one character with darkStrokePaint, shifted down and right by darkStrokeOffset (half
	 * the dark stroke width), and restores the paint's previous color afterward.
	 */
	protected void drawDarkStroke(Canvas canvas, float pointX, float pointY,
			String text, int charIndex, int darkStrokeColor) {

		String txt = new String(text.substring(charIndex, charIndex + 1));
		if (text.length() > 0) {
			int saveColor = darkStrokePaint.getColor();

			// === draw dark stroke ===
			darkStrokePaint.setColor(Color.argb(Color.alpha(darkStrokeColor),
					Color.red(darkStrokeColor), Color.green(darkStrokeColor),
					Color.blue(darkStrokeColor)));

			canvas.drawText(txt, pointX + darkStrokeOffset, pointY + ascent
					+ darkStrokeOffset, darkStrokePaint);

			darkStrokePaint.setColor(saveColor);

		}

	}

	/**
	 * Draws an additive neon halo straight onto the canvas, without bitmaps. The glyph is stroked
	 * three times in blurColor at alpha 16, with widths blurRadius*12+2, *6+2 and *3+2, and then
	 * filled with fillColor. Under PorterDuff ADD the rings stack, so coverage builds toward the
	 * glyph: with blurRadius 10 the widths are 122, 62 and 32 pixels, and the area nearest the
	 * glyph receives all three passes, about 48 alpha.
	 */
	protected void drawGlowLayer(Canvas canvas, float pointX, float pointY,
			String text, int charIndex, int fillColor, int blurColor) {

		String txt = new String(text.substring(charIndex, charIndex + 1));
		if (text.length() > 0) {
			Path textPath=new Path();
			if(usePath){
				// The path is built once at the glyph's baseline position and reused by all four
				// draws.
				blurPaint.getTextPath(txt, 0,txt.length(),pointX, pointY + ascent, textPath);
				textPath.close();
			}
			
			PorterDuffXfermode pdXfermode = new PorterDuffXfermode(
					PorterDuff.Mode.ADD);
			int fillSaveColor = blurPaint.getColor();
			float fillSaveStrokeWidth = blurPaint.getStrokeWidth();
			Xfermode saveXfermode = blurPaint.getXfermode();

			blurPaint.setXfermode(pdXfermode);

			blurPaint.setStrokeWidth(blurRadius*12+2);
			blurPaint.setColor(Color.argb(16, Color.red(blurColor),
					Color.green(blurColor), Color.blue(blurColor)));
			if(!usePath){
				canvas.drawText(txt, pointX, pointY + ascent, blurPaint);
			}
			else{
				canvas.drawPath(textPath, blurPaint);
			}
			blurPaint.setStrokeWidth(blurRadius*6+2);
			blurPaint.setColor(Color.argb(16, Color.red(blurColor),
					Color.green(blurColor), Color.blue(blurColor)));
			if(!usePath){
				canvas.drawText(txt, pointX, pointY + ascent, blurPaint);
			}
			else{
				canvas.drawPath(textPath, blurPaint);
			}

			blurPaint.setStrokeWidth(blurRadius*3+2);
			blurPaint.setColor(Color.argb(16, Color.red(blurColor),
					Color.green(blurColor), Color.blue(blurColor)));
			if(!usePath){
				canvas.drawText(txt, pointX, pointY + ascent, blurPaint);
			}
			else{
				canvas.drawPath(textPath, blurPaint);
			}

			// blurPaint's color, width and transfer mode are restored so later uses of the paint
			// in this draw see the values setupPaints set.
			blurPaint.setColor(fillSaveColor);
			blurPaint.setStrokeWidth(fillSaveStrokeWidth);
			blurPaint.setXfermode(saveXfermode);
			// Only fillPaint's transfer mode is saved and restored around the additive fill; its
			// color stays set to fillColor.
			Xfermode fillSaveXfermode = fillPaint.getXfermode();
			fillPaint.setXfermode(pdXfermode);

			fillPaint.setColor(Color.argb(Color.alpha(fillColor),
					Color.red(fillColor), Color.green(fillColor),
					Color.blue(fillColor)));
			if(!usePath){
				canvas.drawText(txt, pointX, pointY + ascent, fillPaint);
			}
			else{
				canvas.drawPath(textPath, fillPaint);
			}
			
			fillPaint.setXfermode(fillSaveXfermode);
		}
	}

	/**
	 * Renders one character into a temporary ARGB bitmap, then draws it so the glyph origin inside
	 * the bitmap lands on pointX, pointY. Inside the bitmap the layers build the look: an optional
	 * stroked glow, the filled glyph, then a shade and, with a stroke, a lighter copy. Both of
	 * those last layers use SRC_ATOP, so they only tint pixels the glyph already covers.
	 */
	protected void drawGlowText(Canvas canvas, float pointX, float pointY,
										   String text, int charIndex, int fillColor, int blurColor) {

		String txt = new String(text.substring(charIndex, charIndex + 1));
		if (txt.length() == 0) {
			return;
		}

		float textWidth = fillPaint.measureText(text, charIndex, charIndex + 1);
		// margin is half the amount by which the line height exceeds the glyph width, rounded. For
		// example, ascent 30 and descent 8 with a 20-pixel glyph give (int)(18.5)/2 = 9 pixels on
		// each side.
		int margin = (int) ((-fillPaint.ascent())
				+ (fillPaint.descent()) - textWidth + 0.5) / 2;

		// The width gets a further 20% beyond the measured stroke and margin allowances.
		int width = (int) ((textWidth + 1 + strokeWidth*4 + darkStrokeWidth*2
				+ (margin * 2)) * 1.2f);

		int height = (int) (ascent + fillPaint.descent() + 4 + strokeWidth*4 + darkStrokeWidth*2);

		// x and y are the glyph's top-left inside the bitmap; the final drawBitmap subtracts them
		// again.
		float x = (drawOutline ? strokeWidth * 2 : 0) + darkStrokeWidth + margin;
		float y = darkStrokeWidth + (drawOutline ? strokeWidth * 2 : 0);

		Bitmap base = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas c1 = new Canvas(base);

		Paint bitmapPaint = new Paint();

		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setDither(true);

		PorterDuffXfermode pdXfermode = new PorterDuffXfermode(
				PorterDuff.Mode.SRC_ATOP);

		if (strokeWidth > 0) {
			// === draw glow stroke ===
			blurPaint.setColor(Color.argb(Color.alpha(fillColor),
					Color.red(fillColor), Color.green(fillColor),
					Color.blue(fillColor)));
			c1.drawText(txt, x, ascent + y, blurPaint);

			// === draw glow ===
			fillPaint.setColor(Color.argb(Color.alpha(fillColor),
					Color.red(fillColor), Color.green(fillColor),
					Color.blue(fillColor)));
			c1.drawText(txt, x, ascent + y, fillPaint);

			// === draw shade ===
			int shadeSaveColor = shadePaint.getColor();
			Xfermode shadeSaveXfermode = shadePaint.getXfermode();

			// SRC_ATOP keeps the destination alpha, so the shade colors only the glyph already
			// drawn and cannot spill past its edges.
			shadePaint.setXfermode(pdXfermode);

			shadePaint.setColor(Color.argb(Color.alpha(blurColor),
					Color.red(blurColor), Color.green(blurColor),
					Color.blue(blurColor)));

			c1.drawText(txt, x - shadeOffset, y - shadeOffset + ascent,
					shadePaint);

			shadePaint.setColor(shadeSaveColor);
			shadePaint.setXfermode(shadeSaveXfermode);

			// === draw light text ===
			Xfermode fillSaveXfermode = fillPaint.getXfermode();

			fillPaint.setXfermode(pdXfermode);

			fillPaint.setColor(Color.argb(Color.alpha(fillColor),
					Color.red(fillColor), Color.green(fillColor),
					Color.blue(fillColor)));

			// The light copy sits a further quarter of the stroke width up and left of the shade.
			c1.drawText(txt, x - shadeOffset - (strokeWidth / 4), y
					- shadeOffset - (strokeWidth / 4) + ascent, fillPaint);

			fillPaint.setXfermode(fillSaveXfermode);

		} else {
			// === draw glow ===
			fillPaint.setColor(Color.argb(Color.alpha(fillColor),
					Color.red(fillColor), Color.green(fillColor),
					Color.blue(fillColor)));

			c1.drawText(txt, x, ascent + y, fillPaint);

			// === draw shade ===
			int shadeSaveColor = shadePaint.getColor();

			Xfermode fillSaveXfermode = shadePaint.getXfermode();

			shadePaint.setXfermode(pdXfermode);

			shadePaint.setColor(Color.argb(Color.alpha(blurColor),
					Color.red(blurColor), Color.green(blurColor),
					Color.blue(blurColor)));

			c1.drawText(txt, x - shadeOffset, y - shadeOffset + ascent,
					shadePaint);

			shadePaint.setColor(shadeSaveColor);

			shadePaint.setXfermode(fillSaveXfermode);
		}

		canvas.drawBitmap(base, pointX - x, pointY - y, bitmapPaint);
		
		base.recycle();
	}



	/**
	 * Draws the softer glow of one character. A full-size glowPaint bitmap, padded by the same
	 * margin rule as drawGlowText and by ceil(drawBlurRadius), is blurred when the radius is above
	 * 0 and drawn 1:1 in outlineColor. The destination subtracts the blur, stroke, glow stroke and
	 * margin offsets used by createGlowCharBitmap so the glyph lands near pointX, pointY; the
	 * stroke offset applies only with drawOutline, matching that method.
	 */
	protected void drawShadowLayer(Canvas canvas, float pointX, float pointY,
			String text, int charIndex, float drawBlurRadius, int outlineColor) {

		float textWidth = fillPaint.measureText(text, charIndex, charIndex + 1);
		int margin = ((int) (-fillPaint.ascent() + fillPaint.descent()
				- textWidth + 0.5)) / 2;

		Bitmap orgBitmap = createGlowCharBitmap(text, charIndex,
				(int) Math.ceil(drawBlurRadius), margin);
		boolean blurred=false;
		Bitmap bitmap = orgBitmap;
		if (drawBlurRadius > 0) {
			blurred=true;
			bitmap = blurBitmap(orgBitmap, drawBlurRadius);
		} 

		Paint paint = new Paint();

		paint.setColor(outlineColor);
		int dx = bitmap.getWidth();
		int dy = bitmap.getHeight();

		RectF clipDest;

		if (drawOutline) {
			clipDest = new RectF(pointX - drawBlurRadius
					- strokeWidth - glowStrokeWidth
					- margin, pointY - drawBlurRadius
					- strokeWidth - glowStrokeWidth,
					pointX - drawBlurRadius
							- strokeWidth
							- glowStrokeWidth
							- margin + dx,
					pointY
							- drawBlurRadius
							- strokeWidth
							- glowStrokeWidth
							+ dy);
		} else {
			clipDest = new RectF(pointX - drawBlurRadius - glowStrokeWidth
					- margin, pointY - drawBlurRadius - glowStrokeWidth,
					pointX - drawBlurRadius - glowStrokeWidth
							- margin + dx,
					pointY - drawBlurRadius - glowStrokeWidth
							+ dy);
		}

		// Only the left and top of clipDest are used, so the bitmap is drawn unscaled.
		canvas.drawBitmap(bitmap, clipDest.left, clipDest.top, paint);
		
		if (blurred){
			bitmapPool.release(orgBitmap);
		}
		else{
			bitmap.recycle();
		}
	}

	/**
	 * Draws one character in shadeColor with fillPaint at the given position. It then draws it in
	 * lightTextColor with the stroked shadePaint, shifted up and left by shadeOffset, and restores
	 * each paint's color after use.
	 */
	protected void drawShadeStroke(Canvas canvas, float pointX, float pointY,
			String text, int charIndex, int lightTextColor, int shadeColor) {

		String txt = new String(text.substring(charIndex, charIndex + 1));

		if (text.length() > 0) {
			// === draw light text ===
			int saveFillColor = fillPaint.getColor();

			fillPaint.setColor(Color.argb(Color.alpha(shadeColor),
					Color.red(shadeColor), Color.green(shadeColor),
					Color
							.blue(shadeColor)));

			canvas.drawText(txt, pointX, pointY + ascent, fillPaint);

			fillPaint.setColor(saveFillColor);

			// === draw shade ===

			int saveShadeColor = shadePaint.getColor();
			shadePaint.setColor(Color.argb(Color.alpha(lightTextColor),
					Color.red(lightTextColor), Color.green(lightTextColor),
					Color.blue(lightTextColor)));
			canvas.drawText(txt, pointX - shadeOffset, pointY - shadeOffset
					+ ascent, shadePaint);

			shadePaint.setColor(saveShadeColor);

		}

	}

	/**
	 * Marks the characters in [start, end) as shown (true) or hidden (false), using the same
	 * indices the draw loops count. It does not invalidate the view.
	 */
	public void setCharFlags(boolean value, int start, int end) {
		for (int i = start; i < end; i++) {
			charFlags.put(i, value ? 1 : 0);
		}
	}

	/**
	 * Draws the text along the Layout's lines in two passes over all lines, glow first and strokes
	 * second, so every halo ends up beneath every character's strokes.
	 */
	private void drawHorizontalText(Canvas canvas) {


		String text = getText().toString();

		if (text.length() == 0) {
			return;
		}

		if (blurRadius > 25) {
			blurRadius = 25;
		} else if (blurRadius < 0) {
			blurRadius = 0;
		}

		float x = 0;
		float y = 0;

		int scrollX = getScrollX();

		canvas.save();

		// Coordinates below are in layout space, so the canvas is first shifted by the scroll
		// offset and the total padding.
		canvas.translate(scrollX + getTotalPaddingLeft(), y
				+ getTotalPaddingTop());

		Layout currentLayout = getLayout();

		// glow pass
		if ((blurRadius > 0) && ((neonRenderMode & 0x02) != 0)) {
			int textIndex = 0;
			// textIndex runs across all lines so charFlags indices follow text positions; an empty
			// line still uses up one index.
			int lineCount = getLayout().getLineCount();
			for (int i2 = 0; i2 < lineCount; i2++) {
				int start = currentLayout.getLineStart(i2);
				int end = currentLayout.getLineEnd(i2);
				String text2 = text.substring(start, end);
				int len = text2.length();

				if (len == 0) {
					textIndex += (1);
					continue;
				}
				x = currentLayout.getLineLeft(i2);
				y = currentLayout.getLineTop(i2);
				if (i2 > 0) {
					y += currentLayout.getTopPadding();
				}
				int xOffset = 0;
				float xOffset2 = 0;
				for (int i = 0; i < len; i++) {
					// Spaces and characters hidden by charFlags are skipped but still advance
					// xOffset and textIndex.
					if (charFlags.get(textIndex, 1) == 1) {
						String s3 = text2.substring(xOffset, xOffset + 1);
						if (s3.compareTo(" ") == 0) {
							xOffset += 1;
							textIndex += 1;
							continue;
						}

						canvas.save();

						// xOffset2 is the width of the line before this character: the prefix
						// through the character minus the character itself. For example, "Ne"
						// measuring 40 with "e" at 18 places "e" at 22. For the first character it
						// stays 0.
						if (i > 0) {
							float w0 = fillPaint.measureText(text2, 0,
									xOffset + 1);
							float w1 = fillPaint.measureText(text2, xOffset,
									xOffset + 1);
							xOffset2 = w0 - w1;
						}

						// With glowOnly, the additive path halo replaces the bitmap blur and
						// shadow, and the stroke pass below is skipped as well.
						if (glowOnly) {
							drawGlowLayer(canvas, x + xOffset2, y, text2,
									xOffset, lightTextColor,x4BlurColor);
						} else {

							drawBlurLayer(canvas, x + xOffset2, y, text2,
									xOffset, blurRadius,
									x4BlurColor);

							// The shadow uses half the radius, so it forms a tighter glow inside
							// the wider blur.
							drawShadowLayer(canvas, x + xOffset2, y, text2,
									xOffset, blurRadius / 2,
									glowColor);
						}
						canvas.restore();
					}
					textIndex += 1;
					xOffset += 1;
				}
			}
		}

		// stroke pass
		if (((neonRenderMode & 0x01) != 0) && !glowOnly) {
			int textIndex = 0;
			int lineCount = getLayout().getLineCount();
			for (int i2 = 0; i2 < lineCount; i2++) {
				int start = currentLayout.getLineStart(i2);
				int end = currentLayout.getLineEnd(i2);
				String text2 = text.substring(start, end);
				int len = text2.length();

				if (len == 0) {
					textIndex += (1);
					continue;
				}
				x = currentLayout.getLineLeft(i2);
				y = currentLayout.getLineTop(i2);
				if (i2 > 0) {
					y += currentLayout.getTopPadding();
				}

				int xOffset = 0;
				float xOffset2 = 0;
				for (int i = 0; i < len; i++) {
					if (charFlags.get(textIndex, 1) == 1) {
						String s3 = text2.substring(xOffset, xOffset + 1);
						if (s3.compareTo(" ") == 0) {
							xOffset += 1;
							textIndex += 1;
							continue;
						}

						canvas.save();

						if (i > 0) {
							float w0 = fillPaint.measureText(text2, 0,
									xOffset + 1);
							float w1 = fillPaint.measureText(text2, xOffset,
									xOffset + 1);
							xOffset2 = w0 - w1;
						}

						// Both styles start with the dark stroke; drawOutline chooses the direct
						// drawShadeStroke, otherwise the bitmap-based drawGlowText.
						if (drawOutline) {
							drawDarkStroke(canvas, x + xOffset2, y, text2,
									xOffset, darkStrokeColor);
							drawShadeStroke(canvas, x + xOffset2, y, text2,
									xOffset, lightTextColor, shadeColor);
						} else {
							drawDarkStroke(canvas, x + xOffset2, y, text2,
									xOffset, darkStrokeColor);
							drawGlowText(canvas, x + xOffset2, y, text2,
									xOffset, lightTextColor, shadeColor);
						}
						canvas.restore();
					}
					textIndex += 1;
					xOffset += 1;
				}
			}
		}

		canvas.restore();
	}

	/**
	 * Draws the text as vertical lines with the same two-pass structure as horizontal drawing.
	 * Each character is placed at a running offset, rotated -90 degrees in its slot, and may be
	 * swapped for the text returned by getBracketText or getVerticalForm.
	 */
	private void drawVerticalText(Canvas canvas) {

		String language = AppUtils.getAppLanguage(getContext());

		// spaces take half the advance outside Japanese and Chinese
		boolean halfSpace = !(language.equals("ja") || language.equals("zh"));

		if (halfSpace) {
			String note = "half space for " + language;
		}

		final String text = getText().toString();

		if (text.length() == 0) {
			return;
		}

		float textSize = getPaint().getTextSize();

		if (blurRadius > 25) {
			blurRadius = 25;
		} else if (blurRadius < 0) {
			blurRadius = 0;
		}

		int scrollX = getScrollX();

		canvas.save();

		canvas.translate(scrollX + getTotalPaddingLeft(), getTotalPaddingTop());

		Layout currentLayout = getLayout();

		// glow pass
		if ((blurRadius > 0) && ((neonRenderMode & 0x02) != 0)) {
			int textIndex = 0;
			// bracketOpen carries across lines within a pass and starts fresh for the stroke pass,
			// so both passes pick the same bracket forms.
			boolean bracketOpen = false;
			int lineCount = getLayout().getLineCount();
			for (int i2 = 0; i2 < lineCount; i2++) {
				int start = currentLayout.getLineStart(i2);
				int end = currentLayout.getLineEnd(i2);
				String text2 = text.substring(start, end);
				int len = text2.length();

				if (len == 0) {
					textIndex += (1);
					continue;
				}
				float y = currentLayout.getLineTop(i2);
				if (i2 > 0) {
					y += currentLayout.getTopPadding();
				}
				float xOffset = 0;
				for (int i = 0; i < len; i++) {
					String txt = text2.substring(i, i + 1);
					char ch = txt.charAt(0);

					boolean offsetX;
					boolean offsetY;
					boolean rotated;

					// Brackets alternate, the first one opening and the next closing; opening
					// forms get an x offset, closing forms a y offset, and neither is rotated.
					if (isBracket(ch)) {
						// brackets alternate between opening and closing form
						bracketOpen = !bracketOpen;
						txt = getBracketText(ch, bracketOpen);
						rotated = false;
						offsetY = !bracketOpen;
						offsetX = bracketOpen;
					} else {
						if (getVerticalForm(ch) != null) {
							txt = getVerticalForm(ch);
						}
						offsetX = needsOffsetX(ch);
						offsetY = needsOffsetY(ch);
						rotated = needsRotation(ch);
					}

					// Outside Japanese and Chinese, spaces advance half the text size; for
					// example, text size 40 gives "A B" advances of 40, 20 and 40.
					float advance = (ch == ' ' && halfSpace) ? textSize / 2 : textSize;

					// Spaces and newlines are never drawn but still advance, and so do hidden
					// characters.
					if (charFlags.get(textIndex, 1) == 1 && ch != ' ' && ch != '\n') {
						PointF offset = getVerticalOffset(fillPaint, txt, offsetX, offsetY, rotated);

						canvas.save();
						// The order matters: move to the slot, rotate, then apply
						// getVerticalOffset's result, so that offset is measured along the rotated
						// axes.
						canvas.translate(xOffset, y);
						canvas.rotate(-90);
						canvas.translate(offset.x, offset.y);
						if (glowOnly) {
							drawGlowLayer(canvas, 0, 0, txt, 0, lightTextColor,
									x4BlurColor);
						} else {

							drawBlurLayer(canvas, 0, 0, txt, 0, blurRadius,
									x4BlurColor);

							drawShadowLayer(canvas, 0, 0, txt, 0,
									blurRadius / 2, glowColor);
						}
						canvas.restore();
					}

					textIndex += 1;
					xOffset += advance;
				}
			}
		}

		// stroke pass
		if (((neonRenderMode & 0x01) != 0) && !glowOnly) {
			int textIndex = 0;
			boolean bracketOpen = false;
			int lineCount = getLayout().getLineCount();
			for (int i2 = 0; i2 < lineCount; i2++) {
				int start = currentLayout.getLineStart(i2);
				int end = currentLayout.getLineEnd(i2);
				String text2 = text.substring(start, end);
				int len = text2.length();

				if (len == 0) {
					textIndex += (1);
					continue;
				}
				float y = currentLayout.getLineTop(i2);
				if (i2 > 0) {
					y += currentLayout.getTopPadding();
				}

				float xOffset = 0;
				for (int i = 0; i < len; i++) {
					String txt = text2.substring(i, i + 1);
					char ch = txt.charAt(0);

					boolean offsetX;
					boolean offsetY;
					boolean rotated;

					if (isBracket(ch)) {
						bracketOpen = !bracketOpen;
						txt = getBracketText(ch, bracketOpen);
						rotated = false;
						offsetY = !bracketOpen;
						offsetX = bracketOpen;
					} else {
						if (getVerticalForm(ch) != null) {
							txt = getVerticalForm(ch);
						}
						offsetX = needsOffsetX(ch);
						offsetY = needsOffsetY(ch);
						rotated = needsRotation(ch);
					}

					float advance = (ch == ' ' && halfSpace) ? textSize / 2 : textSize;

					if (charFlags.get(textIndex, 1) == 1 && ch != ' ' && ch != '\n') {
						PointF offset = getVerticalOffset(fillPaint, txt, offsetX, offsetY, rotated);

						canvas.save();
						canvas.translate(xOffset, y);
						canvas.rotate(-90);
						canvas.translate(offset.x, offset.y);
						if (drawOutline) {
							drawDarkStroke(canvas, 0, 0, txt, 0, darkStrokeColor);
							drawShadeStroke(canvas, 0, 0, txt, 0, lightTextColor,
									shadeColor);
						} else {
							drawDarkStroke(canvas, 0, 0, txt, 0, darkStrokeColor);
							drawGlowText(canvas, 0, 0, txt, 0, lightTextColor,
									shadeColor);
						}
						canvas.restore();
					}

					textIndex += 1;
					xOffset += advance;
				}
			}
		}

		canvas.restore();

	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<ObjectAnimator> getAnimators() {
		return animators;
	}

	/**
	 * Called from the constructor. The view gets a hardware layer, and font padding is turned off,
	 * which changes the line tops the draw methods start from.
	 */
	@Override
	public void init() {
		// Reused by blurBitmap for every character until the view is detached.
		if (renderScript == null) {
			renderScript = RenderScript.create(getContext());
		}
		setDrawingCacheEnabled(false);
		setIncludeFontPadding(false);
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Paints and colors are rebuilt before every draw so they follow the current text size,
		// typeface, text color and settings.
		setupPaints();
		if (verticalText) {
			drawVerticalText(canvas);

		} else {
			drawHorizontalText(canvas);
		}

	}

	/**
	 * Only vertical text gets its own size; horizontal text keeps the size TextView measured.
	 * EXACTLY takes the spec size, AT_MOST the smaller of content and spec (content 300 at most
	 * 200 gives 200), and UNSPECIFIED the content size plus padding.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// ウィジェットのサイズ測定

		if (verticalText) {
			int temp_w = getVerticalTextWidth() + getPaddingLeft()
					+ getPaddingRight();
			int temp_h = getVerticalTextHeight() + getPaddingTop()
					+ getPaddingBottom();

			int dWidthMode = MeasureSpec.getMode(widthMeasureSpec);
			int dStretchWidth = MeasureSpec.getSize(widthMeasureSpec);

			int dHeightMode = MeasureSpec.getMode(heightMeasureSpec);
			int dStretchHeight = MeasureSpec.getSize(heightMeasureSpec);

			int width2 = 0; 
			int height2 = 0;

			// Width

			if (dWidthMode == MeasureSpec.EXACTLY) {
				width2 = dStretchWidth;
			}

			else {
				if (dWidthMode == MeasureSpec.AT_MOST) {
					width2 = Math.min(temp_w, dStretchWidth);

				} else {
					width2 = temp_w;
				}
			}

			// Height

			if (dHeightMode == MeasureSpec.EXACTLY) {
				height2 = dStretchHeight;
			} else {
				if (dHeightMode == MeasureSpec.AT_MOST) {
					height2 = Math.min(temp_h, dStretchHeight);

				} else {
					height2 = temp_h;
				}
			}

			setMeasuredDimension(width2, height2);
		}
	}

	/**
	 * Rebuilds every paint and derived value from the current text size, typeface, stroke width,
	 * blur radius, intensity and text color. It also overwrites all six color fields on each call,
	 * so values passed to the color setters last only until the next draw.
	 */
	private void setupPaints() {
		float textSize = getPaint().getTextSize();

		// === FillPaint ===
		fillPaint.setTextSize(textSize);
		fillPaint.setTypeface(getTypeface());
		fillPaint.setFakeBoldText(false);
		fillPaint.setColor(Color.WHITE);
		fillPaint.setStyle(Paint.Style.FILL);

		// === blurPaint ===
		blurPaint.setTextSize(textSize);
		blurPaint.setTypeface(getTypeface());
		blurPaint.setFakeBoldText(false);
		blurPaint.setColor(Color.WHITE);
		blurPaint.setStyle(Paint.Style.STROKE);

		// With an outline, the fill becomes a pure stroke. Without one, a positive stroke width
		// thickens the filled glyph by half its width, and blurPaint strokes at the full width.
		if (drawOutline && strokeWidth > 0) {
			// === FillPaint ===
			fillPaint.setStyle(Paint.Style.STROKE);
			fillPaint.setStrokeWidth(strokeWidth);
			fillPaint.setStrokeJoin(Paint.Join.ROUND);
			fillPaint.setStrokeCap(Paint.Cap.ROUND);
			fillPaint.setStrokeMiter(4);

			// === blurPaint ===
			blurPaint.setStrokeWidth(strokeWidth / 2);
			blurPaint.setStrokeJoin(Paint.Join.ROUND);
			blurPaint.setStrokeCap(Paint.Cap.ROUND);
			blurPaint.setStrokeMiter(4);

		} else {

			if (strokeWidth > 0) {
				// === FillPaint ===
				fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				fillPaint.setStrokeWidth(strokeWidth / 2);
				fillPaint.setStrokeJoin(Paint.Join.ROUND);
				fillPaint.setStrokeCap(Paint.Cap.ROUND);
				fillPaint.setStrokeMiter(4);

				// === blurPaint ===
				blurPaint.setStrokeWidth(strokeWidth);
				blurPaint.setStrokeJoin(Paint.Join.ROUND);
				blurPaint.setStrokeCap(Paint.Cap.ROUND);
				blurPaint.setStrokeMiter(1);

			}
		}

		// === bitmapPaint ===
		float bitmapTextSize = textSize / 4;
		// Maps the 0..25 radius to a 0..6 pixel outline; for example, 12.5 gives 3.
		float blurOutlineWidth = blurRadius / 25.0f * 6.0f;

		bitmapPaint.setTextSize(bitmapTextSize);
		bitmapPaint.setTypeface(getTypeface());
		bitmapPaint.setFakeBoldText(false);
		bitmapPaint.setColor(Color.WHITE);
		if (drawOutline && strokeWidth > 0) {
			outlineWidth = blurOutlineWidth + strokeWidth / 4;

			bitmapPaint.setStyle(Paint.Style.STROKE);
		} else {
			outlineWidth = blurOutlineWidth;

			bitmapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		}
		bitmapPaint.setStrokeWidth(outlineWidth);
		bitmapPaint.setStrokeJoin(Paint.Join.ROUND);
		bitmapPaint.setStrokeCap(Paint.Cap.ROUND);
		bitmapPaint.setStrokeMiter(4);
		
		// === glowPaint ===
		if (glowStrokeWidth < 0) {
			// Derived only while still negative: with an outline, 2*strokeWidth*blurRadius/25;
			// otherwise 16*blurRadius/25, which is 6.4 for radius 10.
			if (drawOutline && strokeWidth > 0) {
				glowStrokeWidth = ((strokeWidth * 2 * blurRadius) / 25.0f) ;

			} else {
				glowStrokeWidth = ((16 * blurRadius) / 25.0f) ;
			}
		}

		glowPaint.setStyle(Paint.Style.STROKE);
		glowPaint.setTextSize(textSize);
		glowPaint.setTypeface(getTypeface());
		glowPaint.setFakeBoldText(false);
		glowPaint.setColor(Color.WHITE);
		glowPaint.setStyle(Paint.Style.STROKE);
		glowPaint.setStrokeWidth(strokeWidth+glowStrokeWidth);
		glowPaint.setStrokeJoin(Paint.Join.ROUND);
		glowPaint.setStrokeCap(Paint.Cap.ROUND);
		glowPaint.setStrokeMiter(4);

		// === darkStrokePaint ===
		if (darkStrokeWidth < 0) {
			// Also set only while negative: half the stroke width with an outline, otherwise 2.5
			// pixels.
			if (drawOutline && strokeWidth > 0) {
				darkStrokeWidth = strokeWidth / 2;
			} else {
				darkStrokeWidth = 2.5f;
			}
		}

		if (drawOutline) {
			darkStrokePaint.setStyle(Paint.Style.STROKE);
		} else {
			darkStrokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		}

		darkStrokePaint.setTextSize(textSize);
		darkStrokePaint.setTypeface(getTypeface());
		darkStrokePaint.setFakeBoldText(false);
		darkStrokePaint.setColor(Color.WHITE);
		darkStrokePaint.setStrokeWidth(strokeWidth+darkStrokeWidth);
		darkStrokePaint.setStrokeJoin(Paint.Join.ROUND);
		darkStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		darkStrokePaint.setStrokeMiter(4);
		

		// === shadePaint ===
		if (shadeStrokeWidth < 0) {
			// Half the stroke width with an outline; otherwise twice the stroke width, or 2 when
			// there is no stroke.
			if (drawOutline && strokeWidth > 0) {
				shadeStrokeWidth = strokeWidth * 1 / 2;
			} else {
				shadeStrokeWidth = strokeWidth > 0 ? strokeWidth * 2 : 2;
			}
		}
		shadePaint.setStyle(Paint.Style.STROKE);
		shadePaint.setTextSize(textSize);
		shadePaint.setTypeface(getTypeface());
		shadePaint.setFakeBoldText(false);
		shadePaint.setColor(Color.WHITE);
		shadePaint.setStrokeWidth(shadeStrokeWidth);
		shadePaint.setStrokeJoin(Paint.Join.ROUND);
		shadePaint.setStrokeCap(Paint.Cap.ROUND);
		shadePaint.setStrokeMiter(4);

		// For example, no stroke and a shade width of 2 give an offset of about 0.67 pixels, while
		// stroke 4 without outline gives shade 8 and offset 0.5.
		shadeOffset = (drawOutline && strokeWidth > 0) ? shadeStrokeWidth / 4
				: (strokeWidth > 0) ? shadeStrokeWidth / 16
						: shadeStrokeWidth / 3;
		// Half the dark stroke width, so 2.5 gives 1.25.
		darkStrokeOffset = darkStrokeWidth / 2  ;

		// === colors ===

		float intensity = neonIntensity / 100.0f;
		int aColor=getCurrentTextColor();
		float lightness=AppUtils.getLightness(aColor);
		// Lightness is truncated to one decimal place, so 0.47 becomes 0.4.
		lightness= (int) (lightness*100/10) /10.0f;

		// The blur alpha runs from 0.3 at radius 0 to 0.9 at radius 25.
		blurColor = AppUtils.withLightnessAndAlpha(aColor, lightness ,0.3f+blurRadius *0.6f/ 25.0f);

		x4BlurColor= blurColor;
		

		// Moves lightness toward 1 by intensity; lightness 0.4 with intensity 0.7 gives 0.82.
		float neonLightness=lightness+ (1.0f-lightness) *intensity;
		lightTextColor = AppUtils.withLightnessAndAlpha(aColor, neonLightness*0.95f, 1.0f);
		shadeColor = AppUtils.withLightnessAndAlpha(aColor, neonLightness*0.8f, 0.8f);
		// The glow alpha is 0 below intensity 0.5 and otherwise 0.8 times intensity, for example
		// 0.56 at 70.
		glowColor = AppUtils.withLightnessAndAlpha(aColor, neonLightness*0.8f, (intensity < 0.5) ? 0.0f
				: intensity * 0.8f);
		darkStrokeColor = AppUtils.withLightnessAndAlpha(aColor, (lightness * 0.5f), 0.8f);

		// === ascent ===
		ascent = -fillPaint.ascent();
		blurAscent = -bitmapPaint.ascent();
	}

	/**
	 * Each setter of this form redraws and remeasures only when the value actually changes.
	 */
	public void setBlurColor(int blurColor) {
		if (this.blurColor != blurColor) {
			this.blurColor = blurColor;
			invalidate();
			requestLayout();
		}
	}

	/**
	 * Maps a 0..100 percentage to a 0..25 radius (60 gives 15) and clamps it; unlike most setters,
	 * it neither redraws nor remeasures.
	 */
	public void setBlurRadius(float blurRadius) {
		blurRadius = blurRadius * 25 / 100.0f;
		
		if (blurRadius > 25) {
			blurRadius = 25;
		} else if (blurRadius < 0) {
			blurRadius = 0;
		}
		this.blurRadius = blurRadius;
	}

	public void setDarkStrokeColor(int darkStrokeColor) {
		if (this.darkStrokeColor != darkStrokeColor) {
			this.darkStrokeColor = darkStrokeColor;
			invalidate();
			requestLayout();
		}
	}

	/**
	 * The value replaces setupPaints' derivation; a negative value makes the width be derived
	 * again on the next draw.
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

	public void setGlowColor(int glowColor) {
		if (this.glowColor != glowColor) {
			this.glowColor = glowColor;
			invalidate();
			requestLayout();
		}
	}

	/**
	 * As with setDarkStrokeWidth, a negative value brings back the derived glow width.
	 */
	public void setGlowStrokeWidth(float glowStrokeWidth) {
		if (this.glowStrokeWidth != glowStrokeWidth) {
			this.glowStrokeWidth = glowStrokeWidth;
			invalidate();
			requestLayout();
		}
	}

	public void setLightTextColor(int lightTextColor) {
		if (this.lightTextColor != lightTextColor) {
			this.lightTextColor = lightTextColor;
			invalidate();
			requestLayout();
		}
	}

	/**
	 * Clamps to 0..100 and stores the value without redrawing.
	 */
	public void setNeonIntensity(float neonIntensity) {
		if (neonIntensity > 100) {
			neonIntensity = 100;
		} else if (neonIntensity < 0) {
			neonIntensity = 0;
		}
		this.neonIntensity = neonIntensity;
	}

	/**
	 * Stored without redrawing; the bits are described at the neonRenderMode field.
	 */
	public void setNeonRenderMode(int mode) {
		this.neonRenderMode = mode;
	}

	public void setShadeStrokeWidth(float shadeStrokeWidth) {

		if (this.shadeStrokeWidth != shadeStrokeWidth) {
			this.shadeStrokeWidth = shadeStrokeWidth;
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

	/**
	 * Always redraws and remeasures, because onMeasure sizes vertical text on its own.
	 */
	public void setVerticalText(boolean vertical) {

		verticalText = vertical;
		invalidate();
		requestLayout();
	}

	public void setX4BlurColor(int x4BlurColor) {
		if (this.x4BlurColor != x4BlurColor) {
			this.x4BlurColor = x4BlurColor;
			invalidate();
			requestLayout();
		}
	}

}
