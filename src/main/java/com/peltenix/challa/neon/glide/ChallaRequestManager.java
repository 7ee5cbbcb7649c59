/*
 * Request manager that hands out ChallaRequestBuilder and ChallaRequestOptions in place of the
 * library types. as(Class) is the only method here that creates builders. The casts in asBitmap,
 * asDrawable and the load methods therefore work only when the superclass builds its builders
 * through as(Class).
 */
package com.peltenix.challa.neon.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class ChallaRequestManager extends RequestManager {

    public ChallaRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context)
    {
        super(glide, lifecycle, treeNode, context);
    }

    public ChallaRequestBuilder<Drawable> loadUri(Uri uri) {
        return (ChallaRequestBuilder<Drawable>)super.load(uri);
    }

    @Override
    public <ResourceType> ChallaRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {

        // Shares this manager's Glide instance and context with each new builder.
        return new ChallaRequestBuilder<>(this.glide, this, resourceClass, this.context);
    }

    @Override
    public ChallaRequestBuilder<Drawable> load(Object model) {
        return (ChallaRequestBuilder<Drawable>)super.load(model);
    }

    public ChallaRequestBuilder<Drawable> loadString(String model) {
        return (ChallaRequestBuilder<Drawable>)super.load(model);
    }

    @Override
    protected void setRequestOptions(RequestOptions options) {
        // Options that are already ChallaRequestOptions pass through. Any other RequestOptions is
        // copied into a new ChallaRequestOptions through apply, so the stored defaults keep this
        // class's return types.
        super.setRequestOptions(options instanceof ChallaRequestOptions?options:(new ChallaRequestOptions()).apply(options));
    }

    // Overrides


    @Override

    public ChallaRequestBuilder<Bitmap> asBitmap() {
        return (ChallaRequestBuilder<Bitmap>)super.asBitmap();
    }

    @Override

    public ChallaRequestBuilder<Drawable> asDrawable() {
        return (ChallaRequestBuilder<Drawable>)super.asDrawable();
    }

}
