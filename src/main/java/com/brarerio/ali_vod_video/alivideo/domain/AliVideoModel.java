package com.brarerio.ali_vod_video.alivideo.domain;

import android.content.Context;

import com.brarerio.ali_vod_video.alivideo.base.BaseCallBack;

import java.util.Map;

/**
 * Upload contract. Callers get progress calls, then onSuccess with a map of result fields or
 * onFail with a message.
 */
public interface AliVideoModel {

    /**
     * 开始上传视频
     *
     * @param context   上下文
     * @param cateId    视频所属的类
     * @param filePath  视频地址
     * @param userData  视频相关参数
     * @param needProgress    是否收集上传进度
     */
    void upLoadVideo(Context context, String cateId, String templateGroupId, String definition, String filePath, String userData, boolean needProgress, BaseCallBack<Map<String,String>> callBack);

    /**
     * Takes the same arguments as upLoadVideo.
     */
    void upLoadVideoWithCompass(Context context, String cateId, String templateGroupId, String definition, String filePath, String userData, boolean needProgress, BaseCallBack<Map<String, String>> callBack);

    void cancelUpLoadVideo();
}
