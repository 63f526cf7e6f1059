/*
 * Shows a decoded desktop video stream on a SurfaceView through a WebRTC EGL renderer, and keeps
 * the latest frame in an offscreen texture so viewport and frost changes can be repainted without
 * a new decoded frame. Decoded frames enter through onFrame, which logs their arrival time and
 * hands them to the renderer. The wrapping VideoFrameDrawer tells ViewDrawer whether a frame is
 * real or a cached redraw. ViewDrawer draws real frames into the cache and then shows the cache in
 * the current plan rectangle. UI-thread calls to viewport, frost or a surface change post a redraw
 * that resubmits the cache, and presented turns swap times into the latency samples that
 * diagnostics reports.
 */
package com.fenberen.mobile;

import android.content.Context;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.GlTextureFrameBuffer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceEglRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;
import org.webrtc.VideoSink;

// Renders decoded desktop frames into a GPU cache and redraws that cache when
// the viewport or the frost overlay changes.
final class DesktopVideoView extends SurfaceView implements VideoSink {
  /**
   * Latency samples kept for diagnostics; the oldest is dropped once 300 are held.
   */
  private static final int LATENCY_SAMPLES = 300;
  /**
   * At most 180 arrival times wait for their swap. Entries leave only in presented, so older ones
   * are evicted in insertion order and frames that are never presented cannot grow the map.
   */
  private static final int PENDING_SAMPLES = 180;

  /**
   * Exposes the cache texture as an RGB texture buffer, so a redraw passes through the renderer
   * like a decoded frame. retain and release do nothing, so releasing a redraw frame leaves the
   * texture owned by ViewDrawer.cache alive.
   */
  static final class CacheBuffer implements VideoFrame.TextureBuffer {
    final int width;
    final int height;
    final int texture;

    CacheBuffer(int width, int height, int texture) {
      this.width = width;
      this.height = height;
      this.texture = texture;
    }

    @Override
    public Type getType() {
      return Type.RGB;
    }

    @Override
    public int getTextureId() {
      return texture;
    }

    @Override
    public Matrix getTransformMatrix() {
      // Identity, because the cache already holds the frame with its texture transform applied.
      return new Matrix();
    }

    @Override
    public int getWidth() {
      return width;
    }

    @Override
    public int getHeight() {
      return height;
    }

    @Override
    public VideoFrame.Buffer cropAndScale(
        int cropX,
        int cropY,
        int cropWidth,
        int cropHeight,
        int scaleWidth,
        int scaleHeight) {
      throw new UnsupportedOperationException("display viewport handles crop");
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
      throw new UnsupportedOperationException("display-only GPU cache");
    }

    @Override
    public void retain() {}

    @Override
    public void release() {}
  }

  /**
   * The renderer calls this on its GL thread for each frame drawn with it. A decoded frame is
   * first drawn at its own resolution into the cache framebuffer. For decoded frames and redraws
   * alike, display then paints the cache into the plan rectangle and lays the frost on top. Of the
   * renderer's viewport arguments, only the height is used.
   */
  static final class ViewDrawer implements RendererCommon.GlDrawer {
    final FrostDrawer frost = new FrostDrawer();
    final GlRectDrawer video = new GlRectDrawer();
    final GlRectDrawer preview = new GlRectDrawer();
    final GlTextureFrameBuffer cache = new GlTextureFrameBuffer(GLES20.GL_RGBA);
    final float[] identity = {
      1, 0, 0, 0,
      0, 1, 0, 0,
      0, 0, 1, 0,
      0, 0, 0, 1
    };
    // Written on the UI thread and read on the GL thread; the arrays are
    // replaced, never modified, so volatile is enough to publish them.
    volatile int[] plan = {0, 0, 1, 1};
    /**
     * Layout as FrostDrawer reads it; null draws no frost.
     */
    volatile int[] frostBox;
    volatile CacheBuffer cached;
    final int[] fbo = new int[1];
    /**
     * Framebuffer bound before begin; end restores it so display draws to the renderer's target
     * again.
     */
    int previousFbo;
    /**
     * True while a redraw frame is drawn. Its texture is the cache itself, so it skips the cache
     * pass, which would read and write the same texture.
     */
    boolean cameraOnly;

