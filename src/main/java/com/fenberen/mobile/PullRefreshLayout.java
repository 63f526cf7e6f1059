/*
 * Lets a user pull the wrapped scroller down from its top to start a refresh.
 * onInterceptTouchEvent watches for a single-finger downward drag while the scroller cannot scroll
 * up, and then claims the gesture. onTouchEvent moves the scroller and the indicator through
 * updatePull. On release, a pull of at least 64 dp shows a spinner and runs refresh, and
 * refreshing blocks new pulls until finish is called. A shorter pull springs back through
 * resetPull.
 */
package com.fenberen.mobile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

// Wraps a scroller so a pull from its top can trigger a refresh.
final class PullRefreshLayout extends FrameLayout {
	final float density = getResources().getDisplayMetrics().density;
	final int slop;
	final ScrollView scroll;
	final FrameLayout indicator;
	final Icons arrow;
	final ProgressBar progress;
	/**
	 * Called when a pull triggers; if null, the refresh ends at once. Otherwise it must lead to
	 * finish().
	 */
	Runnable refresh;
	boolean refreshing;
	boolean pulling;
	/**
	 * Start point of the current gesture and the offset currently shown.
	 */
	float downY, downX, distance;

	PullRefreshLayout(Context context, ScrollView scrollView) {
		super(context);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
		scroll = scrollView;
		addView(scroll, new LayoutParams(-1, -1));
		indicator = new FrameLayout(context);
		GradientDrawable disc = new GradientDrawable();
		disc.setColor(0xff202023);
		disc.setShape(GradientDrawable.OVAL);
		indicator.setBackground(disc);
		indicator.setElevation(4 * density);
		arrow = new Icons(context, "refresh", 0xffef365f);
		indicator.addView(arrow, new LayoutParams((int) (26 * density), (int) (26 * density), Gravity.CENTER));
		progress = new ProgressBar(context);
		progress.setIndeterminateTintList(ColorStateList.valueOf(0xffef365f));
		indicator.addView(progress, new LayoutParams((int) (26 * density), (int) (26 * density), Gravity.CENTER));
		progress.setVisibility(GONE);
		LayoutParams indicatorParams = new LayoutParams((int) (42 * density), (int) (42 * density), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		indicatorParams.topMargin = (int) (8 * density);
		addView(indicator, indicatorParams);
		indicator.setVisibility(GONE);
		setClipChildren(true);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			pulling = false;
		}
		// A second finger cancels any pull and is never intercepted.
		if (action == MotionEvent.ACTION_POINTER_DOWN) {
			resetPull();
			return false;
		}
		// Only a single-finger move at the top, with no refresh running, can start a pull;
		// otherwise the earlier decision stands.
		if (refreshing || action != MotionEvent.ACTION_MOVE || event.getPointerCount() != 1
				|| scroll.canScrollVertically(-1))
			return pulling;
		float dx = event.getX() - downX, dy = event.getY() - downY;
		// The drag must pass the touch slop and be steeper than horizontal.
		if (dy > slop && dy > Math.abs(dx)) {
			pulling = true;
			updatePull(event.getY());
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events that are not part of a pull are still consumed.
		if (!pulling)
			return true;
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE)
			updatePull(event.getY());
		else if (action == MotionEvent.ACTION_UP) {
			boolean trigger = distance >= 64 * density;
			pulling = false;
			if (trigger) {
				refreshing = true;
				// During a refresh the scroller is held 56 dp down under the spinner.
				scroll.animate().translationY(56 * density).setDuration(120).start();
				indicator.setAlpha(1f);
				arrow.setVisibility(GONE);
				progress.setVisibility(VISIBLE);
				if (refresh != null) refresh.run();
				else finish();
			} else resetPull();
			getParent().requestDisallowInterceptTouchEvent(false);
		} else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
			resetPull();
			getParent().requestDisallowInterceptTouchEvent(false);
		}
		return true;
	}

	void updatePull(float y) {
		// The scroller moves half the finger's drag, capped at 112 dp. At density 2, a 100 px drag
		// gives 50 px; a 300 px drag gives 150 px.
		distance = Math.min(112 * density, Math.max(0f, (y - downY) * 0.5f));
		scroll.setTranslationY(distance);
		indicator.setVisibility(distance > 0 ? VISIBLE : GONE);
		// Rotation is 3 degrees per dp pulled: 32 dp gives 96 degrees. Alpha reaches 1 at 64 dp,
		// the trigger distance.
		arrow.setRotation(distance / density * 3f);
		indicator.setAlpha(Math.min(1f, distance / (64 * density)));
	}

	// While the scroller sits at its top and no refresh runs, a child's request
	// to block interception is ignored so a pull can still start.
	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallow) {
		if (disallow && !scroll.canScrollVertically(-1) && !refreshing)
			return;
		super.requestDisallowInterceptTouchEvent(disallow);
	}

	void resetPull() {
		pulling = false;
		distance = 0f;
		// Cancelling first stops a pending slide to 56 dp from overriding the reset.
		scroll.animate().cancel();
		scroll.setTranslationY(0f);
		indicator.setVisibility(GONE);
	}

	void finish() {
		refreshing = false;
		resetPull();
		progress.setVisibility(GONE);
		arrow.setVisibility(VISIBLE);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Leaving the window drops any refresh state, so a later attach starts clean.
		finish();
		super.onDetachedFromWindow();
	}
}
