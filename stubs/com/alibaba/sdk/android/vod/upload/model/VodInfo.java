// Stand-in for the Aliyun VOD upload SDK's video description (the SDK is not served): the stand-in's
// uploads carry no description, so what is set here is not kept.
package com.alibaba.sdk.android.vod.upload.model;

public class VodInfo {
    public void setTitle(String title) {
    }

    public void setDesc(String desc) {
    }

    public void setCateId(Integer cateId) {
    }

    public void setIsProcess(Boolean isProcess) {
    }

    public void setIsShowWaterMark(Boolean isShowWaterMark) {
    }

    public void setPriority(Integer priority) {
    }
}
