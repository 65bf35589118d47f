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

import com.comcast.freeflow.animations.DefaultLayoutAnimator;
import com.comcast.freeflow.layouts.FreeFlowLayout;
import com.comcast.freeflow.layouts.VGridLayout;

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
    public static final int CHOICE_MODE_MULTIPLE_MODAL = 3;

    /** The fork's mode: only items of one section (setChoiceModeLocalSectionIndex) can be checked. */
    public static final int CHOICE_MODE_LOCAL_SECTION = 4;

    public static final int TOUCH_MODE_REST = -1;
    public static final int TOUCH_MODE_DOWN = 0;
    public static final int TOUCH_MODE_SCROLL = 3;
    public static final int TOUCH_MODE_FLING = 4;

    /** Touch mode: -1 at rest, 0 finger down, 3 dragging, 4 flinging. */
    public int touchMode = TOUCH_MODE_REST;

    private SectionedAdapter adapter;

    private VGridLayout layout;

    private final DefaultLayoutAnimator layoutAnimator = new DefaultLayoutAnimator();

    /** Frames in the viewport (and the headers of their sections), each with its view. */
    private Map<Object, FreeFlowItem> frames = new LinkedHashMap<>();

    /** Views taken off screen, by the view type the adapter gave them. */
    private final Map<Class, List<View>> recycledViews = new HashMap<>();

    /**
     * Only vertical scrolling is kept. FreeFlow's container also keeps a horizontal viewport
     * offset and can scroll both ways when the layout allows.
     */
    private int viewportTop = 0;

    /** Set by notifyDataSetChanged(): the next layout rebinds every view. */
    private boolean dataChanged = false;

    private final List<OnScrollListener> scrollListeners = new ArrayList<>();

    private final List<FreeFlowEventListener> eventListeners = new ArrayList<>();

    private int choiceMode = 0;

    private int choiceModeLocalSectionIndex = -1;

    /** Checked positions, by section then position (header first). */
    private final TreeMap<Long, IndexPath> checkedItems = new TreeMap<>();

    private MultiChoiceModeListener multiChoiceModeListener;

    private ActionMode choiceActionMode;

    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final OverScroller scroller;
    private VelocityTracker velocityTracker;
    private float downY;
    private float lastY;
    private float interceptDownY;
    private FreeFlowItem touchedFrame;
    private boolean longPressed;

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                scrollViewportTo(scroller.getCurrY());
                postOnAnimation(this);
            } else {
                touchMode = TOUCH_MODE_REST;
                reportScroll();
            }
        }
    };

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // A long press on a photo starts the modal choice with that photo checked.
            if (touchMode == TOUCH_MODE_DOWN && touchedFrame != null && !touchedFrame.isHeader
                    && choiceMode == CHOICE_MODE_MULTIPLE_MODAL && choiceActionMode == null) {
                longPressed = true;
                setItemChecked(touchedFrame.itemSection, touchedFrame.itemIndex, true);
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

    public void setAdapter(SectionedAdapter adapter) {
        this.adapter = adapter;
        dataInvalidated();
    }

    public SectionedAdapter getAdapter() {
        return adapter;
    }

    public void setLayout(VGridLayout layout) {
        VGridLayout oldLayout = this.layout;
        this.layout = layout;
        for (FreeFlowEventListener listener : new ArrayList<>(eventListeners)) {
            listener.onLayoutChanging(oldLayout, layout);
        }
        computeLayout(false);
    }

    public FreeFlowLayout getLayout() {
        return layout;
    }

    public DefaultLayoutAnimator getLayoutAnimator() {
        return layoutAnimator;
    }

    /** Adds a scroll listener. */
    public void addScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    /** Adds a layout event listener. */
    public void addFreeFlowEventListener(FreeFlowEventListener listener) {
        eventListeners.add(listener);
    }

    public void setMultiChoiceModeListener(MultiChoiceModeListener listener) {
        this.multiChoiceModeListener = listener;
    }

    // ---- frames and layout passes

    public Map<Object, FreeFlowItem> getFrames() {
        return frames;
    }

    public int getViewportTop() {
        return viewportTop;
    }

    /** The visible frame of (section, position), position -1 being the header; null when not visible. */
    public FreeFlowItem getVisibleItem(int section, int position) {
        return frames.get(key(section, position));
    }

    /**
     * Layout pass: the layout re-reads the adapter and recomputes its frames, then the visible frames
     * get their views. With rebind, views kept from the last pass are bound again by the adapter.
     */
    public void computeLayout(boolean rebind) {
        if (rebind) {
            dataChanged = false;
        }
        if (layout != null) {
            layout.setAdapter(adapter);
            layout.prepareLayout();
        }
        viewportTop = clampViewportTop(viewportTop);
        showFrames(rebind);
        // Nothing is animated here, so both calls come at once. FreeFlow reports
        // animationsComplete only after its layout animator has run.
        for (FreeFlowEventListener listener : new ArrayList<>(eventListeners)) {
            listener.layoutComputed();
            listener.animationsComplete();
        }
    }

    /** The adapter's data changed: the next layout rebinds every view. */
    public void notifyDataSetChanged() {
        dataChanged = true;
        requestLayout();
    }

    /** Lays out again now, rebinding every view. */
    public void relayout() {
        computeLayout(true);
    }

    /** Refresh while data is still arriving: lays out again now, rebinding every view. */
    public void refresh() {
        computeLayout(true);
    }

    /** The data was replaced: drops every view and lays out again from scratch. */
    public void dataInvalidated() {
        removeAllViewsInLayout();
        frames = new LinkedHashMap<>();
        recycledViews.clear();
        computeLayout(true);
        invalidate();
    }

    /** Scrolls to the top. */
    public void scrollToTop() {
        stopScroll();
        scrollViewportTo(0);
    }

    /** Stops a fling or an animated scroll. */
    public void stopScroll() {
        scroller.forceFinished(true);
        removeCallbacks(scrollRunnable);
        if (touchMode == TOUCH_MODE_FLING) {
            touchMode = TOUCH_MODE_REST;
            reportScroll();
        }
    }

    /**
     * Scrolls to the frame of (section, position). With onlyIfHidden, a fully visible frame stays
     * where it is and a frame below the viewport is brought up to its bottom edge; otherwise the
     * frame goes to the viewport top.
     */
    public void scrollToItem(int section, int position, boolean animate, boolean onlyIfHidden) {
        FreeFlowItem frame = null;
        for (FreeFlowItem candidate : layout.getItems()) {
            if (candidate.itemSection == section && candidate.itemIndex == position) {
                frame = candidate;
                break;
            }
        }
        if (frame == null) {
            return;
        }
        int viewportBottom = viewportTop + getHeight();
        int target = frame.frame.top;
        if (onlyIfHidden) {
            if (frame.frame.top >= viewportTop && frame.frame.bottom <= viewportBottom) {
                return;
            }
            if (frame.frame.bottom > viewportBottom) {
                target = frame.frame.bottom - getHeight();
            }
        }
        stopScroll();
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
            computeLayout(dataChanged);
        } else {
            for (FreeFlowItem frame : frames.values()) {
                layoutFrameView(frame);
            }
        }
        for (FreeFlowEventListener listener : new ArrayList<>(eventListeners)) {
            listener.layoutComplete(changed);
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
        Map<Object, FreeFlowItem> oldFrames = frames;
        Map<Object, FreeFlowItem> shown = new LinkedHashMap<>();
        if (layout != null && adapter != null) {
            int viewportBottom = viewportTop + getHeight();
            List<FreeFlowItem> all = layout.getItems();
            Set<Integer> sectionsShown = new HashSet<>();
            for (FreeFlowItem frame : all) {
                if (frame.frame.bottom > viewportTop && frame.frame.top < viewportBottom) {
                    sectionsShown.add(frame.itemSection);
                }
            }
            for (FreeFlowItem frame : all) {
                if ((frame.frame.bottom > viewportTop && frame.frame.top < viewportBottom)
                        || (frame.isHeader && sectionsShown.contains(frame.itemSection))) {
                    shown.put(key(frame.itemSection, frame.itemIndex), frame);
                }
            }
        }

        Map<View, Boolean> viewsInUse = new IdentityHashMap<>();
        for (Map.Entry<Object, FreeFlowItem> entry : shown.entrySet()) {
            FreeFlowItem frame = entry.getValue();
            FreeFlowItem previous = oldFrames.get(entry.getKey());
            Class type = adapter.getViewType(frame);
            if (previous != null && previous.view != null && adapter.getViewType(previous) == type) {
                frame.view = rebind ? bind(frame, previous.view) : previous.view;
            } else {
                List<View> pool = recycledViews.get(type);
                frame.view = bind(frame, pool == null || pool.isEmpty() ? null : pool.remove(pool.size() - 1));
            }
            viewsInUse.put(frame.view, Boolean.TRUE);
            if (frame.view.getParent() == null) {
                LayoutParams params = frame.view.getLayoutParams();
                addViewInLayout(frame.view, -1, params != null ? params : generateDefaultLayoutParams(), true);
            }
            if (frame.view instanceof Checkable) {
                ((Checkable) frame.view).setChecked(isChecked(frame.itemSection, frame.itemIndex));
            }
            layoutFrameView(frame);
        }
        for (FreeFlowItem old : oldFrames.values()) {
            if (old.view != null && !viewsInUse.containsKey(old.view) && old.view.getParent() == this) {
                removeViewInLayout(old.view);
                Class type = adapter.getViewType(old);
                List<View> pool = recycledViews.get(type);
                if (pool == null) {
                    pool = new ArrayList<>();
                    recycledViews.put(type, pool);
                }
                pool.add(old.view);
            }
        }
        frames = shown;
        invalidate();
    }

    private View bind(FreeFlowItem frame, View convertView) {
        return frame.isHeader ? adapter.getHeaderViewForSection(frame.itemSection, convertView, this) : adapter.getItemView(frame.itemSection, frame.itemIndex, convertView, this);
    }

    /** Sizes the view to its frame and places it at the frame, less the viewport top. */
    private void layoutFrameView(FreeFlowItem frame) {
        View view = frame.view;
        int width = frame.frame.width();
        int height = frame.frame.height();
        if (view.isLayoutRequested() || view.getMeasuredWidth() != width || view.getMeasuredHeight() != height) {
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        view.layout(frame.frame.left, frame.frame.top - viewportTop, frame.frame.right, frame.frame.bottom - viewportTop);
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
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScroll(this);
        }
    }

    // ---- touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                interceptDownY = event.getY();
                // A touch during a fling stops it and is not given to the child.
                return touchMode == TOUCH_MODE_FLING;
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
                boolean wasFlinging = touchMode == TOUCH_MODE_FLING;
                stopScroll();
                downY = event.getY();
                lastY = downY;
                longPressed = false;
                touchedFrame = wasFlinging ? null : frameAt(event.getX(), event.getY());
                touchMode = wasFlinging ? TOUCH_MODE_SCROLL : TOUCH_MODE_DOWN;
                if (touchedFrame != null) {
                    postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // A move with no down before it (after an intercept) starts dragging from here.
                if (touchMode != TOUCH_MODE_SCROLL && (touchMode != TOUCH_MODE_DOWN || Math.abs(event.getY() - downY) > touchSlop)) {
                    removeCallbacks(longPressRunnable);
                    touchMode = TOUCH_MODE_SCROLL;
                    lastY = event.getY();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (touchMode == TOUCH_MODE_SCROLL) {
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
                if (touchMode == TOUCH_MODE_DOWN) {
                    touchMode = TOUCH_MODE_REST;
                    if (!longPressed && touchedFrame != null) {
                        tap(touchedFrame);
                    }
                } else if (touchMode == TOUCH_MODE_SCROLL) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    float velocity = velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        touchMode = TOUCH_MODE_FLING;
                        // A fling stops at the content edges with no overscroll, unlike FreeFlow,
                        // which can overscroll and draw edge effects.
                        scroller.fling(0, viewportTop, 0, (int) -velocity, 0, 0, 0, clampViewportTop(Integer.MAX_VALUE));
                        postOnAnimation(scrollRunnable);
                    } else {
                        touchMode = TOUCH_MODE_REST;
                        reportScroll();
                    }
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                removeCallbacks(longPressRunnable);
                if (touchMode != TOUCH_MODE_FLING && touchMode != TOUCH_MODE_REST) {
                    touchMode = TOUCH_MODE_REST;
                    reportScroll();
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            }
        }
        return true;
    }

    private FreeFlowItem frameAt(float x, float yInView) {
        int contentX = (int) x;
        int contentY = (int) yInView + viewportTop;
        for (FreeFlowItem frame : frames.values()) {
            if (frame.frame.contains(contentX, contentY)) {
                return frame;
            }
        }
        return null;
    }

    /** While choosing, a tap toggles the check; otherwise it goes to the item click listener. */
    private void tap(FreeFlowItem frame) {
        boolean choosing = (choiceMode == CHOICE_MODE_MULTIPLE_MODAL && choiceActionMode != null)
                || (choiceMode == CHOICE_MODE_LOCAL_SECTION && frame.itemSection == choiceModeLocalSectionIndex && !frame.isHeader);
        if (choosing) {
            boolean checked = !isChecked(frame.itemSection, frame.itemIndex);
            setItemChecked(frame.itemSection, frame.itemIndex, checked);
            // Unchecking the last photo ends the action mode.
            if (!checked && choiceActionMode != null && checkedItems.isEmpty()) {
                choiceActionMode.finish();
            }
        } else if (onItemClickListener != null) {
            onItemClickListener.onItemClick(this, frame);
        }
    }

    // ---- choice

    /** Ends any action mode, clears the checks and switches the choice mode. */
    public void setChoiceMode(int choiceMode) {
        if (choiceActionMode != null) {
            choiceActionMode.finish();
            choiceActionMode = null;
        }
        clearChoices();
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
            checkedItems.put(key, new IndexPath(section, position));
        } else {
            checkedItems.remove(key);
        }
        FreeFlowItem frame = frames.get(key);
        if (frame != null && frame.view instanceof Checkable) {
            ((Checkable) frame.view).setChecked(value);
        }
        if (choiceMode == CHOICE_MODE_MULTIPLE_MODAL && choiceActionMode != null) {
            multiChoiceModeListener.onItemCheckedStateChanged(choiceActionMode, section, position, adapter.getItemId(section, position), value);
        }
    }

    /** Whether (section, position) is checked. */
    public boolean isChecked(int section, int position) {
        return checkedItems.containsKey(key(section, position));
    }

    public int getCheckedItemCount() {
        return checkedItems.size();
    }

    public ArrayList<IndexPath> getCheckedItemPositions() {
        return new ArrayList<>(checkedItems.values());
    }

    /** Clears every check. */
    public void clearChoices() {
        checkedItems.clear();
        for (FreeFlowItem frame : frames.values()) {
            if (frame.view instanceof Checkable) {
                ((Checkable) frame.view).setChecked(false);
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
            clearChoices();
        }
    }

    public interface OnScrollListener {

        /** The viewport moved or the touch mode (container.touchMode) went back to rest. */
        void onScroll(FreeFlowContainer container);
    }

    public interface MultiChoiceModeListener extends ActionMode.Callback {

        /** The check of (section, position) changed while the action mode is on; position -1 is the header. */
        void onItemCheckedStateChanged(ActionMode mode, int section, int position, long id, boolean checked);
    }
}
