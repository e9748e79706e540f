/*
 * Fills the screen with a WebView that loads the web app, and gives the same root FrameLayout to a
 * NativePlaybackController, which places the player over it. The page calls Bridge methods on the
 * WebView's thread, and each one posts its work to the UI thread. The controller answers through
 * sendToPage. The WebView's size changes and the activity's pause, resume and destroy are passed
 * on to the controller.
 */
package net.valbenor.app.fiberhomeiptv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;

/**
 * Hosts the IPTV web app in a WebView and lays the native player over it; the page drives the
 * player through the "NativePlayback" bridge and gets its events back in
 * window.onNativePlaybackEvent.
 */
public final class MainActivity extends Activity {

    private WebView webView;
    private NativePlaybackController playback;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);

        webView = new WebView(this) {
            @Override
            protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                super.onSizeChanged(width, height, oldWidth, oldHeight);
                // Layout runs only after onCreate returns, so playback is set by then. The
                // controller rescales its last bounds to the new size: when a 1920x1080 WebView
                // shrinks to 960x540, 200,100,800,400 becomes 100,50,400,200.
                playback.reapplyBounds(width, height);
            }
        };
        webView.getSettings().setJavaScriptEnabled(true);
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // A smallest width of 600 dp or more counts as a tablet, and only there does the
        // controller rebuild the player between HLS and TS.
        boolean tablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        playback = new NativePlaybackController(
                this, root, this::sendToPage, tablet, BuildConfig.TV_BOX_PROFILE
        );
        // Registered before loadUrl, since an interface added to a WebView appears only in pages
        // loaded after the call.
        webView.addJavascriptInterface(new Bridge(), "NativePlayback");
        webView.loadUrl(BuildConfig.WEB_APP_URL);
    }

    private void sendToPage(
            String event,
            int requestId,
            long positionMs,
            long durationMs,
            String detail
    ) {
        // quote turns event and detail into JavaScript string literals, while the numbers go in
        // bare. For example, ("progress", 7, 1500, 3000, "") becomes "progress",7,1500,3000,"".
        String arguments = JSONObject.quote(event) + "," + requestId + "," +
                positionMs + "," + durationMs + "," + JSONObject.quote(detail);
        // The typeof guard drops events sent before the page defines its handler, instead of
        // raising a script error.
        webView.evaluateJavascript(
                "if (typeof window.onNativePlaybackEvent === 'function') " +
                        "window.onNativePlaybackEvent(" + arguments + ");",
                null
        );
    }

    @Override
    protected void onPause() {
        // onHostResume restarts only what this pause stopped, so playback the page itself paused
        // stays paused.
        playback.onHostPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        playback.onHostResume();
    }

    @Override
    protected void onDestroy() {
        playback.release();
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Called by the page on the WebView's own thread; each call runs on the UI thread.
     */
    private final class Bridge {

        @JavascriptInterface
        public void play(String url, boolean live, long resumePositionMs, int requestId) {
            runOnUiThread(() -> playback.play(url, live, resumePositionMs, requestId));
        }

        @JavascriptInterface
        public void stop() {
            runOnUiThread(playback::stop);
        }

        @JavascriptInterface
        public void pause() {
            runOnUiThread(playback::pause);
        }

        @JavascriptInterface
        public void resume() {
            runOnUiThread(playback::resume);
        }

        @JavascriptInterface
        public void seekTo(long positionMs) {
            runOnUiThread(() -> playback.seekTo(positionMs));
        }

        @JavascriptInterface
        public void setBounds(
                double left,
                double top,
                double width,
                double height,
                double viewportWidth,
                double viewportHeight,
                boolean fill
        ) {
            // The WebView's pixel size is read on the UI thread so the controller can map page
            // units to pixels. Bounds 100,50,400,200 in a 960x540 viewport on a 1920x1080 WebView
            // become 200,100,800,400.
            runOnUiThread(() -> playback.setBounds(
                    left, top, width, height, viewportWidth, viewportHeight,
                    webView.getWidth(), webView.getHeight(), fill
            ));
        }

        @JavascriptInterface
        public String diagnostics() {
            // Not posted to the UI thread: the snapshot is read on the bridge thread because the
            // page needs the JSON string as the return value.
            return playback.diagnosticSnapshot().toString();
        }
    }
}
