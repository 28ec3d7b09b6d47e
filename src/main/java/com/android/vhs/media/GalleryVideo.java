/*
 * Holds the path of a gallery video once it has been copied into the cache.
 */
package com.android.vhs.media;

import java.io.Serializable;

/** A video picked from the gallery, copied into the app's cache. */
public class GalleryVideo implements Serializable {
    public final String path;

    public GalleryVideo(String path) {
        this.path = path;
    }
}
