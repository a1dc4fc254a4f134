// Stand-in for Flutter's Application base class: the engine it would load is not to be had here.
package io.flutter.app;

/**
 * Empty in this stub; Flutter's onCreate starts the loader's initialization.
 */
public class FlutterApplication extends android.app.Application {
}
