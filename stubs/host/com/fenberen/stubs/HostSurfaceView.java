// Stand-in for the Android host's surface behind a SurfaceView (see README.md, "Stand-ins"):
// Robolectric's holder reports no surface frame, where a device reports the surface's size; this
// one reports the view's size.
package com.fenberen.stubs;

import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
  @RealObject SurfaceView view;
  private final Holder holder = new Holder();

  final class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, view.getWidth(), view.getHeight()); }
  }

  @Implementation
  @Override
  protected SurfaceHolder getHolder() { return holder; }
}
