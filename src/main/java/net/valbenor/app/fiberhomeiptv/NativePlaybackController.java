/*
 * Plays a stream or file through an ExoPlayer shown in a PlayerView layered over a host layout,
 * and reports each playback change to an EventSink tagged with the request id of the play() call
 * that opened it. play() resets state, builds or reuses a player whose decoder, buffer and
 * frame-rate settings depend on the device profile and the URL, then sets the media item later
 * from a main-thread Handler. The same Handler runs a progress poll every second for VOD and every
 * five seconds for live. Player callbacks and the poll can both detect the end of a VOD item, but
 * reportPlaybackEnded sends "ended" at most once per open. Bounds given in viewport units are
 * scaled to the host view's pixels, and counters gathered along the way are returned as a JSON
 * snapshot.
 */
package net.valbenor.app.fiberhomeiptv;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every listener callback returns early unless mediaOpen is true. mediaOpen is set only when the
 * deferred open runs and is cleared by play() and stop(), so callbacks caused by tearing down a
 * previous source are never forwarded.
 */
final class NativePlaybackController implements Player.Listener {

    /**
     * Position and duration are in ms, with 0 when unknown. detail is empty except for "error"
     * (the error code name), "tracks" ("audio-video") and "video-size" ("WxH").
     */
    interface EventSink {
        void send(String event, int requestId, long positionMs, long durationMs, String detail);
    }

    /**
     * A VOD item counts as finished once its position is within this margin of its duration; for a
     * 60,000 ms item that is any position from 57,500 ms on.
     */
    private static final long VOD_COMPLETION_TOLERANCE_MS = 2_500L;

    private final Activity activity;
    private final EventSink eventSink;
    /**
     * tablet turns on the software-decoder preference for .m3u8 paths and seamless-only frame-rate
     * switching; tvBoxProfile shortens the startup buffer; either one disables asynchronous
     * MediaCodec queueing.
     */
    private final boolean tablet;
    private final boolean tvBoxProfile;
    private final PlayerView playerView;
    /**
     * Runs both the deferred open and the progress poll on the main thread, in order with the
     * other work posted there.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());

    /**
     * Null before the first play() and after release(); rebuilt by createPlayer when the decoder
     * mode changes.
     */
    private ExoPlayer player;

    /**
     * Copied from play(). It tags every event sent and lets a deferred open see that a newer
     * play() call has replaced it.
     */
    private int requestId;
    private boolean mediaOpen;
    private boolean liveMedia;
    /**
     * True only while the player was playing at onHostPause and neither play(), pause() nor stop()
     * has run since.
     */
    private boolean resumeAfterHostPause;
    /**
     * Records the decoder mode the current player was built with; decoderModeInitialized is false
     * whenever no player exists, which forces createPlayer to build one.
     */
    private boolean softwareDecoder;
    private boolean decoderModeInitialized;
    /**
     * Limits "ended" to one per open; play() resets it.
     */
    private boolean completionReported;
    /**
     * The last valid bounds from setBounds, kept in viewport units so reapplyBounds can rescale
     * them when the host view changes size.
     */
    private boolean playerBoundsKnown;
    private boolean playerBoundsFill;
    private double playerBoundsLeft;
    private double playerBoundsTop;
    private double playerBoundsWidth;
    private double playerBoundsHeight;
    private double playerViewportWidth;
    private double playerViewportHeight;
    /**
     * The open runnable still waiting on the handler, or null once it has run or been cancelled.
     */
    private Runnable pendingOpen;

    /**
     * Timestamps come from elapsedRealtime; 0 means the event has not happened since the last
     * open.
     */
    private long diagnosticOpenedAtMs;
    private long diagnosticPlayingAtMs;
    private long diagnosticFirstFrameAtMs;
    private int diagnosticBufferingEvents;
    private int diagnosticDroppedFrames;
    private int diagnosticAudioUnderruns;
    private String diagnosticBackend = "none";
    private String diagnosticRoute = "none";
    private String diagnosticDecoder = "pending";
    private String diagnosticLastEvent = "idle";
    private String diagnosticLastError = "";

