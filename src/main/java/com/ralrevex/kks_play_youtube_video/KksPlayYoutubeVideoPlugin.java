/*
 * Handles only "playVideo". It copies the call's arguments into extras of a new-task intent for
 * MyYouTubeActivity and answers success right after starting it. At attach time the channel is
 * registered in ChannelRegistry under its name, and that name also goes into the intent as
 * "methodChannel", so the activity can look the channel up by name instead of receiving it.
 */
package com.ralrevex.kks_play_youtube_video;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import plugin.ChannelRegistry;

/**
 * Opens MyYouTubeActivity for "playVideo"; the activity finds this plugin's channel by name.
 */
public class KksPlayYoutubeVideoPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public static final String CHANNEL = "kks_play_youtube_video";
    public Context context;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
        ChannelRegistry.getInstance().register(CHANNEL, channel);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (!call.method.equals("playVideo")) {
            result.notImplemented();
            return;
        }
        // FLAG_ACTIVITY_NEW_TASK is required because the context is the application context, not
        // an activity. auto_play is true only when the argument is exactly Boolean true, so a
        // missing, null or non-Boolean value gives false.
        Intent intent = new Intent(context, MyYouTubeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("title_hi", call.<String>argument("title_hi"))
                .putExtra("title_en", call.<String>argument("title_en"))
                .putExtra("description", call.<String>argument("description"))
                .putExtra("video_id", call.<String>argument("video_id"))
                .putExtra("auto_play", Boolean.TRUE.equals(call.argument("auto_play")))
                .putExtra("yt_html", call.<String>argument("yt_html"))
                .putExtra("methodChannel", CHANNEL);
        context.startActivity(intent);
        result.success(null);
    }
}
