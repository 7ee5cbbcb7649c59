/*
 * A crop view that can take its cropped bitmap from one of two sources. When bitmapPadded is false
 * it uses CropImageView's own result. When it is true it applies the current CropInfo to the
 * bitmap returned by getViewBitmap. It returns null when there is no crop info, when the view
 * bitmap is null, or when any exception is thrown, in which case the stack trace is printed.
 */
package com.peltenix.challa.neon.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import cropper.model.CropInfo;
import cropper.view.CropImageView;

public class CropImage extends CropImageView {

    /**
     * 기본 padding 처리된 view의 bitmap으로 부터 crop 정보에 의해 잘라낸 이미지를
     * 그대로 사용해야 하는지 여부
     */
    public boolean bitmapPadded = false;
    public CropImage(Context context) {
        this(context, null);
    }

    public CropImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    public Bitmap getCroppedImage() {
        Bitmap ret = null;

        try {

            CropInfo cropInfo = getCropInfo();
            // Without crop info neither path can run, so null is returned before either source is
            // read.
            if( cropInfo == null ) return null;

            if( ! bitmapPadded ) {
                ret = super.getCroppedImage();
            }
            /**
             * 이미지를 선택되어 이미지 비율에 맞게 보여지는 view의 bitmap
             */
            else {
                Bitmap srcBmp = getViewBitmap();
                if( srcBmp != null ) ret = cropInfo.crop(srcBmp);

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;

    }

    /**
     * Has the same effect as assigning the public field directly. It takes effect on the next
     * getCroppedImage call.
     */
    public void setBitmapPadded(boolean bitmapPadded) {
        this.bitmapPadded = bitmapPadded;
    }
}
