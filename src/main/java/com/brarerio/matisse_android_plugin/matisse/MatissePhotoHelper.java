package com.brarerio.matisse_android_plugin.matisse;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Starts the Matisse picker for the plugin's calls. The picks answer through request code 10, the
 * one image to clip through 30. Limits: memory in MB, durations in seconds, ratio width / height,
 * width and height in pixels; 0 or below is no limit. An item that breaks one is refused with
 * msg[0] for an image, msg[1] for a video.
 */
public class MatissePhotoHelper {

    public static final int REQUEST_CODE_CHOOSE = 10;
    public static final int REQUEST_CODE_CLIP = 30;
    private static final int REQUEST_CODE_LOCATION = 40;
    private static final long MB = 1024 * 1024;

    public static void selectAll(Activity activity, int maxImageCount, int maxVideoCount, boolean isCanMixSelect,
                                 int screenOrientation, int spanCount, int imageMemoryLimit, int videoMemoryLimit,
                                 int videoDurationLimit, int videoDurationMinLimit, double imageRadioMaxLimit,
                                 double imageRadioMinLimit, int imageWidthMaxLimit, int imageHeightMaxLimit,
                                 boolean isAutoFinish, List<String> msg) {
        picker(activity, MimeType.ofAll(), !isCanMixSelect, screenOrientation, spanCount, isAutoFinish,
                limits(imageMemoryLimit, imageRadioMaxLimit, imageRadioMinLimit, imageWidthMaxLimit,
                        imageHeightMaxLimit, videoMemoryLimit, videoDurationLimit, videoDurationMinLimit, msg))
                .maxSelectablePerMediaType(maxImageCount, maxVideoCount)
                .forResult(REQUEST_CODE_CHOOSE);
    }

    public static void selectPhoto(Activity activity, int maxSize, Set<MimeType> mimeTypes, int screenOrientation,
                                   int spanCount, int imageMemoryLimit, double imageRadioMaxLimit,
                                   double imageRadioMinLimit, int imageWidthMaxLimit, int imageHeightMaxLimit,
                                   boolean isAutoFinish, List<String> msg) {
        picker(activity, mimeTypes, false, screenOrientation, spanCount, isAutoFinish,
                limits(imageMemoryLimit, imageRadioMaxLimit, imageRadioMinLimit, imageWidthMaxLimit,
                        imageHeightMaxLimit, 0, 0, 0, msg))
                .maxSelectable(maxSize)
                .forResult(REQUEST_CODE_CHOOSE);
    }

    public static void selectVideo(Activity activity, int maxSize, Set<MimeType> mimeTypes, int screenOrientation,
                                   int spanCount, int videoMemoryLimit, int videoDurationLimit,
                                   int videoDurationMinLimit, boolean isAutoFinish, List<String> msg) {
        picker(activity, mimeTypes, false, screenOrientation, spanCount, isAutoFinish,
                limits(0, 0, 0, 0, 0, videoMemoryLimit, videoDurationLimit, videoDurationMinLimit, msg))
                .maxSelectable(maxSize)
                .forResult(REQUEST_CODE_CHOOSE);
    }

    public static void selectfromalbum(Activity activity, int maxSize, int screenOrientation, int spanCount,
                                       int imageMemoryLimit, double imageRadioMaxLimit, double imageRadioMinLimit,
                                       int imageWidthMaxLimit, int imageHeightMaxLimit, boolean isAutoFinish) {
        selectPhoto(activity, maxSize, MimeType.ofImage(), screenOrientation, spanCount, imageMemoryLimit,
                imageRadioMaxLimit, imageRadioMinLimit, imageWidthMaxLimit, imageHeightMaxLimit, isAutoFinish, null);
    }

