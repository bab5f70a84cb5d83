/*
 * Attaches the app's asset plugin to an engine by adding one new FlutterAssetsPlugin to its plugin
 * registry.
 */
package io.flutter.plugins;

import com.priderex.flutter_assets_plugin.FlutterAssetsPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with the engine.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new FlutterAssetsPlugin());
    }
}
