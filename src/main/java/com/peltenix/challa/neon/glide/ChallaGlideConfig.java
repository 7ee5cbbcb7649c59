package com.peltenix.challa.neon.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.load.o.a0.k_2;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.storage.StorageReference;
import com.peltenix.challa.neon.layout.LayoutTemplate;
import com.peltenix.challa.neon.util.CacheDirectories;
import com.peltenix.challa.neon.util.Logger;

import java.io.File;
import java.io.InputStream;

/**
 * Glide module that registers template loading and sets the cache sizes and default decode format.
 */
public class ChallaGlideConfig extends AppGlideModule {

    private static k_2 memoryCache;
    private static DiskLruCacheWrapper diskCache;


    @Override
    public boolean a() {
        return false;
    }

    /**
     * These registrations form the chain StorageReference to InputStream to LayoutTemplate to
     * Bitmap. The encoder writes LayoutTemplate cache entries.
     */
    @Override
    public void a(Context context, Glide glide, Registry registry) {
        registry.a(LayoutTemplate.class, Bitmap.class, new TemplateBitmapDecoder());
        registry.a(InputStream.class, LayoutTemplate.class, new TemplateStreamDecoder());
        registry.a(LayoutTemplate.class, new TemplateThumbnailEncoder());

        registry.a(StorageReference.class, InputStream.class, new c.c.a.a.a.a_2.a_3() );


    }

    @Override
    public void a(Context context, GlideBuilder glideBuilder) {

        MemorySizeCalculator.Builder builder =
                new MemorySizeCalculator.Builder(context);


        builder.a(10.0f);

        MemorySizeCalculator calculator = builder.a();

        glideBuilder.a(memoryCache = new k_2(calculator.b()));
        // 52428800 bytes is 50 * 1024 * 1024, which is 50 MiB.
        glideBuilder.a(new LruResourceCache(52428800));
        // The disk cache is built lazily inside the factory. The directory is created before the
        // wrapper opens it, and the wrapper is also kept in the static diskCache.
        glideBuilder.a(new DiskCache.Factory() {
            @Override
            public DiskCache f() {
                File cacheDirectory = new File(CacheDirectories.getCacheDirectory(), "challa_glide_disk_cache");
                cacheDirectory.mkdirs();
                // 100 * 1024 * 1024 = 104857600 bytes, which is 100 MiB, twice the 50 MiB resource
                // cache.
                diskCache = (DiskLruCacheWrapper) DiskLruCacheWrapper.a(cacheDirectory, 100 * 1024 * 1024);
                Logger.log( "! diskcache size="+(100*1024*1024) + "  path=" + cacheDirectory.getAbsolutePath());
                return diskCache;
            }
        });
        // Every request defaults to ARGB_8888 decoding unless it overrides this.
        RequestOptions applicationOptions = new RequestOptions().a(
                DecodeFormat.PREFER_ARGB_8888);

        glideBuilder.a(applicationOptions);


        glideBuilder.a(3);

    }



}