    public static void clipOnePhoto(Activity activity, Set<MimeType> mimeTypes, int screenOrientation, int spanCount,
                                    int imageMemoryLimit, double imageRadioMaxLimit, double imageRadioMinLimit,
                                    int imageWidthMaxLimit, int imageHeightMaxLimit, boolean isAutoFinish,
                                    List<String> msg) {
        picker(activity, mimeTypes, false, screenOrientation, spanCount, isAutoFinish,
                limits(imageMemoryLimit, imageRadioMaxLimit, imageRadioMinLimit, imageWidthMaxLimit,
                        imageHeightMaxLimit, 0, 0, 0, msg))
                .maxSelectable(1)
                .forResult(REQUEST_CODE_CLIP);
    }

    private static Matisse picker(Activity activity, Set<MimeType> mimeTypes, boolean mediaTypeExclusive,
                                  int screenOrientation, int spanCount, boolean isAutoFinish, Filter filter) {
        return Matisse.from(activity)
                .choose(mimeTypes, mediaTypeExclusive)
                .restrictOrientation(screenOrientation)
                .spanCount(spanCount)
                .autoFinish(isAutoFinish)
                .addFilter(filter);
    }

    /**
     * Answers the last known location, from GPS, else the network. Without a location permission
     * it asks for one and answers msg[0]; with no known location, msg[1].
     */
    public static void requestLocation(Activity activity, List<String> msg, Result result) {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION);
            result.error("-1", text(msg, 0, "没有定位权限"), null);
            return;
        }
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            result.error("-1", text(msg, 1, "无法获取位置"), null);
            return;
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("latitude", location.getLatitude());
        answer.put("longitude", location.getLongitude());
        result.success(answer);
    }

    /**
     * The picker with the camera, for one image; msg[0] when no camera app can take a photo.
     */
    public static void takePhoto(Activity activity, List<String> msg, Result result) {
        if (new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(activity.getPackageManager()) == null) {
            result.error("-1", text(msg, 0, "没有可用的相机"), null);
            return;
        }
        Matisse.from(activity)
                .choose(MimeType.ofImage(), false)
                .capture(true)
                .maxSelectable(1)
                .forResult(REQUEST_CODE_CHOOSE);
    }

    /**
     * Answers this device as a terminal.
     */
    public static void addTerminal(Activity activity, List<String> msg, Result result) {
        Map<String, Object> terminal = new HashMap<>();
        terminal.put("terminalId", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        terminal.put("brand", Build.BRAND);
        terminal.put("model", Build.MODEL);
        terminal.put("release", Build.VERSION.RELEASE);
        result.success(terminal);
    }

    private static String text(List<String> msg, int index, String fallback) {
        return msg != null && msg.size() > index && !TextUtils.isEmpty(msg.get(index)) ? msg.get(index) : fallback;
    }

    /**
     * Refuses an image or a video that breaks one of its limits.
     */
    private static Filter limits(int imageMemoryLimit, double imageRadioMaxLimit, double imageRadioMinLimit,
                                 int imageWidthMaxLimit, int imageHeightMaxLimit, int videoMemoryLimit,
                                 int videoDurationLimit, int videoDurationMinLimit, List<String> msg) {
        return new Filter() {
            @Override
            public IncapableCause filter(Context context, Item item) {
                if (item.isImage()) {
                    double ratio = (double) item.width / item.height;
                    boolean broken = over(item.size, imageMemoryLimit * MB)
                            || imageRadioMaxLimit > 0 && ratio > imageRadioMaxLimit
                            || imageRadioMinLimit > 0 && ratio < imageRadioMinLimit
                            || over(item.width, imageWidthMaxLimit) || over(item.height, imageHeightMaxLimit);
                    return broken ? new IncapableCause(text(msg, 0, "图片不符合要求")) : null;
                }
                boolean broken = over(item.size, videoMemoryLimit * MB) || over(item.duration, videoDurationLimit * 1000L)
                        || videoDurationMinLimit > 0 && item.duration < videoDurationMinLimit * 1000L;
                return broken ? new IncapableCause(text(msg, 1, "视频不符合要求")) : null;
            }
        };
    }

    private static boolean over(long value, long limit) {
        return limit > 0 && value > limit;
    }
}
