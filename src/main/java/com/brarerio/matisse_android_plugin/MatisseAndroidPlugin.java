/*
 * Connects a Flutter method channel to media picking, image cropping and a few other helper
 * actions on Android. onMethodCall reads the call's options into counts, limits and orientation,
 * maps the method name to a numeric code and passes the current activity to the matching
 * MatissePhotoHelper method, keeping the Result in mResult. For picker and cropper actions the
 * answer comes later through onActivityResult. There, a clip selection starts TailorImageActivity
 * with the stored crop ratio, and that activity's own result sends the cropped path back. The
 * activity field is set either by the ActivityAware callbacks or once by the legacy registrar, and
 * is null while no activity is attached.
 */
package com.brarerio.matisse_android_plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.brarerio.matisse_android_plugin.clip.TailorImageActivity;
import com.brarerio.matisse_android_plugin.matisse.MatissePhotoHelper;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MatisseAndroidPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware, ActivityResultListener {


    public final static String PLUGIN_KEY = "com.brarerio.matisse_android_plugin.MatisseAndroidPlugin";

    /**
     * method channel name
     */
    public static final String METHOD_CHANNEL = "plugins.flutter.brarerio.com/matisse_plugin";

    private MethodChannel channel;
    /**
     * Holds the Result of the most recent call only. A new call replaces it, so any later activity
     * result answers whichever call came last.
     */
    private Result mResult;
    private ActivityPluginBinding activityBinding;
    private Activity activity;
    /**
     * The crop ratio is written by every call (1:1 unless scaleX or scaleY is given) and read only
     * later, in onActivityResult, when the clip picker returns.
     */
    private int clipScaleX;
    private int clipScaleY;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The channel name must match the one the Dart side opens, or calls never reach
        // onMethodCall.
        channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), METHOD_CHANNEL);
        channel.setMethodCallHandler(this::onMethodCall);
    }

    // Registration through the legacy Registrar API.
    public static void registerWith(Registrar registrar) {
        // On the legacy path the activity is read once from the registrar in
        // registrarActivityResult. The ActivityAware callbacks below are not what supply it here.
        new MatisseAndroidPlugin().registrarActivityResult(registrar);
    }

    private void registrarActivityResult(Registrar registrar) {
        channel = new MethodChannel(registrar.messenger(), METHOD_CHANNEL);
        activity = registrar.activity();
        channel.setMethodCallHandler(this::onMethodCall);
        // Without this listener, picker and cropper results would never reach onActivityResult,
        // and the stored Result would stay unanswered.
        registrar.addActivityResultListener(this::onActivityResult);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        if (call == null || result == null) {
            return;
        }
        try {
            //将结果传递
            mResult = result;
            // 最大图片选择次数，int类型
            int maxImageCount = call.argument("maxImageSize") != null ? call.argument("maxImageSize") : 0;
            maxImageCount = formatMaxChooseCount(maxImageCount);
            // 最大视频选择数量，int类型
            int maxVideoCount = call.argument("maxVideoSize") != null ? call.argument("maxVideoSize") : 0;
            maxVideoCount = formatMaxChooseCount(maxVideoCount);
            // 最大选择数量，int类型
            int maxSize = call.argument("maxSize") != null ? call.argument("maxSize") : 0;
            maxSize = formatMaxChooseCount(maxSize);
            // 是否支持混合选择，bool类型
            boolean isCanMixSelect = call.argument("isCanMixSelect") != null ? call.argument("isCanMixSelect") : false;
            // 屏幕方向选择
            String screenStr = call.argument("screenOrientation") != null ? call.argument("screenOrientation") : "portrait";
            // Unknown or misspelled names fall back to portrait. For example, "Landscape" with a
            // capital L gives portrait, because the comparison is case-sensitive.
            int screenOrientation = formatScreenOrientation(screenStr);
            // 选择共显示几列？
            int spanCount = 3;
            if (call.argument("spanCount") != null) {
                spanCount = call.argument("spanCount");
            }

            // 裁剪比例，默认正方形
            clipScaleX = 1;
            clipScaleY = 1;
            if (call.argument("scaleX") != null) {
                clipScaleX = call.argument("scaleX");
            }
            if (call.argument("scaleY") != null) {
                clipScaleY = call.argument("scaleY");
            }

            //图片大小限制
            int imageMemoryLimit = -1;
            if (call.argument("imageMemoryLimit") != null) {
                imageMemoryLimit = call.argument("imageMemoryLimit");
            }
            //视频时长限制
            int videoDurationLimit = -1;
            if (call.argument("videoDurationLimit") != null) {
                videoDurationLimit = call.argument("videoDurationLimit");
            }
            //视频最短时长限制
            int videoDurationMinLimit = 0;
            if (call.argument("videoDurationMinLimit") != null) {
                videoDurationMinLimit = call.argument("videoDurationMinLimit");
            }
            //视频大小限制
            int videoMemoryLimit = 0;
            if (call.argument("videoMemoryLimit") != null) {
                videoMemoryLimit = call.argument("videoMemoryLimit");
            }

            // 图片宽高比限制，浮点类型
            double imageRadioMaxLimit = 0;
            // The value must arrive as a Dart double. An integer literal such as 1 arrives as
            // Integer, unboxing it to double throws, and the call ends in an error.
            if (call.argument("imageRadioMaxLimit") != null) {
                imageRadioMaxLimit = call.argument("imageRadioMaxLimit");
            }

            double imageRadioMinLimit = 0;
            if (call.argument("imageRadioMinLimit") != null) {
                imageRadioMinLimit = call.argument("imageRadioMinLimit");
            }

            // 图片宽高限制，整型类型
            int imageWidthMaxLimit = 0;
            if (call.argument("imageWidthMaxLimit") != null) {
                imageWidthMaxLimit = call.argument("imageWidthMaxLimit");
            }

            int imageHeightMaxLimit = 0;
            if (call.argument("imageHeightMaxLimit") != null) {
                imageHeightMaxLimit = call.argument("imageHeightMaxLimit");
            }

            // 是否到达最大选择上限时，是否自动结束，bool类型
            boolean isAutoFinish = false;
            if (call.argument("maxAutoFinish") != null) {
                isAutoFinish = call.argument("maxAutoFinish");
            }

            // android终端返回的提示信息
            List<String> msg = new ArrayList();
            if (call.argument("msg") != null) {
                msg = call.argument("msg");
            }
            // Any name not listed leaves the code at -1, which reaches the default branch and
            // answers notImplemented.
            int methodCode = -1;
            switch (call.method) {
                case "selectAll":
                    methodCode = 0;
                    break;
                case "selectPhoto":
                    methodCode = 1;
                    break;
                case "selectVideo":
                    methodCode = 2;
                    break;
                case "selectFromAlbum":
                    methodCode = 3;
                    break;
                case "clipOneImage":
                    methodCode = 4;
                    break;
                case "requestLocation":
                    methodCode = 5;
                    break;
                case "takePhoto":
                    methodCode = 6;
                    break;
                case "addTerminal":
                    methodCode = 7;
                    break;
            }
            switch (methodCode) {
                // Only the all-media action uses separate image and video limits. The photo, video
                // and album actions use the shared maxSize.
                case 0:
                    //全媒体
                    MatissePhotoHelper.selectAll(activity,
                            maxImageCount, maxVideoCount,
                            isCanMixSelect,
                            screenOrientation,
                            spanCount,
                            imageMemoryLimit,
                            videoMemoryLimit,
                            videoDurationLimit,
                            videoDurationMinLimit,
                            imageRadioMaxLimit,
                            imageRadioMinLimit,
                            imageWidthMaxLimit,
                            imageHeightMaxLimit,
                            isAutoFinish,
                            msg);
                    break;
                case 1:
                    // 图片
                    MatissePhotoHelper.selectPhoto(activity,
                            maxSize,
                            MimeType.ofImage(),
                            screenOrientation,
                            spanCount,
                            imageMemoryLimit,
                            imageRadioMaxLimit,
                            imageRadioMinLimit,
                            imageWidthMaxLimit,
                            imageHeightMaxLimit,
                            isAutoFinish,
                            msg);
                    break;
                case 2:
                    // 视频
                    MatissePhotoHelper.selectVideo(activity,
                            maxSize,
                            MimeType.ofVideo(),
                            screenOrientation,
                            spanCount,
                            videoMemoryLimit,
                            videoDurationLimit,
                            videoDurationMinLimit,
                            isAutoFinish,
                            msg);
                    break;
                case 3:
                    //相册
                    MatissePhotoHelper.selectfromalbum(activity,
                            maxSize,
                            screenOrientation,
                            spanCount,
                            imageMemoryLimit,
                            imageRadioMaxLimit,
                            imageRadioMinLimit,
                            imageWidthMaxLimit,
                            imageHeightMaxLimit,
                            isAutoFinish);
                    break;
                case 4:
                    //裁剪
                    MatissePhotoHelper.clipOnePhoto(activity,
                            MimeType.ofImage(),
                            screenOrientation,
                            spanCount,
                            imageMemoryLimit,
                            imageRadioMaxLimit,
                            imageRadioMinLimit,
                            imageWidthMaxLimit,
                            imageHeightMaxLimit,
                            isAutoFinish,
                            msg);
                    break;
                case 5:
                    //请求定位
                    MatissePhotoHelper.requestLocation(activity, msg, mResult);
                    break;
                case 6:
                    //拍照
                    MatissePhotoHelper.takePhoto(activity, msg, mResult);
                    break;
                case 7:
                    //添加终端机
                    MatissePhotoHelper.addTerminal(activity, msg, mResult);
                    break;
                default:
                    mResult.notImplemented();
            }
        } catch (Exception e) {
            Log.d("zxx", "媒体选择异常:" + e.toString());
            e.printStackTrace();
            // Every failure is reported with code "-1" and the exception text as the message, with
            // no details object.
            mResult.error("-1", e.toString(), null);
        }
    }

    /**
     * 格式化屏幕方向
     *
     * @param screenStr 初始屏幕方向
     * @return 转化后屏幕方向
     */
    private int formatScreenOrientation(String screenStr) {
        // Maps the Dart string to an ActivityInfo constant, starting from portrait. For example,
        // "sensor" gives SCREEN_ORIENTATION_SENSOR, while an empty string or null gives portrait.
        int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // 默认竖屏
        if (TextUtils.isEmpty(screenStr)) {
            return screenOrientation;
        }
        if (TextUtils.equals(screenStr, "landscape")) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            return screenOrientation;
        }
        if (TextUtils.equals(screenStr, "portrait")) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            return screenOrientation;
        }
        if (TextUtils.equals(screenStr, "sensor")) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            return screenOrientation;
        }
        return screenOrientation;
    }


    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Clears the pending Result and the channel reference, so late activity results find
        // mResult null and are not answered.
        mResult = null;
        channel = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {

        if (binding == null) {
            return;
        }
        activityBinding = binding;
        activity = activityBinding.getActivity();
        // Registering here lets picker and cropper results started from this activity come back to
        // onActivityResult.
        activityBinding.addActivityResultListener(this);
        Log.d("zxx", "获取到activity：" + activity.toString());
    }

    /**
     * Nothing is cleared here, so the old activity stays referenced until
     * onReattachedToActivityForConfigChanges replaces it.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

        if (binding == null) {
            return;
        }
        activityBinding = binding;
        activity = activityBinding.getActivity();
        // The listener is added to the new binding, because the activity it belongs to has been
        // recreated.
        activityBinding.addActivityResultListener(this);
        Log.d("zxx", "重配置获取到activity：" + activity.toString());
    }

    @Override
    public void onDetachedFromActivity() {
        // After this, calls made before another attach pass a null activity to MatissePhotoHelper.
        activity = null;
        activityBinding = null;
        Log.d("zxx", "销毁binding");
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, camera or cropper answers null, as an empty selection does.
        if ((requestCode == MatissePhotoHelper.REQUEST_CODE_CHOOSE || requestCode == TailorImageActivity.REQUEST_CODE
                || requestCode == MatissePhotoHelper.REQUEST_CODE_CLIP) && resultCode != Activity.RESULT_OK && mResult != null) {
            mResult.success(null);
        }
        //相册
        if (requestCode == MatissePhotoHelper.REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK) {
            if (data == null || mResult == null) {
                return false;
            }
            List<String> path_list = Matisse.obtainPathResult(data);

            if (path_list == null || path_list.isEmpty()) {
                mResult.success(null);
                return false;
            }

            // The loop only logs each path. Reassigning p does not change path_list, which is sent
            // unchanged.
            for (String p : path_list) {
                if (TextUtils.isEmpty(p)) {
                    p = "";
                }
                Log.d("zxx", p);
            }
            mResult.success(path_list);
        }
        //裁剪
        String realPath;
        // A successful clip selection does not answer the call yet. It starts TailorImageActivity,
        // and the Result waits for that activity's REQUEST_CODE result below.
        if (requestCode == MatissePhotoHelper.REQUEST_CODE_CLIP && resultCode == Activity.RESULT_OK) {
            if (data == null || mResult == null) {
                return false;
            }
            List<String> path_list = Matisse.obtainPathResult(data);

            if (path_list == null || path_list.isEmpty()) {
                mResult.success(null);
                return false;
            }
            // The output file sits under external storage in matisse_plugin/img_cut and is named
            // by the current time in milliseconds, so each crop gets a new file.
            File file = new File(Environment.getExternalStorageDirectory() + "/matisse_plugin/img_cut", System.currentTimeMillis() + ".jpg");
            realPath = file.getPath();
            // A zero side of the ratio becomes 1. For example, scaleX 0 with scaleY 3 crops at
            // 1:3.
            int mClipScaleX = clipScaleX;
            if (clipScaleX == 0) {
                mClipScaleX = 1;
            }
            int mClipScaleY = clipScaleY;
            if (clipScaleY == 0) {
                mClipScaleY = 1;
            }
            TailorImageActivity.start(activity, path_list.get(0), realPath, mClipScaleX, mClipScaleY);
        }
        if (requestCode == TailorImageActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data == null || mResult == null) {
                return false;
            }
            // The cropped file's path is read back from the returned intent through ClipOptions
            // rather than from realPath, which is a local variable.
            String image = TailorImageActivity.ClipOptions.createFromBundle(data).getOutputPath();
            mResult.success(image);
            Log.d("zxx", "裁剪后的图片:" + image);
        }
        // Always returns false, marking the result as unhandled so other listeners on the activity
        // still receive it.
        return false;
    }

    /**
     * Raises any count below 1 to 1 and sets no upper bound. For example, 0 or -5 gives 1, and 9
     * stays 9.
     */
    private int formatMaxChooseCount(int count) {
        int maxCount = count;
        if (maxCount < 1) {
            maxCount = 1;
        }
        return maxCount;
    }

}