    /**
     * Saves the current framebuffer binding, sizes the cache to the frame and binds it, so the
     * next draw lands in the cache instead of on the surface.
     */
    void begin(int width, int height) {
      GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, fbo, 0);
      previousFbo = fbo[0];
      cache.setSize(width, height);
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, cache.getFrameBufferId());
    }

    /**
     * cached stays null until the first decoded frame is drawn; until then redraw and display do
     * nothing.
     */
    void end(int width, int height) {
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFbo);
      cached = new CacheBuffer(width, height, cache.getTextureId());
    }

    /**
     * Flips the top-based plan to GL's bottom-left origin. With a 1000-pixel-high surface and plan
     * {0, 100, 800, 450}, the video is drawn at y = 1000 - 100 - 450 = 450. plan is read once, so
     * a concurrent viewport() cannot mix two plans in one frame.
     */
    void display(int viewportHeight) {
      CacheBuffer frame = cached;
      if (frame == null) return;
      int[] p = plan;
      video.drawRgb(
          frame.texture,
          identity,
          frame.width,
          frame.height,
          p[0],
          viewportHeight - p[1] - p[3],
          p[2],
          p[3]);
      frost.draw(frame.texture, p, frostBox, viewportHeight);
    }

    @Override
    public void drawOes(
        int oesTextureId,
        float[] texMatrix,
        int frameWidth,
        int frameHeight,
        int viewportX,
        int viewportY,
        int viewportWidth,
        int viewportHeight) {
      // Draws at 0,0 over the full frame size, so the cache keeps the whole frame whatever part
      // the plan shows.
      if (!cameraOnly) {
        begin(frameWidth, frameHeight);
        video.drawOes(
            oesTextureId, texMatrix, frameWidth, frameHeight, 0, 0, frameWidth, frameHeight);
        end(frameWidth, frameHeight);
      }
      display(viewportHeight);
    }

    @Override
    public void drawRgb(
        int textureId,
        float[] texMatrix,
        int frameWidth,
        int frameHeight,
        int viewportX,
        int viewportY,
        int viewportWidth,
        int viewportHeight) {
      // Redraw frames arrive here, because CacheBuffer reports RGB.
      if (!cameraOnly) {
        begin(frameWidth, frameHeight);
        video.drawRgb(
            textureId, texMatrix, frameWidth, frameHeight, 0, 0, frameWidth, frameHeight);
        end(frameWidth, frameHeight);
      }
      display(viewportHeight);
    }

    @Override
    public void drawYuv(
        int[] yuvTextures,
        float[] texMatrix,
        int frameWidth,
        int frameHeight,
        int viewportX,
        int viewportY,
        int viewportWidth,
        int viewportHeight) {
      if (!cameraOnly) {
        begin(frameWidth, frameHeight);
        video.drawYuv(
            yuvTextures, texMatrix, frameWidth, frameHeight, 0, 0, frameWidth, frameHeight);
        end(frameWidth, frameHeight);
      }
      display(viewportHeight);
    }

    /**
     * Frees the cache and the GL objects of the drawers. cached is cleared so no later redraw
     * refers to the freed texture.
     */
    @Override
    public void release() {
      cached = null;
      cache.release();
      video.release();
      preview.release();
      frost.release();
    }
  }

  final SurfaceEglRenderer egl;
  final ViewDrawer drawer = new ViewDrawer();
  final Object lock = new Object();
  /**
   * Frame timestamp mapped to System.nanoTime at arrival, in insertion order, so the first key is
   * the oldest.
   */
  final LinkedHashMap<Long, Long> arrivals = new LinkedHashMap<>();
  final ArrayList<Double> delays = new ArrayList<>();
  /**
   * Counters reported by diagnostics.
   */
  long incoming;
  long rendered;
  int surfaceChanges;
  int cameraUpdates;
  /**
   * Set while a redraw runnable is posted; requests made before it runs are dropped.
   */
  boolean redrawPosted;
  /**
   * Set by release under lock; onFrame and posted redraws check it so nothing reaches the released
   * renderer.
   */
  boolean closed;
  // The newest decoded frame handed to the renderer and not drawn yet. The renderer keeps one
  // waiting frame, and a redraw sent meanwhile would replace it.
  final AtomicReference<VideoFrame> waiting = new AtomicReference<>();
  // Set on the GL thread while a frame is drawn; presented() uses it to match
  // the swap with the frame's arrival time.
  volatile long drawingTimestamp;

  DesktopVideoView(Context context, EglBase.Context sharedContext) {
    super(context);
    // All drawing happens on the EGL surface, not through onDraw.
    setWillNotDraw(true);
    egl = new SurfaceEglRenderer("FenbeRenDesktop", new VideoFrameDrawer() {
      @Override
      public void drawFrame(
          VideoFrame frame,
          RendererCommon.GlDrawer drawer,
          Matrix additionalRenderMatrix,
          int viewportX,
          int viewportY,
          int viewportWidth,
          int viewportHeight) {
        // Only frames drawn with ViewDrawer are tracked. Frames drawn for frame listeners use the
        // preview drawer and must not clear waiting or change the timestamp.
        if (drawer == DesktopVideoView.this.drawer) {
          // compareAndSet clears waiting only if it still holds this frame, so a newer decoded
          // frame submitted meanwhile stays marked as waiting.
          waiting.compareAndSet(frame, null);
          drawingTimestamp = frame.getTimestampNs();
          // Long.MIN_VALUE marks a redraw from redraw(), which only repaints the cache.
          DesktopVideoView.this.drawer.cameraOnly = drawingTimestamp == Long.MIN_VALUE;
        }
        super.drawFrame(
            frame,
            drawer,
            additionalRenderMatrix,
            viewportX,
            viewportY,
            viewportWidth,
            viewportHeight);
      }
    });
    // The same ViewDrawer instance serves every frame, so the cache persists from one frame to the
    // next.
    egl.init(sharedContext, null, EglBase.CONFIG_PLAIN, this.drawer);
    // 0 turns off the renderer's aspect-ratio cropping, so the drawer gets the whole frame and the
    // plan alone decides placement.
    egl.setLayoutAspectRatio(0);
    egl.addRenderListener(this::presented);
    getHolder().addCallback(egl);
    getHolder().addCallback(new SurfaceHolder.Callback() {
      @Override public void surfaceCreated(SurfaceHolder holder) {}
      @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceChanges++;
        // A resized surface needs the cache repainted even if no new decoded frame comes.
        redraw();
      }
      @Override public void surfaceDestroyed(SurfaceHolder holder) {}
    });
  }

  /**
   * Rounds the viewport to pixels, with width and height at least 1. A fresh array replaces plan
   * because the GL thread may still be reading the old one.
   */
  void viewport(Viewport viewport) {
    int[] next = {
      Math.round(viewport.left()),
      Math.round(viewport.top()),
      Math.max(1, Math.round(viewport.drawnWidth())),
      Math.max(1, Math.round(viewport.drawnHeight()))
    };
    // An unchanged rectangle requests no redraw and counts no camera update.
    if (Arrays.equals(drawer.plan, next)) return;
    drawer.plan = next;
    cameraUpdates++;
    redraw();
  }

  void frost(int[] blur) {
    // Arrays.equals treats two nulls as equal, so repeated clears do nothing.
    if (Arrays.equals(drawer.frostBox, blur)) return;
    drawer.frostBox = blur;
    redraw();
  }

  void redraw() {
    // Runs on the UI thread. Requests coalesce into one redraw per animation frame, and that
    // redraw uses the newest cache. While a decoded frame waits in the renderer none is sent: that
    // frame is drawn with the newest plan and frost.
    if (closed || redrawPosted) return;
    redrawPosted = true;
    postOnAnimation(() -> {
      redrawPosted = false;
      CacheBuffer frame = drawer.cached;
      if (closed || frame == null) return;
      // Rotation 0 and timestamp Long.MIN_VALUE mark the frame as a redraw for the drawer.
      VideoFrame redraw = new VideoFrame(frame, 0, Long.MIN_VALUE);
      // Under lock, which onFrame also holds, so a decoded frame cannot be submitted between the
      // check and the call.
      synchronized (lock) { if (waiting.get() == null) egl.onFrame(redraw); }
      // CacheBuffer.release is a no-op, so this frees nothing of the cache.
      redraw.release();
    });
  }

  @Override
  public void onFrame(VideoFrame frame) {
    synchronized (lock) {
      if (closed) return;
      incoming++;
      // Keyed by timestamp, so a frame that repeats a timestamp overwrites the earlier arrival
      // time.
      arrivals.put(frame.getTimestampNs(), System.nanoTime());
      while (arrivals.size() > PENDING_SAMPLES) {
        arrivals.remove(arrivals.keySet().iterator().next());
      }
      // Under the lock, so a redraw cannot pass between these two lines.
      waiting.set(frame);
      egl.onFrame(frame);
    }
  }

  /**
   * Runs on the GL thread after each swap. drawingTimestamp holds the last frame drawn with
   * ViewDrawer, so each sample spans from arrival in onFrame to presentation.
   */
  void presented(long eglPresentationTimeNs) {
    synchronized (lock) {
      // Cached redraws count as rendered too, but latency is measured only for
      // frames that still have an arrival entry.
      rendered++;
      Long arrived = arrivals.remove(drawingTimestamp);
      if (arrived == null) return;
      if (delays.size() >= LATENCY_SAMPLES) delays.remove(0);
      // Nanoseconds to milliseconds: 16,500,000 ns becomes 16.5.
      delays.add((eglPresentationTimeNs - arrived) / 1_000_000.0);
    }
  }

  /**
   * Percentiles index a sorted copy. With 20 samples, P50 is element 10 and P95 is element min(19,
   * 19) = 19; with 300 samples, P95 is element 285. With no samples both are JSON null.
   */
  JSONObject diagnostics() {
    synchronized (lock) {
      ArrayList<Double> sorted = new ArrayList<>(delays);
      Collections.sort(sorted);
      return Json.object(
          "decodedFramesSubmitted", incoming,
          "renderedIncludingCameraRedraw", rendered,
          "surfaceChanges", surfaceChanges,
          "cameraUpdates", cameraUpdates,
          "decodedToSwapSamples", sorted.size(),
          "decodedToSwapP50Ms", sorted.isEmpty() ? JSONObject.NULL : sorted.get(sorted.size() / 2),
          "decodedToSwapP95Ms", sorted.isEmpty() ? JSONObject.NULL
              : sorted.get(Math.min(sorted.size() - 1, (int)(sorted.size() * 0.95))),
          "surfaceWidth", getHolder().getSurfaceFrame().width(),
          "surfaceHeight", getHolder().getSurfaceFrame().height());
    }
  }

  void addFrameListener(EglRenderer.FrameListener listener, float scale) {
    // Listener frames are drawn with the preview drawer, so they bypass the cache, the display
    // step and the tracking in the frame drawer.
    egl.addFrameListener(listener, scale, drawer.preview);
  }

  void removeFrameListener(EglRenderer.FrameListener listener) {
    egl.removeFrameListener(listener);
  }

  void release() {
    synchronized (lock) {
      // A second call returns at once.
      if (closed) return;
      closed = true;
      arrivals.clear();
    }
    // Released outside [lock]: the render listener above takes that lock on
    // the GL thread.
    egl.release();
  }
}
