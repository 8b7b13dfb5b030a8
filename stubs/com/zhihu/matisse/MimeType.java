// Stand-in for the Matisse picker library's media types (the library is not served).
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

/**
 * Matisse also defines BMP, MPEG, THREEGPP2, MKV, TS and AVI, absent here.
 */
public enum MimeType {
    JPEG("image/jpeg"), PNG("image/png"), GIF("image/gif"), WEBP("image/webp"),
    MP4("video/mp4"), THREEGPP("video/3gpp"), WEBM("video/webm"), QUICKTIME("video/quicktime");

    private final String mimeTypeName;

    MimeType(String mimeTypeName) {
        this.mimeTypeName = mimeTypeName;
    }

    public static Set<MimeType> ofAll() {
        return EnumSet.allOf(MimeType.class);
    }

    public static Set<MimeType> ofImage() {
        return EnumSet.range(JPEG, WEBP);
    }

    public static Set<MimeType> ofVideo() {
        return EnumSet.range(MP4, QUICKTIME);
    }

    @Override
    public String toString() {
        return mimeTypeName;
    }
}
