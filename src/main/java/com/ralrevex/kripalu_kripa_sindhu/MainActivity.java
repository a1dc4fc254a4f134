/*
 * Hosts the Flutter UI and hands launch-intent data to Dart over the "com.bg.kks.main_activity"
 * channel. When the engine is configured, the launching intent's extras are kept in
 * pendingIntentData until Dart pulls them with a getIntent call. Intents arriving later are stored
 * the same way and pushed at once through onNewIntent.
 */
package com.ralrevex.kripalu_kripa_sindhu;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FlutterActivity {
    /**
     * Holds intent data not yet delivered to Dart; cleared on each delivery.
     */
    public Map<String, Object> pendingIntentData;
    public MethodChannel channel = null;

    /**
     * getIntent hands over the pending map once; a second call returns null until another intent
     * is stored.
     */
    private void handleMethodCall(@NonNull final MethodCall methodCall, @NonNull final MethodChannel.Result result) {
        switch (methodCall.method) {
            case "getIntent":
                if (pendingIntentData != null) {
                    result.success(pendingIntentData);
                    pendingIntentData = null;
                } else {
                    result.success(null);
                }
                break;
        }
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        // method channel used to pass intent data back to Dart code
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.bg.kks.main_activity");
        channel.setMethodCallHandler(this::handleMethodCall);
        // Runs after the handler is set so the launch data waits for Dart's first getIntent call.
        storeIntentExtras(getIntent());
    }


    /**
     * Stores data only for intents with a playing_radio extra: true adds the radio value, false
     * adds album_title. Each qualifying intent replaces the previous map, and other intents leave
     * it as is.
     */
    public void storeIntentExtras(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();

            if(extras != null) {
                if (extras.containsKey("playing_radio")) {
                    Boolean playingRadio = extras.getBoolean("playing_radio");
                    if (playingRadio != null) {
                        pendingIntentData = new HashMap<>();
                        pendingIntentData.put("playing_radio", playingRadio);
                        if (playingRadio) {
                            pendingIntentData.put("radio", extras.getString("radio"));
                        } else {
                            pendingIntentData.put("album_title", extras.getString("album_title"));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        storeIntentExtras(intent);
        if (channel != null) {
            // Pushes the stored map, then clears it so a later getIntent call does not return it
            // again.
            channel.invokeMethod("onNewIntent", pendingIntentData);
            pendingIntentData = null;
        }
    }
}
