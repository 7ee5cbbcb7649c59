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
 * listener entry points. The constructor is package-private; ChallaRequestManager.a(Class) creates
 * instances through it.
 */
public class ChallaRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable{


    ChallaRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {

        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public ChallaRequestBuilder<TranscodeType> K(  ) {
        return (ChallaRequestBuilder<TranscodeType>)super.K();
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> L() {
        return (ChallaRequestBuilder<TranscodeType>)super.L();
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> M() {
        return (ChallaRequestBuilder<TranscodeType>)super.M();
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> a(float v) {
        return (ChallaRequestBuilder<TranscodeType>)super.a(v);
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> a(int i, int i1) {
        return (ChallaRequestBuilder<TranscodeType>)super.a(i, i1);
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> a(Priority priority) {
        return (ChallaRequestBuilder<TranscodeType>)super.a(priority);
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> a(DecodeFormat format) {
        return (ChallaRequestBuilder<TranscodeType>)super.a(format);
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> a(Key signature) {
        return (ChallaRequestBuilder<TranscodeType>)super.a(signature);
    }

    @Override

    public <Y> ChallaRequestBuilder<TranscodeType> a(Option<Y> option, Y y) {
        return (ChallaRequestBuilder<TranscodeType>)super.a(option, y);
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> a(Transformation<Bitmap> m) {
        return (ChallaRequestBuilder<TranscodeType>)super.a(m);
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> a(DiskCacheStrategy strategy) {
        return (ChallaRequestBuilder<TranscodeType>)super.a(strategy);
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> a(DownsampleStrategy strategy) {
        return (ChallaRequestBuilder<TranscodeType>)super.a(strategy);
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> a(BaseRequestOptions<?> options) {
        return (ChallaRequestBuilder<TranscodeType>)super.a(options);
    }

    /**
     * Returns this rather than the superclass result, so the cast cannot fail. The model overrides
     * below do the same.
     */
    @Override

    public ChallaRequestBuilder<TranscodeType> a(RequestListener<TranscodeType> listener) {
        super.a(listener);
        return (ChallaRequestBuilder<TranscodeType>)this;
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> a(Class<?> resourceClass) {
        return (ChallaRequestBuilder<TranscodeType>)super.a(resourceClass);
    }

    /**
     * Named entry for loading by a resource id. It passes the boxed Integer to whichever
     * superclass a overload accepts it.
     */
    public ChallaRequestBuilder<TranscodeType> loadResourceId(Integer resourceId) {
        return (ChallaRequestBuilder<TranscodeType>)super.a(resourceId);
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> a(Object model) {
        super.a(model);
        return (ChallaRequestBuilder<TranscodeType>)this;
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> a(String model) {
        super.a(model);
        return (ChallaRequestBuilder<TranscodeType>)this;
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> a(Uri uri) {
        super.a(uri);
        return (ChallaRequestBuilder<TranscodeType>)this;
    }

    @Override
    public ChallaRequestBuilder<TranscodeType> a(boolean flag) {
        return (ChallaRequestBuilder<TranscodeType>)super.a(flag);
    }


    /**
     * Named wrapper over super.b(listener). Unlike a(listener), it casts the superclass result
     * instead of returning this.
     */
    public ChallaRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> listener) {

        return (ChallaRequestBuilder<TranscodeType>)super.b(listener);
    }

    @Override

    public ChallaRequestBuilder<TranscodeType> b(boolean flag) {
        return (ChallaRequestBuilder<TranscodeType>)super.b(flag);
    }

    /**
     * clone keeps the runtime class, so the cast holds.
     */
    @Override

    public ChallaRequestBuilder<TranscodeType> clone() {
        return (ChallaRequestBuilder<TranscodeType>)super.clone();
    }

}
