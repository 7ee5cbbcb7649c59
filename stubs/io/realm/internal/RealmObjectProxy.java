/*
 * Stand-in for io.realm.internal.RealmObjectProxy (Realm Java).
 * Why: see io/realm/Realm.java; Realm's native core cannot load here. Realm's annotation
 * processor would generate the proxies; here no class implements it, so the models' instanceof
 * checks are false.
 */
package io.realm.internal;

public interface RealmObjectProxy {

    void realm$injectObjectContext();
}
