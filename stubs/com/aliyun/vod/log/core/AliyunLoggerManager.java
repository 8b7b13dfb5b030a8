// Stand-in for the Aliyun VOD upload SDK's logger switch (the SDK is not served): the stand-in logs nothing.
package com.aliyun.vod.log.core;

public class AliyunLoggerManager {
    public static void toggleLogger(boolean enabled) {
    }
}
