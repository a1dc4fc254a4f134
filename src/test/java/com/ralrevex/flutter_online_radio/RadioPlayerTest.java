/*
 * Drives RadioPlayerService through its real plugin channel under Robolectric. Each test sends
 * method calls the way Dart would, hands every service start the app recorded to one
 * ServiceController, and then checks the service's static fields, its notification and the calls
 * it made back to Dart. A local HttpServer acts both as an endless radio stream and as a host for
 * short files, and it records every path requested. The service keeps its state in statics, so
 * setUp resets them and tearDown stops the player, progress task, service and server, which keeps
 * state from leaking into the next test.
 */
package com.ralrevex.flutter_online_radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.ralrevex.kripalu_kripa_sindhu.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerTest {
    private static final String CHANNEL = "flutter_online_radio";
    /**
     * The %s is the album path, and the tracks are the relative paths 1.mp3 and 2.mp3. With path
     * "A", the album test expects track 1 from dataDir/audio/A and track 2 from
     * /assets/audio/A/2.mp3 on the server. With a path containing "live", every remote track is
     * served as a stream.
     */
    private static final String ALBUM = "{\"id\":7,\"path\":\"%s\",\"title\":{\"text\":\"Album\"},\"tracks\":["
            + "{\"id\":71,\"path\":\"1.mp3\",\"title\":{\"text\":\"One\"}},{\"id\":72,\"path\":\"2.mp3\",\"title\":{\"text\":\"Two\"}}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Server threads add to requested while the main thread reads it, and await() polls both lists
     * between idles, so copy-on-write lists avoid concurrent modification.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private final List<MethodCall> toDart = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private BinaryMessenger dart;
    private ServiceController<RadioPlayerService> controller;
    /**
     * volatile because a server thread reads the title when a stream starts, while a test may
     * change it between requests.
     */
    private volatile String streamTitle = "Song Name [Live]";

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the OS choose a free port; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool gives each exchange its own thread, so a stream held open for up to 30 s
        // never blocks the next request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // These statics outlive a service instance, so values left by the previous test are put
        // back to their starting state here.
        RadioPlayerService.playingRadio = false;
        RadioPlayerService.album = null;
        RadioPlayerService.retriesLeft = 3;
        RadioPlayerService.playingTitle = "";
        // Building MainActivity attaches a Flutter engine with the plugins, which creates the
        // flutter_online_radio channel this test sends on.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Replaces the Dart side's handler, so every call the service sends back is recorded; no
        // reply is ever sent.
        dart.setDartHandler(CHANNEL, (call, result) -> toDart.add(call));
    }

    @After
    public void tearDown() {
        // player is static and is already null when the test ended with stop.
        if (RadioPlayerService.player != null) RadioPlayerService.player.stop();
        RadioPlayerService.progressTask.cancel();
        // controller stays null when no service start was delivered.
        if (controller != null) controller.destroy();
        // stop(0) closes at once, so a stream still writing gets an IOException and serve returns
        // through its catch.
        server.stop(0);
    }

    /** A radio: an ID3v2.3 tag with a title, then data until the player hangs up (30 s at most). */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requested.add(path);
        try (OutputStream body = exchange.getResponseBody()) {
            // "/radio" and any path containing "live" are streamed; every other path is a 1 KiB
            // body of zeros.
            if (path.equals("/radio") || path.contains("live")) {
                // A length of 0 selects chunked transfer, so the stream has no declared end.
                exchange.sendResponseHeaders(200, 0);
                // The title is prefixed with a NUL byte; for "Song Name [Live]" (16 characters)
                // text is 17 bytes.
                byte[] text = ("\0" + streamTitle).getBytes(StandardCharsets.ISO_8859_1);
                // Both size bytes are derived from text.length: 10 + 17 = 27 and 17 for the
                // default title.
                body.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) (10 + text.length),
                        'T', 'I', 'T', '2', 0, 0, 0, (byte) text.length, 0, 0});
                body.write(text);
                // 600 chunks of 1 KiB, one every 50 ms, give about 600 KiB. Flushing each chunk
                // lets the player receive data while the loop is still running.
                for (int i = 0; i < 600; i++) {
                    body.write(new byte[1024]);
                    body.flush();
                    Thread.sleep(50);
                }
            } else {
                // The declared length of 1024 matches the single write, so the response completes
                // and the player sees the file end.
                exchange.sendResponseHeaders(200, 1024);
                body.write(new byte[1024]);
            }
        } catch (IOException | InterruptedException hungUp) {
            // The player stopped reading.
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Arguments alternate key then value; an odd count throws ArrayIndexOutOfBoundsException on
     * the missing value.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** The Dart side calls the plugin; Android's part, handing each started intent to the service, follows. */
    private RadioPlayerService call(String method, Map<String, Object> arguments) {
        // The send goes through the real channel, so FlutterOnlineRadioPlugin.onMethodCall runs
        // and calls startService, which Robolectric only records.
        dart.send(CHANNEL, method, arguments);
        return deliverStartedServices();
    }

    private RadioPlayerService deliverStartedServices() {
        Intent intent;
        // Drains the recorded starts in order. The controller is built from the first intent and
        // then reused, so every command, including those from notification buttons, reaches the
        // same service instance.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (controller == null) controller = Robolectric.buildService(RadioPlayerService.class, intent).create();
            // Every command is delivered with flags 0 and start id 1.
            controller.withIntent(intent).startCommand(0, 1);
        }
        // Throws NullPointerException if no service start has ever been recorded, because
        // controller is still null.
        return controller.get();
    }

    private RadioPlayerService playRadio() {
        RadioPlayerService service = call("play", args("url", url("/radio"), "title", "Bhajan Radio", "imagePath", "", "type", "radio"));
        // The player is ready only after the stream's first bytes arrive from the local server.
        await(() -> RadioPlayerService.player.getPlaybackState() == Player.STATE_READY);
        return service;
    }

    /**
     * Checks the condition first, then polls every 10 ms for up to 15 s. It idles the main looper
     * on each round so that posted player callbacks and channel messages run between checks.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Notification notification() {
        // Notification id 1 is read back from the shadow manager; it is null once the service has
        // cancelled it.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /**
     * Scans in arrival order and keeps the latest call with that method name, or null if none has
     * arrived yet.
     */
    private MethodCall lastToDart(String method) {
        MethodCall last = null;
        for (MethodCall call : toDart) if (call.method.equals(method)) last = call;
        return last;
    }

    @Test
    public void playsARadioStreamWithAnOngoingNotificationAndRefillsTheRetries() {
        // Starting from zero retries shows that reaching playback puts the count back to 3.
        RadioPlayerService.retriesLeft = 0;
        playRadio();
        assertTrue(RadioPlayerService.playingRadio);
        assertEquals(3, RadioPlayerService.retriesLeft);
        assertEquals("Playing...", RadioPlayerService.statusText);
        Notification notification = notification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Bhajan Radio", notification.extras.getString(Notification.EXTRA_TITLE));
        // While playing, the first action is Pause and the second is Stop.
        assertEquals("Pause", notification.actions[0].title.toString());
        assertEquals("Stop", notification.actions[1].title.toString());
    }

    @Test
    public void aFilePlayedWithoutAnAlbumEnds() throws IOException {
        // 2048 zero bytes on disk give the player a local file to open.
        File file = folder.newFile("talk.mp3");
        Files.write(file.toPath(), new byte[2048]);
        // The url is a plain file path rather than an http address, and with no album there is no
        // next track, so the test expects Ended.
        call("play", args("url", file.getPath(), "title", "Talk", "imagePath", "", "type", "audio"));
        await(() -> "Ended".equals(RadioPlayerService.statusText));
    }

    @Test
    public void playsAnAlbumFromDataDirBeforeTheNetworkAndEndsAfterTheLastTrack() throws IOException {
        // Only track 1 exists under dataDir, so track 2 has to come from the server.
        File track = new File(folder.getRoot(), "audio/A/1.mp3");
        track.getParentFile().mkdirs();
        Files.write(track.toPath(), new byte[2048]);
        call("playAlbum", args("data", String.format(ALBUM, "A"), "dataDir", folder.getRoot().getPath(),
                "baseUrl", url("/"), "imagePath", "", "index", 0));
        await(() -> "Ended".equals(RadioPlayerService.statusText));
        // requested holds only the second track's path, so track 1 was read from disk and never
        // fetched.
        assertEquals(List.of("/assets/audio/A/2.mp3"), requested);
        // After the last track, the test expects the title to stay on "Two" while trackIndex reads
        // 0.
        assertEquals("Two", RadioPlayerService.title);
        assertEquals(0, RadioPlayerService.trackIndex);
        // The notification title is the album's title, not the track's.
        assertEquals("Album", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pausesResumesSeeksAndStops() {
        playRadio();
        // Null arguments mean the intent carries only the "action" extra.
        call("pause", null);
        assertFalse(RadioPlayerService.player.getPlayWhenReady());
        assertEquals("Paused", RadioPlayerService.statusText);
        // Once paused, the first action changes to Play.
        assertEquals("Play", notification().actions[0].title.toString());
        call("playIfPaused", null);
        assertTrue(RadioPlayerService.player.getPlayWhenReady());
        // 60000 is an Integer, so the plugin passes "milisecs" as an int extra, which is the type
        // the service reads.
        call("seekTo", args("milisecs", 60000));
        assertTrue(RadioPlayerService.player.getCurrentPosition() >= 60000);
        call("pause", null);
        // play while paused switches to a new source; the wait confirms that /live was requested.
        call("play", args("url", url("/live"), "title", "Live Radio", "imagePath", "", "type", "radio"));
        await(() -> requested.contains("/live"));
        call("stop", null);
        // stop clears the static player and cancels the notification.
        assertNull(RadioPlayerService.player);
        assertNull(notification());
        // playIfPaused after stop finds no player and must not create one.
        call("playIfPaused", null);
        assertNull(RadioPlayerService.player);
    }

    @Test
    public void notificationButtonsDriveTheServiceAndItsTapOpensMainActivity() throws Exception {
        playRadio();
        Notification notification = notification();
        // The content intent's saved Intent is what tapping the notification would launch.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("playing_radio", false));
        assertEquals("Bhajan Radio", tap.getStringExtra("radio"));

        // press(0) reads the notification again each time: the first press hits Pause, and the
        // second hits the same slot, which now says Play and resumes through playIfPaused.
        press(0);
        assertFalse(RadioPlayerService.player.getPlayWhenReady());
        press(0);
        assertTrue(RadioPlayerService.player.getPlayWhenReady());
        // The second action is Stop.
        press(1);
        assertNull(RadioPlayerService.player);
    }

    /** Sends the button's broadcast; the manifest's receiver starts the service with it. */
    private void press(int action) throws Exception {
        // Sending the PendingIntent broadcasts it; idling runs the receiver, and
        // deliverStartedServices then hands its start to the service.
        notification().actions[action].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        deliverStartedServices();
    }

    @Test
    public void stateAndEachSecondTheAlbumTracksProgressGoToDart() {
        // An album path containing "live" makes both tracks endless streams fetched from the
        // server, so the album keeps playing long enough for a progress report.
        call("playAlbum", args("data", String.format(ALBUM, "live"), "dataDir", folder.getRoot().getPath(),
                "baseUrl", url("/"), "imagePath", "", "index", 0));
        // The test waits for the first per-second onTrackUpdate only; later reports overwrite it
        // in lastToDart.
        await(() -> lastToDart("onTrackUpdate") != null);
        Map<?, ?> progress = (Map<?, ?>) lastToDart("onTrackUpdate").arguments;
        // albumId is the album's id, 7, and audioId is the first track's id, 71, because index was
        // 0.
        assertEquals(7, progress.get("albumId"));
        assertEquals(71, progress.get("audioId"));
        Map<?, ?> state = (Map<?, ?>) lastToDart("onPlayerStateChanged").arguments;
        assertEquals(Player.STATE_READY, state.get("playbackState"));
        assertEquals(true, state.get("playWhenReady"));
    }

    @Test
    public void aStreamTitleWithoutItsBracketedSuffixBecomesThePlayingTitle() {
        playRadio();
        // "Song Name [Live]" from the stream's tag loses its trailing bracketed part before it
        // becomes the playing title.
        await(() -> RadioPlayerService.playingTitle.equals("Song Name"));
        assertEquals("Song Name", notification().extras.getString(Notification.EXTRA_TEXT));
        // The trimmed title also reaches the notification text and the state sent to Dart.
        assertEquals("Song Name", ((Map<?, ?>) lastToDart("onPlayerStateChanged").arguments).get("playing_title"));

        // With the bracket at the front, the test expects the title unchanged, so only a trailing
        // bracketed part is removed.
        streamTitle = "[Live] Song Name";
        // serve reads streamTitle when each request begins, so the new /live stream carries the
        // changed title.
        call("play", args("url", url("/live"), "title", "Live Radio", "imagePath", "", "type", "radio"));
        await(() -> RadioPlayerService.playingTitle.equals(streamTitle));
    }

    @Test
    public void connectionFailuresRetryThreeTimesThenGiveUpAndOtherSourceErrorsAreIgnored() throws IOException {
        // Binding and then closing a socket yields a loopback port with nothing listening, so
        // every connection attempt is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        RadioPlayerService service = call("play", args("url", "http://127.0.0.1:" + closedPort + "/radio", "title", "Bhajan Radio", "imagePath", "", "type", "radio"));
        await(() -> "Unable to connect to the Radio server. Giving Up.".equals(ShadowToast.getTextOfLatestToast()));
        // A count of 4 toasts with retriesLeft at 0 matches three retries plus the final give-up
        // message.
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals(0, RadioPlayerService.retriesLeft);

        // A source error raised after giving up leaves the toast count at 4.
        service.onPlayerError(new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, new IOException()));
        assertEquals(4, ShadowToast.shownToastCount());
    }

    @Test
    public void aFocusLossPausesActivePlaybackAndAGainResumesIt() {
        RadioPlayerService service = playRadio();
        // A transient loss pauses playback, and the following gain resumes it.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(RadioPlayerService.player.getPlayWhenReady());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(RadioPlayerService.player.getPlayWhenReady());

        // After a pause from Dart, a loss followed by a gain leaves playback paused, so a gain
        // resumes only what a loss interrupted.
        call("pause", null);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(RadioPlayerService.player.getPlayWhenReady());
    }

    @Test
    public void theLegacyNotificationShowsTitlesAndPauseOrPlayWithStop() {
        RadioPlayerService service = playRadio();
        // Called directly on the playing service so that the legacy notification replaces the
        // current one under id 1.
        service.showNotificationLegacy(app, false);
        // apply() inflates the RemoteViews into a real view tree so its text and visibility can be
        // read.
        View views = notification().contentView.apply(app, new FrameLayout(app));
        assertEquals("Bhajan Radio", ((TextView) views.findViewById(R.id.title)).getText().toString());
        assertEquals("Playing...", ((TextView) views.findViewById(R.id.subtitle)).getText().toString());
        assertEquals(View.VISIBLE, views.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, views.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, views.findViewById(R.id.stop).getVisibility());
    }
}
