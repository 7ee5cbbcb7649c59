package com.peltenix.challa.neon.album;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

/**
 * Its constructor makes the proxy setup call only when the instance is a Realm proxy.
 */
public class ManagedRealmObject extends RealmObject {


    public ManagedRealmObject()  {
        // lets a Realm proxy subclass run its setup on construction
        if( this instanceof RealmObjectProxy )
            ((RealmObjectProxy)this).realm$injectObjectContext();
    }
}
