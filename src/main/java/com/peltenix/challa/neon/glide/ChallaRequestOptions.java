package com.peltenix.challa.neon.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Narrows the inherited option setters to return ChallaRequestOptions, so chained calls keep this
 * type. Each override casts the superclass result, and the cast throws ClassCastException if that
 * result is of another type.
 */
public final class ChallaRequestOptions extends RequestOptions implements Cloneable {

    /**
     * Unlike the other overrides, this one returns this itself, so the cast cannot fail.
     */
    @Override
    public ChallaRequestOptions J()  {
        super.J();
        return ((ChallaRequestOptions) this);
    }

    @Override
    public ChallaRequestOptions K() {
        return (ChallaRequestOptions)super.K();
    }

    @Override
    public ChallaRequestOptions L() {
        return (ChallaRequestOptions)super.L();
    }

    @Override
    public ChallaRequestOptions M() {
        return (ChallaRequestOptions)super.M();
    }

    @Override

    public ChallaRequestOptions a(float v) {
        return (ChallaRequestOptions)super.a(v);
    }

    @Override

    public ChallaRequestOptions a(int i, int i1) {
        return (ChallaRequestOptions)super.a(i, i1);
    }

    @Override

    public ChallaRequestOptions a(Priority priority) {
        return (ChallaRequestOptions)super.a(priority);
    }

    @Override

    public ChallaRequestOptions a(DecodeFormat format) {
        return (ChallaRequestOptions)super.a(format);
    }

    @Override

    public ChallaRequestOptions a(Key signature) {
        return (ChallaRequestOptions)super.a(signature);
    }

    @Override

    public <Y> ChallaRequestOptions a(Option<Y> option, Y y) {
        return (ChallaRequestOptions)super.a(option, y);
    }

    @Override

    public ChallaRequestOptions a(Transformation<Bitmap> m) {
        return (ChallaRequestOptions)super.a(m);
    }

    @Override

    public ChallaRequestOptions a(DiskCacheStrategy strategy) {
        return (ChallaRequestOptions)super.a(strategy);
    }

    @Override

    public ChallaRequestOptions a(DownsampleStrategy strategy) {
        return (ChallaRequestOptions)super.a(strategy);
    }

    @Override

    public ChallaRequestOptions a(BaseRequestOptions<?> options) {
        return (ChallaRequestOptions)super.a(options);
    }

    @Override

    public ChallaRequestOptions a(Class<?> resourceClass) {
        return (ChallaRequestOptions)super.a(resourceClass);
    }

    @Override

    public ChallaRequestOptions a(boolean flag) {
        return (ChallaRequestOptions)super.a(flag);
    }

    @Override

    public ChallaRequestOptions b() {
        return (ChallaRequestOptions)super.b();
    }

    @Override

    public ChallaRequestOptions b(boolean flag) {
        return (ChallaRequestOptions)super.b(flag);
    }

    /**
     * clone keeps the runtime class, so the cast holds for a ChallaRequestOptions.
     */
    @Override

    public ChallaRequestOptions clone() {
        return (ChallaRequestOptions)super.clone();
    }

}
