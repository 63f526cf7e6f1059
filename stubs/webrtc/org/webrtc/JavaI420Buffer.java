// Stand-in for the Android WebRTC library (org.webrtc), whose native code cannot load on the JVM:
// only the members FenbeRen calls. See README.md, "Stand-ins".
package org.webrtc;

import java.nio.ByteBuffer;

/** I420 planes held in Java memory. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
  final int width, height;
  final ByteBuffer y, u, v;

  JavaI420Buffer(int width, int height, ByteBuffer y, ByteBuffer u, ByteBuffer v) {
    this.width = width; this.height = height; this.y = y; this.u = u; this.v = v;
  }

  /** A frame of one colour, given as Y, U and V values. */
  public static JavaI420Buffer filled(int width, int height, int luma, int blue, int red) {
    int chromaWidth = (width + 1) / 2, chromaHeight = (height + 1) / 2;
    return new JavaI420Buffer(width, height, plane(width * height, luma),
        plane(chromaWidth * chromaHeight, blue), plane(chromaWidth * chromaHeight, red));
  }

  static ByteBuffer plane(int size, int value) {
    ByteBuffer plane = ByteBuffer.allocateDirect(size);
    for (int index = 0; index < size; index++) plane.put((byte) value);
    plane.rewind();
    return plane;
  }

  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }
  @Override public ByteBuffer getDataY() { return y.duplicate(); }
  @Override public ByteBuffer getDataU() { return u.duplicate(); }
  @Override public ByteBuffer getDataV() { return v.duplicate(); }
  @Override public int getStrideY() { return width; }
  @Override public int getStrideU() { return (width + 1) / 2; }
  @Override public int getStrideV() { return (width + 1) / 2; }
  @Override public VideoFrame.I420Buffer toI420() { return this; }
  /**
   * Retain and release do nothing here, unlike the library's reference-counted buffer, which runs
   * its release callback when the count reaches zero.
   */
  @Override public void retain() {}
  @Override public void release() {}

  @Override public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
    // The library crops and scales the buffer, while this stub throws.
    throw new UnsupportedOperationException("Not used by the app");
  }
}
