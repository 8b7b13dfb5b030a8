package com.brarerio.ali_vod_video.alivideo.constant;

public interface Constant {

    /**
     * Ends with "/"; each endpoint below is this base followed by its path. The system property
     * ali_vod_video.base_url points it at another server.
     */
    String BASE_URL = System.getProperty("ali_vod_video.base_url", "https://upload-api.example/");

    String APP_GET_ACCESS_AUTH = BASE_URL + "aliyunvod/createUploadVideo"; //用来获取用于开始上传视频的凭证
    String APP_REFRESH_ACCESS_AUTH = BASE_URL + "aliyunvod/refreshUploadVideo";  //刷新用于上传视频的凭证
    String APP_GET_VIDEO_PATH = BASE_URL + "aliyunvod/getPlayInfo";

}
