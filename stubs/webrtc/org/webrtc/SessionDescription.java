// Stand-in for the Android WebRTC library (org.webrtc), whose native code cannot load on the JVM:
// only the members FenbeRen calls. See README.md, "Stand-ins".
package org.webrtc;

public class SessionDescription {
  public enum Type { OFFER, ANSWER }
  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) { this.type = type; this.description = description; }
}