    NativePlaybackController(
            Activity activity,
            FrameLayout root,
            EventSink eventSink,
            boolean tablet,
            boolean tvBoxProfile
    ) {
        this.activity = activity;
        this.eventSink = eventSink;
        this.tablet = tablet;
        this.tvBoxProfile = tvBoxProfile;

        // The view starts hidden, without controls, not clickable and not focusable, so input goes
        // to the views around it. The black shutter and background keep anything behind it from
        // showing before the first frame.
        playerView = (PlayerView) activity.getLayoutInflater()
                .inflate(R.layout.native_player_view, root, false);
        playerView.setUseController(false);
        playerView.setKeepContentOnPlayerReset(false);
        playerView.setShutterBackgroundColor(Color.BLACK);
        playerView.setBackgroundColor(Color.BLACK);
        playerView.setClickable(false);
        playerView.setFocusable(false);
        playerView.setVisibility(View.GONE);

        // Starts at 1x1 until setBounds supplies real bounds.
        root.addView(playerView, new FrameLayout.LayoutParams(1, 1));
    }

    /**
     * Order matters: the pending open and the poll are cancelled and mediaOpen is cleared before
     * the old player stops, then fields and diagnostics are reset, the player is built or reused,
     * and the open is scheduled. resumePositionMs is used only for VOD.
     */
    void play(
            String url,
            boolean live,
            long resumePositionMs,
            int nextRequestId
    ) {
        cancelPendingOpen();

        // A source is already loaded when media is open or items are queued.
        boolean switchingSource = mediaOpen ||
                (player != null && player.getMediaItemCount() > 0);

        progressHandler.removeCallbacks(progressReporter);
        // Cleared before player.stop() so the state and isPlaying changes that the stop triggers
        // are dropped by the listener guards rather than sent under the old request.
        mediaOpen = false;
        if (player != null) {
            player.stop();
            player.clearMediaItems();
        }

        resumeAfterHostPause = false;
        liveMedia = live;
        completionReported = false;
        requestId = nextRequestId;

        playerView.setVisibility(View.VISIBLE);
        // Diagnostics restart on each open, so the snapshot always describes the most recent
        // play() call.
        diagnosticOpenedAtMs = SystemClock.elapsedRealtime();
        diagnosticPlayingAtMs = 0L;
        diagnosticFirstFrameAtMs = 0L;
        diagnosticBufferingEvents = 0;
        diagnosticDroppedFrames = 0;
        diagnosticAudioUnderruns = 0;
        diagnosticBackend = "Media3";
        diagnosticRoute = diagnosticRoute(url);
        diagnosticDecoder = "pending";
        diagnosticLastEvent = "opening";
        diagnosticLastError = "";

        // The surface is made visible again in case it was hidden while no media was shown.
        View surfaceView = playerView.getVideoSurfaceView();
        if (surfaceView != null) {
            surfaceView.setVisibility(View.VISIBLE);
        }

        // createPlayer returns at once when a player already exists in the same decoder mode.
        // setPlayer here rebinds the view in that reuse case as well.
        createPlayer(prefersSoftwareDecoder(url));
        playerView.setPlayer(player);
        // If another play() runs first, requestId no longer matches this copy and the runnable
        // does nothing, in addition to being removed by cancelPendingOpen.
        int openingRequestId = requestId;
        // The 650 ms wait applies only when a source was loaded or queued; a first open is posted
        // with no delay but still runs later on the handler.
        long openDelayMs = switchingSource ? 650L : 0L;
        pendingOpen = () -> {
            pendingOpen = null;
            if (requestId != openingRequestId || player == null) return;

            // Set the HLS MIME type explicitly when the URI path ends in .m3u8.
            MediaItem.Builder mediaItemBuilder =
                    new MediaItem.Builder().setUri(Uri.parse(url));
            // Only the path is checked, so a query string after ".m3u8" does not stop the match.
            String sourcePath = Uri.parse(url).getPath();
            if (sourcePath != null &&
                    sourcePath.toLowerCase(Locale.ROOT).endsWith(".m3u8")) {
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);
            }
            // Live items start at the player's default position; VOD starts at the resume
            // position, with negative values raised to 0.
            if (live) {
                player.setMediaItem(mediaItemBuilder.build());
            } else {
                player.setMediaItem(
                        mediaItemBuilder.build(),
                        Math.max(0L, resumePositionMs)
                );
            }

            // Set before prepare() so the state, track and playing callbacks that prepare and play
            // cause are forwarded.
            mediaOpen = true;
            Log.i("FiberHomePlayback", "open request=" + requestId +
                    " live=" + live + " route=" + diagnosticRoute);
            player.prepare();
            player.play();
            // The poll starts immediately and then reschedules itself.
            progressHandler.post(progressReporter);
        };

