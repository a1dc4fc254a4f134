/*
 * Application class extending FlutterApplication with no extra startup.
 */
package com.ralrevex.kripalu_kripa_sindhu;

import io.flutter.app.FlutterApplication;

public class Application extends FlutterApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
