/*
 * Configures Glide for the app. It registers a chain that turns a Firebase StorageReference into
 * an InputStream, the stream into a LayoutTemplate and the template into a Bitmap, plus an encoder
 * that writes templates to the disk cache. It also sizes the bitmap pool, memory cache and disk
 * cache. Glide calls registerComponents and applyOptions itself while it initializes.
 */
package com.peltenix.challa.neon.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.storage.StorageReference;
import com.peltenix.challa.neon.layout.LayoutTemplate;
import com.peltenix.challa.neon.util.CacheDirectories;
import com.peltenix.challa.neon.util.Logger;

import java.io.File;
import java.io.InputStream;

public class ChallaGlideConfig extends AppGlideModule {

    /**
     * Hold the pool and disk cache built below; they stay null until Glide runs applyOptions and
     * builds the disk cache.
     */
    private static LruBitmapPool bitmapPool;
    private static DiskLruCacheWrapper diskCache;


    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false stops Glide from also looking for modules declared in the manifest.
        return false;
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        registry.register(LayoutTemplate.class, Bitmap.class, new TemplateBitmapDecoder());
        registry.append(InputStream.class, LayoutTemplate.class, new TemplateStreamDecoder());
        registry.append(LayoutTemplate.class, new TemplateThumbnailEncoder());

        registry.append(StorageReference.class, InputStream.class, new FirebaseImageLoader.Factory() );


    }

    @Override
    public void applyOptions(Context context, GlideBuilder glideBuilder) {

        MemorySizeCalculator.Builder builder =
                new MemorySizeCalculator.Builder(context);


        // Sizes the bitmap pool to hold about ten screens' worth of bitmaps, as the calculator
        // works it out for this device.
        builder.setBitmapPoolScreens(10.0f);

        MemorySizeCalculator calculator = builder.build();

        glideBuilder.setBitmapPool(bitmapPool = new LruBitmapPool(calculator.getBitmapPoolSize()));
        // 52428800 bytes is 50 × 1024 × 1024, a fixed 50 MiB memory cache that is not taken from
        // the calculator.
        glideBuilder.setMemoryCache(new LruResourceCache(52428800));
        glideBuilder.setDiskCache(new DiskCache.Factory() {
            @Override
            public DiskCache build() {
                // Glide calls build() when it first needs the disk cache; 100 × 1024 × 1024 bytes
                // sets a 100 MiB limit.
                File cacheDirectory = new File(CacheDirectories.getCacheDirectory(), "challa_glide_disk_cache");
                cacheDirectory.mkdirs();
                diskCache = (DiskLruCacheWrapper) DiskLruCacheWrapper.create(cacheDirectory, 100 * 1024 * 1024);
                Logger.log( "! diskcache size="+(100*1024*1024) + "  path=" + cacheDirectory.getAbsolutePath());
                return diskCache;
            }
        });
        RequestOptions applicationOptions = new RequestOptions().format(
                DecodeFormat.PREFER_ARGB_8888);

        glideBuilder.setDefaultRequestOptions(applicationOptions);


        glideBuilder.setLogLevel(Log.DEBUG);

    }



}
