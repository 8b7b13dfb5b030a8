// Stand-in for the Matisse picker library's media item (the library is not served): one MediaStore row.
package com.zhihu.matisse.internal.entity;

import android.database.Cursor;
import android.provider.MediaStore.MediaColumns;

public class Item {
    public final String path;
    public final String mimeType;
    /** Bytes. */
    public final long size;
    /** Milliseconds. */
    public final long duration;
    public final int width;
    public final int height;

    public Item(Cursor cursor) {
        path = cursor.getString(cursor.getColumnIndexOrThrow(MediaColumns.DATA));
        mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaColumns.MIME_TYPE));
        size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaColumns.SIZE));
        duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaColumns.DURATION));
        width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaColumns.WIDTH));
        height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaColumns.HEIGHT));
    }

    /**
     * A null MIME type throws a NullPointerException in this stub, unlike Matisse, whose isImage
     * check gives false for null.
     */
    public boolean isImage() {
        return mimeType.startsWith("image/");
    }
}
