/*
 * Adds both plugins to the given engine, and each add attaches the plugin, which creates its
 * channel. Every call builds fresh plugin instances, so each engine gets its own channels and
 * handlers.
 */
package io.flutter.plugins;

import androidx.annotation.NonNull;

import com.ralrevex.flutter_online_radio.FlutterOnlineRadioPlugin;
import com.ralrevex.kks_play_youtube_video.KksPlayYoutubeVideoPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Adds the app's plugins to the engine.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new FlutterOnlineRadioPlugin());
        flutterEngine.getPlugins().add(new KksPlayYoutubeVideoPlugin());
    }
}
