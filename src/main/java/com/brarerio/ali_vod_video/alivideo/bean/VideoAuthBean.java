/*
 * Plain holder of upload-credential fields, with package-private access and no methods.
 */
package com.brarerio.ali_vod_video.alivideo.bean;

public class VideoAuthBean {


    String RequestId;
    String UploadAddress;
    String UploadAuth;
    String VideoId;

}
