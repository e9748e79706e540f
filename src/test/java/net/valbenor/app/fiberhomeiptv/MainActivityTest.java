/*
 * Drives MainActivity end to end under Robolectric. Each test builds a Page, calls the bridge as
 * the web app would, and reads back the events PageRecorder captured. Every test gets a fresh
 * IptvServerStandIn for the clips, which is closed afterwards. Event arrays follow the
 * onNativePlaybackEvent argument order: index 0 is the name, 1 the request id, 2 the position, 3
 * the duration and 4 the detail. Time is player time advanced by Page.run in looper steps, not
 * wall time.
 */
package net.valbenor.app.fiberhomeiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** The app, tested through MainActivity and the NativePlayback bridge as the page uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class MainActivityTest {

    private IptvServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = new IptvServerStandIn();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** A page that has played the clip under request id 1 until "playing". */
    private Page playing(String clip) throws Exception {
        Page page = new Page();
        page.play(server.url(clip), false, 0L, 1);
        // Returns once "playing" arrives or after 20 s of player time, without checking which.
        page.run(20_000, "playing");
        return page;
    }

    @Test
    public void startLoadsTheWebAppWithTheBridgeAndAHiddenPlayer() {
        Page page = new Page();
        PageRecorder webView = Shadow.extract(page.webView);
        assertEquals(BuildConfig.WEB_APP_URL, webView.getLastLoadedUrl());
        assertNotNull(webView.getJavascriptInterface("NativePlayback"));
        assertTrue(page.webView.getSettings().getJavaScriptEnabled());
        assertEquals(View.GONE, page.playerView().getVisibility());
    }

    @Test
    public void vodPlaysWithEveryEventOnceEndedAndResumesAtTheGivenPosition() throws Exception {
        Page page = new Page();
        page.play(server.url("clip.mp4"), false, 0L, 7);
        assertEquals(View.VISIBLE, page.playerView().getVisibility());
        page.run(20_000, "ended");
        // Two more seconds after "ended" let any repeated event arrive, so the counts of one below
        // mean exactly one.
        page.run(2_000);

        List<JSONArray> events = page.events();
        for (JSONArray event : events) assertEquals(7, event.getInt(1));
        assertEquals(1, page.events("playing").size());
        assertEquals("audio-video", page.events("tracks").get(0).getString(4));
        assertEquals("320x240", page.events("video-size").get(0).getString(4));
        assertEquals(1, page.events("first-frame").size());
        List<JSONArray> progress = page.events("progress");
        JSONArray last = progress.get(progress.size() - 1);
        assertTrue(last.getLong(2) > progress.get(0).getLong(2));
        // The clip lasts 3,000 ms, which is the duration the last progress event reports.
        assertEquals(3_000L, last.getLong(3));
        assertEquals(1, page.events("ended").size());

        page.play(server.url("clip.mp4"), false, 2_000L, 8);
        page.run(20_000, "playing");
        assertTrue(page.player().getCurrentPosition() >= 2_000L);
    }

    @Test
    public void liveOpensHlsReportsProgressEveryFiveSecondsWithoutResuming() throws Exception {
        Page page = new Page();
        page.play(server.url("live.m3u8"), true, 6_000L, 3);
        page.run(20_000, "playing");
        int playingAt = page.events().size();
        page.run(10_000);

        assertEquals("HLS directo", page.diagnostics().getString("ruta"));
        // The 6,000 ms resume position passed to play is not used for live, so "playing" comes
        // under one second in.
        assertTrue(page.events("playing").get(0).getLong(2) < 1_000L);
        int progress = 0;
        for (JSONArray event : page.events().subList(playingAt, page.events().size())) {
            if (event.getString(0).equals("progress")) progress++;
        }
        // Ten seconds at a five-second interval give two reports, or three when one lands at each
        // end of the window.
        assertTrue(progress >= 2 && progress <= 3);
    }

    @Test
    public void switchingSourceNearTheEndOpensAfter650MsAndDropsTheFirstSourcesEvents() throws Exception {
        Page page = playing("clip.ts");
        // One more second moves the first clip further along before the switch.
        page.run(1_000);
        int switchedAt = page.events().size();
        page.play(server.url("clip.mp4"), false, 0L, 2);

        page.run(600);
        // The new source opens between 600 and 700 ms after the play call.
        assertEquals(0, page.player().getMediaItemCount());
        page.run(100);
        assertEquals(1, page.player().getMediaItemCount());
        page.run(20_000, "ended");
        for (JSONArray event : page.events().subList(switchedAt, page.events().size())) {
            assertEquals(2, event.getInt(1));
            // Every event after the switch carries request 2, and its duration is only 0 or
            // clip.mp4's 3,000 ms, so nothing from clip.ts slips through.
            assertTrue(event.getLong(3) == 0L || event.getLong(3) == 3_000L);
        }
    }

    @Test
    public void missingFileSendsItsErrorCodeToThePageAndDiagnostics() throws Exception {
        Page page = new Page();
        page.play(server.url("missing.ts"), false, 0L, 5);
        page.run(20_000, "error");

        JSONArray error = page.events("error").get(0);
        assertEquals(5, error.getInt(1));
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", error.getString(4));
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", page.diagnostics().getString("ultimoError"));
    }

    @Test
    public void stopHidesThePlayerAndEndsTheEvents() throws Exception {
        Page page = playing("clip.ts");
        page.call("stop");
        int stoppedAt = page.events().size();
        page.run(2_000);

        assertEquals(View.GONE, page.playerView().getVisibility());
        // Counting right after stop and again 2 s later shows that nothing is sent once stopped.
        assertEquals(stoppedAt, page.events().size());
    }

    @Test
    public void pageCanPauseAndResume() throws Exception {
        Page page = playing("clip.mp4");
        page.call("pause");
        long pausedAt = page.player().getCurrentPosition();
        page.run(1_000);
        assertFalse(page.player().isPlaying());
        assertEquals(pausedAt, page.player().getCurrentPosition());

        page.call("resume");
        page.run(1_000);
        assertTrue(page.player().getCurrentPosition() > pausedAt);
    }

    @Test
    public void activityPauseStopsPlaybackAndResumeRestartsOnlyWhatItStopped() throws Exception {
        Page page = playing("clip.mp4");
        // controller.pause() takes the activity's own onPause path, unlike page.call("pause"),
        // which comes from the page.
        page.controller.pause();
        page.run(100);
        assertFalse(page.player().isPlaying());
        page.controller.resume();
        page.run(100);
        assertTrue(page.player().isPlaying());

        // Paused by the page before the host pause, the player stays paused after the host resume.
        page.call("pause");
        page.controller.pause();
        page.controller.resume();
        page.run(100);
        assertFalse(page.player().isPlaying());
    }

    @Test
    public void seekIsClampedBetweenZeroAndOneSecondBeforeTheEnd() throws Exception {
        Page page = playing("clip.mp4");
        page.call("pause");

        // clip.mp4 lasts 3,000 ms, so 10,000 clamps to 3,000 - 1,000 = 2,000 and -500 clamps to 0.
        // The earlier pause keeps the position still while it is read.
        page.call("seekTo", 10_000L);
        assertEquals(2_000L, page.player().getCurrentPosition());
        page.call("seekTo", -500L);
        assertEquals(0L, page.player().getCurrentPosition());
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-xhdpi")
    public void boundsMapTheViewportOntoTheWebViewAndFollowItsSize() throws Exception {
        Page page = new Page();
        assertEquals(1920, page.webView.getWidth());
        assertEquals(1080, page.webView.getHeight());

        // The scale is 1920 / 960 = 2, so 100,50,400,200 maps to 200,100,800,400.
        page.call("setBounds", 100.0, 50.0, 400.0, 200.0, 960.0, 540.0, false);
        assertLayout(page, 200, 100, 800, 400);
        // A zero width here and a zero viewport width next are both ignored, which leaves the
        // earlier layout.
        page.call("setBounds", 100.0, 50.0, 0.0, 200.0, 960.0, 540.0, false);
        page.call("setBounds", 0.0, 0.0, 400.0, 200.0, 0.0, 540.0, false);
        assertLayout(page, 200, 100, 800, 400);

        // Shrinking the root to 960x540 px gives the WebView a size change, so the last bounds are
        // reapplied at scale 1.
        page.root.setLayoutParams(new FrameLayout.LayoutParams(960, 540));
        page.run(100);
        assertLayout(page, 100, 50, 400, 200);

        // With fill, the player covers the whole WebView whatever box is given, and its resize
        // mode becomes FILL.
        page.call("setBounds", 100.0, 50.0, 400.0, 200.0, 960.0, 540.0, true);
        assertLayout(page, 0, 0, 960, 540);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, page.playerView().getResizeMode());
    }

    private static void assertLayout(Page page, int left, int top, int width, int height) {
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) page.playerView().getLayoutParams();
        assertEquals(left, params.leftMargin);
        assertEquals(top, params.topMargin);
        assertEquals(width, params.width);
        assertEquals(height, params.height);
    }

    @Test
    public void diagnosticsNameTheEngineRouteAndDecoderAndWaitForEvents() throws Exception {
        Page page = new Page();
        page.play(server.url("clip.ts"), false, 0L, 4);
        // Read right after play and before any event: with no first frame yet, the time to picture
        // is -1.
        JSONObject opening = page.diagnostics();
        assertEquals("Media3", opening.getString("motor"));
        assertEquals("TS directo", opening.getString("ruta"));
        assertEquals(-1L, opening.getLong("milisegundosHastaImagen"));
        page.run(20_000, "first-frame");
        JSONObject shown = page.diagnostics();
        assertEquals(DeviceStandIn.VIDEO_DECODER, shown.getString("decodificador"));
        assertTrue(shown.getLong("milisegundosHastaImagen") >= 0L);

        // Each URL gives its own ruta: a .compat.ts name, an .m3u8 live stream and an .mp4 file.
        page.play(server.url("canal.compat.ts"), false, 0L, 5);
        assertEquals("FFmpeg Ubuntu / TS compatible", page.diagnostics().getString("ruta"));
        page.play(server.url("live.m3u8"), true, 0L, 6);
        assertEquals("HLS directo", page.diagnostics().getString("ruta"));
        page.play(server.url("clip.mp4"), false, 0L, 7);
        assertEquals("archivo/VOD", page.diagnostics().getString("ruta"));
    }

    @Test
    public void destroyingTheActivityReleasesThePlayer() throws Exception {
        Page page = playing("clip.ts");
        Player player = page.player();
        // Driving the lifecycle through destroy releases the player in onDestroy and destroys the
        // WebView.
        page.controller.pause().stop().destroy();

        assertNull(page.playerView().getPlayer());
        assertFalse(player.isPlaying());
        assertTrue(((PageRecorder) Shadow.extract(page.webView)).wasDestroyCalled());
    }

    @Test
    public void onlyTabletsRebuildThePlayerBetweenHlsAndTs() throws Exception {
        Page phone = new Page();
        phone.play(server.url("live.m3u8"), true, 0L, 1);
        Player first = phone.player();
        phone.play(server.url("clip.ts"), false, 0L, 2);
        // On a phone, the same Player instance plays both the HLS source and the TS source.
        assertSame(first, phone.player());

        // Set before the Page is built, since MainActivity reads smallestScreenWidthDp in
        // onCreate.
        RuntimeEnvironment.setQualifiers("sw600dp");
        Page tablet = new Page();
        tablet.play(server.url("live.m3u8"), true, 0L, 1);
        first = tablet.player();
        tablet.play(server.url("clip.ts"), false, 0L, 2);
        assertNotSame(first, tablet.player());
    }
}
