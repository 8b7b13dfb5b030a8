// Stand-in for the Aliyun VOD upload SDK's file entry (the SDK is not served). The upload address is a URL
// endpoint/bucket/object; the client sets it and the status.
package com.alibaba.sdk.android.vod.upload.model;

import java.net.URI;

public class UploadFileInfo {
    private final String filePath;
    private String endpoint;
    private String bucket;
    private String object;
    private String status = "INIT";

    public UploadFileInfo(String filePath, VodInfo vodInfo) {
        this.filePath = filePath;
    }

    public void setAddress(String address) {
        URI uri = URI.create(address);
        String path = uri.getPath().substring(1);
        endpoint = uri.getScheme() + "://" + uri.getAuthority();
        bucket = path.substring(0, path.indexOf('/'));
        object = path.substring(bucket.length() + 1);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getBucket() {
        return bucket;
    }

    public String getObject() {
        return object;
    }

    public String getStatus() {
        return status;
    }
}
