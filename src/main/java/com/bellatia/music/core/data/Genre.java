/*
 * A Serializable holder for a genre's id and name. songCount, albumCount and headAlbumId are
 * filled in later and are not printed by toString.
 */
package com.bellatia.music.core.data;

import java.io.Serializable;

public class Genre implements Serializable {

    public long genreId;
    public String genreName;
    public int songCount;
    public Long headAlbumId;
    public int albumCount;

    public Genre(long genreId, String genreName) {
        this.genreId = genreId;
        this.genreName = genreName;
    }

    @Override
    public String toString() {
        return String.format("[Genre] genreId: %d, genreName: %s", genreId, genreName);
    }

}
