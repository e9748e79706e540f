// Stand-in for the device's video and audio decoders and its display, which Robolectric lacks:
// an H.264 decoder that passes its input through, an AAC decoder that consumes its input and
// gives no output, and a Surface for the player once play() has set it.
package net.valbenor.app.fiberhomeiptv;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.ui.PlayerView;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class DeviceStandIn {

    public static final String VIDEO_DECODER = "standin.avc.decoder";

    private DeviceStandIn() {}

    public static void install() {
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        CodecProfileLevel[] avcProfiles = {
                profileLevel(CodecProfileLevel.AVCProfileConstrainedBaseline),
                profileLevel(CodecProfileLevel.AVCProfileBaseline),
                profileLevel(CodecProfileLevel.AVCProfileMain),
                profileLevel(CodecProfileLevel.AVCProfileHigh),
        };
        // Unlike a real H.264 decoder, whose output buffers hold decoded frames, this one outputs
        // the compressed input itself. out.put throws BufferOverflowException if a sample exceeds
        // the 64,000-byte output buffer.
        addDecoder(VIDEO_DECODER, video, avcProfiles, new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible},
                new ShadowMediaCodec.CodecConfig(64_000, 64_000, (in, out) -> out.put(in)));
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 2);
        addDecoder("standin.aac.decoder", audio, new CodecProfileLevel[0], new int[0],
                new ShadowMediaCodec.CodecConfig(8_192, 8_192, (in, out) -> in.position(in.limit())));
    }

    /** Hands the player of the activity's PlayerView a Surface, as a device's display would. */
    public static void giveSurface(Activity activity) {
        PlayerView playerView = findPlayerView(activity.findViewById(android.R.id.content));
        if (playerView != null && playerView.getPlayer() != null) {
            playerView.getPlayer().setVideoSurface(new Surface(new SurfaceTexture(0)));
        }
    }

    private static PlayerView findPlayerView(View view) {
        if (view instanceof PlayerView) return (PlayerView) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            PlayerView found = findPlayerView(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static CodecProfileLevel profileLevel(int profile) {
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = CodecProfileLevel.AVCLevel42;
        return profileLevel;
    }

    private static void addDecoder(String name, MediaFormat format, CodecProfileLevel[] profiles,
            int[] colorFormats, ShadowMediaCodec.CodecConfig config) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(false)
                        .setProfileLevels(profiles)
                        .setColorFormats(colorFormats)
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(name, config);
    }
}
