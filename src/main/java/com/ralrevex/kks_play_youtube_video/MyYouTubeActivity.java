/*
 * Shows a video's two titles and its description above a WebView that plays an embedded player
 * page taken from the launching intent, and reports playback back to Flutter over a MethodChannel.
 * onCreate reads the intent extras, wires the text views and buttons, and loads the page; the
 * page's script calls JsBridge under the name "Android" to report player state, toggle the
 * fullScreen flag or hand the video to an external app. VideoChromeClient moves the player's
 * fullscreen view onto the window's decor view and restores the saved UI flags and orientation
 * afterwards. When the device turns to landscape and fullScreen is false, onConfigurationChanged
 * asks the page for fullscreen. Pinch gestures and the zoom buttons resize the description text
 * within the same pixel bounds.
 */
package com.ralrevex.kks_play_youtube_video;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;

import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import plugin.ChannelRegistry;

public class MyYouTubeActivity extends AppCompatActivity implements View.OnTouchListener {

    /**
     * Filled from the intent extras in onCreate; videoId also goes into the share text, openVideo
     * and the page's {video_id} placeholder.
     */
    public String titleHi, titleEn, description, videoId;
    public TextView descriptionView, titleHiView, titleEnView;
    public AppCompatImageButton shareButton, copyButton, zoomInButton, zoomOutButton;
    /**
     * Exclusive bounds in pixels, since getTextSize returns pixels and every resize uses
     * COMPLEX_UNIT_PX; a size is applied only when strictly between 12 and 200.
     */
    public final float maxTextSize = 200, minTextSize = 12;
    public static final String TAG = MyYouTubeActivity.class.getSimpleName();

    //--- for scaling ---//
    public ScaleGestureDetector scaleDetector;

    //--- for full screen playing ---//
    public WebView webView;
    /**
     * Changed only by the page through JsBridge, and read by onConfigurationChanged so fullscreen
     * is not requested while already active.
     */
    public boolean fullScreen = false;
    public boolean autoPlay;
    public boolean hasWindowFocus = true;
    /**
     * Looked up by name in onCreate; onPlayerStateChange sends nothing when it is null.
     */
    public MethodChannel methodChannel;
    //--------------------------------------------//

    //--- for scaling ---//
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scales the current pixel size by this gesture step, e.g. 40px with factor 1.2 gives
            // 48px, which is applied; 190px with factor 1.1 gives 209px, which is not below 200,
            // so the size stays at 190 rather than clamping.
            float textSize = descriptionView.getTextSize();
            textSize *= detector.getScaleFactor();

