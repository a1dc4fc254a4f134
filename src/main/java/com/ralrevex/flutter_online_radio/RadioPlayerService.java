/*
 * Runs an Android background service that plays either a single stream (a radio station or a file)
 * or the tracks of an album with ExoPlayer. It shows a media notification and reports player state
 * to Flutter over a MethodChannel. Commands arrive as start intents whose "action" extra is
 * dispatched in onStartCommand. Playback state lives in static fields shared by the service, the
 * progress Handler and the notification builders. A Timer posts to progressHandler every second to
 * send position updates, and player callbacks for state changes, errors and stream metadata
 * refresh the notification and notify Flutter.
 */
package com.ralrevex.flutter_online_radio;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import io.flutter.FlutterInjector;
import io.flutter.plugin.common.MethodChannel;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import androidx.palette.graphics.Palette;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;

/**
 * Acts as its own player event listener and audio focus listener. Both are registered in
 * initPlayer, so they only take effect once a player has been created.
 */
public class RadioPlayerService extends Service implements Player.EventListener, AudioManager.OnAudioFocusChangeListener {
    public final IBinder binder = new LocalBinder();
    /**
     * Position in album.getTracks() of the current track. onPlayerStateChanged moves it forward at
     * the end of a track and sets it back to 0 after the last one.
     */
    public static int trackIndex;
    public static Album album;
    /**
     * Set true by a "play" intent whose type is "radio" and false by "playAlbum". A "play" intent
     * of any other type leaves it unchanged. It chooses the progress ticks, retry toasts,
     * notification texts and the content of getPlayerInfo.
     */
    public static boolean playingRadio;

    /**
     * Static and shared by all code here. stopPlayback and onDestroy set it to null, and
     * startPlayback creates a new one when it is null.
     */
    public static SimpleExoPlayer player;
    /**
     * Set false when a focus loss paused active playback. While it is false, regaining focus
     * resumes playback.
     */
    public Boolean resumeOnFocus = true;
    /**
     * onPlayerError retries a failed connection only while this is true.
     */
    public static boolean hasAudioFocus = true;
    public static int maxRetries = 3;
    /**
     * Counts down once per retry in onPlayerError and goes back to maxRetries when playback
     * reaches READY while playing. With 3, three failures in a row are retried and the fourth
     * shows the giving-up toast.
     */
    public static int retriesLeft = 3;
    /**
     * Last url given to startPlayback. An empty url argument replays this one, which is how
     * retries and focus resumes restart the same source.
     */
    public static String url = "";
    public static String albumTitle = "";
    /**
     * Used as the notification subtitle whenever the controls show Play instead of Pause, for
     * example "Paused", "Buffering..." or "Ended".
     */
    public static String statusText = "";
    public static String title = "";
    /**
     * Stream title from the latest text metadata frame. It appears as the radio notification
     * subtitle and as "playing_title" for Flutter.
     */
    public static String playingTitle = "";
    /**
     * Prefix for album track urls when the file is not on the device. Set by "playAlbum" together
     * with dataDir.
     */
    public static String baseUrl = "";
    public static String dataDir = "";
    public static String imagePath = "";
    public static String TAG = "com.BG.P.flutter_online_radio.RadioPlayerService";

    public AudioManager audioManager;
    ///////////////////////// Progress Notification /////////////////////
    public static MethodChannel methodChannel;

    /**
     * One timer for the whole process, shared by every service instance. Only the task is
     * cancelled and replaced, never the timer.
     */
    public static Timer progressTimer = new Timer();
    public static TimerTask progressTask = new PlaybackProgressTask();

    /**
     * Runs on the Timer thread. It only posts a message, so the player is read on
     * progressHandler's looper thread and not on the timer thread.
     */
    public static class PlaybackProgressTask extends TimerTask {
        @Override
        public void run() {
            // Radio streams have no meaningful position, so no ticks are sent for them.
            if (!playingRadio) {
                Message msg = progressHandler.obtainMessage();
                progressHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Sends duration, position and buffered position in milliseconds to Flutter as
     * "onTrackUpdate". It does nothing while no player exists.
     */
    public static Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message mesg) {
            if (player != null) {
                long duration = player.getDuration();
                long position = player.getCurrentPosition();
                long bufferedPosition = player.getBufferedPosition();
                Map<String, Object> map = new HashMap<>();

                map.put("duration", duration);
                map.put("position", position);
                map.put("bufferedPosition", bufferedPosition);
                // Album and track ids let Flutter match the update to the item it shows. They are
                // added only for album playback, where album and trackIndex are set.
                if (album != null && !playingRadio) {
                    map.put("albumId", album.getId());
                    map.put("audioId", album.getTracks().get(trackIndex).getId());
                }

                if (methodChannel!=null)
                    methodChannel.invokeMethod("onTrackUpdate", map);
            }
        }
    };
    //////////////////////// Progress Notification /////////////////////


