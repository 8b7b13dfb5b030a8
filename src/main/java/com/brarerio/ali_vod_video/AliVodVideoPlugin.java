/*
 * Bridges the Flutter method channel "ali_vod_video" to upload models kept per id. onMethodCall
 * dispatches by method name and creates or reuses an AliVideoModelImpl for each id in modelMap,
 * then starts or cancels uploads on it. Upload outcomes come back through BaseCallBack and are
 * posted to the main looper. There the pending Result is completed, and progress or cancel events
 * are sent back over the same channel. Either onAttachedToEngine or registerWith must run first,
 * since both set the channel, context and map that onMethodCall reads.
 */
package com.brarerio.ali_vod_video;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.brarerio.ali_vod_video.alivideo.base.BaseCallBack;
import com.brarerio.ali_vod_video.alivideo.domain.AliVideoModelImpl;
import com.brarerio.ali_vod_video.alivideo.utils.LogUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AliVodVideoPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private MethodChannel channel;
    private Context context;
    /**
     * Holds one model per id sent from Dart; an entry is added on its first upload and is never
     * removed, so later uploads with the same id reuse that model.
     */
    private Map<String, AliVideoModelImpl> modelMap;
    private String filePath;
    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // The Dart side must use this same channel name for its calls and for the progress and
        // cancel events to meet.
        channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "ali_vod_video");
        channel.setMethodCallHandler(this);
        context = flutterPluginBinding.getApplicationContext();
        modelMap = new HashMap<>();
    }

    /**
     * Registration path for the older plugin embedding; it sets the same three fields as
     * onAttachedToEngine, on a fresh instance.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final AliVodVideoPlugin plugin = new AliVodVideoPlugin();
        plugin.channel = new MethodChannel(registrar.messenger(), "ali_vod_video");
        plugin.channel.setMethodCallHandler(plugin);
        plugin.context = registrar.context();
        plugin.modelMap = new HashMap<>();
    }

    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("uploadVideo")) {
            final String filePath = call.argument("filePath");
            String id = call.argument("id");
            final AliVideoModelImpl model;
            // A new id gets a new model; HashMap accepts null as a key, so calls without an id
            // share one entry.
            if (modelMap.get(id) == null) {
                model = new AliVideoModelImpl();
                modelMap.put(id, model);
            } else {
                model = modelMap.get(id);
            }
            this.filePath = filePath;
            String cateId = call.argument("cateId");
            String templateGroupId = call.argument("templateGroupId");
            String definition = call.argument("definition");
            String videoJson = call.argument("UserData");
            // The argument is unboxed into a primitive, so the Dart side must supply it as a
            // boolean.
            final boolean needProgress = call.argument("needProgress");
            // A missing or empty cateId falls back to a fixed default; the model later passes it
            // to Integer.parseInt, so any value sent must be numeric.
            if (cateId == null || cateId.isEmpty()) {
                cateId = "2165";
            }
            // This map is shared by every progress event of this upload: each event overwrites
            // "progress" and sends the same map with filePath and id, so Dart can tell concurrent
            // uploads apart.
            final Map<String, Object> params = new HashMap<>();
            params.put("filePath", filePath);
            params.put("id", id);
            model.upLoadVideo(context, cateId, templateGroupId, definition, filePath, videoJson, needProgress, new BaseCallBack<Map<String, String>>() {
                @Override
                public void onSuccess(final Map<String, String> data) {
                    LogUtil.e("视频上传成功：" + data.toString());
                    // Model callbacks can arrive off the main thread, while Flutter Result and
                    // channel calls, and the Toast below, need the platform thread, hence the post
                    // to the main looper.
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            result.success(data);
                        }
                    });
                }

                @Override
                public void onFail(final String msg) {
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "" + msg, Toast.LENGTH_LONG).show();
                            // The error code is always "-1", and the failure text is used as both
                            // message and details.
                            result.error("-1", msg, msg);
                        }
                    });
                }

                @Override
                public void onProgress(final float percent) {
                    params.put("progress", percent);
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!needProgress) {
                                LogUtil.e("视频正在上传：" + percent);
                            }
                            channel.invokeMethod("onUploadProgressChange", params);
                        }
                    });
                }
            });
        } else if (call.method.equals("cancelUploadVideo")) {
            String filePath = call.argument("filePath");
            String id = call.argument("id");
            // An unknown id skips both the cancel and the onUploadCancel event, but the call still
            // completes with null.
            AliVideoModelImpl model = modelMap.get(id);
            if (model != null) {
                // This stops only that model's newest client, as described on AliVideoModelImpl.
                model.cancelUpLoadVideo();
                Map<String, Object> params = new HashMap<>();
                params.put("filePath", filePath);
                params.put("id", id);
                channel.invokeMethod("onUploadCancel", params);
                LogUtil.e("视频取消上传：" + filePath);
            }
            result.success(null);
        } else if (call.method.equals("cancelUploadVideoAll")) {
            // Cancels every model that has ever started an upload; unlike the single-id case, no
            // onUploadCancel event is sent to Dart.
            Iterator<AliVideoModelImpl> iterator = modelMap.values().iterator();
            while (iterator.hasNext()) {
                AliVideoModelImpl model = iterator.next();
                if (model != null) {
                    model.cancelUpLoadVideo();
                    LogUtil.e("视频全部取消上传");
                }
            }
            result.success(null);
        } else if (call.method.equals("uploadVideoWithCompass")) {
            // 已识别但不做处理
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Only the handler is cleared; the models in modelMap and their clients are left as they
        // are.
        channel.setMethodCallHandler(null);
    }
}
