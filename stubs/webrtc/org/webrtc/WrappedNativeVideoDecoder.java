// Stand-in for the Android WebRTC library (org.webrtc), whose native code cannot load on the JVM:
// only the members FenbeRen calls. See README.md, "Stand-ins".
package org.webrtc;

/** A decoder that wraps native code; the stand-in's decoders are plain Java ones. */
public abstract class WrappedNativeVideoDecoder implements VideoDecoder {}
