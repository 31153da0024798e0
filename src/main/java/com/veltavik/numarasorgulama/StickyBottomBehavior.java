package com.veltavik.numarasorgulama;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

/** Keeps the child stuck to the anchor view, or to the bottom of the layout, while scrolling. */
public class StickyBottomBehavior extends CoordinatorLayout.Behavior {

  private Integer margin;
  private int anchorViewId;

  /** Used by app:layout_behavior; the anchor and the side margin come from app:anchorViewId and app:stickyMargin. */
  public StickyBottomBehavior(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StickyBottomBehavior);
    anchorViewId = a.getResourceId(R.styleable.StickyBottomBehavior_anchorViewId, View.NO_ID);
    margin = a.getDimensionPixelSize(R.styleable.StickyBottomBehavior_stickyMargin, 0);
    a.recycle();
  }

  @Override
  public void onNestedPreScroll(
      CoordinatorLayout coordinatorLayout,
      View child,
      View target,
      int dx,
      int dy,
      int[] consumed,
      int type) {
    super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);

    // The anchor is looked up on every pre-scroll, so the child tracks its current position.
    final View anchorView = coordinatorLayout.findViewById(anchorViewId);
    final int[] location = new int[2];
    final int[] parentLocation = new int[2];
    anchorView.getLocationInWindow(location);
    coordinatorLayout.getLocationInWindow(parentLocation);
    location[1] -= parentLocation[1];
    final int maxTop = coordinatorLayout.getHeight();
    // The child follows the anchor's Y within the layout but never past its bottom. Example:
    // bottom 1000, child height 100, anchor at 950 gives y 900.
    child.setY(Math.min(location[1], maxTop - child.getHeight()));

    // Side margins shrink to the gap left below the child, floored at 0. Example: bottom 1000,
    // anchor 850, height 100 gives a gap of 50, so margins are at most 50.
    final int maxMargin = Math.max(maxTop - location[1] - child.getHeight(), 0);
    final ViewGroup.MarginLayoutParams layoutParams =
        (ViewGroup.MarginLayoutParams) child.getLayoutParams();
    layoutParams.leftMargin = Math.min(maxMargin, margin);
    layoutParams.rightMargin = Math.min(maxMargin, margin);
    child.setLayoutParams(layoutParams);
  }

  @Override
  public boolean onStartNestedScroll(
      CoordinatorLayout coordinatorLayout,
      View child,
      View directTargetChild,
      View target,
      int axes,
      int type) {
    // Only vertical nested scrolls are accepted, so horizontal scrolling never reaches
    // onNestedPreScroll.
    return axes == ViewCompat.SCROLL_AXIS_VERTICAL;
  }
}
