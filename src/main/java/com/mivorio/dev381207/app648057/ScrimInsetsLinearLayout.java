/*
 * Draws a drawable into the system-window inset margins around a LinearLayout's children.
 * fitSystemWindows saves the insets and enables drawing only if a drawable was configured. draw
 * then paints the four edge strips after the children are drawn. Styling comes from the
 * ScrimInsetsFrameLayout styleable, whose first attribute supplies the drawable.
 */
package com.mivorio.dev381207.app648057;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
  private Drawable statusBarBackground;
  private Rect lastInsets;
  private Rect scrimRect = new Rect();
  private InsetsCallback insetsCallback;

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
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
    // No drawing is needed until fitSystemWindows has supplied insets, so the view starts with
    // drawing disabled.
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
      // The canvas is translated by the scroll offset, so the strips follow the visible edges
      // rather than the scrolled content.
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
    // A copy is stored, so later edits to the passed Rect cannot change what draw uses. Returning
    // true marks the insets as consumed, so they are not passed on to children.
    lastInsets = new Rect(insets);
    setWillNotDraw(statusBarBackground == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Making this view the drawable's callback while attached lets the drawable ask for redraws;
    // the callback is cleared on detach to release the view.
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
