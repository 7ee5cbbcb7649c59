/*
 * Request options whose chained setters return ChallaRequestOptions instead of RequestOptions, so
 * a chain started from this class keeps its type. ChallaRequestManager.setRequestOptions converts
 * plain options into this class by calling apply on a new instance. Every override delegates to
 * RequestOptions.
 */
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

public final class ChallaRequestOptions extends RequestOptions implements Cloneable {

    /**
     * Unlike the other overrides, this one returns this itself.
     */
    @Override
    public ChallaRequestOptions lock()  {
        super.lock();
        return this;
    }

    @Override
    public ChallaRequestOptions centerCrop() {
        // Each cast succeeds only if the superclass returns this object or one of the same class;
        // otherwise it throws ClassCastException.
        return (ChallaRequestOptions)super.centerCrop();
    }

    @Override
    public ChallaRequestOptions centerInside() {
        return (ChallaRequestOptions)super.centerInside();
    }

    @Override
    public ChallaRequestOptions fitCenter() {
        return (ChallaRequestOptions)super.fitCenter();
    }

    @Override

    public ChallaRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (ChallaRequestOptions)super.sizeMultiplier(sizeMultiplier);
    }

    @Override

    public ChallaRequestOptions override(int width, int height) {
        // Width and height are in pixels and replace the target's own size when the resource is
        // decoded.
        return (ChallaRequestOptions)super.override(width, height);
    }

    @Override

    public ChallaRequestOptions priority(Priority priority) {
        return (ChallaRequestOptions)super.priority(priority);
    }

    @Override

    public ChallaRequestOptions format(DecodeFormat format) {
        return (ChallaRequestOptions)super.format(format);
    }

    @Override

    public ChallaRequestOptions signature(Key signature) {
        return (ChallaRequestOptions)super.signature(signature);
    }

    @Override

    public <Y> ChallaRequestOptions set(Option<Y> option, Y value) {
        return (ChallaRequestOptions)super.set(option, value);
    }

    @Override

    public ChallaRequestOptions transform(Transformation<Bitmap> transformation) {
        return (ChallaRequestOptions)super.transform(transformation);
    }

    @Override

    public ChallaRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (ChallaRequestOptions)super.diskCacheStrategy(strategy);
    }

    @Override

    public ChallaRequestOptions downsample(DownsampleStrategy strategy) {
        return (ChallaRequestOptions)super.downsample(strategy);
    }

    @Override

    public ChallaRequestOptions apply(BaseRequestOptions<?> options) {
        return (ChallaRequestOptions)super.apply(options);
    }

    @Override

    public ChallaRequestOptions decode(Class<?> resourceClass) {
        return (ChallaRequestOptions)super.decode(resourceClass);
    }

    @Override

    public ChallaRequestOptions skipMemoryCache(boolean flag) {
        // With true, the load bypasses the memory cache, while the disk cache is still used.
        return (ChallaRequestOptions)super.skipMemoryCache(flag);
    }

    @Override

    public ChallaRequestOptions dontAnimate() {
        // ChallaRequestBuilder has no matching override, so calling dontAnimate on a builder
        // returns the library type rather than ChallaRequestBuilder.
        return (ChallaRequestOptions)super.dontAnimate();
    }

    @Override

    public ChallaRequestOptions onlyRetrieveFromCache(boolean flag) {
        // With true, the load fails rather than fetching from the source when nothing is cached.
        return (ChallaRequestOptions)super.onlyRetrieveFromCache(flag);
    }

    @Override

    public ChallaRequestOptions clone() {
        // The cast requires the superclass clone to produce an object of this class;
        // ChallaRequestManager depends on stored options keeping this type.
        return (ChallaRequestOptions)super.clone();
    }

}
