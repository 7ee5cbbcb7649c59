/*
 * A CropImageView whose getCroppedImage switches source when bitmapPadded is set: it then crops
 * the view's own bitmap with the current CropInfo instead of delegating to the parent. It returns
 * null when there is no crop info, when the view bitmap is missing, or when any exception is
 * thrown while cropping.
 */
package com.peltenix.challa.neon;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import cropper.model.CropInfo;
import cropper.view.CropImageView;

public class CropImage extends CropImageView {

    /**
     * False after construction; only setBitmapPadded or a direct write changes it.
     */
    public boolean bitmapPadded;

    public CropImage(Context context) {
        this(context, null);
    }

    public CropImage(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CropImage(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.bitmapPadded = false;
    }

    public Bitmap getCroppedImage() {
        Bitmap croppedImage = null;
        try {
            CropInfo crop = getCropInfo();
            // Without crop info there is nothing to cut, so neither branch runs.
            if (crop == null) return null;
            if (!this.bitmapPadded) {
                croppedImage = super.getCroppedImage();
            } else {
                // A padded bitmap is cropped from the view's own bitmap
                croppedImage = getViewBitmap();
                if (croppedImage != null) {
                    croppedImage = crop.crop(croppedImage);
                }
            }
        } catch (Exception exception) {
        }
        return croppedImage;
    }

    public void setBitmapPadded(boolean bitmapPadded) {
        this.bitmapPadded = bitmapPadded;
    }
}
