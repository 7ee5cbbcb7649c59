/*
 * Stand-in for io.realm.RealmObject (Realm Java).
 * Why: see Realm.java; Realm's native core cannot load here. The app's model classes only extend
 * it; nothing stores them.
 */
package io.realm;

/**
 * Empty here, while Realm Java's RealmObject offers isValid, isManaged and deleteFromRealm.
 */
public abstract class RealmObject {
}
