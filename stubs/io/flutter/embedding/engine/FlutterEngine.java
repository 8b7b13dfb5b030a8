// Stand-in for the Flutter engine (the host is not served): it attaches plugins to itself and to one
// host activity, registers plugins of the old embedding, and hands activity results to the listeners.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlutterEngine implements PluginRegistry, ActivityPluginBinding {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final List<FlutterPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<ActivityResultListener> listeners = new CopyOnWriteArrayList<>();
    private Activity activity;

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /**
     * Unlike Flutter's plugin registry, which ignores a second plugin of the same class, this stub
     * adds and attaches duplicates.
     */
    public void addPlugin(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, this));
        if (activity != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(this);
        }
    }

    /**
     * Replaces any earlier activity without calling onDetachedFromActivity on it, which Flutter's
     * engine does first.
     */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(this);
            }
        }
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void addActivityResultListener(ActivityResultListener listener) {
        listeners.add(listener);
    }

    /** The host activity's result, handed to every listener. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityResultListener listener : listeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        return new Registrar() {
            @Override
            public Activity activity() {
                return activity;
            }

            @Override
            public Context context() {
                return context;
            }

            @Override
            public BinaryMessenger messenger() {
                return dartExecutor;
            }

            @Override
            public Registrar addActivityResultListener(ActivityResultListener listener) {
                listeners.add(listener);
                return this;
            }
        };
    }
}
