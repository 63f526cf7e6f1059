// Stand-in for the Android WebRTC library (org.webrtc), whose native code cannot load on the JVM:
// only the members FenbeRen calls. See README.md, "Stand-ins".
package org.webrtc;

/** Holds no EGL display: GL calls stay the app's own, and the renderer draws on its own thread. */
public interface EglBase {
  int[] CONFIG_PLAIN = {};

  interface Context {}

  /**
   * Unlike the library, creates no EGL context, and release does nothing.
   */
  static EglBase create() {
    Context context = new Context() {};
    return new EglBase() {
      @Override public Context getEglBaseContext() { return context; }
      @Override public void release() {}
    };
  }

  Context getEglBaseContext();
  void release();
}
