/*
 * Gson target for credential replies; data carries the upload auth, address and videoId that
 * AliVideoModelImpl hands to the upload client.
 */
package com.brarerio.ali_vod_video.alivideo.bean;

import com.brarerio.ali_vod_video.alivideo.base.BaseResponseBean;

public class AuthResponseBean extends BaseResponseBean {

    public ResponseBean data;

    public static class ResponseBean {

        public String uploadAddress;
        public String uploadAuth;

        public String videoId;
        public String requestId;

    }
}
