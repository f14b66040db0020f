/*
 * A Serializable holder for a folder path and its volume; songCount and headAlbumId are filled in
 * after construction.
 */
package com.bellatia.music.core.data;

import java.io.Serializable;

public class Folder implements Serializable {

    public String path;
    public String volume;
    public int songCount;
    public Long headAlbumId;

    public Folder(String path, String volume) {
        this.path = path;
        this.volume = volume;
    }

    /**
     * Folders with equal paths share an id. With a null path, the object's identity hash is used
     * instead, so each such instance gets its own id.
     */
    public int getStableId() {
        return path != null ? path.hashCode() : hashCode();
    }

    @Override
    public String toString() {
        return String.format("[Folder] path: %s", path);
    }

}
