// Stand-in for the Android WebRTC library (org.webrtc), whose native code cannot load on the JVM:
// only the members FenbeRen calls. See README.md, "Stand-ins".
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription description);
  void onSetSuccess();
  void onCreateFailure(String error);
  void onSetFailure(String error);
}
