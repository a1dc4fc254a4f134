/*
 * Bridges the flutter_online_radio channel to RadioPlayerService. Each accepted call becomes a
 * start-service intent: its "action" extra is the method name, and its other extras come from the
 * call's map arguments. The channel is stored in a static field of the service when the plugin
 * attaches, so the service can call back to Dart. The notification buttons reuse the same intent
 * builder, so button presses take the same path as calls from Dart.
 */
package com.ralrevex.flutter_online_radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Starts RadioPlayerService with each player call of the Dart side, and hands the service the
 * channel on which it reports back.
 */
public class FlutterOnlineRadioPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Only these method names reach the service; every other name is answered with notImplemented
     * and starts nothing.
     */
    public static final List<String> ACTIONS = Arrays.asList("play", "playAlbum", "pause", "stop", "playIfPaused", "seekTo");
    public Context context;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(), "flutter_online_radio");
        channel.setMethodCallHandler(this);
        RadioPlayerService.methodChannel = channel;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (!ACTIONS.contains(call.method)) {
            result.notImplemented();
            return;
        }
        Intent intent = serviceIntent(context, call.method);
        if (call.arguments instanceof Map) {
            // The service reads "index" and "milisecs" as ints and every other extra as a String.
            for (Map.Entry<?, ?> argument : ((Map<?, ?>) call.arguments).entrySet()) {
                // Keys are cast to String, so a map with a key of another type throws
                // ClassCastException here.
                String key = (String) argument.getKey();
                Object value = argument.getValue();
                // Unboxing to a primitive int selects the putExtra(String, int) overload, so
                // integers stay ints. Any other non-null value is sent as its toString(), so
                // Boolean true arrives as "true". A null value is dropped, which leaves that extra
                // absent.
                if (value instanceof Integer) {
                    intent.putExtra(key, (int) (Integer) value);
                } else if (value != null) {
                    intent.putExtra(key, value.toString());
                }
            }
        }
        // The intent is delivered after all extras are set.
        context.startService(intent);
        // Success is answered as soon as the intent is sent, before the service has handled it, so
        // Dart learns nothing about playback from this reply.
        result.success(null);
    }

    public static Intent serviceIntent(Context context, String action) {
        return new Intent(context, RadioPlayerService.class).putExtra("action", action);
    }

    /**
     * The notification's Play, Pause and Stop buttons.
     */
    public static class NotificationButtonListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String button = intent.getStringExtra("button");
            // A "play" press is mapped to playIfPaused, the action Dart sends without a url.
            // "pause" and "stop" pass through unchanged as action names. A missing "button" extra
            // gives a null action.
            context.startService(serviceIntent(context, "play".equals(button) ? "playIfPaused" : button));
        }
    }
}
