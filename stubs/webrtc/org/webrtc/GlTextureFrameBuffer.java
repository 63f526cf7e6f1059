// Stand-in for the Android WebRTC library (org.webrtc), whose native code cannot load on the JVM:
// only the members FenbeRen calls. See README.md, "Stand-ins".
package org.webrtc;

import android.opengl.GLES20;

/** A texture of the given format attached to a framebuffer, resized on demand. */
public class GlTextureFrameBuffer {
  private final int pixelFormat;
  private int frameBufferId, textureId, width, height;

  public GlTextureFrameBuffer(int pixelFormat) { this.pixelFormat = pixelFormat; }

  public void setSize(int width, int height) {
    if (width == this.width && height == this.height) return;
    this.width = width; this.height = height;
    if (textureId == 0) {
      int[] ids = new int[1];
      GLES20.glGenTextures(1, ids, 0); textureId = ids[0];
      GLES20.glGenFramebuffers(1, ids, 0); frameBufferId = ids[0];
    }
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
    // The texture is never attached to the framebuffer in this stub, unlike the library, which
    // attaches it and checks that the framebuffer is complete.
    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat, width, height, 0, pixelFormat, GLES20.GL_UNSIGNED_BYTE, null);
  }

  public int getFrameBufferId() { return frameBufferId; }
  public int getTextureId() { return textureId; }

  public void release() {
    if (textureId != 0) {
      GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
      GLES20.glDeleteFramebuffers(1, new int[] {frameBufferId}, 0);
    }
    textureId = frameBufferId = width = height = 0;
  }
}
