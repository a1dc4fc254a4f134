/*
 * Tests MyYouTubeActivity as the plugin starts it. open() sends playVideo over the real channel,
 * takes the activity intent Robolectric recorded and builds the activity from it, so every test
 * runs on the extras the plugin copied. The tests then read the activity's views, its WebView
 * shadow and the JavaScript bridge registered as "Android", and they drive clicks, touches and
 * configuration changes.
 */
package com.ralrevex.kks_play_youtube_video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.ralrevex.kripalu_kripa_sindhu.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class VideoScreenTest {
    private static final String CHANNEL = "kks_play_youtube_video";
    private static final String ID = "abc123XYZ_0";
    /**
     * The description holds exactly one web address, so the linkify check expects exactly one
     * span.
     */
    private static final String DESCRIPTION = "Kirtan, more at https://example.org/kirtan";

    private BinaryMessenger dart;
    private ActivityController<MyYouTubeActivity> controller;

    private MyYouTubeActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        dart = main.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // yt_html carries a {video_id} placeholder; the first test expects it replaced by ID in
        // the loaded page.
        dart.send(CHANNEL, "playVideo", Map.of("title_hi", "कीर्तन", "title_en", "Kirtan", "description", DESCRIPTION,
                "video_id", ID, "auto_play", true, "yt_html", "<style>#player{width:100%}</style><div id='player' data-id='{video_id}'></div>"));
        // Robolectric records startActivity without launching, so the activity is built here from
        // the recorded intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(MyYouTubeActivity.class, intent).setup();
        return controller.get();
    }

    private void rotate(int orientation) {
        // Copies the current configuration so that only the orientation differs;
        // configurationChange then delivers it to the activity.
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.orientation = orientation;
        controller.configurationChange(config);
    }

    @Test
    public void openingAVideoLoadsItsPageAndShowsTitlesAndLinkedDescription() {
        MyYouTubeActivity activity = open();

        // The page goes through loadData as base64, so its data is decoded back before comparing.
        ShadowWebView.LoadData page = shadowOf(activity.webView).getLastLoadData();
        assertEquals("base64", page.encoding);
        assertEquals("<style>#player{width:100%}</style><div id='player' data-id='" + ID + "'></div>",
                new String(Base64.decode(page.data, Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals("कीर्तन", activity.titleHiView.getText().toString());
        assertEquals("Kirtan", activity.titleEnView.getText().toString());
        assertEquals(DESCRIPTION, activity.descriptionView.getText().toString());
        // Searching the whole text for URLSpans shows that the link was made from the address
        // inside the description.
        URLSpan[] links = ((Spanned) activity.descriptionView.getText()).getSpans(0, DESCRIPTION.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("https://example.org/kirtan", links[0].getURL());
    }

    @Test
    public void shareOffersAChooserAndCopyPutsTheSameTextOnTheClipboard() {
        MyYouTubeActivity activity = open();
        // The share text has to contain the watch address built from the video id.
        String text = activity.buildShareText();
        assertTrue(text.contains("https://www.youtube.com/watch?v=" + ID));

        activity.shareButton.performClick();
        // The chooser wraps the share intent in EXTRA_INTENT, and the wrapped text must equal
        // buildShareText().
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(text, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));

        activity.copyButton.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the same text as share on the clipboard and confirms with a toast.
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zoomButtonsStepByFivePixelsAndNeverReachTheBounds() {
        MyYouTubeActivity activity = open();
        // getTextSize is in pixels, so the 5-pixel steps are checked in pixels as well.
        float start = activity.descriptionView.getTextSize();
        activity.zoomInButton.performClick();
        assertEquals(start + 5, activity.descriptionView.getTextSize(), 0.001f);
        activity.zoomOutButton.performClick();
        assertEquals(start, activity.descriptionView.getTextSize(), 0.001f);

        // From 195 a step would give 200, and from 17 it would give 12. The test expects both
        // presses to change nothing, so a step that would reach those sizes is refused.
        activity.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 195);
        activity.zoomInButton.performClick();
        assertEquals(195, activity.descriptionView.getTextSize(), 0.001f);
        activity.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17);
        activity.zoomOutButton.performClick();
        assertEquals(17, activity.descriptionView.getTextSize(), 0.001f);
    }

    @Test
    public void pinchingTheDescriptionScalesItsTextBySpreadRatio() {
        MyYouTubeActivity activity = open();
        float start = activity.descriptionView.getTextSize();
        long down = SystemClock.uptimeMillis();

        // A one-finger down starts the gesture; the two moves that follow spread the fingers 400
        // px and then 440 px apart.
        activity.descriptionView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.descriptionView.dispatchTouchEvent(twoFingers(down, 10, 400));
        activity.descriptionView.dispatchTouchEvent(twoFingers(down, 20, 440));

        // 440 / 400 = 1.1, so the text size scales by the ratio between the two spreads.
        assertEquals(start * 1.1f, activity.descriptionView.getTextSize(), 0.01f);
    }

    /**
     * Builds a two-pointer move with fingers at x = 100 and x = 100 + spread on the same row, so
     * spread is their distance.
     */
    private static MotionEvent twoFingers(long down, long later, float spread) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + i * spread;
            coords[i].y = 100;
        }
        // x and y precision are 1; meta state, buttons, device, edge flags, source and flags are
        // all zero.
        return MotionEvent.obtain(down, down + later, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void bridgeReportsPlaybackStateToDart() {
        MyYouTubeActivity activity = open();
        List<MethodCall> calls = new ArrayList<>();
        // The handler is set after open(), so only calls made by the bridge are recorded.
        dart.setDartHandler(CHANNEL, (call, result) -> calls.add(call));

        bridge(activity).onPlayerStateChange("playing", 5, 100);
        // Idling runs anything the bridge posted to the main looper before the calls are counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, calls.size());
        assertEquals("onPlaybackStateChanged", calls.get(0).method);
        // The ints 5 and 100 must reach Dart as numbers, and the state string must arrive
        // unchanged.
        assertEquals(Map.of("playbackState", "playing", "currentPos", 5, "totalPos", 100), calls.get(0).arguments);
    }

    @Test
    public void openInYouTubeFallsBackToTheWebAddressAndCloses() {
        MyYouTubeActivity activity = open();
        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities on, startActivity fails for any intent nothing resolves, so only
        // the http address registered below can start.
        shadowOf(app).checkActivities(true);
        // Nothing resolves an app-specific intent here, so the bridge has to fall back to this web
        // address.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + ID));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);

        bridge(activity).openInYT();

        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
        // The activity finishes after handing the video off.
        assertTrue(activity.isFinishing());
    }

    private static MyYouTubeActivity.JsBridge bridge(MyYouTubeActivity activity) {
        // The bridge is the object the activity added to its WebView as the JavaScript interface
        // named "Android".
        return (MyYouTubeActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    @Test
    public void landscapeAsksForFullScreenUnlessThePageIsAlreadyInIt() {
        MyYouTubeActivity activity = open();
        // The page reports that it is already full screen, so rotating to landscape must evaluate
        // no script.
        bridge(activity).enterFullScreen();
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        assertNull(shadowOf(activity.webView).getLastEvaluatedJavascript());

        bridge(activity).exitFullScreen();
        // Rotating to portrait first makes the next change a real turn from portrait to landscape.
        rotate(Configuration.ORIENTATION_PORTRAIT);
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        // After the page has left full screen, turning to landscape asks it for full screen
        // through JavaScript.
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("requestFullScreen"));
    }

    @Test
    public void customViewCoversTheWindowFullScreenAndHidingRestoresTheWindow() {
        MyYouTubeActivity activity = open();
        View decor = activity.getWindow().getDecorView();
        // Known starting flags and orientation let the test check that hiding restores exactly
        // these values.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        MyYouTubeActivity.VideoChromeClient chrome = (MyYouTubeActivity.VideoChromeClient) activity.webView.getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = {false};

        // Showing adds the custom view to the decor view and sets the fullscreen flag.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(decor, video.getParent());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        // The orientation is changed while the view is shown, so the restore must use the value
        // saved when it was shown, not the current one.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decor.getSystemUiVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Hiding also invokes the callback that was passed when the view was shown.
        assertTrue(hidden[0]);
    }
}
