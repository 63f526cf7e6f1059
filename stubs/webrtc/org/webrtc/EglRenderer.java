// Stand-in for the Android WebRTC library (org.webrtc), whose native code cannot load on the JVM:
// only the members FenbeRen calls. See README.md, "Stand-ins".
package org.webrtc;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Draws the newest frame on its own render thread through the frame drawer, gives frame listeners a
 * Bitmap of the frame at their scale, then calls the render listeners.
 */
public class EglRenderer implements VideoSink {
  public interface FrameListener { void onFrame(Bitmap frame); }
  public interface RenderListener { void onRender(long eglPresentationTimeNs); }

  private static final class Listener {
    final FrameListener listener; final float scale; final RendererCommon.GlDrawer drawer;
    Listener(FrameListener listener, float scale, RendererCommon.GlDrawer drawer) { this.listener = listener; this.scale = scale; this.drawer = drawer; }
  }

  protected final String name;
  private final VideoFrameDrawer frameDrawer;
  private final List<Listener> frameListeners = new CopyOnWriteArrayList<>();
  private final List<RenderListener> renderListeners = new CopyOnWriteArrayList<>();
  private ExecutorService thread;
  private RendererCommon.GlDrawer drawer;
  private final AtomicReference<VideoFrame> waiting = new AtomicReference<>();
  volatile int surfaceWidth = 1, surfaceHeight = 1;

  public EglRenderer(String name, VideoFrameDrawer frameDrawer) { this.name = name; this.frameDrawer = frameDrawer; }

  /**
   * Ignores the shared context and config attributes; the library sets up its EGL context here.
   */
  public synchronized void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
    this.drawer = drawer;
    if (thread == null) thread = Executors.newSingleThreadExecutor(task -> new Thread(task, name + "EglRenderer"));
  }

  public void addFrameListener(FrameListener listener, float scale, RendererCommon.GlDrawer drawer) {
    frameListeners.add(new Listener(listener, scale, drawer));
  }

  public void removeFrameListener(FrameListener listener) {
    for (Listener item : frameListeners) if (item.listener == listener) frameListeners.remove(item);
  }

  public void addRenderListener(RenderListener listener) { renderListeners.add(listener); }

  /** As on a device, one frame waits for the render thread, and a newer one replaces it. */
  @Override public void onFrame(VideoFrame frame) {
    ExecutorService current;
    synchronized (this) { current = thread; if (current == null) return; frame.retain(); }
    VideoFrame replaced = waiting.getAndSet(frame);
    // A replaced frame's render task is already queued, and it draws this one instead.
    if (replaced != null) { replaced.release(); return; }
    try { current.execute(() -> { VideoFrame next = waiting.getAndSet(null); if (next != null) try { render(next); } finally { next.release(); } }); }
    catch (java.util.concurrent.RejectedExecutionException released) { VideoFrame left = waiting.getAndSet(null); if (left != null) left.release(); }
  }

  private void render(VideoFrame frame) {
    RendererCommon.GlDrawer current = drawer;
    if (current == null) return;
    frameDrawer.drawFrame(frame, current, null, 0, 0, surfaceWidth, surfaceHeight);
    for (Listener item : new ArrayList<>(frameListeners)) {
      // Frames that are not I420 skip frame listeners and leave them waiting, while the library
      // reads back any frame.
      if (!(frame.getBuffer() instanceof VideoFrame.I420Buffer)) continue;
      frameListeners.remove(item);
      // Forces at least one pixel each way, while the library hands a null Bitmap when scaling
      // gives zero.
      int width = Math.max(1, (int) (frame.getRotatedWidth() * item.scale)), height = Math.max(1, (int) (frame.getRotatedHeight() * item.scale));
      frameDrawer.drawFrame(frame, item.drawer, null, 0, 0, width, height);
      // Built from the I420 planes, not from what the listener's drawer drew, unlike the library's
      // read-back.
      item.listener.onFrame(bitmap((VideoFrame.I420Buffer) frame.getBuffer(), width, height));
    }
    long presented = System.nanoTime();
    for (RenderListener listener : renderListeners) listener.onRender(presented);
  }

  /** Converts the I420 planes to ARGB at the asked size (nearest sample, BT.601). */
  static Bitmap bitmap(VideoFrame.I420Buffer buffer, int width, int height) {
    int[] pixels = new int[width * height];
    java.nio.ByteBuffer y = buffer.getDataY(), u = buffer.getDataU(), v = buffer.getDataV();
    for (int row = 0; row < height; row++) for (int column = 0; column < width; column++) {
      int x = column * buffer.getWidth() / width, line = row * buffer.getHeight() / height;
      int luma = (y.get(line * buffer.getStrideY() + x) & 255) - 16;
      int blue = (u.get(line / 2 * buffer.getStrideU() + x / 2) & 255) - 128, red = (v.get(line / 2 * buffer.getStrideV() + x / 2) & 255) - 128;
      int r = clamp(1.164 * luma + 1.596 * red), g = clamp(1.164 * luma - 0.392 * blue - 0.813 * red), b = clamp(1.164 * luma + 2.017 * blue);
      pixels[row * width + column] = 0xff000000 | r << 16 | g << 8 | b;
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
  }

  private static int clamp(double value) { return (int) Math.max(0, Math.min(255, Math.round(value))); }

  public void release() {
    ExecutorService current; RendererCommon.GlDrawer last;
    synchronized (this) { current = thread; thread = null; last = drawer; drawer = null; }
    // Returns without waiting for the drawer release, while the library blocks until cleanup ends.
    if (current != null) { if (last != null) current.execute(last::release); current.shutdown(); }
    frameListeners.clear(); renderListeners.clear();
  }
}
