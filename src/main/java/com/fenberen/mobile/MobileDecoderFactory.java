/*
 * Wraps WebRTC's default decoder factory and probes the device's AVC decoders once, at
 * construction, to decide whether to offer H264 and at which level and size limits.
 * getSupportedCodecs passes other codecs through, drops H264 when no decoder qualified, and
 * rewrites baseline-family H264 entries to constrained baseline at the probed level. createDecoder
 * delegates and records each outcome through SupportLog. If probing finds nothing or fails, the
 * defaults stand: level 3.1, 1280 by 1280, 3600 blocks and no H264.
 */
package com.fenberen.mobile;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.EglBase;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoDecoder;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.WrappedNativeVideoDecoder;

final class MobileDecoderFactory implements VideoDecoderFactory {

    /**
     * Supplies the real codec list and decoders; this class only filters and rewrites its H264
     * entries.
     */
    final DefaultVideoDecoderFactory delegate;

    /**
     * H.264 level times ten, so 31 means 3.1.
     */
    int level = 31;

    int maxWidth = 1280;

    int maxHeight = 1280;

    /**
     * Macroblocks per frame allowed at the chosen level, derived from level in probe.
     */
    int maxBlocks = 3600;

    /**
     * Set only when some decoder qualifies in probe; while false, getSupportedCodecs drops every
     * H264 entry.
     */
    boolean baselineCapable;

    MobileDecoderFactory(EglBase.Context context) {
        this.delegate = new DefaultVideoDecoderFactory(context);
        probe();
    }

    void probe() {
        try {
            MediaCodecInfo[] codecs = new MediaCodecList(
                    MediaCodecList.ALL_CODECS).getCodecInfos();
            // 999 marks that no decoder of that kind was found
            int hardwareLevel = 999;
            int softwareLevel = 999;
            // Size ceilings start at 3840 and shrink to the smallest maximum among qualifying
            // decoders of each kind.
            int hardwareWidth = 3840;
            int hardwareHeight = 3840;
            int softwareWidth = 3840;
            int softwareHeight = 3840;
            for (MediaCodecInfo codecInfo : codecs) {
                if (codecInfo.isEncoder()) {
                    continue;
                }

                MediaCodecInfo.CodecCapabilities capabilities;
                try {
                    capabilities = codecInfo.getCapabilitiesForType(
                            MediaFormat.MIMETYPE_VIDEO_AVC);
                } catch (IllegalArgumentException ignored) {
                    // Decoders without AVC support throw from getCapabilitiesForType and are
                    // skipped.
                    continue;
                }

                // Best level among baseline, constrained baseline and high profile entries; levels
                // below 3.1 map to 0 and so disqualify the decoder at the next check.
                int codecLevel = 0;
                for (MediaCodecInfo.CodecProfileLevel profile
                        : capabilities.profileLevels) {
                    if (profile.profile != MediaCodecInfo.CodecProfileLevel
                            .AVCProfileBaseline
                            && profile.profile != MediaCodecInfo.CodecProfileLevel
                            .AVCProfileConstrainedBaseline
                            && profile.profile != MediaCodecInfo.CodecProfileLevel
                            .AVCProfileHigh) {
                        continue;
                    }
                    codecLevel = Math.max(codecLevel, levelId(profile.level));
                }
                if (codecLevel < 31) {
                    continue;
                }

                MediaCodecInfo.VideoCapabilities video = capabilities
                        .getVideoCapabilities();
                int width = Math.min(3840, video.getSupportedWidths().getUpper());
                int height = Math.min(3840, video.getSupportedHeights().getUpper());
                String name = codecInfo.getName().toLowerCase(Locale.ROOT);
                // Before Android Q there is no hardware flag, so decoders named after the common
                // software families count as software and all others as hardware.
                boolean hardware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? codecInfo.isHardwareAccelerated()
                        : !(name.startsWith("omx.google.")
                        || name.startsWith("c2.android.")
                        || name.startsWith("omx.ffmpeg."));
                if (hardware) {
                    // Minimum across decoders, so the weakest qualifying decoder of each kind
                    // decides; hardware decoders at 42 and 51 give 42.
                    hardwareLevel = Math.min(hardwareLevel, codecLevel);
                    hardwareWidth = Math.min(hardwareWidth, width);
                    hardwareHeight = Math.min(hardwareHeight, height);
                } else {
                    softwareLevel = Math.min(softwareLevel, codecLevel);
                    softwareWidth = Math.min(softwareWidth, width);
                    softwareHeight = Math.min(softwareHeight, height);
                }
            }
            // Any qualifying hardware decoder overrides the software results for both level and
            // size.
            if (hardwareLevel != 999) {
                softwareLevel = hardwareLevel;
            }
            if (softwareLevel != 999) {
                baselineCapable = true;
                level = Math.min(51, softwareLevel);
                if (hardwareLevel != 999) {
                    maxWidth = hardwareWidth;
                    maxHeight = hardwareHeight;
                } else {
                    maxWidth = softwareWidth;
                    maxHeight = softwareHeight;
                }
                // For example level 41 is below 42 but at least 40, so it gets 8192, while 31 gets
                // 3600.
                maxBlocks = level >= 51 ? 32768 : level >= 50 ? 19660
                        : level >= 42 ? 8704 : level >= 40 ? 8192
                        : level >= 32 ? 5120 : 3600;
            }
        } catch (RuntimeException unexpected) {
            SupportLog.exception("video.decoder-probe-failed", unexpected, null);
            Log.w("FenbeRenRTC", "decoder_limits_defaulted");
        }
    }