            if ((textSize > minTextSize) && (textSize < maxTextSize)) {
                descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            // Returning true marks the step as handled, so the next scale factor is measured from
            // this step and not accumulated, matching the multiply on the current size.
            return true;
        }
    }

    /**
     * Plain-text ACTION_SEND intent carrying buildShareText; the share button wraps it in a
     * chooser.
     */
    public final Intent createShareIntent() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, buildShareText());
        shareIntent.setType("text/plain");
        return shareIntent;
    }

    /**
     * Text shared by the share and copy buttons: watch URL, blank line, description, blank line,
     * install line, with CRLF line breaks.
     */
    public final String buildShareText() {
        String YOUTUBE_URL = "https://www.youtube.com/watch?v=" + videoId;
        return  new StringBuilder()
                .append(YOUTUBE_URL)
                .append("\r\n\r\n")
                .append(description)
                .append("\r\n\r\n")
                .append("Install 'Kripalu Kripa Sagar' Android Mobile App")
                .toString();
    }

    /**
     * Tries the vnd.youtube: scheme first, which an installed YouTube app handles, and falls back
     * to the http watch URL for a browser when no activity takes it. Once either start succeeds,
     * finish closes this screen.
     */
    public final void openVideo(String videoId) {
        final String NEW_YT_LINK_INTENT   = "vnd.youtube:";
        final String OLD_YT_URL_INTENT = "http://www.youtube.com/watch?v=";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(NEW_YT_LINK_INTENT + videoId));
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(OLD_YT_URL_INTENT + videoId));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            startActivity(webIntent);
        }
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    //--- @JavascriptInterface annotation is must ---//
    public class JsBridge {
        public Context context;
        public JsBridge(Context context) {
            this.context = context;
        }

        /**
         * WebView calls these methods on a background thread, so onPlayerStateChange posts to the
         * UI thread, where Flutter requires MethodChannel calls to be made.
         */
        @JavascriptInterface
        public void onPlayerStateChange(String playerState, int currentPosition, int totalDuration) {
            // The Dart handler for onPlaybackStateChanged gets these three keys: state string,
            // current position and total duration as the page passed them.
            Map<String, Object> args = new HashMap<>();
            args.put("playbackState", playerState);
            args.put("currentPos", currentPosition);
            args.put("totalPos", totalDuration);
            if (methodChannel != null) {
                runOnUiThread(() -> notifyPlaybackState(args));
            }
        }

        @JavascriptInterface
        public void enterFullScreen() {
            fullScreen = true;
        }

        @JavascriptInterface
        public void exitFullScreen() {
            fullScreen = false;
        }

        @JavascriptInterface
        public void openInYT() {
            // Uses the activity's videoId field, and openVideo then finishes this activity.
            openVideo(videoId);
        }

        private void notifyPlaybackState(Map<String, Object> args) {
            methodChannel.invokeMethod("onPlaybackStateChanged", args);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "inside onConfigurationChanged");
        Log.i(TAG, fullScreen ? "Full Screen" : "Not Full Screen");
        // ask the player element for full screen when turned to landscape
        if ((!fullScreen) && (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            // Calls whichever of the prefixed requestFullScreen functions the element has, bound
            // to the element so it runs with the right receiver; if none exists, nothing happens.
            String script = "{let e=document.getElementById('player'),l=e.requestFullScreen||e.mozRequestFullScreen||e.webkitRequestFullScreen;l&&l.bind(e)()}";
            webView.evaluateJavascript(script, null);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_you_tube);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setStatusBarColor(getResources().getColor(R.color.status_bar));
        }

        titleHiView = findViewById(R.id.title_hi);
        titleHiView.setTextColor(Color.DKGRAY);
        titleEnView = findViewById(R.id.title_en);
        titleEnView.setTextColor(Color.DKGRAY);
        descriptionView = findViewById(R.id.description);
        descriptionView.setTextColor(Color.DKGRAY);

        shareButton = findViewById(R.id.share);
        copyButton = findViewById(R.id.copy);
        zoomInButton = findViewById(R.id.zoom_in);
        zoomOutButton = findViewById(R.id.zoom_out);

        webView = findViewById(R.id.web_view);
        webView.requestFocus();
        webView.getSettings().setJavaScriptEnabled(true);
        // enable geolocation in the web view
        webView.getSettings().setGeolocationEnabled(true);

        // keep the screen on always !!
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The launching intent must carry extras; without them getExtras returns null and the
        // reads below throw.
        Bundle extras = getIntent().getExtras();
        titleHi = extras.getString("title_hi");
        titleEn = extras.getString("title_en");
        description = extras.getString("description");
        videoId = extras.getString("video_id");
        autoPlay = extras.getBoolean("auto_play");

        // The intent carries only a channel name; ChannelRegistry resolves it to the channel
        // object, cast here to MethodChannel.
        String methodChan = getIntent().getStringExtra("methodChannel");
        methodChannel = (MethodChannel) ChannelRegistry.getInstance().getChannel(methodChan);

        descriptionView.setText(description);
        // Runs after setText because Linkify scans the text already in the view.
        Linkify.addLinks(descriptionView, Linkify.ALL);
        titleHiView.setText(titleHi);
        titleEnView.setText(titleEn);

        // Touches on the description feed onTouch, which forwards pinch events to scaleDetector.
        descriptionView.setOnTouchListener(this);
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

        shareButton.setOnClickListener(v -> startActivity(Intent.createChooser(createShareIntent(), "Share with...")));

        copyButton.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Kripalu Kripa Sindhu", buildShareText());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(MyYouTubeActivity.this, "copied to clipboard", Toast.LENGTH_SHORT).show();
        });

        zoomInButton.setOnClickListener(v -> {
            // Steps by 5px under the same bounds as pinching, e.g. zooming out from 14px gives
            // 9px, which is not above 12, so the size stays at 14.
            float textSize = descriptionView.getTextSize() + 5;
            if ((textSize > minTextSize) && (textSize < maxTextSize)) {
                descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        });
        zoomOutButton.setOnClickListener(v -> {
            float textSize = descriptionView.getTextSize() - 5;
            if ((textSize > minTextSize) && (textSize < maxTextSize)) {
                descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true when the preference has never been set.
        boolean autoStartVideos = prefs.getBoolean("auto_start_videos", true);
        if (autoStartVideos) {
            // make the video play automatically
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        webView.setSoundEffectsEnabled(true);

        // The page template comes from the yt_html extra; String.replace substitutes every
        // {video_id} occurrence.
        String embedHTML = extras.getString("yt_html").replace("{video_id}", videoId);
        // Added before loadData because a JavaScript interface becomes visible to the page only on
        // the next load.
        webView.addJavascriptInterface(new JsBridge(this), "Android");
        // Sent as base64, so "#" and "%" in the page's style and script stay as they are.
        webView.loadData(Base64.encodeToString(embedHTML.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html", "base64");
        // A plain WebViewClient keeps link navigation inside this WebView instead of opening a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        // Needed for the fullscreen callbacks and the default video poster below.
        webView.setWebChromeClient(new VideoChromeClient());
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Only logs the starting orientation.
        int orient = getResources().getConfiguration().orientation;
        if (orient == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i(TAG, "ORIENTATION_LANDSCAPE");
        }
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before the activity's own teardown.
        webView.destroy();
        super.onDestroy();
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Masking drops the pointer index bits, so pointer-down and pointer-up events fall to the
        // default branch.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                v.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            case MotionEvent.ACTION_MOVE:
                // Multi-finger moves stop the parent from intercepting so a scroll container
                // cannot take over the pinch; single-finger moves return early and stay
                // scrollable.
                if (event.getPointerCount() > 1) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                } else {
                    return false;
                }
            case MotionEvent.ACTION_CANCEL:
                v.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            default:
                return false;
        }

        // Reached only for ACTION_DOWN and multi-pointer ACTION_MOVE; returning false leaves the
        // TextView's own handling, such as link taps, in place.
        scaleDetector.onTouchEvent(event);

        return false;
    }

    public class VideoChromeClient extends WebChromeClient {
        /**
         * Window state saved in onShowCustomView and restored in onHideCustomView.
         */
        public int savedUiVisibility;
        public int savedOrientation;
        public View customView;
        public WebChromeClient.CustomViewCallback customViewCallback;

        @Nullable
        @Override
        public Bitmap getDefaultVideoPoster() {
            // Bitmap the WebView shows in place of a video before playback starts.
            return BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.full_screen_background);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // If a custom view is already showing, this call only hides it and the new view is not
            // added.
            if(customView != null) {
                onHideCustomView();
            } else {
                customView = view;
                savedUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
                savedOrientation = getRequestedOrientation();
                customViewCallback = callback;

                // Adding the player's view to the decor view at full size covers the whole window,
                // including where the bars were.
                FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
                decorView.addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));

                // Immersive flags hide both system bars; the saved visibility brings them back on
                // hide.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
            }
        }

        @Override
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(customView);
            customView = null;
            getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
            setRequestedOrientation(savedOrientation);
            // Tells the WebView its fullscreen view is gone; this method expects onShowCustomView
            // to have set the callback first.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        Log.e(TAG, "Inside : onWindowFocusChanged, hasFocus : " + hasFocus);
        // Stores the latest focus state in hasWindowFocus.
        hasWindowFocus = hasFocus;
    }
}
