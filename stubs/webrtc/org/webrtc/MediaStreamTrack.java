// Stand-in for the Android WebRTC library (org.webrtc), whose native code cannot load on the JVM:
// only the members FenbeRen calls. See README.md, "Stand-ins".
package org.webrtc;

public class MediaStreamTrack {
  private final String id, kind;

  MediaStreamTrack(String id, String kind) { this.id = id; this.kind = kind; }

  public String id() { return id; }
  public String kind() { return kind; }
}
