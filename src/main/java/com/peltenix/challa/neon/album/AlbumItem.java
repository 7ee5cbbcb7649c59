/*
 * Holds one album entry for Realm: a file path and the MediaStore row id it came from. The public
 * getters and setters go through the realmGet$ and realmSet$ methods, which on a plain instance
 * read and write the fields directly.
 */
package com.peltenix.challa.neon.album;

import io.realm.RealmObject;

public class AlbumItem extends RealmObject {
    private String path;
    private long id;

    public AlbumItem() {
        // A Realm proxy subclass is set up on construction.
        if (this instanceof io.realm.internal.RealmObjectProxy) {
            ((io.realm.internal.RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public void realmSet$id(long id) {
        this.id = id;
    }

    public void realmSet$path(String path) {
        this.path = path;
    }

    public long getId() {
        return realmGet$id();
    }

    public void setId(long id) {
        realmSet$id(id);
    }

    public void setPath(String path) {
        realmSet$path(path);
    }

    public String getPath() {
        return realmGet$path();
    }

    public long realmGet$id() {
        return id;
    }

    public String realmGet$path() {
        return path;
    }
}
