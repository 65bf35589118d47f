package ixnofen.camera.photo.gallery.grid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns horizontal drags on a cell of the container into swipe callbacks and snaps the cell back
 * on release; multi-pointer and scale gestures instead cancel the container's own touch handling.
 */
public class GridTouchListener implements View.OnTouchListener {

  /**
   * Optional. When set, every event goes to it first, and while a scale gesture is in progress the
   * swipe handling is skipped.
   */
  public ScaleGestureDetector gestureDetector;

  // Cached ViewConfiguration and system-wide constant values
  private int touchSlop;
  private int minVelocity;
  private int maxVelocity;
  public long animationDuration;

  // Fixed properties
  ViewGroup container;
  SelectionFilter callbacks;
  /**
   * A value below 2 means the container is not yet measured, so onTouch keeps rereading the width
   * until a real one is seen.
   */
  private int viewWidth = 1; // Replaced by the container width once it has been measured
  private int swipeViewId;
  private SwipeListener listener;

  // Transient properties
  private View swipeView;
  private View downView;
  private float downRawX;
  private float downRawY;
  private int position;
  private VelocityTracker velocityTracker;
  private boolean swiping;
  private boolean locked;

  // In case the user dismisses two or more cells in quick succession the first pending dismissal
  // may not have finished collapsing yet. For this cases we also store the dismissals that didn't
  // finish yet (completing or resuming them at the same time).
  List<PendingDismissal> pending = new ArrayList<>();

  // Number of collapse animations that are still running.
  int pendingCount = 0;

  /**
   * swipeViewId is looked up inside the touched cell. A cell without a view of that id never
   * starts a swipe.
   */
  public GridTouchListener(ViewGroup container, int swipeViewId, SelectionFilter callbacks) {
    // Get the relevant values that were measured during the initialization of the views
    ViewConfiguration vc = ViewConfiguration.get(container.getContext());
    touchSlop = vc.getScaledTouchSlop();
    minVelocity = vc.getScaledMinimumFlingVelocity() * 100;
    maxVelocity = vc.getScaledMaximumFlingVelocity();
    // The platform short animation time is shared by the snap-back, slide-out and collapse
    // animations.
    animationDuration = container.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    this.container = container;
    this.callbacks = callbacks;
    this.swipeViewId = swipeViewId;
  }

