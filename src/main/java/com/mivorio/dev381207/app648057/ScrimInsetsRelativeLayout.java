/*
 * Fills the system-window inset margins of a RelativeLayout with a drawable, painted after the
 * children. fitSystemWindows keeps a copy of the insets and switches drawing on only when a
 * drawable was configured. draw uses those insets to place four edge strips. Attributes are read
 * from the ScrimInsetsFrameLayout styleable, whose first entry is the drawable.
 */
package com.mivorio.dev381207.app648057;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
  private Drawable statusBarBackground;
  private Rect lastInsets;
  private Rect scrimRect = new Rect();
  private InsetsCallback insetsCallback;

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs, defStyle);
  }

  private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    final TypedArray array = context.obtainStyledAttributes(attrs,
        R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

    if (array == null) {
      return;
    }
    statusBarBackground = array.getDrawable(0);
    array.recycle();
    // Drawing is disabled at first because the strips depend on insets that only fitSystemWindows
    // provides.
    setWillNotDraw(true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();

    if (lastInsets != null && statusBarBackground != null) {
      final int sc = canvas.save();
      // Translating by the scroll position pins the strips to the visible edges of the view even
      // when its content is scrolled.
      canvas.translate(getScrollX(), getScrollY());

      // Top
      scrimRect.set(0, 0, width, lastInsets.top);
      statusBarBackground.setBounds(scrimRect);
      statusBarBackground.draw(canvas);

      // Bottom
      scrimRect.set(0, height - lastInsets.bottom, width, height);
      statusBarBackground.setBounds(scrimRect);
      statusBarBackground.draw(canvas);

      // Left
      scrimRect.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
      statusBarBackground.setBounds(scrimRect);
      statusBarBackground.draw(canvas);

      // Right
      scrimRect.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
      statusBarBackground.setBounds(scrimRect);
      statusBarBackground.draw(canvas);

      canvas.restoreToCount(sc);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // A copy is kept, so changes to the passed Rect do not leak into later draws. Returning true
    // consumes the insets, so children do not receive them.
    lastInsets = new Rect(insets);
    setWillNotDraw(statusBarBackground == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Registered as the drawable's callback only while attached, so the drawable can trigger
    // redraws; on detach the callback is cleared.
    if (statusBarBackground != null) statusBarBackground.setCallback(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (statusBarBackground != null) statusBarBackground.setCallback(null);
  }

  public void setOnInsetsCallback(InsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }

  public interface InsetsCallback {
  }
}
