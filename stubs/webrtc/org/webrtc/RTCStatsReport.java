// Stand-in for the Android WebRTC library (org.webrtc), whose native code cannot load on the JVM:
// only the members FenbeRen calls. See README.md, "Stand-ins".
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
  private final Map<String, RTCStats> stats;

  RTCStatsReport(Map<String, RTCStats> stats) { this.stats = stats; }

  public Map<String, RTCStats> getStatsMap() { return stats; }
}
