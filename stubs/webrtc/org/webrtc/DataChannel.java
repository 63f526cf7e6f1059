// Stand-in for the Android WebRTC library (org.webrtc), whose native code cannot load on the JVM:
// only the members FenbeRen calls. See README.md, "Stand-ins".
package org.webrtc;

import java.nio.ByteBuffer;

/** A channel the remote side opens; its messages travel over the peer connection's selected route. */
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
  private final PeerConnection peer;
  private volatile Observer observer;
  private volatile boolean open = true;

  protected DataChannel(String label, PeerConnection peer) { this.label = label; this.peer = peer; }

  public String label() { return label; }
  public void registerObserver(Observer observer) { this.observer = observer; }
  public void unregisterObserver() { observer = null; }
  /** False once the channel is closed, or when the peer has no route to send it on. */
  public boolean send(Buffer buffer) { return open && peer.send(label, buffer); }
  /**
   * Only marks the channel closed; unlike the library, no state change reaches the observer.
   */
  public void close() { open = false; }
  /**
   * Does nothing, where the library frees the native channel.
   */
  public void dispose() {}

  void deliver(Buffer buffer) {
    Observer current = observer;
    if (open && current != null) current.onMessage(buffer);
  }
}
