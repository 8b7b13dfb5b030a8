/*
 * Uploads a local video to the VOD service in three steps. upLoadVideo posts title, template and
 * category to the credential endpoint; upload then configures and starts an SDK client with the
 * returned auth; the client's listener reports progress, success or failure through the caller's
 * BaseCallBack. On success the result is either a URL built from the stored object key, or the
 * play URLs fetched by getPlayUrl, which polls until the service reports success. Expired tokens
 * are renewed by refreshToken for the same client, and upLoadVideoWithCompass measures the file
 * before delegating to upLoadVideo.
 */
package com.brarerio.ali_vod_video.alivideo.domain;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.vod.upload.VODUploadCallback;
import com.alibaba.sdk.android.vod.upload.VODUploadClient;
import com.alibaba.sdk.android.vod.upload.VODUploadClientImpl;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;
import com.aliyun.vod.log.core.AliyunLoggerManager;
import com.google.gson.Gson;
import com.brarerio.ali_vod_video.alivideo.base.BaseCallBack;
import com.brarerio.ali_vod_video.alivideo.bean.AuthResponseBean;
import com.brarerio.ali_vod_video.alivideo.bean.VideoInfoBean;
import com.brarerio.ali_vod_video.alivideo.constant.Constant;
import com.brarerio.ali_vod_video.alivideo.utils.LogUtil;
import com.brarerio.ali_vod_video.alivideo.utils.OkHttpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Drives the VOD upload clients. Each upLoadVideo call creates a client of its own and keeps it as
 * the newest; cancelUpLoadVideo acts on the newest one only.
 */
public class AliVideoModelImpl implements AliVideoModel {

    private static final String TAG = "AliVideoModelImpl";
    private VODUploadClient uploader;
    /**
     * Sets the limit on getPlayUrl retries; with the 3000 ms pause before each one, 50 retries
     * spend at least 150 s in sleeps alone.
     */
    private final int MAX_REQUEST_NUM = 50;
    /**
     * The count is shared by all uploads on this model: every getPlayUrl retry from any of them
     * adds one toward MAX_REQUEST_NUM.
     */
    private int retryCount;
    /**
     * This prefix is joined with the uploaded object key to form the url returned when
     * needProgress is true.
     */
    public static String RESULT_URL = "https://video.example/";


    /**
     * 记录上传进度开关，true打开，false关闭
     */
    public static boolean VOD_RECORD_UPLOAD_PROGRESS_ENABLED = true;
    /**
     * 区域
     */
    public static String VOD_REGION = "cn-shenzhen";

    public AliVideoModelImpl() {
        LogUtil.i("初始化 ------------------" + toString());
    }

