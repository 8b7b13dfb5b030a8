/*
 * Gson target for the play-info reply, with getters that pick one playInfoList entry. When data or
 * the list is absent or empty, the getters return "" for URLs and "0" for sizes rather than
 * failing. The by-definition getters return the first entry whose definition matches, and
 * otherwise the first entry.
 */
package com.brarerio.ali_vod_video.alivideo.bean;

import android.text.TextUtils;

import com.brarerio.ali_vod_video.alivideo.base.BaseResponseBean;

import java.util.List;

public class VideoInfoBean extends BaseResponseBean{

    public ResponseBean data;

    public String getPlayUrl(){
        if(data == null || data.playInfoList == null || data.playInfoList.isEmpty()){
            return "";
        }
        // Takes the first entry, whatever its definition.
        return data.playInfoList.get(0).playURL;
    }

    public String getFileSize(){
        if(data == null || data.playInfoList == null || data.playInfoList.isEmpty()){
            return "0";
        }
        // size is an int, so it becomes its decimal text; for example, 1048576 gives "1048576".
        return data.playInfoList.get(0).size + "";
    }

    public String getPlayUrlByDefinition(String definition){
        if(data == null || data.playInfoList == null || data.playInfoList.isEmpty()){
            return "";
        }
        for (int i = 0; i < data.playInfoList.size(); i++) {
            // TextUtils.equals also treats two nulls as equal, so a null definition picks the
            // first entry whose definition is null.
            if (TextUtils.equals(definition, data.playInfoList.get(i).definition)) {
                return data.playInfoList.get(i).playURL;
            }
        }
        // This is the no-match case: asking for "HD" when the list holds only "SD" then "LD"
        // yields the "SD" URL, because it is listed first.
        return data.playInfoList.get(0).playURL;
    }

    public String getFileSizeByDefinition(String definition){
        if(data == null || data.playInfoList == null || data.playInfoList.isEmpty()){
            return "0";
        }
        for (int i = 0; i < data.playInfoList.size(); i++) {
            if (TextUtils.equals(definition, data.playInfoList.get(i).definition)) {
                return data.playInfoList.get(i).size + "";
            }
        }
        return data.playInfoList.get(0).size + "";
    }

    public String getCoverUrl(){
        if(data == null || data.videoBase == null){
            return "";
        }
        // A present videoBase with a null coverURL yields the text "null", not an empty string.
        return data.videoBase.coverURL + "";
    }

    public static class ResponseBean {

        public List<PlayInfoListBean> playInfoList;
        public VideoBaseBean videoBase;
        public String requestId;

        public static class PlayInfoListBean {

            public String streamType;
            public String format;
            public String duration;
            public int height;
            public Object plaintext;
            public String fps;
            public int size;
            public Object encryptType;
            public String bitrate;
            public String definition;
            public String jobId;
            public Object rand;
            public String playURL;
            public Object watermarkId;
            public String narrowBandType;
            public String preprocessStatus;
            public int width;
            public String creationTime;
            public String modificationTime;
            public String status;
            public int encrypt;
            public Object complexity;
        }

        public static class VideoBaseBean {

            public String creationTime;
            public String videoId;
            public String transcodeMode;
            public String coverURL;
            public String outputType;
            public String duration;
            public String status;
            public String title;
            public String mediaType;


            public List<?> thumbnailList;
        }
    }
}
