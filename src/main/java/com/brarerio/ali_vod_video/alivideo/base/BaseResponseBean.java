/*
 * Common reply base: success means code "200" or a true success flag; getErrmsg turns a null msg
 * into "null".
 */
package com.brarerio.ali_vod_video.alivideo.base;

import java.io.Serializable;

public class BaseResponseBean implements Serializable{

    private String code;
    private boolean success;
    public String msg;
    public boolean isSucceed(){
        return "200".equals(code) || success;
    }

    public String getErrmsg() {
        return "" + msg;
    }
}