    @Override
    public void upLoadVideo(final Context context, final String cateId, String templateId, String definition, final String filePath, String videoJson, boolean needProgress, final BaseCallBack<Map<String, String>> callBack) {
        Map<String, String> params = new HashMap<>();
        // Builds a name of the form yyyyMMddHHmmss_NNNNN.mp4: nextDouble lies in [0, 1), so the
        // scaled value lies in [10000, 100000), and the cast gives a five-digit number from 10000
        // to 99999.
        final String title = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_" + (int)(new Random().nextDouble()*90000 + 10000) + ".mp4";
        params.put("fileName", title);
        params.put("title", title);
        // An empty or null template id falls back to a fixed default group; upload applies the
        // same default to the client.
        if (TextUtils.isEmpty(templateId)) {
            params.put("templateGroupId", "8cae871c81c42affda3dd93b8533e729");
        } else {
            params.put("templateGroupId", templateId);
        }
        params.put("cateId", cateId);
        params.put("userData", videoJson);
        // Progress 0 is reported before the credential request, so the caller sees the upload
        // begin at once.
        callBack.onProgress(0);
        AliyunLoggerManager.toggleLogger(false);
        // The client is made before the async request and held in a final local, so the reply
        // configures exactly this client.
        uploader = new VODUploadClientImpl(context);
        final VODUploadClient client = uploader;
        OkHttpUtil.postRawJson(Constant.APP_GET_ACCESS_AUTH, new Gson().toJson(params), new BaseCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                // A body that Gson parses to null, such as an empty one, fails with a fixed
                // message.
                final AuthResponseBean bean = new Gson().fromJson(s, AuthResponseBean.class);
                if(bean == null) {
                    callBack.onFail("上传凭证获取失败");
                    return;
                }
                if(bean.isSucceed()) {
                    Log.e(TAG, "上传凭证的videoId: " + bean.data.videoId);
                    // cateId must be numeric text here, since Integer.parseInt throws
                    // NumberFormatException on anything else.
                    upload(client, context, Integer.parseInt(cateId), templateId, definition, filePath, title,  needProgress, bean, callBack);
                } else {
                    callBack.onFail(bean.getErrmsg());
                }
            }

            @Override
            public void onFail(String s) {
                callBack.onFail(s);
            }

            @Override
            public void onProgress(float p) {
                // Progress from the HTTP helper is only logged and is not passed on to the caller.
                Log.e(TAG, "上传进度: " + p);
            }
        });
    }

    /**
     * The file and client settings are added before init and start. The upload auth is not set
     * here; each file gets it in onUploadStarted. It works on the client of its own upLoadVideo
     * call, even after a newer call has replaced the field.
     */
    private void upload(final VODUploadClient uploader, final Context context, int cateId, String templateId, final String definition, String filepath, String title, final boolean needProgress, final AuthResponseBean bean, final BaseCallBack<Map<String, String>> callBack) {
        AliyunLoggerManager.toggleLogger(false);

        VodInfo vodInfo = new VodInfo();
        vodInfo.setTitle(title);
        vodInfo.setDesc("");
        vodInfo.setCateId(cateId);
        vodInfo.setIsProcess(true);
        vodInfo.setIsShowWaterMark(false);
        vodInfo.setPriority(7);
        // Each client gets one queued file, since each upLoadVideo call makes a fresh client.
        uploader.addFile(filepath, vodInfo);

        if (TextUtils.isEmpty(templateId)) {
            uploader.setTemplateGroupId("8cae871c81c42affda3dd93b8533e729");
        } else {
            uploader.setTemplateGroupId(templateId);
        }
        uploader.setRegion(VOD_REGION);
        // Sets a part size of 1048576 bytes (1 MiB), so a 10 MiB file goes up in 10 parts.
        uploader.setPartSize(1048576);
        // Reads the static VOD_RECORD_UPLOAD_PROGRESS_ENABLED, so changing it affects every client
        // configured afterwards.
        uploader.setRecordUploadProgressEnabled(VOD_RECORD_UPLOAD_PROGRESS_ENABLED);
        VODUploadCallback listener = new VODUploadCallback() {
            @Override
            public void onUploadSucceed(UploadFileInfo info) {
                LogUtil.i("onsucceed ------------------" + new Gson().toJson(info));
                try {
                    // Blocks the calling thread for 2 s before anything is reported to the caller.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // With needProgress true, the result comes at once, with url = RESULT_URL + object
                // key (key a/b.mp4 gives RESULT_URL + "a/b.mp4") and the videoId; with false, it
                // waits for the play URLs from getPlayUrl.
                if (needProgress) {
                    Map<String, String> params = new HashMap<>();
                    params.put("url", RESULT_URL + info.getObject());
                    params.put("videoId", bean.data.videoId);
                    callBack.onSuccess(params);
                } else {
                    getPlayUrl(bean.data.videoId, definition, callBack);
                }
            }

            @Override
            public void onUploadFailed(UploadFileInfo info, String code, String message) {
                LogUtil.e("onfailed ------------------ " + info.getFilePath() + " " + code + " " + message);
                // code and message are joined with no separator; for example, "E1" and "timeout"
                // give "E1timeout".
                callBack.onFail(code + message);
            }

            @Override
            public void onUploadProgress(UploadFileInfo info, long uploadedSize, long totalSize) {
                // A zero total skips the report, which also avoids dividing by zero.
                if (totalSize != 0) {
                    // A finished transfer reports 99, not 100; completion reaches the caller only
                    // through onSuccess.
                    if (uploadedSize == totalSize) {
                        callBack.onProgress(99);
                    } else {
                        // Multiplying before dividing in long arithmetic keeps whole percents: 512
                        // of 1024 bytes gives 51200 / 1024 = 50, which widens to float.
                        callBack.onProgress((uploadedSize * 100) / totalSize);
                    }
                }
                if (!needProgress) {
                    LogUtil.i("onProgress ------------------ " + info.getFilePath() + " " + uploadedSize + " " + totalSize);
                }
            }

            @Override
            public void onUploadTokenExpired() {
                LogUtil.e("onExpired ------------- token失效");
                // Fetches a new credential for the same videoId and resumes this upload's client
                // with it.
                refreshToken(uploader, bean.data.videoId, callBack);
            }

            @Override
            public void onUploadRetry(String code, String message) {
                // A retry notice is only logged: the upload goes on and ends in onUploadSucceed or
                // onUploadFailed.
                LogUtil.e("onUploadRetry ------------- " + code + message);
            }

            @Override
            public void onUploadRetryResume() {
                LogUtil.e("onUploadRetryResume ------------- ");
            }

            @Override
            public void onUploadStarted(UploadFileInfo info) {
                LogUtil.i("onUploadStarted ------------- ");
                uploader.setUploadAuthAndAddress(info, bean.data.uploadAuth, bean.data.uploadAddress);
                LogUtil.i("file path:" + info.getFilePath() + ", endpoint: " + info.getEndpoint() + ", bucket:" + info.getBucket() + ", object:" + info.getObject() + ", status:" + info.getStatus());
            }
        };
        // init registers the listener and comes before start, which begins sending the queued
        // file.
        uploader.init(listener);
        uploader.start();
    }

    @Override
    public void upLoadVideoWithCompass(final Context context, final String cateId, final String templateId, final String definition, final String filePath, final String videoJson, final boolean needProgress, final BaseCallBack<Map<String, String>> callBack) {
        File file = new File(filePath);
        // A missing path or a directory does nothing at all: no upload starts and no callback is
        // called.
        if (file.exists() && file.isFile()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                // Integer division gives whole MiB rounded down: 209715200 bytes gives 200, which
                // is not over the limit, while 210763776 bytes gives 201.
                long totalSize = fis.getChannel().size() / (1024 * 1024);
                Log.e(TAG, "当前视频大小" + totalSize + "MB");
                if (totalSize > 200) {
                    // 超过200MB：仅计算输出路径，未做压缩
                    String storagePath = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath() +
                            File.separator + file.getName();
                }
            } catch (FileNotFoundException e) {
                // Read errors are only printed, and the upload below still runs.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            upLoadVideo(context, cateId, templateId, definition, filePath, videoJson, needProgress, callBack);
        }
    }

    @Override
    public void cancelUpLoadVideo() {
        // Before the first upload the field is null, and the call does nothing.
        if (uploader != null) {
            uploader.stop();
            // The client is stopped first, and then its file list is cleared.
            uploader.clearFiles();
        }
    }

    /**
     * On success, resumes the given client with the new auth. An unparsable reply returns
     * without calling either callback.
     */
    private void refreshToken(final VODUploadClient uploader, String vid, final BaseCallBack<Map<String, String>> callBack){
        Map<String, String> params = new HashMap<>();
        params.put("videoId", vid);
        OkHttpUtil.requestNet(Constant.APP_REFRESH_ACCESS_AUTH, params, new BaseCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                AuthResponseBean bean = new Gson().fromJson(s, AuthResponseBean.class);
                if(bean == null) {
                    return;
                }
                if(bean.isSucceed()) {
                    uploader.resumeWithAuth(bean.data.uploadAuth);
                } else {
                    // A refused refresh reaches the caller as a failure; the client is not
                    // resumed.
                    callBack.onFail(bean.getErrmsg());
                }
            }

            @Override
            public void onFail(String s) {
                callBack.onFail(s);
            }

            @Override
            public void onProgress(float p) {

            }
        });
    }

    /**
     * 获取播放地址
     *
     * @param vid 视频ID
     */
    public void getPlayUrl(final String vid, String definition, final BaseCallBack<Map<String, String>> callBack) {
        Map<String, String> params = new HashMap<>();
        params.put("videoId", vid);
        // An empty or null definition asks the service for "SD".
        if(TextUtils.isEmpty(definition)){
            params.put("definition", "SD");
        }else{
            params.put("definition", definition);
        }
        String data = new Gson().toJson(params);
        Log.e(TAG, "获取视频地址参数：" + data);
        OkHttpUtil.postRawJson(Constant.APP_GET_VIDEO_PATH, data, new BaseCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                VideoInfoBean info = new Gson().fromJson(s, VideoInfoBean.class);
                Log.e(TAG, "获取视频地址成功回调：" + s);
                if (info == null) {
                    // A reply that parses to null ends the lookup without calling either callback.
                    return;
                }
                int originLength = 0;
                if(!TextUtils.isEmpty(definition)){
                    originLength = definition.split(",").length;
                }
                // The result always holds both an HD and an SD entry, whatever definition was
                // requested; each falls back to the first playInfoList entry when that definition
                // is absent.
                if (info.isSucceed()) {
                        Map<String, String> params = new HashMap<>();
                        params.put("videoId", vid);
                        params.put("url", info.getPlayUrlByDefinition("HD"));
                        params.put("fileSize", info.getFileSizeByDefinition("HD"));
                        params.put("sdVideo", info.getPlayUrlByDefinition("SD"));
                        params.put("sdStorage", info.getFileSizeByDefinition("SD"));
                        params.put("coverUrl", info.getCoverUrl());
                        callBack.onSuccess(params);
                } else {
                    // Until the service reports success, each try sleeps 3000 ms on the reply
                    // thread and sends the request again, while retryCount is below
                    // MAX_REQUEST_NUM; after that, the service's message goes to onFail.
                    if (retryCount < MAX_REQUEST_NUM) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        retryCount++;
                        getPlayUrl(vid, definition, callBack);
                    } else {
                        callBack.onFail(info.getErrmsg());
                    }
                }
            }

            @Override
            public void onFail(String s) {
                // A transport failure ends polling at once, without a retry.
                callBack.onFail(s);
            }

            @Override
            public void onProgress(float p) {

            }
        });
    }
}
