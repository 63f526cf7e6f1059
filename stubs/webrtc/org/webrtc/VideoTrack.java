// Stand-in for the Android WebRTC library (org.webrtc), whose native code cannot load on the JVM:
// only the members FenbeRen calls. See README.md, "Stand-ins".
package org.webrtc;

import java.util.concurrent.CopyOnWriteArraySet;

/** Delivers each frame it is given to its sinks. */
public class VideoTrack extends MediaStreamTrack {
  private final CopyOnWriteArraySet<VideoSink> sinks = new CopyOnWriteArraySet<>();

  VideoTrack(String id) { super(id, "video"); }

  /**
   * Unlike WebRTC, which throws IllegalArgumentException for a null sink, this stub adds null.
   */
  public void addSink(VideoSink sink) { sinks.add(sink); }
  public void removeSink(VideoSink sink) { sinks.remove(sink); }
  void deliver(VideoFrame frame) { for (VideoSink sink : sinks) sink.onFrame(frame); }
}
