// Stand-in for the Android WebRTC library (org.webrtc), whose native code cannot load on the JVM:
// only the members FenbeRen calls. See README.md, "Stand-ins".
package org.webrtc;

import android.graphics.Matrix;

/** Hands each frame to the drawer: texture frames by their type, I420 frames as YUV planes. */
public class VideoFrameDrawer {
  static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
  private final int[] yuvTextures = new int[3];

  /**
   * Unlike WebRTC, which combines the frame's rotation, additionalRenderMatrix and the texture's
   * transform and uploads I420 planes, this stub always passes IDENTITY and never fills
   * yuvTextures.
   */
  public void drawFrame(VideoFrame frame, RendererCommon.GlDrawer drawer, Matrix additionalRenderMatrix,
      int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
    VideoFrame.Buffer buffer = frame.getBuffer();
    int width = frame.getRotatedWidth(), height = frame.getRotatedHeight();
    if (buffer instanceof VideoFrame.TextureBuffer) {
      VideoFrame.TextureBuffer texture = (VideoFrame.TextureBuffer) buffer;
      if (texture.getType() == VideoFrame.TextureBuffer.Type.OES)
        drawer.drawOes(texture.getTextureId(), IDENTITY, width, height, viewportX, viewportY, viewportWidth, viewportHeight);
      else drawer.drawRgb(texture.getTextureId(), IDENTITY, width, height, viewportX, viewportY, viewportWidth, viewportHeight);
    } else drawer.drawYuv(yuvTextures, IDENTITY, width, height, viewportX, viewportY, viewportWidth, viewportHeight);
  }
}
