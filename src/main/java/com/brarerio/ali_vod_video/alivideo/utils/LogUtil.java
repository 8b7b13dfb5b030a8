package com.brarerio.ali_vod_video.alivideo.utils;

import android.util.Log;

/**
 * Logs every message under one tag.
 */
public class LogUtil {

    private static final String TAG = "AliVodVideo";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
