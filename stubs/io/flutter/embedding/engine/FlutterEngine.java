// Stand-in for the Flutter engine: no Dart runs here; its messenger lets a caller take the Dart side.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final Context context;
    private final BinaryMessenger messenger = new BinaryMessenger();

    public FlutterEngine(Context context) {
        this.context = context;
    }

    public DartExecutor getDartExecutor() {
        return new DartExecutor();
    }

    public Plugins getPlugins() {
        return new Plugins();
    }

    public final class DartExecutor {
        public BinaryMessenger getBinaryMessenger() {
            return messenger;
        }
    }

    public final class Plugins {
        public void add(FlutterPlugin plugin) {
            // Attaches every plugin added, even a repeat of one class, which Flutter's registry
            // skips.
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), messenger));
        }
    }
}
