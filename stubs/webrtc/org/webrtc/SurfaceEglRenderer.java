// Stand-in for the Android WebRTC library (org.webrtc), whose native code cannot load on the JVM:
// only the members FenbeRen calls. See README.md, "Stand-ins".
package org.webrtc;

import android.view.SurfaceHolder;

/** An EglRenderer that follows the size of the surface it is registered on. */
public class SurfaceEglRenderer extends EglRenderer implements SurfaceHolder.Callback {

  public SurfaceEglRenderer(String name, VideoFrameDrawer frameDrawer) { super(name, frameDrawer); }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events, int[] configAttributes, RendererCommon.GlDrawer drawer) {
    // The events are dropped here, so no first-frame or resolution-change callbacks come, unlike
    // the library.
    init(sharedContext, configAttributes, drawer);
  }

  /** The renderer draws into the viewport the drawer is given, so the aspect ratio changes nothing here. */
  public void setLayoutAspectRatio(float layoutAspectRatio) {}

  @Override public void surfaceCreated(SurfaceHolder holder) {
    surfaceWidth = Math.max(1, holder.getSurfaceFrame().width()); surfaceHeight = Math.max(1, holder.getSurfaceFrame().height());
  }
  @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { surfaceWidth = Math.max(1, width); surfaceHeight = Math.max(1, height); }
  @Override public void surfaceDestroyed(SurfaceHolder holder) {}
}
