/*
 * Builds Glide requests whose chained calls keep the ChallaRequestBuilder type, so callers can mix
 * library options and this class's entry points in one chain. Each override delegates to
 * RequestBuilder and then either casts the superclass result or returns this.
 */
package com.peltenix.challa.neon.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * Narrows the inherited builder methods to return ChallaRequestBuilder, and adds named load and
 * listener entry points. The constructor is package-private; ChallaRequestManager.as(Class) creates
 * instances through it.
 */
public class ChallaRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable{


    /**
     * Takes the Glide instance, the owning manager, the class the request produces and a context,
     * and passes all of them to RequestBuilder unchanged.
     */
    ChallaRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {

        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public ChallaRequestBuilder<TranscodeType> centerCrop(  ) {
        // This cast, like every cast below, succeeds only while the superclass returns this
        // builder or an object of this class; any other result throws ClassCastException.
        return (ChallaRequestBuilder<TranscodeType>)super.centerCrop();
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> centerInside() {
        return (ChallaRequestBuilder<TranscodeType>)super.centerInside();
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> fitCenter() {
        return (ChallaRequestBuilder<TranscodeType>)super.fitCenter();
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (ChallaRequestBuilder<TranscodeType>)super.sizeMultiplier(sizeMultiplier);
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> override(int width, int height) {
        return (ChallaRequestBuilder<TranscodeType>)super.override(width, height);
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> priority(Priority priority) {
        return (ChallaRequestBuilder<TranscodeType>)super.priority(priority);
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> format(DecodeFormat format) {
        return (ChallaRequestBuilder<TranscodeType>)super.format(format);
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> signature(Key signature) {
        return (ChallaRequestBuilder<TranscodeType>)super.signature(signature);
    }

    @Override

    public <Y> ChallaRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
        // The option's type parameter ties the value to the option, so a value of the wrong type
        // fails at compile time.
        return (ChallaRequestBuilder<TranscodeType>)super.set(option, value);
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
        return (ChallaRequestBuilder<TranscodeType>)super.transform(transformation);
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        return (ChallaRequestBuilder<TranscodeType>)super.diskCacheStrategy(strategy);
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> downsample(DownsampleStrategy strategy) {
        return (ChallaRequestBuilder<TranscodeType>)super.downsample(strategy);
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> options) {
        // Merges the settings of another options object into this request and keeps the
        // ChallaRequestBuilder type for the rest of the chain.
        return (ChallaRequestBuilder<TranscodeType>)super.apply(options);
    }

    /**
     * Returns this rather than the superclass result. The model overrides below do the same.
     */
    @Override

    public ChallaRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> listener) {
        super.listener(listener);
        // Returning this keeps the builder type whatever the superclass returns. listener replaces
        // earlier listeners, while addListener below appends to them.
        return this;
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
        return (ChallaRequestBuilder<TranscodeType>)super.decode(resourceClass);
    }

    /**
     * Named entry for loading by a resource id. It passes the boxed Integer to whichever
     * superclass load overload accepts it.
     */
    public ChallaRequestBuilder<TranscodeType> loadResourceId(Integer resourceId) {
        return (ChallaRequestBuilder<TranscodeType>)super.load(resourceId);
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> load(Object model) {
        // This overload chooses the model type at run time, while the String and Uri overloads
        // below are chosen at compile time; all three return this.
        super.load(model);
        return this;
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> load(String model) {
        super.load(model);
        return this;
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> load(Uri uri) {
        super.load(uri);
        return this;
    }

    @Override
    public ChallaRequestBuilder<TranscodeType> skipMemoryCache(boolean flag) {
        return (ChallaRequestBuilder<TranscodeType>)super.skipMemoryCache(flag);
    }


    /**
     * Unlike listener(listener), it casts the superclass result instead of returning this.
     */
    @Override
    public ChallaRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> listener) {

        return (ChallaRequestBuilder<TranscodeType>)super.addListener(listener);
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> onlyRetrieveFromCache(boolean flag) {
        // With true, the request fails instead of going to the source when the resource is not
        // already cached.
        return (ChallaRequestBuilder<TranscodeType>)super.onlyRetrieveFromCache(flag);
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> clone() {
        // The cast requires the copy made by the superclass clone to keep this class.
        return (ChallaRequestBuilder<TranscodeType>)super.clone();
    }

}
