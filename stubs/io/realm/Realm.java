/*
 * Stand-in for io.realm.Realm (Realm Java).
 * Why: the Realm versions this code was written for are not served, and the served 10.x needs
 * its native core, which is built for Android only and cannot load here. The app opens a Realm
 * at start and never reads or writes it, so this keeps Realm's order of use (init before
 * getInstance, one instance per configuration) without any storage.
 */
package io.realm;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class Realm {

    static Context applicationContext;
    private static final Map<String, Realm> instances = new HashMap<>();

    private Realm() {
    }

    /** Must be called before any Realm is configured or opened. */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The Realm for this configuration's file, the same object for the same path. */
    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        // Gives all threads the same object for a path, with nothing to close. Realm Java instead
        // gives each thread its own instance and counts opens until they are closed.
        Realm realm = instances.get(configuration.getPath());
        if (realm == null) {
            realm = new Realm();
            instances.put(configuration.getPath(), realm);
        }
        return realm;
    }
}