    /**
     * The service is being created
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initPlayer();
    }


    /**
     * The service is starting, due to a call to startService()
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The system restarts a sticky service with a null intent. There is no command then, and
        // START_NOT_STICKY stops the system from restarting it again.
        if (intent == null) return Service.START_NOT_STICKY;

        // Extract our action from the intent
        String action = intent.getStringExtra("action");

        // The "action" extra chooses the command. "play" and "playAlbum" start new media, and the
        // other actions act on the current player.
        if (action.equals("play")) {
            String url = intent.getStringExtra("url");
            String title = intent.getStringExtra("title");
            String imagePath = intent.getStringExtra("imagePath");
            String type = intent.getStringExtra("type");
            // Only ever turns radio mode on. A non-radio "play" keeps whatever mode was set
            // before.
            if (type.equals("radio")) {
                playingRadio = true;
            }
            startPlayback(url, title, imagePath);
        } else if (action.equals("playAlbum")) {
            String strAlbum = intent.getStringExtra("data");
            dataDir = intent.getStringExtra("dataDir");
            baseUrl = intent.getStringExtra("baseUrl");
            imagePath = intent.getStringExtra("imagePath");

            Gson gson = new Gson();
            // The "data" extra holds the album as JSON, which Gson maps onto Album. trackIndex
            // defaults to 0 when the intent has no "index".
            album = gson.fromJson(strAlbum, Album.class);
            trackIndex = intent.getIntExtra("index", 0);
            playingRadio = false;
            playAlbumTrack();
        } else if (action.equals("pause")) {
            pausePlayback();
        } else if (action.equals("stop")) {
            stopPlayback();
        } else if (action.equals("playIfPaused")) {
            resumePlayback();
        } else if (action.equals("seekTo")) {
            // The "milisecs" extra is the target position in milliseconds and defaults to 0, the
            // start of the media.
            seekTo(intent.getIntExtra("milisecs", 0));
        }

        // The command result of startPlayback and similar methods is discarded. The service's own
        // return value comes from the base class.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A client is binding to the service with bindService()
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Called when The service is no longer used and is being destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static fields outlive this instance, so the player is released and player and title
        // are reset for the next service that starts; progress updates stop.
        audioManager.abandonAudioFocus(this);
        if (player != null) player.release();
        player = null;
        progressTask.cancel();
        title = "";
    }

    /**
     * Binder handed to clients that bind to this service.
     */
    public class LocalBinder extends Binder {
        public RadioPlayerService getService() {
            // Return this instance so clients can call public methods
            return RadioPlayerService.this;
        }
    }

