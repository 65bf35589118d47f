// Stand-in for the FreeFlow fork's FreeFlowContainer: only the members this app calls. It lays out
// the frames of its grid layout, keeps views (direct children, made by the adapter) for the frames
// in the viewport, scrolls by drag and fling, and keeps item checks for the choice modes.
package com.comcast.freeflow.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Checkable;
import android.widget.OverScroller;

import com.comcast.freeflow.b.d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FreeFlowContainer extends AbsLayoutContainer {

    /** Modal multiple choice: the first check starts the action mode. */
    private static final int CHOICE_MODE_MULTIPLE_MODAL = 3;

    /** The fork's mode: only items of one section (setChoiceModeLocalSectionIndex) can be checked. */
    private static final int CHOICE_MODE_LOCAL_SECTION = 4;

    private static final int TOUCH_MODE_REST = -1;
    private static final int TOUCH_MODE_DOWN = 0;
    private static final int TOUCH_MODE_SCROLL = 3;
    private static final int TOUCH_MODE_FLING = 4;

    /** Touch mode: -1 at rest, 0 finger down, 3 dragging, 4 flinging. */
    public int y = TOUCH_MODE_REST;

    private q adapter;

    private d layout;

    private final com.comcast.freeflow.a.a layoutAnimator = new com.comcast.freeflow.a.a();

    /** Frames in the viewport (and the headers of their sections), each with its view. */
    private Map<Object, m> frames = new LinkedHashMap<>();

    /** Views taken off screen, by the view type the adapter gave them. */
    private final Map<Class, List<View>> recycledViews = new HashMap<>();

    private int viewportTop = 0;

    /** Set by e(): the next layout rebinds every view. */
    private boolean dataChanged = false;

    private final List<i> scrollListeners = new ArrayList<>();

    private final List<l> eventListeners = new ArrayList<>();

    private int choiceMode = 0;

    private int choiceModeLocalSectionIndex = -1;

    /** Checked positions, by section then position (header first). */
    private final TreeMap<Long, n> checkedItems = new TreeMap<>();

    private g multiChoiceModeListener;

    private ActionMode choiceActionMode;

    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final OverScroller scroller;
    private VelocityTracker velocityTracker;
    private float downY;
    private float lastY;
    private float interceptDownY;
    private m touchedFrame;
    private boolean longPressed;

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                scrollViewportTo(scroller.getCurrY());
                postOnAnimation(this);
            } else {
                y = TOUCH_MODE_REST;
                reportScroll();
            }
        }
    };

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // A long press on a photo starts the modal choice with that photo checked.
            if (y == TOUCH_MODE_DOWN && touchedFrame != null && !touchedFrame.d
                    && choiceMode == CHOICE_MODE_MULTIPLE_MODAL && choiceActionMode == null) {
                longPressed = true;
                setItemChecked(touchedFrame.b, touchedFrame.a, true);
            }
        }
    };

    public FreeFlowContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(context);
    }

    // ---- adapter, layout, listeners

    public void setAdapter(q adapter) {
        this.adapter = adapter;
        n();
    }

    public q getAdapter() {
        return adapter;
    }

    public void setLayout(d layout) {
        d oldLayout = this.layout;
        this.layout = layout;
        for (l listener : new ArrayList<>(eventListeners)) {
            listener.a(oldLayout, layout);
        }
        b(false);
    }

    public com.comcast.freeflow.b.a getLayout() {
        return layout;
    }

    public com.comcast.freeflow.a.a getLayoutAnimator() {
        return layoutAnimator;
    }

    /** Adds a scroll listener. */
    public void a(i listener) {
        scrollListeners.add(listener);
    }

    /** Adds a layout event listener. */
    public void a(l listener) {
        eventListeners.add(listener);
    }

    public void setMultiChoiceModeListener(g listener) {
        this.multiChoiceModeListener = listener;
    }

    // ---- frames and layout passes

    public Map<Object, m> getFrames() {
        return frames;
    }

    public int getViewportTop() {
        return viewportTop;
    }

    /** The visible frame of (section, position), position -1 being the header; null when not visible. */
    public m a(int section, int position) {
        return frames.get(key(section, position));
    }

    /**
     * Layout pass: the layout re-reads the adapter and recomputes its frames, then the visible frames
     * get their views. With rebind, views kept from the last pass are bound again by the adapter.
     */
    public void b(boolean rebind) {
        if (rebind) {
            dataChanged = false;
        }
        if (layout != null) {
            layout.setAdapter(adapter);
            layout.a();
        }
        viewportTop = clampViewportTop(viewportTop);
        showFrames(rebind);
        for (l listener : new ArrayList<>(eventListeners)) {
            listener.c();
            listener.b();
        }
    }

    /** The adapter's data changed: the next layout rebinds every view. */
    public void e() {
        dataChanged = true;
        requestLayout();
    }

    /** Lays out again now, rebinding every view. */
    public void d() {
        b(true);
    }

    /** Refresh while data is still arriving: lays out again now, rebinding every view. */
    public void h() {
        b(true);
    }

    /** The data was replaced: drops every view and lays out again from scratch. */
    public void n() {
        removeAllViewsInLayout();
        frames = new LinkedHashMap<>();
        recycledViews.clear();
        b(true);
        invalidate();
    }

    /** Scrolls to the top. */
    public void f() {
        j();
        scrollViewportTo(0);
    }

    /** Stops a fling or an animated scroll. */
    public void j() {
        scroller.forceFinished(true);
        removeCallbacks(scrollRunnable);
        if (y == TOUCH_MODE_FLING) {
            y = TOUCH_MODE_REST;
            reportScroll();
        }
    }

    /**
     * Scrolls to the frame of (section, position). With onlyIfHidden, a fully visible frame stays
     * where it is and a frame below the viewport is brought up to its bottom edge; otherwise the
     * frame goes to the viewport top.
     */
    public void a(int section, int position, boolean animate, boolean onlyIfHidden) {
        m frame = null;
        for (m candidate : layout.getItems()) {
            if (candidate.b == section && candidate.a == position) {
                frame = candidate;
                break;
            }
        }
        if (frame == null) {
            return;
        }
        int viewportBottom = viewportTop + getHeight();
        int target = frame.e.top;
        if (onlyIfHidden) {
            if (frame.e.top >= viewportTop && frame.e.bottom <= viewportBottom) {
                return;
            }
            if (frame.e.bottom > viewportBottom) {
                target = frame.e.bottom - getHeight();
            }
        }
        j();
        if (animate) {
            scroller.startScroll(0, viewportTop, 0, clampViewportTop(target) - viewportTop);
            postOnAnimation(scrollRunnable);
        } else {
            scrollViewportTo(target);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || dataChanged) {
            b(dataChanged);
        } else {
            for (m frame : frames.values()) {
                layoutFrameView(frame);
            }
        }
        for (l listener : new ArrayList<>(eventListeners)) {
            listener.a(changed);
        }
    }

    private static Long key(int section, int position) {
        return ((long) section << 32) + (position + 1);
    }

    private int clampViewportTop(int top) {
        int contentHeight = layout == null ? 0 : layout.getContentHeight();
        return Math.max(0, Math.min(top, contentHeight - getHeight()));
    }

    /**
     * Picks the frames crossing the viewport, plus the header of every section shown (so a section's
     * header exists while its items are on screen), gives them views and places them.
     */
    private void showFrames(boolean rebind) {
        Map<Object, m> oldFrames = frames;
        Map<Object, m> shown = new LinkedHashMap<>();
        if (layout != null && adapter != null) {
            int viewportBottom = viewportTop + getHeight();
            List<m> all = layout.getItems();
            Set<Integer> sectionsShown = new HashSet<>();
            for (m frame : all) {
                if (frame.e.bottom > viewportTop && frame.e.top < viewportBottom) {
                    sectionsShown.add(frame.b);
                }
            }
            for (m frame : all) {
                if ((frame.e.bottom > viewportTop && frame.e.top < viewportBottom)
                        || (frame.d && sectionsShown.contains(frame.b))) {
                    shown.put(key(frame.b, frame.a), frame);
                }
            }
        }

        Map<View, Boolean> viewsInUse = new IdentityHashMap<>();
        for (Map.Entry<Object, m> entry : shown.entrySet()) {
            m frame = entry.getValue();
            m previous = oldFrames.get(entry.getKey());
            Class type = adapter.a(frame);
            if (previous != null && previous.f != null && adapter.a(previous) == type) {
                frame.f = rebind ? bind(frame, previous.f) : previous.f;
            } else {
                List<View> pool = recycledViews.get(type);
                frame.f = bind(frame, pool == null || pool.isEmpty() ? null : pool.remove(pool.size() - 1));
            }
            viewsInUse.put(frame.f, Boolean.TRUE);
            if (frame.f.getParent() == null) {
                LayoutParams params = frame.f.getLayoutParams();
                addViewInLayout(frame.f, -1, params != null ? params : generateDefaultLayoutParams(), true);
            }
            if (frame.f instanceof Checkable) {
                ((Checkable) frame.f).setChecked(c(frame.b, frame.a));
            }
            layoutFrameView(frame);
        }
        for (m old : oldFrames.values()) {
            if (old.f != null && !viewsInUse.containsKey(old.f) && old.f.getParent() == this) {
                removeViewInLayout(old.f);
                Class type = adapter.a(old);
                List<View> pool = recycledViews.get(type);
                if (pool == null) {
                    pool = new ArrayList<>();
                    recycledViews.put(type, pool);
                }
                pool.add(old.f);
            }
        }
        frames = shown;
        invalidate();
    }

    private View bind(m frame, View convertView) {
        return frame.d ? adapter.a(frame.b, convertView, this) : adapter.a(frame.b, frame.a, convertView, this);
    }

    /** Sizes the view to its frame and places it at the frame, less the viewport top. */
    private void layoutFrameView(m frame) {
        View view = frame.f;
        int width = frame.e.width();
        int height = frame.e.height();
        if (view.isLayoutRequested() || view.getMeasuredWidth() != width || view.getMeasuredHeight() != height) {
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        view.layout(frame.e.left, frame.e.top - viewportTop, frame.e.right, frame.e.bottom - viewportTop);
    }

    private void scrollViewportTo(int top) {
        int clamped = clampViewportTop(top);
        if (clamped == viewportTop) {
            return;
        }
        viewportTop = clamped;
        showFrames(false);
        reportScroll();
    }

    private void reportScroll() {
        for (i listener : new ArrayList<>(scrollListeners)) {
            listener.a(this);
        }
    }

    // ---- touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                interceptDownY = event.getY();
                // A touch during a fling stops it and is not given to the child.
                return y == TOUCH_MODE_FLING;
            case MotionEvent.ACTION_MOVE:
                return Math.abs(event.getY() - interceptDownY) > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                boolean wasFlinging = y == TOUCH_MODE_FLING;
                j();
                downY = event.getY();
                lastY = downY;
                longPressed = false;
                touchedFrame = wasFlinging ? null : frameAt(event.getX(), event.getY());
                y = wasFlinging ? TOUCH_MODE_SCROLL : TOUCH_MODE_DOWN;
                if (touchedFrame != null) {
                    postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // A move with no down before it (after an intercept) starts dragging from here.
                if (y != TOUCH_MODE_SCROLL && (y != TOUCH_MODE_DOWN || Math.abs(event.getY() - downY) > touchSlop)) {
                    removeCallbacks(longPressRunnable);
                    y = TOUCH_MODE_SCROLL;
                    lastY = event.getY();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (y == TOUCH_MODE_SCROLL) {
                    int delta = (int) (lastY - event.getY());
                    if (delta != 0) {
                        lastY -= delta;
                        scrollViewportTo(viewportTop + delta);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                removeCallbacks(longPressRunnable);
                if (y == TOUCH_MODE_DOWN) {
                    y = TOUCH_MODE_REST;
                    if (!longPressed && touchedFrame != null) {
                        tap(touchedFrame);
                    }
                } else if (y == TOUCH_MODE_SCROLL) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    float velocity = velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        y = TOUCH_MODE_FLING;
                        scroller.fling(0, viewportTop, 0, (int) -velocity, 0, 0, 0, clampViewportTop(Integer.MAX_VALUE));
                        postOnAnimation(scrollRunnable);
                    } else {
                        y = TOUCH_MODE_REST;
                        reportScroll();
                    }
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                removeCallbacks(longPressRunnable);
                if (y != TOUCH_MODE_FLING && y != TOUCH_MODE_REST) {
                    y = TOUCH_MODE_REST;
                    reportScroll();
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            }
        }
        return true;
    }

    private m frameAt(float x, float yInView) {
        int contentX = (int) x;
        int contentY = (int) yInView + viewportTop;
        for (m frame : frames.values()) {
            if (frame.e.contains(contentX, contentY)) {
                return frame;
            }
        }
        return null;
    }

    /** While choosing, a tap toggles the check; otherwise it goes to the item click listener. */
    private void tap(m frame) {
        boolean choosing = (choiceMode == CHOICE_MODE_MULTIPLE_MODAL && choiceActionMode != null)
                || (choiceMode == CHOICE_MODE_LOCAL_SECTION && frame.b == choiceModeLocalSectionIndex && !frame.d);
        if (choosing) {
            boolean checked = !c(frame.b, frame.a);
            setItemChecked(frame.b, frame.a, checked);
            // Unchecking the last photo ends the action mode.
            if (!checked && choiceActionMode != null && checkedItems.isEmpty()) {
                choiceActionMode.finish();
            }
        } else if (onItemClickListener != null) {
            onItemClickListener.a(this, frame);
        }
    }

    // ---- choice

    /** Ends any action mode, clears the checks and switches the choice mode. */
    public void setChoiceMode(int choiceMode) {
        if (choiceActionMode != null) {
            choiceActionMode.finish();
            choiceActionMode = null;
        }
        k();
        this.choiceMode = choiceMode;
    }

    public void setChoiceModeLocalSectionIndex(int section) {
        this.choiceModeLocalSectionIndex = section;
    }

    /**
     * Checks or unchecks (section, position), position -1 being the header. In the modal mode the
     * first check starts the action mode and every change is reported to the listener; in the local
     * section mode only that section's positions take a check.
     */
    public void setItemChecked(int section, int position, boolean value) {
        if (choiceMode != CHOICE_MODE_MULTIPLE_MODAL && choiceMode != CHOICE_MODE_LOCAL_SECTION) {
            return;
        }
        if (choiceMode == CHOICE_MODE_LOCAL_SECTION && section != choiceModeLocalSectionIndex) {
            return;
        }
        if (value && choiceMode == CHOICE_MODE_MULTIPLE_MODAL && choiceActionMode == null && multiChoiceModeListener != null) {
            choiceActionMode = startActionMode(new ChoiceModeCallback());
        }
        Long key = key(section, position);
        if (value) {
            checkedItems.put(key, new n(section, position));
        } else {
            checkedItems.remove(key);
        }
        m frame = frames.get(key);
        if (frame != null && frame.f instanceof Checkable) {
            ((Checkable) frame.f).setChecked(value);
        }
        if (choiceMode == CHOICE_MODE_MULTIPLE_MODAL && choiceActionMode != null) {
            multiChoiceModeListener.a(choiceActionMode, section, position, adapter.a(section, position), value);
        }
    }

    /** Whether (section, position) is checked. */
    public boolean c(int section, int position) {
        return checkedItems.containsKey(key(section, position));
    }

    public int getCheckedItemCount() {
        return checkedItems.size();
    }

    public ArrayList<n> getCheckedItemPositions() {
        return new ArrayList<>(checkedItems.values());
    }

    /** Clears every check. */
    public void k() {
        checkedItems.clear();
        for (m frame : frames.values()) {
            if (frame.f instanceof Checkable) {
                ((Checkable) frame.f).setChecked(false);
            }
        }
    }

    /** Passes the action mode to the listener; when the mode ends, the checks are cleared. */
    private class ChoiceModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return multiChoiceModeListener.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return multiChoiceModeListener.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return multiChoiceModeListener.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            multiChoiceModeListener.onDestroyActionMode(mode);
            choiceActionMode = null;
            k();
        }
    }
}
