// Stand-in for the Android host's surface behind a SurfaceView (see README.md, "Stand-ins"):
// Robolectric's holder reports no surface frame and calls no callbacks. As on a device, this one
// creates the surface when the attached view first has a size, reports each new size to the
// callbacks in the order they were added, and destroys the surface when the view is detached.
package com.fenberen.stubs;

import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
  @RealObject SurfaceView view;
  private final Holder holder = new Holder();
  private final Rect surface = new Rect();
  private boolean watching, created;

  final class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
    final List<SurfaceHolder.Callback> callbacks = new CopyOnWriteArrayList<>();

    @Override public void addCallback(SurfaceHolder.Callback callback) { if (!callbacks.contains(callback)) callbacks.add(callback); }
    @Override public void removeCallback(SurfaceHolder.Callback callback) { callbacks.remove(callback); }
    @Override public Rect getSurfaceFrame() { return new Rect(surface); }
  }

  @Implementation
  @Override
  protected SurfaceHolder getHolder() { return holder; }

  @Implementation
  @Override
  protected void onAttachedToWindow() {
    if (watching) return;
    watching = true;
    view.addOnLayoutChangeListener((changed, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> resize(right - left, bottom - top));
    view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View attached) { resize(attached.getWidth(), attached.getHeight()); }
      @Override public void onViewDetachedFromWindow(View detached) { destroy(); }
    });
  }

  private void resize(int width, int height) {
    if (width < 1 || height < 1 || (created && surface.width() == width && surface.height() == height)) return;
    surface.set(0, 0, width, height);
    if (!created) {
      created = true;
      for (SurfaceHolder.Callback callback : holder.callbacks) callback.surfaceCreated(holder);
    }
    for (SurfaceHolder.Callback callback : holder.callbacks) callback.surfaceChanged(holder, holder.getRequestedFormat(), width, height);
  }

  /**
   * In this stub only detaching destroys the surface. On Android a SurfaceView that becomes
   * invisible or gone also destroys its surface, and Android calls surfaceRedrawNeeded on
   * SurfaceHolder.Callback2 callbacks after a change, which this stub never does.
   */
  private void destroy() {
    if (!created) return;
    created = false;
    for (SurfaceHolder.Callback callback : holder.callbacks) callback.surfaceDestroyed(holder);
    surface.setEmpty();
  }
}