    public void initPlayer() {
        // Creates the player, registers this service for player events, adds a metadata listener
        // for stream titles and requests audio focus. startPlayback calls it again after a stop
        // has released the player.
        player = ExoPlayerFactory.newSimpleInstance(getApplicationContext());
        player.addListener(this);
        player.addMetadataOutput(new MetadataOutput() {
            @Override
            public void onMetadata(Metadata metadata) {
                // A single metadata event can hold several entries. Each text information frame
                // overwrites playingTitle, so the last one in the event wins.
                for (int i = 0; i < metadata.length(); i++) {
                    Metadata.Entry entry = metadata.get(i);
                    if (entry instanceof TextInformationFrame) {
                        TextInformationFrame textInformationFrame = (TextInformationFrame) entry;
                        String info = textInformationFrame.value;
                        if (info == null) {
                            playingTitle = "";
                        } else {
                            playingTitle = info;
                        }

                        // Cut the title off before a bracketed suffix. A title that begins with a
                        // bracket has no suffix to cut and is kept whole.
                        if (playingTitle.length() > 0 && textInformationFrame.value.indexOf("[") > 0) {
                            int offset = textInformationFrame.value.indexOf("[");

                            // For example "Song [Live]" has its bracket at offset 5, so
                            // substring(0, 4) gives "Song". The character just before the bracket
                            // is dropped along with the suffix.
                            playingTitle = textInformationFrame.value.substring(0, offset - 1);
                        }
                        // The notification shows Pause and the stream title only while the player
                        // is both READY and set to play. Otherwise it shows Play with statusText.
                        boolean playing = player.getPlaybackState() == Player.STATE_READY
                                && player.getPlayWhenReady();
                        refreshNotification(RadioPlayerService.this, getApplicationContext(), playing);
                        if (methodChannel != null)
                            methodChannel.invokeMethod("onPlayerStateChanged", getPlayerInfo());
                    }
                }
            }
        });

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested each time a player is created. Changes to it arrive in
        // onAudioFocusChange.
        audioManager.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Only source errors whose message contains "Unable to connect to" are handled. Every
        // other player error, one without a message too, is ignored here.
        if (e.type == ExoPlaybackException.TYPE_SOURCE
                && e.getSourceException().getMessage() != null
                && e.getSourceException().getMessage().contains("Unable to connect to")) {
            // An error occurred loading data.
            if (retriesLeft > 0 && hasAudioFocus) {
                try {
                    // Waits one second before trying to connect again.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {

                }
                if (playingRadio) {
                    Toast.makeText(getApplicationContext(), "Unable to connect to the Radio server. Retrying...", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Your phone does not support playing online. Please download the audio and try again...", Toast.LENGTH_LONG).show();
                }
                retriesLeft--;
                // With an empty url, startPlayback reuses the stored url, title and image. The
                // player is IDLE after the error, so a fresh source is prepared and connection
                // starts again.
                startPlayback("", "", "");
            } else {
                if (playingRadio) {
                    Toast.makeText(getApplicationContext(), "Unable to connect to the Radio server. Giving Up.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Your phone does not support playing online. Please download the audio and try again...", Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    /**
     * Sends Flutter the raw playWhenReady flag and ExoPlayer state number, and maps the state to
     * the notification buttons and statusText. READY and BUFFERING while playing show Pause. Other
     * states show Play with a status.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Map<String, Object> map = new HashMap<>();
        map.put("playWhenReady", playWhenReady);
        map.put("playbackState", playbackState);

        if (playWhenReady && playbackState == Player.STATE_READY) {
            statusText = "Playing...";
            map.put("playing_title", playingTitle);
            showNotification(getApplicationContext(), true);
            // Reaching playback counts as success, so later connection failures get the full
            // number of retries again.
            retriesLeft = maxRetries;
        } else if (playWhenReady) {
            if (playbackState == Player.STATE_BUFFERING) {
                statusText = "Buffering...";
                showNotification(getApplicationContext(), true);
            } else if (playbackState == Player.STATE_IDLE) {
                statusText = "";
                showNotification(getApplicationContext(), false);
            } else if (playbackState == Player.STATE_ENDED) {
                // At the end of an album track, the next track starts if there is one. After the
                // last track the index returns to 0 and the status shows "Ended", as it does at
                // the end of a file played without an album.
                if (!playingRadio && album != null && album.getTracks().size() > trackIndex + 1) {
                    trackIndex++;
                    playAlbumTrack();
                } else {
                    if (!playingRadio)
                        trackIndex = 0;
                    statusText = "Ended";
                    showNotification(getApplicationContext(), false);
                }
            } else if (playbackState == Player.STATE_READY) {
                statusText = "";
                showNotification(getApplicationContext(), false);
            }
        } else {
            // No notification update here. pausePlayback has already switched it to the Play
            // button.
            statusText = "Paused";
        }

        if (methodChannel != null)
            methodChannel.invokeMethod("onPlayerStateChanged", map);
    }

    /**
     * Starts or resumes playback of url, or of the stored url when the argument is empty. It also
     * restarts the progress ticks and shows the notification with its Pause button. title and
     * imagePath are stored only when a new url is given.
     */
    public final int startPlayback(String url, String title, String imagePath) {
        // Read before this.url is overwritten, so a new url can be told apart from a replay of the
        // current one.
        String lastUrl = this.url;
        if (url.length() == 0) {
            url = this.url;
        } else {
            this.url = url;
            this.title = title;
            this.imagePath = imagePath;
        }


        Context context = getApplicationContext();

        progressTask.cancel();
        // A cancelled TimerTask cannot be scheduled again, so a new instance is created each time.
        // It first runs after one second and then every second.
        progressTask = new PlaybackProgressTask();
        progressTimer.schedule(progressTask, 1000, 1000);

        // stopPlayback and onDestroy leave player null, so a later play builds a new player and
        // asks for audio focus again.
        if (player == null) {
            initPlayer();
        }

        // Prepare a new source unless the player is ready and only paused on the same url
        if (!url.equals(lastUrl) || player.getPlaybackState() != Player.STATE_READY || player.getPlayWhenReady()) {
            // A ready but paused player of the same url skips this block and only resumes, keeping
            // its position. In every other case, including IDLE after an error, the old source is
            // stopped and a new one is prepared from url.
            player.stop();

            boolean allowCrossProtocolRedirects = true;
            // Connections and reads give up after 8 seconds each. Redirects may switch between
            // http and https.
            DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(
                    "KKS",
                    null /* listener */,
                    8000 /* connectTimeoutMillis */,
                    8000 /* readTimeoutMillis */,
                    allowCrossProtocolRedirects);

            // Wraps the HTTP factory so paths without a scheme, such as the local album paths
            // built in playAlbumTrack, are read from files. Network urls go through
            // httpDataSourceFactory.
            DefaultDataSourceFactory dataSourceFactory =
                    new DefaultDataSourceFactory(
                            context,
                            null /* listener */,
                            httpDataSourceFactory);

            ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
            player.prepare(mediaSource);
        }

        // Also resumes a player that was ready but paused on the same url, which is the case the
        // condition above skips.
        player.setPlayWhenReady(true); // so that player knows to start playing media when ready

        showNotification(context, true);

        return Service.START_STICKY;
    }

    /**
     * Stops and releases the player and removes the foreground notification. The next play needs
     * startPlayback to create a new player. Nothing happens when there is no player.
     */
    public final int stopPlayback() {
        Context context = getApplicationContext();

        if (player != null) {
            player.stop();
            player.release();
            player = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                /* SDK Level is at 5 or later */
                stopForeground(true);
            } else {
                cancelNotification(context);
            }
            progressTask.cancel();
        }

        return Service.START_STICKY;
    }

    /**
     * Expects a player, as set up by startPlayback. It shows the Play button and stops the
     * progress ticks until playback resumes.
     */
    public final void pausePlayback() {

        Context context = getApplicationContext();

        player.setPlayWhenReady(false);
        showNotification(context, false);
        progressTask.cancel();
    }

    /**
     * Progress updates restart even when nothing is resumed. The player is only un-paused if there
     * is one (a stop drops it) and it is READY and paused. In that case the result is START_STICKY,
     * otherwise 0.
     */
    public final int resumePlayback() {
        Context context = getApplicationContext();
        progressTask.cancel();
        progressTask = new PlaybackProgressTask();
        progressTimer.schedule(progressTask, 1000, 1000);

        if (player != null && player.getPlaybackState() == Player.STATE_READY
                && !player.getPlayWhenReady()) {
            player.setPlayWhenReady(true);
            showNotification(context, true);
            return Service.START_STICKY;
        }

        return 0;
    }

    ////////////////////////// AudioFocus ///////////////////////////////////////////

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Audio focus losses come as negative values and gains as positive ones, so the sign alone
        // decides pause or resume.
        if (focusChange <= 0) {
            hasAudioFocus = false;
            if (player != null) {
                // Only active playback is paused and marked for resuming. A player that is already
                // paused, idle or ended stays as it is when focus returns.
                if ((player.getPlaybackState() == Player.STATE_READY
                        || player.getPlaybackState() == Player.STATE_BUFFERING)
                        && player.getPlayWhenReady()) {
                    resumeOnFocus = false;
                    pausePlayback(); // pause now, but remember to resume later
                }

                // explicit stopping
                else {
                    resumeOnFocus = true;
                }
            }
        } else {
            hasAudioFocus = true;
            if (player != null && !resumeOnFocus) {
                if (player.getPlaybackState() == Player.STATE_READY
                        && !player.getPlayWhenReady()) {
                    // An empty url replays the stored url. The player is READY and paused on that
                    // url, so startPlayback only resumes it at its current position.
                    startPlayback("", "", "");
                }
            }
        }
    }

    ////////////////////////// Audio Focus /////////////////////////////////////////

    //////////////////////////Begin Notification Builders ///////////////////////////

    public final void cancelNotification(Context ctx) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
        // Id 1 is the id both builders pass to startForeground and notify.
        notificationManager.cancel(1);
    }

    /**
     * Synchronized because it is called both from player callbacks and from the service's
     * commands. visible true means playing, which shows a Pause button.
     */
    public final synchronized void showNotification(Context context, boolean visible) {
        Log.d(TAG, "-=-=-=- Inside showNotification -=-=-=- ");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showNotificationApi26(context, visible);
        } else {
            showNotificationLegacy(context, visible);
        }
    }

    public final void showNotificationApi26(Context context, boolean visible) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        // The tap target is the app's launch activity, found by class name. If the class cannot be
        // loaded, mainActivityClass stays null.
        Class mainActivityClass = null;
        String packageName = context.getApplicationContext().getPackageName();
        Intent focusIntent = context.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
        String className = focusIntent.getComponent().getClassName();
        if (className != null) {
            try {
                mainActivityClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Creating a channel that already exists with this id does not add a second one, so
        // calling this on every refresh is harmless. IMPORTANCE_LOW and the null sound keep
        // updates silent.
        NotificationChannel channel = new NotificationChannel("com.ralrevex.flutter_online_radio", "Radio Controls", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Controls for Radio");
        channel.setSound(null, null);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        Intent launchIntent = new Intent(context, mainActivityClass);
        launchIntent.putExtra("playing_radio", playingRadio);
        // The opened activity gets "playing_radio" and either "radio" with the station title or
        // "album_title" with the album title.
        launchIntent.putExtra(playingRadio ? "radio" : "album_title", playingRadio ? title : albumTitle);

        // FLAG_UPDATE_CURRENT makes an existing PendingIntent carry the new extras. FLAG_IMMUTABLE
        // is added on API 23 and later.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent clickIntent =
                PendingIntent.getActivity(context, 0, launchIntent, flags);

        Notification.Builder builder =
                new Notification.Builder(context, "com.ralrevex.flutter_online_radio")
                        .setVisibility(Notification.VISIBILITY_PUBLIC);

        Intent playPauseIntent =
                new Intent(context, FlutterOnlineRadioPlugin.NotificationButtonListener.class);
        Intent stopIntent =
                new Intent(context, FlutterOnlineRadioPlugin.NotificationButtonListener.class);
        stopIntent.putExtra("button", "stop");
        // Request codes 0 and 1 keep the play/pause and stop broadcasts apart as separate
        // PendingIntents. Intents that differ only in extras would otherwise match.
        PendingIntent pendingStopIntent =
                PendingIntent.getBroadcast(context, 1, stopIntent, flags);

        // While playing, the first action is Pause. Otherwise it is Play, and both send their
        // "button" extra to NotificationButtonListener.
        if (visible) {
            playPauseIntent.putExtra("button", "pause");
            PendingIntent pauseIntent = PendingIntent.getBroadcast(context, 0, playPauseIntent, flags);
            builder.addAction(R.drawable.ic_pause, "Pause", pauseIntent);
        } else {
            playPauseIntent.putExtra("button", "play");
            PendingIntent playIntent = PendingIntent.getBroadcast(context, 0, playPauseIntent, flags);
            builder.addAction(R.drawable.ic_play, "Play", playIntent);
        }

        builder.addAction(R.drawable.ic_stop, "Stop", pendingStopIntent);

        Bitmap image = null;

        // Paths starting with "assets/" name Flutter assets and are read from the APK through the
        // Flutter lookup key. Any other value is decoded as a file path.
        if (imagePath.startsWith("assets/")) {
            AssetManager assetManager = context.getAssets();
            String key = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(imagePath);
            AssetFileDescriptor fd;
            try {
                fd = assetManager.openFd(key);
                FileInputStream fis = fd.createInputStream();
                int bytesAvailable = (int) fd.getLength();
                byte[] buffer = new byte[bytesAvailable];
                fis.read(buffer, 0, bytesAvailable);
                fis.close();
                image = BitmapFactory.decodeByteArray(buffer, 0, bytesAvailable);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            image = BitmapFactory.decodeFile(imagePath);
        }

        // When no image could be loaded, the embedded base64 image is used instead, so the
        // notification always has a large icon.
        if(image == null){
            // Default Image
            String base64 = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAHKnpUWHRSYXcgcHJvZmlsZSB0eXBlIGV4aWYAAHjarVdbsiypCv13FD0EUVQYjs+InkEPv5cp5n6cfU5E37iVUZWmqQgsWFBu/vP3cn/hEyKJ41Qka84eH1bWUDEQfz7nTp6fX3vwd/Bl3r0vAqYi7vE85mnrK+bTx4bCNt++zrvSTY6YIHoFP5+4T95jWycmKIYzT/bs1PZV/mSOfUM3sSb8+zMXOGMkyIvBhRkpevzKPiWeb33uFW8CFhGuGlMs+I1Rf/ade4ffnPeOvvnOV5uPX13hfLYF+ZuPbJ7St/n4HhO+o3ZP/vJiFV/8588n3601ZK15rKuc4anszKhryjPCwgZXxmdbxlXwTRiX51JcAhM7EBtAs+HqjpQCvL2IaVClRfO5d+pQkcMMBfcQOqJ3z0ksQUOPGwLeF61QosbhogCfDtQipsOrCz3n6nNeJ8HJg7AyEIQBy18v99Pk/3K9gtbaoUvk5fUV9Ao7pqHGRm7/YhUAoWU+TY9/n8t9ihv/CdgIBNPjZoGB1bcjoiX6iK344ByxLnl2/qQGlWEC4CKcnaAMIprJZ4qJMvkSQiGCHwX4VGgeIocGBCilMMgtYBNjBjgS9tnYU+hZG1I406AWAJFiRpIIEKoAizkhfgoLYqimmNillHIqSZKmmmPmnHLOJW+OqiUWLqnkUooULVWisCTJUkREpWrQCApLmrU4FVWtFYdWiK7YXbGi1hZabNxSy600adpqR/h07qnnXrp07XWEEQfSf+RR3JCho06aCKXJM808y5Spsy7E2oqLV1p5lSVLV31RM1S/okbfkPszamSobcT4WVc+UMN0KVcEbTpJGzMgFpiAeNkIbHLamHkh5rCR25h5DUiKFIAapQ3OoI0YEORJIS16sftA7o+4ucT/CbfwO+Tchu7/gZzb0Blyv+L2A2qjPhUlPgDtLNw+9XGB2LBgSg1Sd036+b5qzs9w8IodfLVfwIFeOREj1zS7s7b3wWVgjlJI6tMz4uCfHXgrvZ2hzBxnzs9DC3H4s0RA/jb43T1OeOsMaT3nAwYfj4KeuR2dogvjKOJzzXQ08SDLsxArzsIEiI79KG10rOAQ+Njou1R3JA94KtXfeaisq14L19ieHwV2tD9HuZwjHZcV0gEPHAVVhy/aTcUQxhnBk16HGdEQ+u3MV3UiZiW8YRrcs+6h0uJM+RfftW7+fza4vUPMCE7nXVMZfZqfVpCVvaHWOkJURj3SwLWm0eiuBOoG/Gw0M8w7T6PilYVPvn4VEtODW9D0Kpy9O37XUBDix1VB57wSZo09XyGeXs0tkPqEfliMMVBb5FcWrYZprNkCt88spl1Anms4ZkzRnosFUKkVmBRe7oSJ+mCOva6GKH+tGWZNThbfjDQ9gaDI3EcFh04tRXvtJx+9FvUFUfEc6nWCzgxy8EQrZ56pV/j0nOt8r5Y4QWY0OVk2VmyeKAjmNzvCzY4MYnviBi0eAmcnLepaPUo1dH2g52cB4tQ8zm9WKAFXOjIDcspcGNBLulGOC0UbqV4RwxybQZjVFnia5ZzBiGKDuDISou0U2U9Z+y7FFjEGGhj7LA6k5QT9ZHRHJ1mYcrKwxE87ghjA6NW3m+nonsYsZsf260x8WQicdcMvi8l1CBdLzb6J+CZwDUVrSWZA3q2WZZZeKWCWy0q7iXhESJ68LHfZDNpd3fEIcQmGGtx6Ld4qS16W/dAI88MeELKWaCDbant9FvMfvIEAO/Y1lL9Y3jxSdnPY0+5qzoaK5CrGoDe9e027rB3alHkD3BtvMv7U6FFit1R92KbyJhYnFKrLY0KNrrVsMETaBfoE5NKBYtzX0Wf2wChvJ8RRejt6X/+qeuNnn2vpiQV6BIUmyKu6DNL2nPDom8stTFHbSzjZkFWB5mp54FClocOpfqB0OzHuz2VIpFK0ygDlQzfUF3KHoliqujFi71u3e17NpoV/HVWR8qNcnrkltd6iBWDTcFZdyY7sCKM5zUPa0B9EMboG20i+FL1z1qBBwUbCHkETRc4oRN/M2qoLN2PClguylg9FoYWwsEWpO/zn2gRPMurj5TTUUmg9TC6jVapmoRBqXYwXdjxUi+WBv1khjVuC4NNrxsy8ChqLy1LYbq5B42clIFvx0t3YpcPZZUTtyHxj96YdRyezAsXmEgZfLh4ib6UcT1fkdmntdnJPERVG5w1Mv9LJ9IZ2poRm3kXjSGK8Db6Y4MMp7nQYbPpK5Bs/A5ZNy76ZIjok884o1Jn1EgwSyhtDgkNgmFEAmHEmo3VP3+5l3HKGqB4d3PvKc4tyaSYlfyQ7Wmvr67b2oxtwuOkRhY6Vrf8AFGG6ZF0MqNQqydyVOPZp4cAdbePieAnyh87EPwXyz23fO+xpGv5oSC99T0YMnqILQW3/X9Zl8PS7GUAlqGJRnvoMsZWzaHj8A+jBIgH8049GP3V7a6j37l+uPGfml7wM3gAAAAZiS0dEAP8A/wD/oL2nkwAAAAlwSFlzAAAuIwAALiMBeKU/dgAAAAd0SU1FB+QCDAYbJ3mmHa8AAANzSURBVDjLXZPdT1NnAId/779v3fLQU2toGmB3DFrUIwiSCECUYXcbMspj4kXQX426JSwzjTwBuzS7cTJa5K5ZesWXJNk22ZHGDLFmcUyiKRBOhhVJpKaWfpz2n55z33ZWZ23P1u3jy3P0I/sdMLEbaPB4m2byvRSZdKgT0hr2uO6QnG6WSNTMxIV73yasxPz+PutKk2IJPKhKb8itSML29gYDHA0EU1LlIW8T+XHE4bkE3jWg0+m9genoafYPDfkvwO4yYIwEtRaqpTfz8611ovrcwNPoemt/oBKFEMEr/gi0+oJaVj0ajoAAwOnpOcSvqHa/TNRL2qUROLcGf/RHXL7ZhYtiNFyuLMA0DACWUsmEGcbehaSoA0K1YjDipmPQq8kizzIhUSKKRug9BFThbvOiJHIJLz2FnMwVGVAhOiYBjmCiuyVgsRuiqojBZiCmVcCJqBSRX7oETB3JVJ9YzXmSzNs73tSPz7CGkWhm8IWCaICZnU5vprES5ZfQ3dC3ITR2F/C5+Wcrj0X4Y3s4zqOQILB5EV88YTrbWkU+uQtctaHUOQp0H3e7Wt1mtYYSZVgbhTqiSjLMjI/CX8zgUGUIwuAcqK5BdXhwLHcZPT7cQDkRgcwrTFmAOFmZavUo4t2AaNchUoLy/By2TQIMxhI6fQHL9OTrqLjSrElJrf2NftzEwOA5wBqteI3SvWEjWqmVUinlkdzNYWHuBfUGxkUxhJ68hHOmH5GxCW8dzXBg0UMikYWhpEGGiWComafzpg8e1ammnbjWQKZShuL0I9QbR5pfR6iJwMA7eeAa1aQdnz1/F6TOnsbr6CK0+ZFYe319xXLn8kW1YlpO5Ws5ptSrxyDbG+0qobKzh5eYWSOUBQse2QbgA9Qyia+B9JBIJkdtNf/bxuPGbY2FhAeoB73JvqPVCORVvH3v3CnF5ImjO3UPX0ToOhkxAt0FVGVwdghroET6fP37j5s1rM7f+MCgAnOo/Wdle+eFSZ8eRePfxEyLQFkD7WDtYwAlhAZW0CSJTmIYq9l4m4vGHy5cORwYrAOAAgMXFRfx+8Vrp6+TGt91Hui0rlzjaxJaaZNUGL5igbgmGhOzmzptffPX9n590D5zKzM7O/veNr5ibm6PffHnD++mH+kD7ASVUeqKhoLLEd4v7y+/0RovXb9/mr/v/AAcDjhBJ9mH2AAAAAElFTkSuQmCC";

            byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
            image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }

        // The image's dominant colour tints the colorized notification. The literal is only the
        // fallback when Palette finds no dominant swatch.
        Palette palette = Palette.from(image).generate();
        int color = palette.getDominantColor(0xf8e398);

        String title = playingRadio ? RadioPlayerService.title : albumTitle;

        // While playing, a radio shows the stream title and an album shows the track title.
        // Otherwise statusText is shown, e.g. "Paused".
        String subTitle = visible ? (playingRadio ? playingTitle : RadioPlayerService.title) : statusText;

        // Indices 0 and 1 are the play/pause and stop actions in the order they were added, so
        // both show in the compact view.
        builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1));
        builder.setContentTitle(title)
                .setContentText(subTitle)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(clickIntent)
                .setLargeIcon(image)
                .setSmallIcon(playingRadio ? R.drawable.ic_radio : R.drawable.ic_album)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_LOW)
                .setColorized(true)
                .setColor(color);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        Notification notification = builder.build();
        // Puts the service in the foreground with this notification, so the system keeps it
        // running while audio plays.
        startForeground(1, notification);
        notificationManagerCompat.notify(1, notification);
    }

    /**
     * Used before API 26. It builds the same controls as the API 26 version, but in a custom
     * RemoteViews layout whose play and pause views are swapped by visibility.
     */
    public final void showNotificationLegacy(Context context, boolean visible) {
        Log.d(TAG, "-=-=-=- Inside showNotificationLegacy -=-=-=- ");
        Class mainActivityClass = null;
        String packageName = context.getApplicationContext().getPackageName();
        Intent focusIntent = context.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
        String className = focusIntent.getComponent().getClassName();
        if (className != null) {
            try {
                mainActivityClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.ralrevex.flutter_online_radio", "Radio Controls", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Controls for Radio");
            channel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        Intent launchIntent = new Intent(context, mainActivityClass);

        launchIntent.putExtra("playing_radio", playingRadio);
        launchIntent.putExtra(playingRadio ? "radio" : "album_title", playingRadio ? title : albumTitle);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent clickIntent =
                PendingIntent.getActivity(context, 0, launchIntent, flags);

        RemoteViews collapsedView = new RemoteViews(packageName, R.layout.notification_layout);

        String title = playingRadio ? RadioPlayerService.title : albumTitle;
        String subTitle = visible ? (playingRadio ? playingTitle : RadioPlayerService.title) : statusText;

        //If imagePath not valid, use default image
        Bitmap image = null;

        if (imagePath.startsWith("assets/")) {
            AssetManager assetManager = context.getAssets();
            String key = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(imagePath);
            AssetFileDescriptor fd;
            try {
                fd = assetManager.openFd(key);
                FileInputStream fis = fd.createInputStream();
                int bytesAvailable = (int) fd.getLength();
                byte[] buffer = new byte[bytesAvailable];
                fis.read(buffer, 0, bytesAvailable);
                fis.close();
                image = BitmapFactory.decodeByteArray(buffer, 0, bytesAvailable);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            image = BitmapFactory.decodeFile(imagePath);
        }

        if(image == null){
            // Default Image
            String base64 = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAHKnpUWHRSYXcgcHJvZmlsZSB0eXBlIGV4aWYAAHjarVdbsiypCv13FD0EUVQYjs+InkEPv5cp5n6cfU5E37iVUZWmqQgsWFBu/vP3cn/hEyKJ41Qka84eH1bWUDEQfz7nTp6fX3vwd/Bl3r0vAqYi7vE85mnrK+bTx4bCNt++zrvSTY6YIHoFP5+4T95jWycmKIYzT/bs1PZV/mSOfUM3sSb8+zMXOGMkyIvBhRkpevzKPiWeb33uFW8CFhGuGlMs+I1Rf/ade4ffnPeOvvnOV5uPX13hfLYF+ZuPbJ7St/n4HhO+o3ZP/vJiFV/8588n3601ZK15rKuc4anszKhryjPCwgZXxmdbxlXwTRiX51JcAhM7EBtAs+HqjpQCvL2IaVClRfO5d+pQkcMMBfcQOqJ3z0ksQUOPGwLeF61QosbhogCfDtQipsOrCz3n6nNeJ8HJg7AyEIQBy18v99Pk/3K9gtbaoUvk5fUV9Ao7pqHGRm7/YhUAoWU+TY9/n8t9ihv/CdgIBNPjZoGB1bcjoiX6iK344ByxLnl2/qQGlWEC4CKcnaAMIprJZ4qJMvkSQiGCHwX4VGgeIocGBCilMMgtYBNjBjgS9tnYU+hZG1I406AWAJFiRpIIEKoAizkhfgoLYqimmNillHIqSZKmmmPmnHLOJW+OqiUWLqnkUooULVWisCTJUkREpWrQCApLmrU4FVWtFYdWiK7YXbGi1hZabNxSy600adpqR/h07qnnXrp07XWEEQfSf+RR3JCho06aCKXJM808y5Spsy7E2oqLV1p5lSVLV31RM1S/okbfkPszamSobcT4WVc+UMN0KVcEbTpJGzMgFpiAeNkIbHLamHkh5rCR25h5DUiKFIAapQ3OoI0YEORJIS16sftA7o+4ucT/CbfwO+Tchu7/gZzb0Blyv+L2A2qjPhUlPgDtLNw+9XGB2LBgSg1Sd036+b5qzs9w8IodfLVfwIFeOREj1zS7s7b3wWVgjlJI6tMz4uCfHXgrvZ2hzBxnzs9DC3H4s0RA/jb43T1OeOsMaT3nAwYfj4KeuR2dogvjKOJzzXQ08SDLsxArzsIEiI79KG10rOAQ+Njou1R3JA94KtXfeaisq14L19ieHwV2tD9HuZwjHZcV0gEPHAVVhy/aTcUQxhnBk16HGdEQ+u3MV3UiZiW8YRrcs+6h0uJM+RfftW7+fza4vUPMCE7nXVMZfZqfVpCVvaHWOkJURj3SwLWm0eiuBOoG/Gw0M8w7T6PilYVPvn4VEtODW9D0Kpy9O37XUBDix1VB57wSZo09XyGeXs0tkPqEfliMMVBb5FcWrYZprNkCt88spl1Anms4ZkzRnosFUKkVmBRe7oSJ+mCOva6GKH+tGWZNThbfjDQ9gaDI3EcFh04tRXvtJx+9FvUFUfEc6nWCzgxy8EQrZ56pV/j0nOt8r5Y4QWY0OVk2VmyeKAjmNzvCzY4MYnviBi0eAmcnLepaPUo1dH2g52cB4tQ8zm9WKAFXOjIDcspcGNBLulGOC0UbqV4RwxybQZjVFnia5ZzBiGKDuDISou0U2U9Z+y7FFjEGGhj7LA6k5QT9ZHRHJ1mYcrKwxE87ghjA6NW3m+nonsYsZsf260x8WQicdcMvi8l1CBdLzb6J+CZwDUVrSWZA3q2WZZZeKWCWy0q7iXhESJ68LHfZDNpd3fEIcQmGGtx6Ld4qS16W/dAI88MeELKWaCDbant9FvMfvIEAO/Y1lL9Y3jxSdnPY0+5qzoaK5CrGoDe9e027rB3alHkD3BtvMv7U6FFit1R92KbyJhYnFKrLY0KNrrVsMETaBfoE5NKBYtzX0Wf2wChvJ8RRejt6X/+qeuNnn2vpiQV6BIUmyKu6DNL2nPDom8stTFHbSzjZkFWB5mp54FClocOpfqB0OzHuz2VIpFK0ygDlQzfUF3KHoliqujFi71u3e17NpoV/HVWR8qNcnrkltd6iBWDTcFZdyY7sCKM5zUPa0B9EMboG20i+FL1z1qBBwUbCHkETRc4oRN/M2qoLN2PClguylg9FoYWwsEWpO/zn2gRPMurj5TTUUmg9TC6jVapmoRBqXYwXdjxUi+WBv1khjVuC4NNrxsy8ChqLy1LYbq5B42clIFvx0t3YpcPZZUTtyHxj96YdRyezAsXmEgZfLh4ib6UcT1fkdmntdnJPERVG5w1Mv9LJ9IZ2poRm3kXjSGK8Db6Y4MMp7nQYbPpK5Bs/A5ZNy76ZIjok884o1Jn1EgwSyhtDgkNgmFEAmHEmo3VP3+5l3HKGqB4d3PvKc4tyaSYlfyQ7Wmvr67b2oxtwuOkRhY6Vrf8AFGG6ZF0MqNQqydyVOPZp4cAdbePieAnyh87EPwXyz23fO+xpGv5oSC99T0YMnqILQW3/X9Zl8PS7GUAlqGJRnvoMsZWzaHj8A+jBIgH8049GP3V7a6j37l+uPGfml7wM3gAAAAZiS0dEAP8A/wD/oL2nkwAAAAlwSFlzAAAuIwAALiMBeKU/dgAAAAd0SU1FB+QCDAYbJ3mmHa8AAANzSURBVDjLXZPdT1NnAId/779v3fLQU2toGmB3DFrUIwiSCECUYXcbMspj4kXQX426JSwzjTwBuzS7cTJa5K5ZesWXJNk22ZHGDLFmcUyiKRBOhhVJpKaWfpz2n55z33ZWZ23P1u3jy3P0I/sdMLEbaPB4m2byvRSZdKgT0hr2uO6QnG6WSNTMxIV73yasxPz+PutKk2IJPKhKb8itSML29gYDHA0EU1LlIW8T+XHE4bkE3jWg0+m9genoafYPDfkvwO4yYIwEtRaqpTfz8611ovrcwNPoemt/oBKFEMEr/gi0+oJaVj0ajoAAwOnpOcSvqHa/TNRL2qUROLcGf/RHXL7ZhYtiNFyuLMA0DACWUsmEGcbehaSoA0K1YjDipmPQq8kizzIhUSKKRug9BFThbvOiJHIJLz2FnMwVGVAhOiYBjmCiuyVgsRuiqojBZiCmVcCJqBSRX7oETB3JVJ9YzXmSzNs73tSPz7CGkWhm8IWCaICZnU5vprES5ZfQ3dC3ITR2F/C5+Wcrj0X4Y3s4zqOQILB5EV88YTrbWkU+uQtctaHUOQp0H3e7Wt1mtYYSZVgbhTqiSjLMjI/CX8zgUGUIwuAcqK5BdXhwLHcZPT7cQDkRgcwrTFmAOFmZavUo4t2AaNchUoLy/By2TQIMxhI6fQHL9OTrqLjSrElJrf2NftzEwOA5wBqteI3SvWEjWqmVUinlkdzNYWHuBfUGxkUxhJ68hHOmH5GxCW8dzXBg0UMikYWhpEGGiWComafzpg8e1ammnbjWQKZShuL0I9QbR5pfR6iJwMA7eeAa1aQdnz1/F6TOnsbr6CK0+ZFYe319xXLn8kW1YlpO5Ws5ptSrxyDbG+0qobKzh5eYWSOUBQse2QbgA9Qyia+B9JBIJkdtNf/bxuPGbY2FhAeoB73JvqPVCORVvH3v3CnF5ImjO3UPX0ToOhkxAt0FVGVwdghroET6fP37j5s1rM7f+MCgAnOo/Wdle+eFSZ8eRePfxEyLQFkD7WDtYwAlhAZW0CSJTmIYq9l4m4vGHy5cORwYrAOAAgMXFRfx+8Vrp6+TGt91Hui0rlzjaxJaaZNUGL5igbgmGhOzmzptffPX9n590D5zKzM7O/veNr5ibm6PffHnD++mH+kD7ASVUeqKhoLLEd4v7y+/0RovXb9/mr/v/AAcDjhBJ9mH2AAAAAElFTkSuQmCC";
            byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
            image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }

        Log.d(TAG, String.format("Old Width : %d, Old Height : %d", image.getWidth(), image.getHeight()));

        int nh;
        int nw;
        float aspectRatio = (float) image.getWidth() / image.getHeight();
        Log.d(TAG, String.format("Aspect Ratio : %f", aspectRatio));

        // The image is scaled to 64dp high and keeps its aspect ratio. At density 2.0 a 300x200
        // image, ratio 1.5, becomes 192x128 pixels.
        nh = dpToPx(64);
        nw = (int) (nh * aspectRatio);

        image = Bitmap.createScaledBitmap(image, nw, nh, true);

        Log.d(TAG, String.format("New Width : %d, New Height : %d", image.getWidth(), image.getHeight()));

        collapsedView.setImageViewBitmap(R.id.image, image);
        collapsedView.setImageViewResource(R.id.icon, playingRadio ? R.drawable.ic_radio_logo : R.drawable.ic_album);
        collapsedView.setTextViewText(R.id.title, title);
        collapsedView.setTextViewText(R.id.subtitle, subTitle);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.ralrevex.flutter_online_radio")
                .setContent(collapsedView)
                .setContentIntent(clickIntent)
                .setSmallIcon(playingRadio ? R.drawable.ic_radio : R.drawable.ic_album)
                .setAutoCancel(false)
                .setSound(null)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        Notification notification = builder.build();

        Intent playPauseIntent = new Intent(context, FlutterOnlineRadioPlugin.NotificationButtonListener.class);
        // Only one of the two buttons is visible, and it sends "pause" while playing or "play"
        // otherwise, with request code 0 as in the API 26 version.
        if (visible) {
            playPauseIntent.putExtra("button", "pause");
            collapsedView.setViewVisibility(R.id.play, View.GONE);
            collapsedView.setViewVisibility(R.id.pause, View.VISIBLE);
            collapsedView.setOnClickPendingIntent(R.id.pause,
                    PendingIntent.getBroadcast(context, 0, playPauseIntent, flags));
        } else {
            playPauseIntent.putExtra("button", "play");
            collapsedView.setViewVisibility(R.id.pause, View.GONE);
            collapsedView.setViewVisibility(R.id.play, View.VISIBLE);
            collapsedView.setOnClickPendingIntent(R.id.play,
                    PendingIntent.getBroadcast(context, 0, playPauseIntent, flags));
        }

        Intent stopIntent = new Intent(context, FlutterOnlineRadioPlugin.NotificationButtonListener.class);
        stopIntent.putExtra("button", "stop");
        PendingIntent pendingStopIntent =
                PendingIntent.getBroadcast(context, 1, stopIntent, flags);
        collapsedView.setOnClickPendingIntent(R.id.stop, pendingStopIntent);

        startForeground(1, notification);
        notificationManager.notify(1, notification);
    }

    /**
     * Static entry point for code that holds a service reference but is not itself the service,
     * such as the metadata listener.
     */
    public static void refreshNotification(RadioPlayerService radioService, Context ctx, boolean playing) {
        radioService.showNotification(ctx, playing);
    }

    /**
     * Uses the system display density. For example, 64dp at density 3.0 gives 192 pixels, with the
     * fraction truncated.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Builds the state map sent to Flutter after a metadata change. It adds timing and album ids
     * for album playback, and gives the stream title only while a radio is actually playing.
     */
    public Map<String, Object> getPlayerInfo() {
        Map<String, Object> map = new HashMap<>();
        boolean playing = player.getPlayWhenReady();
        int playbackState = player.getPlaybackState();

        map.put("playWhenReady", player.getPlayWhenReady());
        map.put("playbackState", player.getPlaybackState());
        map.put("title", title);
        map.put("playingRadio", playingRadio);
        if (!playingRadio && player != null) {
            long duration = player.getDuration();
            long position = player.getCurrentPosition();
            long bufferedPosition = player.getBufferedPosition();
            map.put("duration", duration);
            map.put("position", position);
            map.put("bufferedPosition", bufferedPosition);
            map.put("albumId", album.getId());
            map.put("audioId", album.getTracks().get(trackIndex).getId());
        }

        // An empty string tells Flutter there is no current stream title, for example while
        // paused, buffering or playing an album.
        map.put("playing_title", (playingRadio && playing && playbackState == Player.STATE_READY) ? playingTitle : "");
        return map;
    }

    /**
     * Plays album.getTracks() at trackIndex and sets albumTitle for the notification. Nothing
     * happens when there is no album or the index is past the last track.
     */
    public final void playAlbumTrack() {
        if (album != null) {
            albumTitle = album.getTitle().getText();

            if (album.getTracks() != null && album.getTracks().size() > trackIndex) {
                Album track = album.getTracks().get(trackIndex);
                String fileName = track.getPath();

                // Doubled slashes are collapsed, e.g. dataDir "/d/" with album path "A" and file
                // "1.mp3" gives "/d/audio/A/1.mp3", and baseUrl "http://host/" gives
                // "http://host/assets/audio/A/1.mp3" (the scheme's "//" is kept).
                String localAudioUrl = (dataDir + "/audio/" + album.getPath() + "/" + fileName).replace("//", "/");

                String networkAudioUrl = baseUrl + ("assets/audio/" + album.getPath() + "/" + fileName).replace("//", "/");

                // A downloaded copy under dataDir is played from the file system in place of the
                // network url.
                boolean isDownloaded = new File(localAudioUrl).exists();

                String title = track.getTitle().getText();

                if (isDownloaded) {
                    startPlayback(localAudioUrl, title, imagePath);
                } else {
                    startPlayback(networkAudioUrl, title, imagePath);
                }
            }
        }
    }

    /**
     * position is in milliseconds. It expects a player, as set up by startPlayback.
     */
    public final void seekTo(long position) {
        player.seekTo(position);
    }

}
