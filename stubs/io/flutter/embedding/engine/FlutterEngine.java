// Stand-in for the Flutter engine (io.flutter is not served): no Dart runs here; its dartExecutor
// carries the channels, and its plugins are attached to the engine and to the activity that hosts it.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final Plugins plugins;

    public FlutterEngine(Activity activity) {
        plugins = new Plugins(activity);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public class Plugins implements ActivityPluginBinding {
        private final Activity activity;
        private final List<PluginRegistry.ActivityResultListener> listeners = new ArrayList<>();

        Plugins(Activity activity) {
            this.activity = activity;
        }

        public void add(FlutterPlugin plugin) {
            // A plugin added twice is attached twice here; Flutter's registry skips a plugin class
            // it already has.
            plugin.onAttachedToEngine(
                    new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), dartExecutor));
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(this);
            }
        }

        /** Hands an activity result to the listeners until one takes it as its own. */
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            // Flutter's registry instead calls every listener and returns whether any of them took
            // the result.
            for (PluginRegistry.ActivityResultListener listener : new ArrayList<>(listeners)) {
                if (listener.onActivityResult(requestCode, resultCode, data)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
            listeners.remove(listener);
        }
    }
}
