/*
 * Stand-in for the crop view library's view (naver imagecropview,
 * com.naver.android.helloyako.imagecrop.view.ImageCropView; the project names it
 * cropper.view.CropImageView).
 * Why: that library is not served here. A small working crop view: a fixed-ratio frame sits in
 * the middle of the view, the image lies under it, always covering it, and the user pans it by
 * dragging and zooms it by pinching (up to 5 times the covering size). Outside the frame the
 * image is shaded. The crop frame is given as fractions of the image (CropInfo), so it can cut
 * the shown bitmap or, for getCroppedImage, a larger decode of the source file.
 * isBusy() (the library's isChangingScale()) is true while a pinch is in progress.
 */
package cropper.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import cropper.model.CropInfo;
import cropper.util.BitmapLoadUtils;
import cropper.util.GLUtils;

public class CropImageView extends ImageView {

    private static final float MAX_ZOOM = 5f;
    private static final float FRAME_MARGIN_DP = 16f;

    private final Matrix imageMatrix = new Matrix();
    /** The crop frame in view coordinates; empty until there is an image and a size. */
    private final RectF frame = new RectF();
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector panDetector;

    private Bitmap bitmap;
    /** The file the shown bitmap was decoded from; null for a bitmap set directly. */
    private String filePath;
    private int ratioX = 1;
    private int ratioY = 1;
    /** View pixels per image pixel; 0 when nothing is laid out. */
    private float scale;
    private float minScale;
    /** The image's top-left corner in view coordinates. */
    private float offsetX;
    private float offsetY;

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
        shadePaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = Math.max(minScale, Math.min(minScale * MAX_ZOOM, scale * detector.getScaleFactor()));
                // Zoom about the fingers' focus point.
                offsetX = detector.getFocusX() - (detector.getFocusX() - offsetX) * newScale / scale;
                offsetY = detector.getFocusY() - (detector.getFocusY() - offsetY) * newScale / scale;
                scale = newScale;
                applyMatrix();
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                offsetX -= distanceX;
                offsetY -= distanceY;
                applyMatrix();
                return true;
            }
        });
    }

    /** Shows the image file, decoded at about the view's size; the frame is reset. */
    public void setImageFilePath(String path) {
        int maxW = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int maxH = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        Bitmap decoded = BitmapLoadUtils.decode(path, maxW, maxH, false);
        show(decoded);
        filePath = decoded != null ? path : null;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        show(bm);
        filePath = null;
    }

    /** Fixes the frame's ratio (width : height) and fits the image under it again. */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        }
        ratioX = aspectRatioX;
        ratioY = aspectRatioY;
        resetImage();
    }

    public boolean isBusy() {
        return scaleDetector.isInProgress();
    }

    /** The shown bitmap. */
    public Bitmap getViewBitmap() {
        return bitmap;
    }

    /** The frame as a part of the image, or null without an image or a laid-out frame. */
    public CropInfo getCropInfo() {
        if (bitmap == null || frame.isEmpty() || scale <= 0) {
            return null;
        }
        float w = imageWidth() * scale;
        float h = imageHeight() * scale;
        return new CropInfo(new RectF((frame.left - offsetX) / w, (frame.top - offsetY) / h,
                (frame.right - offsetX) / w, (frame.bottom - offsetY) / h));
    }

    /**
     * The part of the image under the frame: cut from the source file decoded up to the largest
     * texture size, or from the shown bitmap when it was set directly.
     */
    public Bitmap getCroppedImage() {
        CropInfo cropInfo = getCropInfo();
        if (cropInfo == null) {
            return null;
        }
        if (filePath != null) {
            int max = GLUtils.getMaxTextureSize();
            Bitmap source = BitmapLoadUtils.decode(filePath, max, max, false);
            if (source != null) {
                Bitmap cropped = cropInfo.crop(source);
                if (cropped != source) {
                    source.recycle();
                }
                return cropped;
            }
        }
        return cropInfo.crop(bitmap);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || scale <= 0) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            panDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame.isEmpty()) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, frame.top, shadePaint);
        canvas.drawRect(0, frame.bottom, w, h, shadePaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
    }

    private void show(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        resetImage();
    }

    /** Places the frame in the middle and the image covering it, centred, at the least zoom. */
    private void resetImage() {
        frame.setEmpty();
        scale = 0;
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        if (bitmap == null || vw <= 0 || vh <= 0) {
            invalidate();
            return;
        }
        float margin = FRAME_MARGIN_DP * getResources().getDisplayMetrics().density;
        float areaW = Math.max(1, vw - 2 * margin);
        float areaH = Math.max(1, vh - 2 * margin);
        float frameW;
        float frameH;
        if (areaW * ratioY > areaH * ratioX) {
            frameH = areaH;
            frameW = areaH * ratioX / ratioY;
        } else {
            frameW = areaW;
            frameH = areaW * ratioY / ratioX;
        }
        float cx = getPaddingLeft() + vw / 2f;
        float cy = getPaddingTop() + vh / 2f;
        frame.set(cx - frameW / 2, cy - frameH / 2, cx + frameW / 2, cy + frameH / 2);

        minScale = Math.max(frameW / imageWidth(), frameH / imageHeight());
        scale = minScale;
        offsetX = cx - imageWidth() * scale / 2;
        offsetY = cy - imageHeight() * scale / 2;
        applyMatrix();
    }

    /** Keeps the image over the whole frame and shows it at the current zoom and offset. */
    private void applyMatrix() {
        float w = imageWidth() * scale;
        float h = imageHeight() * scale;
        offsetX = Math.min(frame.left, Math.max(frame.right - w, offsetX));
        offsetY = Math.min(frame.top, Math.max(frame.bottom - h, offsetY));
        imageMatrix.setScale(scale, scale);
        // ImageView draws the matrix from inside the padding.
        imageMatrix.postTranslate(offsetX - getPaddingLeft(), offsetY - getPaddingTop());
        setImageMatrix(imageMatrix);
        invalidate();
    }

    /** The image's width as the view draws it (the drawable's, which follows the density). */
    private float imageWidth() {
        Drawable d = getDrawable();
        return d != null && d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : bitmap.getWidth();
    }

    private float imageHeight() {
        Drawable d = getDrawable();
        return d != null && d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : bitmap.getHeight();
    }
}