        // Open asynchronously; when switching from a previous source, wait a
        // little longer before preparing the new one.
        progressHandler.postDelayed(pendingOpen, openDelayMs);
    }

    /**
     * Cancelling the pending open stops a scheduled play() from reopening media after this call.
     * mediaOpen is cleared before the player stops so the stop's callbacks send nothing.
     */
    void stop() {
        cancelPendingOpen();
        resumeAfterHostPause = false;
        mediaOpen = false;
        progressHandler.removeCallbacks(progressReporter);

        if (player != null) {
            // Keep the player alive; only stop it and clear its media items.
            player.stop();
            player.clearMediaItems();
        }

        playerView.setVisibility(View.GONE);
    }

    void pause() {
        resumeAfterHostPause = false;
        pauseActivePlayer();
    }

    void resume() {
        resumeActivePlayer();
    }

    /**
     * Remembers whether the player was playing so onHostResume restarts only playback that this
     * pause interrupted.
     */
    void onHostPause() {
        resumeAfterHostPause = player != null && player.isPlaying();
        if (resumeAfterHostPause) pauseActivePlayer();
    }

    void onHostResume() {
        // The flag is cleared either way, so a second host resume does nothing.
        if (resumeAfterHostPause) resumeActivePlayer();
        resumeAfterHostPause = false;
    }

    /**
     * With a known duration the target is clamped to 0..duration-1000: for a 120,000 ms item,
     * 200,000 becomes 119,000 and -5 becomes 0. With unknown duration only negative targets
     * change. Items shorter than one second always seek to 0.
     */
    void seekTo(long positionMs) {
        if (player == null) return;
        long duration = normalizedDuration(player.getDuration());
        long maximum = duration > 0L
                ? Math.max(0L, duration - 1_000L)
                : Math.max(0L, positionMs);
        player.seekTo(Math.min(Math.max(0L, positionMs), maximum));
    }

    /**
     * Any non-positive size leaves the previously stored bounds in place. left and top may be any
     * value; they are clamped only when applied.
     */
    void setBounds(
            double left,
            double top,
            double width,
            double height,
            double viewportWidth,
            double viewportHeight,
            int webViewWidth,
            int webViewHeight,
            boolean fill
    ) {
        if (viewportWidth <= 0.0 || viewportHeight <= 0.0 ||
                webViewWidth <= 0 || webViewHeight <= 0 ||
                width <= 0.0 || height <= 0.0) {
            return;
        }

        playerBoundsKnown = true;
        playerBoundsLeft = left;
        playerBoundsTop = top;
        playerBoundsWidth = width;
        playerBoundsHeight = height;
        playerViewportWidth = viewportWidth;
        playerViewportHeight = viewportHeight;
        playerBoundsFill = fill;
        applyStoredPlayerBounds(webViewWidth, webViewHeight);
    }

    void reapplyBounds(int webViewWidth, int webViewHeight) {
        if (!playerBoundsKnown || webViewWidth <= 0 || webViewHeight <= 0) return;
        applyStoredPlayerBounds(webViewWidth, webViewHeight);
    }

    /**
     * Example: viewport 1280x720 in a 1920x1080 host gives scale 1.5; bounds 100,50 640x360 become
     * left 150, top 75, right round(740*1.5)=1110, bottom round(410*1.5)=615, so 960x540 at
     * 150,75.
     */
    private void applyStoredPlayerBounds(int webViewWidth, int webViewHeight) {
        if (!playerBoundsKnown ||
                playerViewportWidth <= 0.0 ||
                playerViewportHeight <= 0.0) {
            return;
        }

        int left;
        int top;
        int right;
        int bottom;

        if (playerBoundsFill) {
            left = 0;
            top = 0;
            right = webViewWidth;
            bottom = webViewHeight;
        } else {
            double scaleX = webViewWidth / playerViewportWidth;
            double scaleY = webViewHeight / playerViewportHeight;

            int requestedLeft = (int) Math.round(playerBoundsLeft * scaleX);
            int requestedTop = (int) Math.round(playerBoundsTop * scaleY);
            int requestedRight = (int) Math.round(
                    (playerBoundsLeft + playerBoundsWidth) * scaleX
            );
            int requestedBottom = (int) Math.round(
                    (playerBoundsTop + playerBoundsHeight) * scaleY
            );

            // Clamping keeps at least one pixel inside the host: a box requested at left 2500 in a
            // 1920-wide host becomes left 1919 with width 1.
            left = Math.max(0, Math.min(webViewWidth - 1, requestedLeft));
            top = Math.max(0, Math.min(webViewHeight - 1, requestedTop));
            right = Math.max(left + 1, Math.min(webViewWidth, requestedRight));
            bottom = Math.max(top + 1, Math.min(webViewHeight, requestedBottom));
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                Math.max(1, right - left), Math.max(1, bottom - top)
        );
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        playerView.setLayoutParams(layoutParams);
        // Fill stretches the video over the whole host; otherwise it fits inside the box and keeps
        // its aspect ratio.
        playerView.setResizeMode(
                playerBoundsFill
                        ? AspectRatioFrameLayout.RESIZE_MODE_FILL
                        : AspectRatioFrameLayout.RESIZE_MODE_FIT
        );
        playerView.requestLayout();
        Log.i("FiberHomePlayback", "bounds left=" + left +
                " top=" + top + " size=" + (right - left) + "x" +
                (bottom - top) + " fill=" + playerBoundsFill);
    }

    /**
     * After release the player is null, so a later play() builds a new one.
     */
    void release() {
        stop();
        releaseMedia3Player();
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // STATE_IDLE is not forwarded; STATE_ENDED goes through reportPlaybackEnded so it cannot
        // duplicate an end already found by the poll.
        if (player == null || !mediaOpen) return;
        Log.i("FiberHomePlayback", "state request=" + requestId +
                " value=" + playbackState + " bufferedMs=" +
                Math.max(0L, player.getTotalBufferedDuration()));
        if (playbackState == Player.STATE_BUFFERING) {
            diagnosticBufferingEvents++;
            diagnosticLastEvent = "buffering";
            eventSink.send("buffering", requestId, position(), duration(), "");
        } else if (playbackState == Player.STATE_READY) {
            diagnosticLastEvent = "ready";
            eventSink.send("ready", requestId, position(), duration(), "");
        } else if (playbackState == Player.STATE_ENDED) {
            diagnosticLastEvent = "ended";
            reportPlaybackEnded("media3-state");
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (!mediaOpen) return;
        if (isPlaying) {
            // Only the first start after an open is timed, so resuming after a pause does not move
            // the time-to-playback figure.
            if (diagnosticPlayingAtMs == 0L) {
                diagnosticPlayingAtMs = SystemClock.elapsedRealtime();
            }
            diagnosticLastEvent = "playing";
            eventSink.send("playing", requestId, position(), duration(), "");
            return;
        }

        // Treat a stop close to the known duration of a VOD item as its end.
        if (isMedia3StoppedAtEnd(position(), duration())) {
            reportPlaybackEnded("media3-stopped-near-end");
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (!mediaOpen) return;
        // A VOD error within the completion margin counts as the end of the item rather than a
        // failure; live errors are always reported.
        if (!liveMedia &&
                isNearMediaEnd(position(), duration())) {
            reportPlaybackEnded("media3-eof-error");
            return;
        }
        Log.w("FiberHomePlayback", "error request=" + requestId +
                " code=" + error.getErrorCodeName());
        diagnosticLastEvent = "error";
        diagnosticLastError = error.getErrorCodeName();
        eventSink.send(
                "error",
                requestId,
                position(),
                duration(),
                error.getErrorCodeName()
        );
    }

    @Override
    public void onRenderedFirstFrame() {
        if (!mediaOpen) return;
        Log.i("FiberHomePlayback", "video-frame request=" + requestId);
        // Only the first frame after an open sets the timestamp; later calls still send the event.
        if (diagnosticFirstFrameAtMs == 0L) {
            diagnosticFirstFrameAtMs = SystemClock.elapsedRealtime();
        }
        diagnosticLastEvent = "first-frame";
        eventSink.send("first-frame", requestId, position(), duration(), "");
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        if (player == null || !mediaOpen) return;
        boolean audio = false;
        boolean video = false;
        // Only selected groups count; "tracks" is sent only when both audio and video are
        // selected, so audio-only or video-only media sends nothing here.
        for (Tracks.Group group : tracks.getGroups()) {
            if (!group.isSelected()) continue;
            if (group.getType() == C.TRACK_TYPE_VIDEO) video = true;
            if (group.getType() == C.TRACK_TYPE_AUDIO) audio = true;
        }
        if (video && audio) {
            eventSink.send(
                    "tracks",
                    requestId,
                    position(),
                    duration(),
                    "audio-video"
            );
        }

        // The video format is logged whenever one exists, whether or not the event above was sent.
        Format format = player.getVideoFormat();
        if (format == null) return;
        Log.i("FiberHomePlayback", "track request=" + requestId +
                " size=" + printableValue(format.width) + "x" +
                printableValue(format.height) + " bitrate=" +
                printableValue(format.bitrate) + " codec=" +
                (format.codecs == null ? "unknown" : format.codecs));
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        if (!mediaOpen) return;
        // Sizes of one pixel or less are skipped.
        if (videoSize.width <= 1 || videoSize.height <= 1) return;

        // Applies the pixel aspect ratio to get the displayed width: 1440x1080 with ratio 4/3 is
        // reported as 1920x1080.
        int displayWidth = Math.max(
                1,
                Math.round(videoSize.width * videoSize.pixelWidthHeightRatio)
        );
        int displayHeight = Math.max(1, videoSize.height);
        Log.i("FiberHomePlayback", "output request=" + requestId +
                " size=" + displayWidth + "x" + displayHeight);
        eventSink.send(
                "video-size",
                requestId,
                position(),
                duration(),
                displayWidth + "x" + displayHeight
        );
    }

    /**
     * Building is skipped when the existing player already uses the requested decoder mode;
     * otherwise the old one is released and a new one is configured and bound to the view.
     */
    private void createPlayer(boolean preferSoftware) {
        if (player != null && decoderModeInitialized &&
                softwareDecoder == preferSoftware) {
            return;
        }
        releaseMedia3Player();
        softwareDecoder = preferSoftware;
        decoderModeInitialized = true;

        // The bandwidth estimate starts at 8 Mbit/s until transfers are measured through the HTTP
        // factory's transfer listener, and it is kept when the network type changes.
        DefaultBandwidthMeter bandwidthMeter =
                new DefaultBandwidthMeter.Builder(activity)
                        .setInitialBitrateEstimate(8_000_000L)
                        .setResetOnNetworkTypeChange(false)
                        .build();
        // Redirects between http and https are followed; connection and read timeouts are 15 s and
        // 30 s.
        DefaultHttpDataSource.Factory httpFactory =
                new DefaultHttpDataSource.Factory()
                        .setAllowCrossProtocolRedirects(true)
                        .setConnectTimeoutMs(15_000)
                        .setReadTimeoutMs(30_000)
                        .setTransferListener(bandwidthMeter)
                        .setUserAgent(
                                "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 " +
                                        "FiberHomeIPTV/" + BuildConfig.VERSION_NAME
                        );

        // Decoder fallback lets the renderer try another decoder when initializing the first one
        // fails.
        DefaultRenderersFactory renderersFactory =
                new DefaultRenderersFactory(activity)
                        .setEnableDecoderFallback(true);
        if (tablet || tvBoxProfile) {
            // Only tablets that asked for it prefer software decoders.
            if (tablet && preferSoftware) {
                renderersFactory.setMediaCodecSelector(
                        MediaCodecSelector.PREFER_SOFTWARE
                );
            }

            // Use synchronous MediaCodec queueing on tablets and TV boxes.
            renderersFactory.forceDisableMediaCodecAsynchronousQueueing();
        }

        // The adaptive factory keeps the default quality switch timings, retains 30 s of media
        // after a discard, and uses 80% of the bandwidth estimate. The parameters forbid switching
        // between video MIME types and switching that is not seamless.
        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(
                        activity,
                        new AdaptiveTrackSelection.Factory(
                                AdaptiveTrackSelection.DEFAULT_MIN_DURATION_FOR_QUALITY_INCREASE_MS,
                                AdaptiveTrackSelection.DEFAULT_MAX_DURATION_FOR_QUALITY_DECREASE_MS,
                                30_000,
                                0.8f
                        )
                );
        trackSelector.setParameters(
                trackSelector.buildUponParameters()
                        .setAllowVideoMixedMimeTypeAdaptiveness(false)
                        .setAllowVideoNonSeamlessAdaptiveness(false)
        );

        // Buffers hold 45 to 120 s. Playback starts after 2 s (TV box) or 4 s buffered, and after
        // a rebuffer it waits for 12 s. 15 s of played media is kept from the last keyframe, and
        // time limits take priority over byte limits.
        DefaultLoadControl loadControl =
                new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(
                                45_000,
                                120_000,
                                // Shorter startup buffer for the TV box profile.
                                tvBoxProfile ? 2_000 : 4_000,
                                12_000
                        )
                        .setBackBuffer(15_000, true)
                        .setPrioritizeTimeOverSizeThresholds(true)
                        .build();

        // TS extraction finds access-unit boundaries itself instead of relying on delimiter units
        // in the stream.
        DefaultExtractorsFactory extractorsFactory =
                new DefaultExtractorsFactory()
                        .setTsExtractorFlags(
                                DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
                        );

        // Tablets change the display frame rate only when it can be done seamlessly; other devices
        // never change it.
        player = new ExoPlayer.Builder(activity, renderersFactory)
                .setMediaSourceFactory(
                        new DefaultMediaSourceFactory(
                                httpFactory,
                                extractorsFactory
                        )
                )
                .setBandwidthMeter(bandwidthMeter)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setVideoChangeFrameRateStrategy(
                        tablet
                                ? C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS
                                : C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF
                )
                .build();
        // Hold wake and Wi-Fi locks while streaming from the network.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        // The controller receives the Player callbacks; the analytics listener below only updates
        // diagnostics and logs.
        player.addListener(this);
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onVideoDecoderInitialized(
                    EventTime eventTime,
                    String decoderName,
                    long initializedTimestampMs,
                    long initializationDurationMs
            ) {
                Log.i("FiberHomePlayback", "decoder request=" + requestId +
                        " tablet=" + tablet +
                        " software=" + softwareDecoder +
                        " name=" + decoderName);
                // A null or blank decoder name is recorded as "unknown".
                diagnosticDecoder = decoderName == null ||
                        decoderName.isBlank() ? "unknown" : decoderName;
            }

            @Override
            public void onDroppedVideoFrames(
                    EventTime eventTime,
                    int droppedFrames,
                    long elapsedMs
            ) {
                // Negative counts are ignored so the total never decreases.
                diagnosticDroppedFrames += Math.max(0, droppedFrames);
                Log.w("FiberHomePlayback", "dropped request=" + requestId +
                        " frames=" + droppedFrames +
                        " elapsedMs=" + elapsedMs);
            }

            @Override
            public void onAudioUnderrun(
                    EventTime eventTime,
                    int bufferSize,
                    long bufferSizeMs,
                    long elapsedSinceLastFeedMs
            ) {
                diagnosticAudioUnderruns++;
                Log.w("FiberHomePlayback", "audio-underrun request=" +
                        requestId + " elapsedMs=" + elapsedSinceLastFeedMs);
            }

            @Override
            public void onVideoDisabled(
                    EventTime eventTime,
                    DecoderCounters decoderCounters
            ) {
                // Brings the counters up to date before they are read for the summary.
                decoderCounters.ensureUpdated();
                Log.i("FiberHomePlayback", "video-summary request=" +
                        requestId + " rendered=" +
                        decoderCounters.renderedOutputBufferCount +
                        " dropped=" + decoderCounters.droppedBufferCount +
                        " skipped=" + decoderCounters.skippedOutputBufferCount);
            }
        });
        playerView.setPlayer(player);
    }

    /**
     * The listener is removed and the view unbound before release so nothing from this player
     * reaches the controller afterwards; clearing decoderModeInitialized forces the next
     * createPlayer to build a new one.
     */
    private void releaseMedia3Player() {
        if (player == null) return;
        player.removeListener(this);
        playerView.setPlayer(null);
        player.release();
        player = null;
        decoderModeInitialized = false;
    }

    /**
     * Only tablets prefer software decoding, and only for paths ending in .m3u8.
     */
    private boolean prefersSoftwareDecoder(String url) {
        if (!tablet) return false;
        String path = Uri.parse(url).getPath();
        return path != null &&
                path.toLowerCase(Locale.ROOT).endsWith(".m3u8");
    }


    /**
     * Keys and labels are in Spanish; both time fields are -1 until the event happens after the
     * latest open. A JSONException leaves out the remaining keys.
     */
    JSONObject diagnosticSnapshot() {
        JSONObject result = new JSONObject();
        try {
            result.put("solicitud", requestId);
            result.put("motor", diagnosticBackend);
            result.put("ruta", diagnosticRoute);
            result.put("decodificador", diagnosticDecoder);
            result.put("ultimoEvento", diagnosticLastEvent);
            result.put("milisegundosHastaReproduccion", elapsedFromOpen(
                    diagnosticPlayingAtMs
            ));
            result.put("milisegundosHastaImagen", elapsedFromOpen(
                    diagnosticFirstFrameAtMs
            ));
            result.put("eventosDeBuffer", diagnosticBufferingEvents);
            result.put("cuadrosPerdidos", diagnosticDroppedFrames);
            result.put("fallosDeAudio", diagnosticAudioUnderruns);
            result.put("ultimoError", diagnosticLastError);
        } catch (JSONException ignored) {
            // Return whatever was collected so far.
        }
        return result;
    }

    /**
     * Example: opened at 10,000 and playing at 11,250 gives 1,250; an unset timestamp of 0 gives
     * -1.
     */
    private long elapsedFromOpen(long eventAtMs) {
        return diagnosticOpenedAtMs > 0L && eventAtMs >= diagnosticOpenedAtMs
                ? eventAtMs - diagnosticOpenedAtMs
                : -1L;
    }

    /**
     * ".compat.ts" must be tested before ".ts", or those paths would get the plain TS label; any
     * other path is labelled as a file or VOD.
     */
    private static String diagnosticRoute(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null) return "desconocida";
        String normalized = path.toLowerCase(Locale.ROOT);
        if (normalized.endsWith(".compat.ts")) {
            return "FFmpeg Ubuntu / TS compatible";
        }
        if (normalized.endsWith(".m3u8")) return "HLS directo";
        if (normalized.endsWith(".ts")) return "TS directo";
        return "archivo/VOD";
    }

    private void pauseActivePlayer() {
        if (player != null) player.pause();
    }

    private void resumeActivePlayer() {
        if (player != null) player.play();
    }

    private void cancelPendingOpen() {
        if (pendingOpen == null) return;
        progressHandler.removeCallbacks(pendingOpen);
        pendingOpen = null;
    }

    /**
     * Negative positions are reported as 0.
     */
    private long position() {
        return player == null ? 0L : Math.max(0L, player.getCurrentPosition());
    }

    /**
     * Example: duration 60,000, position 58,000, state READY, playWhenReady true but not playing
     * counts as stopped at the end. Buffering is excluded because a stall there can still resume.
     */
    private boolean isMedia3StoppedAtEnd(long positionMs, long durationMs) {
        if (liveMedia ||
                player == null ||
                !isNearMediaEnd(positionMs, durationMs)) {
            return false;
        }
        int state = player.getPlaybackState();
        return state == Player.STATE_ENDED ||
                (state != Player.STATE_BUFFERING &&
                        player.getPlayWhenReady() &&
                        !player.isPlaying());
    }

    /**
     * An unknown duration of 0 never counts as near the end; for items shorter than the margin,
     * any position does.
     */
    private boolean isNearMediaEnd(long positionMs, long durationMs) {
        return durationMs > 0L &&
                positionMs >= Math.max(
                        0L,
                        durationMs - VOD_COMPLETION_TOLERANCE_MS
                );
    }

    /**
     * Also stops the poll, so no "progress" events follow "ended" for this open.
     */
    private void reportPlaybackEnded(String source) {
        if (!mediaOpen || completionReported) return;
        completionReported = true;
        progressHandler.removeCallbacks(progressReporter);
        Log.i("FiberHomePlayback", "end request=" + requestId +
                " source=" + source);
        eventSink.send("ended", requestId, position(), duration(), "");
    }

    private long duration() {
        return player == null
                ? 0L
                : normalizedDuration(player.getDuration());
    }

    /**
     * Reschedules itself every 1 s for VOD and every 5 s for live. It stops once mediaOpen is
     * false or the end has been reported, since those paths return without posting again.
     */
    private final Runnable progressReporter = new Runnable() {
        @Override
        public void run() {
            if (!mediaOpen) return;
            long positionMs = position();
            long durationMs = duration();
            eventSink.send("progress", requestId, positionMs, durationMs, "");

            // Report the end of a VOD item when playback has stopped near its
            // duration without a terminal state.
            if (isMedia3StoppedAtEnd(positionMs, durationMs)) {
                reportPlaybackEnded("progress-fallback");
                return;
            }

            progressHandler.postDelayed(this, liveMedia ? 5_000L : 1_000L);
        }
    };

    /**
     * Unknown or non-positive durations become 0, which every caller here treats as no duration.
     */
    private static long normalizedDuration(long durationMs) {
        if (durationMs <= 0L || durationMs == C.TIME_UNSET) return 0L;
        return durationMs;
    }

    private static String printableValue(int value) {
        // Format.NO_VALUE is logged as "unknown" rather than as a raw number.
        return value == Format.NO_VALUE ? "unknown" : Integer.toString(value);
    }
}
