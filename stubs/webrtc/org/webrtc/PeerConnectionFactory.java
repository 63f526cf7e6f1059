// Stand-in for the Android WebRTC library (org.webrtc), whose native code cannot load on the JVM:
// only the members FenbeRen calls. See README.md, "Stand-ins".
package org.webrtc;

public class PeerConnectionFactory {
  public static class InitializationOptions {
    public static Builder builder(android.content.Context context) { return new Builder(); }

    public static class Builder {
      public Builder setFieldTrials(String fieldTrials) { return this; }
      public Builder setEnableInternalTracer(boolean enable) { return this; }
      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }
  }

  public static class Builder {
    private VideoDecoderFactory decoders;

    public Builder setVideoDecoderFactory(VideoDecoderFactory decoders) { this.decoders = decoders; return this; }
    public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(decoders); }
  }

  private static volatile boolean initialized;
  private final VideoDecoderFactory decoders;

  PeerConnectionFactory(VideoDecoderFactory decoders) {
    if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
    this.decoders = decoders;
  }

  /**
   * Only sets a flag here, while the library loads and initializes its native code.
   */
  public static void initialize(InitializationOptions options) { initialized = true; }
  public static Builder builder() { return new Builder(); }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
    // The configuration is ignored here, while the library builds the connection from it.
    return new PeerConnection(decoders, observer);
  }

  public void dispose() {}
}
