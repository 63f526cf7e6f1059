// Stand-in for the Android WebRTC library (org.webrtc), whose native code cannot load on the JVM:
// only the members FenbeRen calls. See README.md, "Stand-ins".
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Offers VP8, VP9 and constrained-baseline H264; its decoders are plain Java ones. */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  /**
   * Ignores the EGL context, which the library uses for hardware decoders.
   */
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}

  @Override public VideoCodecInfo[] getSupportedCodecs() {
    Map<String, String> h264 = new HashMap<>();
    h264.put("level-asymmetry-allowed", "1"); h264.put("packetization-mode", "1"); h264.put("profile-level-id", "42e01f");
    return new VideoCodecInfo[] {new VideoCodecInfo("VP8", new HashMap<>(), new ArrayList<>()),
        new VideoCodecInfo("VP9", new HashMap<>(), new ArrayList<>()), new VideoCodecInfo("H264", h264, new ArrayList<>())};
  }

  @Override public VideoDecoder createDecoder(VideoCodecInfo info) {
    // A match gives a decoder that overrides nothing, not the library's working codec.
    for (VideoCodecInfo codec : getSupportedCodecs()) if (codec.name.equalsIgnoreCase(info.name)) return new VideoDecoder() {};
    return null;
  }
}
