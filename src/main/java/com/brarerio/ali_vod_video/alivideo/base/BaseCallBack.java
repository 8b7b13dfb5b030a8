/*
 * Reports an async result, a failure message or a progress value to the caller.
 */
package com.brarerio.ali_vod_video.alivideo.base;

public interface BaseCallBack<T> {
    void onSuccess(T data);

    void onFail(String msg);

    void onProgress(float p);
}
