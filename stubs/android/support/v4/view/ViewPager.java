// Stand-in for the Android support library's ViewPager: only the members this app calls. Pages
// come from a PagerAdapter; the current page and offscreenPageLimit pages on each side are kept as
// child views laid out side by side, and the pager scrolls to show the current one. A horizontal
// drag moves the pages, and releasing it past half a page (or with a fling) goes to the neighbour.
package android.support.v4.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

public class ViewPager extends ViewGroup {
    /** Only the callback this stand-in makes. */
    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    private static class ItemInfo {
        final Object object;
        final int position;

        ItemInfo(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private PagerAdapter adapter;
    private final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
    /**
     * Not saved in the view's instance state as the library does, so it is lost when the view is
     * recreated.
     */
    private int curItem;
    private int offscreenPageLimit = 1;
    private int pageMargin;
    private OnPageChangeListener pageChangeListener;

    private boolean firstLayout = true;
    private boolean inLayout;
    private boolean populating;
    private boolean dataChanged;

    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private ObjectAnimator scrollAnimator;
    private float downX, downY;
    private int dragStartScrollX;
    private boolean dragging;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setAdapter(PagerAdapter adapter) {
        // The library accepts a null adapter and, before switching, destroys the old adapter's
        // pages and resets the current item to 0; here a null adapter throws and neither step
        // happens.
        this.adapter = adapter;
        adapter.pager = this;
        if (firstLayout) {
            requestLayout();
        } else {
            populate();
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = Math.max(1, limit);
        if (!firstLayout) {
            populate();
        }
    }

    public void setPageMargin(int marginPixels) {
        pageMargin = marginPixels;
        requestLayout();
    }

    public int getCurrentItem() {
        return curItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, !firstLayout);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != curItem;
        curItem = item;
        if (firstLayout) {
            requestLayout();
        } else {
            populate();
            scrollToCurrent(smoothScroll);
        }
        if (changed && pageChangeListener != null) {
            pageChangeListener.onPageSelected(item);
        }
    }

    void dataSetChanged() {
        dataChanged = true;
        if (!firstLayout) {
            populate();
        }
        if (!inLayout) {
            requestLayout();
        }
    }

    /**
     * Drops the pages the adapter no longer knows (after a data change) or that are out of range,
     * and creates the missing ones around the current item.
     */
    private void populate() {
        if (adapter == null || populating) {
            return;
        }
        populating = true;
        do {
            // getCount may itself report a data change, so it is read before the check below.
            int count = adapter.getCount();
            curItem = Math.max(0, Math.min(curItem, count - 1));
            int first = Math.max(0, curItem - offscreenPageLimit);
            int last = Math.min(count - 1, curItem + offscreenPageLimit);
            boolean recheck = dataChanged;
            dataChanged = false;
            for (Iterator<ItemInfo> it = items.iterator(); it.hasNext(); ) {
                ItemInfo ii = it.next();
                if (ii.position < first || ii.position > last
                        || (recheck && adapter.getItemPosition(ii.object) == PagerAdapter.POSITION_NONE)) {
                    it.remove();
                    adapter.destroyItem(this, ii.position, ii.object);
                }
            }
            Object primary = null;
            for (int position = first; position <= last; position++) {
                ItemInfo ii = infoForPosition(position);
                if (ii == null) {
                    ii = new ItemInfo(adapter.instantiateItem(this, position), position);
                    items.add(ii);
                }
                if (position == curItem) {
                    primary = ii.object;
                }
            }
            adapter.setPrimaryItem(this, curItem, primary);
            adapter.finishUpdate(this);
        } while (dataChanged);
        populating = false;
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : items) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : items) {
            if (adapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    private void scrollToCurrent(boolean smoothScroll) {
        int x = curItem * (getWidth() + pageMargin);
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        if (smoothScroll) {
            // Fixed at 250 ms; the library's settle duration depends on the distance and the fling
            // speed, capped at 600 ms.
            scrollAnimator = ObjectAnimator.ofInt(this, "scrollX", x).setDuration(250);
            scrollAnimator.start();
        } else {
            scrollTo(x, 0);
        }
    }

    // Pages are added and removed while populate runs inside onMeasure; that must not ask for
    // another layout pass.
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (inLayout) {
            addViewInLayout(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    public void removeView(View view) {
        if (inLayout) {
            removeViewInLayout(view);
        } else {
            super.removeView(view);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        inLayout = true;
        populate();
        inLayout = false;
        int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = infoForChild(child);
            if (ii != null) {
                // Padding is ignored and each page takes the full width, while the library lays
                // pages out inside the padding.
                int left = ii.position * (width + pageMargin);
                child.layout(left, 0, left + width, b - t);
            }
        }
        if (!dragging && (scrollAnimator == null || !scrollAnimator.isRunning())) {
            scrollTo(curItem * (width + pageMargin), 0);
        }
        firstLayout = false;
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        dragging = false;
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.clear();
    }

    private void startDrag(MotionEvent ev) {
        dragging = true;
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        downX = ev.getX();
        dragStartScrollX = getScrollX();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = Math.abs(ev.getX() - downX);
            // The library needs horizontal movement above twice the vertical, and first lets a
            // child that can scroll sideways keep the gesture.
            if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                startDrag(ev);
            }
        }
        velocityTracker.addMovement(ev);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    startDrag(ev);
                }
                if (dragging) {
                    int maxScroll = (adapter.getCount() - 1) * (getWidth() + pageMargin);
                    int x = (int) (dragStartScrollX - (ev.getX() - downX));
                    scrollTo(Math.max(0, Math.min(x, maxScroll)), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    float dx = ev.getX() - downX;
                    int step = 0;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        // Any speed above the minimum counts as a fling here; the library also
                        // needs a minimum fling distance, and without a fling it settles by scroll
                        // offset rather than at half a page.
                        if (velocity < -minFlingVelocity || (Math.abs(velocity) <= minFlingVelocity && dx < -getWidth() / 2)) {
                            step = 1;
                        } else if (velocity > minFlingVelocity || (Math.abs(velocity) <= minFlingVelocity && dx > getWidth() / 2)) {
                            step = -1;
                        }
                    }
                    setCurrentItem(curItem + step, true);
                }
                break;
        }
        return true;
    }
}
