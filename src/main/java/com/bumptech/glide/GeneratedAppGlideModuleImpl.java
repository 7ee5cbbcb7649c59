/*
 * Plugs the app's Glide setup into Glide. Options, component registration and the manifest-parsing
 * choice all pass straight to one ChallaGlideConfig created with the module. Request managers come
 * from ChallaRequestManager's constructor, so every request manager Glide hands out through this
 * module is that type.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.peltenix.challa.neon.glide.ChallaGlideConfig;
import com.peltenix.challa.neon.glide.ChallaRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * The app's Glide module, found by Glide under this name (the class Glide's annotation processor
 * would generate). It hands everything to ChallaGlideConfig and makes Glide build
 * ChallaRequestManager, which GlideRequests casts to.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private final ChallaGlideConfig appGlideModule;

    /**
     * The context is not used; one config instance serves every later call.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new ChallaGlideConfig();
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // No library modules are excluded.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // The constructor reference fits the factory's build signature, so Glide calls it once for
        // each request manager it creates.
        return ChallaRequestManager::new;
    }
}