    @Override public VideoCodecInfo[] getSupportedCodecs() {
        List<VideoCodecInfo> supported = new ArrayList<>();
        for (VideoCodecInfo codec : delegate.getSupportedCodecs()) {
            // Codecs other than H264 pass through unchanged.
            if (!codec.name.equalsIgnoreCase("H264")) {
                supported.add(codec);
                continue;
            }
            if (!baselineCapable) {
                continue;
            }
            String profile = codec.params.get("profile-level-id");
            // Entries with any other profile, such as high, are dropped, so only baseline-family
            // H264 is offered.
            if (profile == null || profile.startsWith("42")) {
                // Advertise constrained baseline at the probed level
                Map<String, String> parameters = new HashMap<>(codec.params);
                // The last byte is the level in hex: level 41 becomes 42e029 and 31 becomes
                // 42e01f.
                parameters.put("profile-level-id", String.format(
                        Locale.ROOT, "42e0%02x", level));
                supported.add(new VideoCodecInfo(codec.name, parameters,
                        new ArrayList<>()));
            }
        }
        return supported.toArray(new VideoCodecInfo[0]);
    }

    /**
     * Logs whether a decoder was created, with its class and whether it wraps a native decoder; a
     * logging failure is swallowed so the decoder, possibly null, is always returned.
     */
    static VideoDecoder recordCreated(VideoCodecInfo codec, VideoDecoder decoder) {
        try {
            SupportLog.event(decoder == null
                            ? "video.decoder-unavailable"
                            : "video.decoder-created",
                    Json.object("codec", codec.name,
                            "parameters", new JSONObject(codec.params),
                            "decoderClass", decoder == null
                                    ? "none"
                                    : decoder.getClass().getName(),
                    "nativeWrapper",
                            decoder instanceof WrappedNativeVideoDecoder));
        } catch (RuntimeException unexpected) {
            Log.w("FenbeRenRTC", "decoder_diagnostic_unavailable");
        }
        return decoder;
    }

    /**
     * Delegate failures are logged and rethrown unchanged; a null result is passed on and logged
     * as unavailable.
     */
    @Override public VideoDecoder createDecoder(VideoCodecInfo codec) {
        VideoDecoder decoder;
        try {
            decoder = delegate.createDecoder(codec);
        } catch (RuntimeException unexpected) {
            SupportLog.exception("video.decoder-create-failed", unexpected,
                    Json.object("codec", codec.name));
            throw unexpected;
        }
        return recordCreated(codec, decoder);
    }

    /**
     * Maps Android's AVC level constants to level times ten; 5.1 and above collapse to 51, and
     * anything below 3.1 or unrecognised returns 0.
     */
    static int levelId(int level) {
        switch (level) {
            case MediaCodecInfo.CodecProfileLevel.AVCLevel31: return 31;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel32: return 32;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel4: return 40;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel41: return 41;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel42: return 42;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel5: return 50;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel51:
            case MediaCodecInfo.CodecProfileLevel.AVCLevel52:
            case MediaCodecInfo.CodecProfileLevel.AVCLevel6:
            case MediaCodecInfo.CodecProfileLevel.AVCLevel61:
            case MediaCodecInfo.CodecProfileLevel.AVCLevel62: return 51;
            default: return 0;
        }
    }

}
