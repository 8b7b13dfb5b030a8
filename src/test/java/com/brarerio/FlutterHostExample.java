package com.brarerio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brarerio.ali_vod_video.AliVodVideoPlugin;
import com.brarerio.matisse_android_plugin.MatisseAndroidPlugin;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import vodbackend.VodBackend;

/**
 * The start (README): does the Flutter host's part for the one call given by -Dchannel, -Dmethod
 * and -Dargs (JSON), waits up to -Dtimeout seconds (60) for its answer and prints it with every
 * event that the plugins sent and the activity that a plugin started.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {
    private static VodBackend backend;

    /** The upload backend stand-in, started once, before any plugin class reads its address. */
    public static synchronized VodBackend backend() throws IOException {
        if (backend == null) {
            backend = new VodBackend();
            System.setProperty("ali_vod_video.base_url", backend.url());
        }
        return backend;
    }

    /** One engine with the plugins attached, as a Flutter app's host does. */
    public static FlutterEngine engine(Activity activity) {
        FlutterEngine engine = new FlutterEngine(activity);
        engine.attachToActivity(activity);
        engine.addPlugin(new AliVodVideoPlugin());
        engine.addPlugin(new MatisseAndroidPlugin());
        return engine;
    }

    /** A call's arguments: a map of the keys and values given in turn. */
    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return args;
    }

    /** Runs the main looper until the condition holds or the time has passed. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        backend();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterEngine engine = engine(activity);
        Object args = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                .fromJson(System.getProperty("args", "{}"), Object.class);
        DartExecutor.Reply reply = engine.getDartExecutor().invoke(System.getProperty("channel", "ali_vod_video"),
                System.getProperty("method", "getPlatformVersion"), ints(args));
        waitFor(() -> reply.kind != null, Long.getLong("timeout", 60) * 1000);
        for (MethodCall event : engine.getDartExecutor().events) {
            System.out.println("event: " + event);
        }
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started != null) {
            System.out.println("started for request " + started.requestCode + ": " + started.intent.getComponent());
        }
        System.out.println("answer: " + reply);
    }

    /** Whole numbers arrive as Integer, as Flutter's codec gives them. */
    @SuppressWarnings("unchecked")
    private static Object ints(Object value) {
        if (value instanceof Long) {
            return ((Long) value).intValue();
        } else if (value instanceof Map) {
            ((Map<Object, Object>) value).replaceAll((key, item) -> ints(item));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(FlutterHostExample::ints);
        }
        return value;
    }
}
