// Stand-in for the Android WebRTC library (org.webrtc), whose native code cannot load on the JVM:
// only the members FenbeRen calls. See README.md, "Stand-ins".
package org.webrtc;

import java.nio.ByteBuffer;

/** A channel the remote side opens; the stand-in's peer opens none, so it carries nothing. */
public class DataChannel {
  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) { this.data = data; this.binary = binary; }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);
    void onStateChange();
    void onMessage(Buffer buffer);
  }

  private final String label;
  private Observer observer;

  DataChannel(String label) { this.label = label; }

  public String label() { return label; }
  public void registerObserver(Observer observer) { this.observer = observer; }
  public void unregisterObserver() { observer = null; }
  public boolean send(Buffer buffer) { return false; }
  public void close() {}
  public void dispose() {}
}
