// Stand-in for the web app's JavaScript and the WebView's engine, which Robolectric doesn't run:
// records every script the activity evaluates in its WebView, in order, and reads the
// onNativePlaybackEvent calls from them; and gives the WebView its laid-out frame, as the engine
// does, so that its size and size changes reach the activity.
package net.valbenor.app.fiberhomeiptv;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageRecorder extends ShadowWebView {

    private static final String CALL = "window.onNativePlaybackEvent(";

    private final List<String> scripts = new ArrayList<>();

    @RealObject
    private WebView webView;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return webView.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Scripts are recorded but never run, unlike a real WebView, which executes them in the
        // page.
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }

    /** The arguments of each onNativePlaybackEvent call: event, requestId, positionMs, durationMs, detail. */
    public List<JSONArray> events() throws JSONException {
        List<JSONArray> events = new ArrayList<>();
        for (String script : scripts) {
            int start = script.indexOf(CALL);
            if (start < 0) continue;
            events.add(new JSONArray("[" + script.substring(start + CALL.length(),
                    script.lastIndexOf(')')) + "]"));
        }
        return events;
    }
}