  /**
   * Sets the <code>SwipeListener</code>, the callback that will be used when the user performs a
   * swipe action.
   *
   * @param listener The listener to send the events to.
   */
  public void setListener(SwipeListener listener) {
    this.listener = listener;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {

    boolean handled = false;
    if (gestureDetector != null) {
      gestureDetector.onTouchEvent(event);
    }

    if (event.getPointerCount() > 1) {
      container.requestDisallowInterceptTouchEvent(true);
      // Cancel the container's own touch handling while several pointers are down
      switch(event.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
          // The copy keeps the coordinates but carries a cancel action, so the container drops any
          // pressed state or scroll it began. It comes from the MotionEvent pool and is recycled
          // right after use.
          MotionEvent copy = MotionEvent.obtain(event);
          copy.setAction((event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT) |
            MotionEvent.ACTION_CANCEL);
          container.onTouchEvent(copy);
          copy.recycle();
          break;
      }
      handled = true;
    } else if (gestureDetector != null && gestureDetector.isInProgress()) {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
          MotionEvent copy = MotionEvent.obtain(event);
          copy.setAction((event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT) |
            MotionEvent.ACTION_CANCEL);
          container.onTouchEvent(copy);
          copy.recycle();
          break;
      }
      handled = true;
    } else {
      // It is possible that until this event the view didn't have been measured yet
      if (viewWidth < 2) viewWidth = container.getWidth();

      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {
          if (locked) return false;

          Rect rect = new Rect();
          int childCount = container.getChildCount();
          int x = (int) event.getX();
          int y = (int) event.getY();
          downView = null;
          int highestZIndex = -1;
          // Hit test in container coordinates. Where cells overlap, the one with the highest child
          // index wins, since it is drawn last and so sits on top.
          for (int i = 0; i < childCount; ++i) {
            View child = container.getChildAt(i);
            rect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());

            if (rect.contains(x, y)) {
              int zIndex = container.indexOfChild(child);
              if (zIndex > highestZIndex) {
                highestZIndex = zIndex;
                this.downView = child;
              }
            }
          }
          if (this.downView != null) {
            this.swipeView = this.downView.findViewById(swipeViewId);
          }
          // Tracking starts only for a cell with a swipe view. Otherwise velocityTracker stays
          // null and later UP, MOVE and CANCEL events are ignored.
          if (swipeView != null) {
            downRawX = event.getRawX();
            downRawY = event.getRawY();
            velocityTracker = VelocityTracker.obtain();
            velocityTracker.addMovement(event);
          }
          // The down event is still forwarded to the touched view so it can show its pressed state
          // and receive clicks.
          v.onTouchEvent(event);
          handled = true;
        }
        break;

        case MotionEvent.ACTION_UP: {
          if (velocityTracker == null)
            break;

          // The veto is asked again on release. When it refuses, tracking ends and the event is
          // reported as unhandled.
          if (!callbacks.canDismiss(position, downView)) {
            velocityTracker.recycle();
            velocityTracker = null;
            swiping = false;
            return false;
          }

          float originalDeltaX = event.getRawX() - downRawX;
          float originalDeltaY = event.getRawY() - downRawY;
          boolean wasSwiping = swiping;

          velocityTracker.addMovement(event);
          // A unit of 1000 gives velocities in pixels per second.
          velocityTracker.computeCurrentVelocity(1000);
          float absVelocityX = Math.abs(velocityTracker.getXVelocity());
          float absVelocityY = Math.abs(velocityTracker.getYVelocity());

          // Snap the swipe view back to X:0
          swipeView.animate().translationX(0).alpha(1)
            .setDuration(animationDuration).setListener(null);

          velocityTracker.recycle();
          velocityTracker = null;
          downRawX = 0.f;
          downRawY = 0.f;
          swipeView = null;
          position = ListView.INVALID_POSITION;
          swiping = false;
          // The listener gets the total horizontal travel since the down event, while the swipe
          // view is already animating back; a gesture that never became a swipe (a scroll) is
          // not reported.
          if (wasSwiping) {
            notifySwipe(downView, event, position, originalDeltaX, originalDeltaX > 0);
          }
        }
        break;

        case MotionEvent.ACTION_CANCEL: {
          if (velocityTracker == null) {
            break;
          }

          if (swipeView != null) {
            // Snap the swipe view back to X:0
            swipeView.animate().translationX(0).alpha(1)
              .setDuration(animationDuration).setListener(null);
          }
          velocityTracker.recycle();
          velocityTracker = null;
          downRawX = 0.f;
          downRawY = 0.f;
          swipeView = null;
          position = ListView.INVALID_POSITION;
          swiping = false;
        }
        break;

        case MotionEvent.ACTION_MOVE: {
          if (velocityTracker == null || locked) {
            break;
          }

          if (!callbacks.canDismiss(position, downView)) {
            return false;
          }
          velocityTracker.addMovement(event);
          float deltaX = event.getRawX() - downRawX;
          float deltaY = event.getRawY() - downRawY;
          // A swipe starts only after more than touchSlop pixels of horizontal travel while
          // vertical travel stays under touchSlop. With a slop of 8, dx 12 and dy 5 starts it, but
          // dy 9 does not and leaves the gesture to the container.
          if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < touchSlop) {
            swiping = true;
            // Rebasing the vertical origin makes the next check measure drift from this event, so
            // the cancel below is sent again on each move that stays horizontal.
            downRawY = event.getRawY();
            // Keeps the parent from taking over the gesture, for example to scroll, once a swipe
            // has begun.
            container.requestDisallowInterceptTouchEvent(true);

            // Cancel the container's touch (un-highlighting the item)
            MotionEvent copy = MotionEvent.obtain(event);
            copy.setAction((event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT) |
              MotionEvent.ACTION_CANCEL);
            container.onTouchEvent(copy);
            copy.recycle();
          }

          if (swiping) {
            // The translation follows the finger directly, with no clamping to the container
            // width.
            swipeView.setTranslationX(deltaX);
            notifySwipe(downView, event, position, deltaX, deltaX > 0);
            handled = true;
          }
        }
        break;
      }
    }
    return handled;
  }

  /**
   * Notifies the listener of a potential swipe action
   * @param view The view swiped
   * @param event The motion event that originated the swipe
   * @param position The position of the view in the collection
   * @param delta The delta in pixels between motion event's start and end
   * @param toRight Whether the swipe was to the right
   */
  private void notifySwipe(View view, MotionEvent event, int position, float delta, boolean toRight) {
    if (listener != null) {
      // The percentage is taken against the current container width. A delta of -150 on a width of
      // 600 gives 25; the direction is carried only by toRight.
      listener.onSwipe(container, view, event, delta, Math.abs(delta / container.getWidth() * 100.f), toRight);
    }
  }

  /**
   * Slides the given view out of the container and fades it, then collapses it.
   *
   * @param view     The view to animate.
   * @param position The position of the view in the collection.
   * @param toRight  Whether the view slides out to the right.
   */
  private void animateDismiss(View view, final int position, boolean toRight) {
    // Each dismissal is counted before it starts. The collected positions reach onDismiss only
    // when the count drops back to zero.
    ++pendingCount;
    if (view == null) {
      // If the view was not found, notify owner the corresponding dismissal has happened.
      callbacks.onDismiss(container, new int[] {position});
    } else {
      // Move the whole view out by the container width
      view.animate()
        .translationX(toRight ? viewWidth : -viewWidth)
        .alpha(0)
        .setDuration(animationDuration)
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
             // The height collapse runs only after the slide-out has finished.
             collapseView(view, position);
          }
        });
    }
  }

  /**
   * Grid view items are dummy-dismissed by animating and then collapsing one on top of another.
   *  This method is the one performing the latest step, animating the collapse of the view's
   *  height to one pixel.
   * @param view The view to dummy-collapse.
   * @param position The position of the view in the collection.
   */
  final void collapseView(final View view, final int position) {
    // Animation to collapse the height of the view
    final ViewGroup.LayoutParams lp = view.getLayoutParams();
    // The height the collapse starts from; each pending cell gets its own layout height back once
    // all collapses end.
    final int origHeight = view.getHeight();
    // Shrinks from the current height to 1 pixel over the same duration. Each update writes the
    // animated height into the layout params.
    ValueAnimator chgHeight = ValueAnimator.ofInt(origHeight, 1).setDuration(animationDuration);
    chgHeight.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // Perform the dismiss callbacks for pending items
        --pendingCount;
        // Only the last running collapse reports, so cells dismissed in quick succession reach
        // onDismiss together in one array.
        if (pendingCount == 0) {
          // This is sorted descending on position, so when the callback iterates through the items
          // and performs the dismissals, the positions in the collection match the current status
          // while moving upwards.
          Collections.sort(pending);

          // Notify the callback so it can perform its own dismissal logic
          int[] positions = new int[pending.size()];
          // Copies in sorted order, so the array is descending. Dismissing positions 2, 7 and 4
          // gives {7, 4, 2}.
          for (int i = pending.size() - 1; i >= 0; --i) {
            positions[i] = pending.get(i).position;
          }

          callbacks.onDismiss(container, positions);

          // Reset the alpha and translation X of all dismissed views. This is necessary because
          // after the swipe and dummy-dismissal, the alpha value is 0. Also, after the dummy-collapse
          // animation, the height is set to 1, therefore we need to restore all those values.
          for (PendingDismissal pendingDismissal : pending) {
            pendingDismissal.view.setAlpha(1f);
            pendingDismissal.view.setTranslationX(0);
            ViewGroup.LayoutParams lp = pendingDismissal.view.getLayoutParams();
            lp.height = pendingDismissal.height;
            pendingDismissal.view.setLayoutParams(lp);
          }
          // Cleared so the next batch of dismissals starts empty.
          pending.clear();
        }

      }
    });

    chgHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        lp.height = (Integer) valueAnimator.getAnimatedValue();
        view.setLayoutParams(lp);
      }
    });

    // Added before start, so the entry exists by the time the end listener runs.
    pending.add(new PendingDismissal(position, view));
    chgHeight.start();
  }

  /* Structure storing information about a pending dismissal */
  class PendingDismissal implements Comparable {
    public int position;
    public View view;
    public int height;

    @Override
    public int compareTo(Object o) {
      // Sort by descending position
      return comparePosition((PendingDismissal) o);
    }

    public PendingDismissal(int position, View view) {
      this.position = position;
      this.view = view;
      this.height = view.getLayoutParams().height;
    }

    /**
     * Positive when the other position is higher, so higher positions sort first.
     */
    public int comparePosition(PendingDismissal pd) {
      return pd.position - this.position;
    }
  }
}
