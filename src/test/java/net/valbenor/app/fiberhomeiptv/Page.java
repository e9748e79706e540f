/*
 * Keeps the activity's root FrameLayout, whose first child is the WebView and second the
 * PlayerView, and reaches the bridge object through PageRecorder. call invokes a bridge method by
 * reflection on a new thread and waits for it. It then idles the main looper, so the work the
 * bridge posted has run before call returns. Events are rebuilt from the recorded scripts on each
 * request.
 */
package net.valbenor.app.fiberhomeiptv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * The page's side for tests and the example: starts MainActivity with the device stand-in, calls
 * the NativePlayback bridge by name from another thread as the WebView does, runs the main looper
 * in small steps of player time, and reads the events the page received.
 */
final class Page {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final FrameLayout root;
    final WebView webView;

    Page() {
        // Decoders are registered before the activity starts, ahead of any player it creates.
        DeviceStandIn.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        root = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = (WebView) root.getChildAt(0);
        // Idling 100 ms runs layout and anything posted during setup before a test acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    PlayerView playerView() {
        return (PlayerView) root.getChildAt(1);
    }

    Player player() {
        return playerView().getPlayer();
    }

    JSONObject diagnostics() throws Exception {
        return new JSONObject((String) call("diagnostics"));
    }

    Object call(String method, Object... args) throws Exception {
        Object bridge = ((PageRecorder) Shadow.extract(webView)).getJavascriptInterface("NativePlayback");
        Method target = null;
        // The last method with the name wins, and overloads are not told apart. With no match,
        // found stays null and setAccessible throws NullPointerException.
        for (Method candidate : bridge.getClass().getMethods()) {
            if (candidate.getName().equals(method)) target = candidate;
        }
        Method found = target;
        // Bridge is a private inner class, so invoking its public methods from here needs
        // setAccessible.
        found.setAccessible(true);
        AtomicReference<Object> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // A separate thread stands in for the WebView's JavaScript thread, so runOnUiThread posts
        // instead of running inline.
        Thread javaBridge = new Thread(() -> {
            try {
                result.set(found.invoke(bridge, args));
            } catch (Exception e) {
                failure.set(e);
            }
        });
        javaBridge.start();
        javaBridge.join();
        if (failure.get() != null) throw failure.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The surface is handed over only after the looper has run play, when the PlayerView has a
        // player.
        if (method.equals("play")) DeviceStandIn.giveSurface(activity);
        return result.get();
    }

    void play(String url, boolean live, long resumePositionMs, int requestId) throws Exception {
        call("play", url, live, resumePositionMs, requestId);
    }

    List<JSONArray> events() throws Exception {
        return ((PageRecorder) Shadow.extract(webView)).events();
    }

    List<JSONArray> events(String name) throws Exception {
        List<JSONArray> named = new ArrayList<>();
        for (JSONArray event : events()) {
            if (event.getString(0).equals(name)) named.add(event);
        }
        return named;
    }

    /** Runs for up to maxMs of player time; stops early once a new event of one of the names arrives. */
    void run(long maxMs, String... until) throws Exception {
        // Only events that arrive after the call count, so an earlier event with the same name
        // does not end the wait. With no names given, it runs the full maxMs.
        int seen = events().size();
        for (long ms = 0; ms < maxMs; ms += 10) {
            List<JSONArray> events = events();
            for (JSONArray event : events.subList(seen, events.size())) {
                if (Arrays.asList(until).contains(event.getString(0))) return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real one-millisecond sleep gives threads outside the main looper time to work
            // between steps.
            Thread.sleep(1);
        }
    }
}
