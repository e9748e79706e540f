package net.valbenor.app.fiberhomeiptv;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs MainActivity in Robolectric and does the page's part once. Run with
 * {@code mvn test -Dtest=PlaybackExample [-Durl=...]}: a full URL, or a file name that the IPTV
 * server stand-in serves (clip.ts, clip.mp4, live.m3u8); without one it plays clip.ts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class PlaybackExample {

    @Test
    public void playOnce() throws Exception {
        try (IptvServerStandIn server = new IptvServerStandIn()) {
            String given = System.getProperty("url", "clip.ts");
            // A bare name is served locally, and only .m3u8 is played as live.
            String url = given.contains("://") ? given : server.url(given);
            Page page = new Page();
            // Bounds equal to the viewport fill the whole WebView.
            page.call("setBounds", 0.0, 0.0, 960.0, 540.0, 960.0, 540.0, false);
            page.play(url, url.endsWith(".m3u8"), 0L, 1);
            page.run(60_000, "ended", "error");
            for (JSONArray event : page.events()) {
                System.out.println("event " + event.join(" "));
            }
            System.out.println("diagnostics " + page.call("diagnostics"));
            // Releases the player and WebView before the server closes with the try block.
            page.controller.pause().stop().destroy();
        }
    }
}
