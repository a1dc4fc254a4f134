// Stand-in for the Flutter engine's injector (the engine is a host not to be had here).
package io.flutter;

public final class FlutterInjector {
    private static final FlutterInjector INSTANCE = new FlutterInjector();
    private final FlutterLoader loader = new FlutterLoader();

    public static FlutterInjector instance() {
        return INSTANCE;
    }

    public FlutterLoader flutterLoader() {
        return loader;
    }

    /**
     * Nested in this stub; Flutter's FlutterLoader is its own class in
     * io.flutter.embedding.engine.loader.
     */
    public static final class FlutterLoader {
        /** The key under which a Flutter asset lies inside the APK's assets. */
        public String getLookupKeyForAsset(String asset) {
            return "flutter_assets/" + asset;
        }
    }
}
