// Stand-in for the Aliyun VOD upload SDK's client (the SDK is not served); VODUploadClientImpl does the work.
package com.alibaba.sdk.android.vod.upload;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

public interface VODUploadClient {
    void init(VODUploadCallback callback);

    void addFile(String filePath, VodInfo vodInfo);

    void clearFiles();

    void setTemplateGroupId(String templateGroupId);

    void setRegion(String region);

    void setPartSize(long partSize);

    void setRecordUploadProgressEnabled(boolean enabled);

    void setUploadAuthAndAddress(UploadFileInfo info, String uploadAuth, String uploadAddress);

    void start();

    void stop();

    void resumeWithAuth(String uploadAuth);
}
