/*
 * Checks MainActivity's own channel. After start, the engine carries it alongside both plugin
 * channels. getIntent answers the launch extras once and then null. Every later intent reaches
 * Dart as onNewIntent, but one without playing_radio sends the launch data that is still pending
 * instead of its own extras.
 */
package com.ralrevex.kripalu_kripa_sindhu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CHANNEL = "com.bg.kks.main_activity";

    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static BinaryMessenger dart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    @Test
    public void startSetsUpTheChannelsOfTheAppAndItsPlugins() {
        // The expected list is compared as an exact string, so any added or renamed channel
        // changes it.
        assertEquals("[com.bg.kks.main_activity, flutter_online_radio, kks_play_youtube_video]",
                dart(start(new Intent())).channels().toString());
    }

    @Test
    public void getIntentAnswersTheLaunchExtrasOnceThenNull() {
        BinaryMessenger radio = dart(start(new Intent().putExtra("playing_radio", true).putExtra("radio", "Bhajan Radio")));
        // The reply comes back as the result of send, as a map of the launch extras.
        Map<?, ?> data = (Map<?, ?>) radio.send(CHANNEL, "getIntent", null);
        assertEquals(true, data.get("playing_radio"));
        assertEquals("Bhajan Radio", data.get("radio"));
        // A second getIntent gets null, because the launch data is handed out only once.
        assertNull(radio.send(CHANNEL, "getIntent", null));

        BinaryMessenger album = dart(start(new Intent().putExtra("playing_radio", false).putExtra("album_title", "Kirtan")));
        // With playing_radio false, the reply carries album_title in place of a radio name.
        assertEquals("{playing_radio=false, album_title=Kirtan}", album.send(CHANNEL, "getIntent", null).toString());
    }

    @Test
    public void newIntentExtrasGoToDartAndAnIntentWithoutPlayingRadioKeepsThePendingData() {
        MainActivity activity = start(new Intent().putExtra("playing_radio", false).putExtra("album_title", "Kirtan"));
        List<MethodCall> calls = new ArrayList<>();
        dart(activity).setDartHandler(CHANNEL, (call, result) -> calls.add(call));

        // This intent lacks playing_radio, yet it still reaches Dart, carrying the pending launch
        // extras with album_title Kirtan rather than its own "other" extra.
        activity.onNewIntent(new Intent().putExtra("other", 1));
        activity.onNewIntent(new Intent().putExtra("playing_radio", true).putExtra("radio", "Bhajan Radio"));

        assertEquals(2, calls.size());
        assertTrue(calls.stream().allMatch(call -> call.method.equals("onNewIntent")));
        assertEquals("Kirtan", ((Map<?, ?>) calls.get(0).arguments).get("album_title"));
        // An intent with playing_radio is forwarded with its own extras.
        assertEquals("Bhajan Radio", ((Map<?, ?>) calls.get(1).arguments).get("radio"));
        // After both new intents, nothing is left for getIntent to hand out.
        assertNull(dart(activity).send(CHANNEL, "getIntent", null));
    }
}
