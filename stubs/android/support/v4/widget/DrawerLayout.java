// Stand-in for the Android support library's DrawerLayout: only the members this app calls
// (closeDrawer, isDrawerOpen), plus openDrawer and the drawer lookup that the ActionBarDrawerToggle
// stand-in uses. The drawer is the child with a horizontal layout_gravity; it is shown over the
// content while open and hidden while closed. A touch on the content outside an open drawer closes
// it.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private DrawerListener listener;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    public View findDrawerWithGravity(int gravity) {
        int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child) && (Gravity.getAbsoluteGravity(((LayoutParams) child.getLayoutParams()).gravity,
                    getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) == side) {
                return child;
            }
        }
        return null;
    }

    public void openDrawer(View drawerView) {
        if (!isDrawerOpen(drawerView)) {
            drawerView.setVisibility(View.VISIBLE);
            if (listener != null) {
                // Unlike the library, which tells the listener once the slide settles, this stub
                // calls it at once and does not animate.
                listener.onDrawerOpened(drawerView);
            }
        }
    }

    // As on a device, the listener hears of the close once it has ended, later on the main thread.
    public void closeDrawer(final View drawerView) {
        if (isDrawerOpen(drawerView)) {
            drawerView.setVisibility(View.INVISIBLE);
            if (listener != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDrawerClosed(drawerView);
                    }
                });
            }
        }
    }

    public boolean isDrawerOpen(View drawerView) {
        // Visibility stands for the open state here; the library keeps that state in the drawer's
        // layout params.
        return drawerView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Drawers start closed.
        if (isDrawer(child)) {
            child.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isDrawer(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        return gravity != LayoutParams.UNSPECIFIED_GRAVITY && (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            for (int n = 0; n < getChildCount(); n++) {
                View child = getChildAt(n);
                if (isDrawer(child) && isDrawerOpen(child) && (ev.getX() < child.getLeft() || ev.getX() >= child.getRight())) {
                    closeDrawer(child);
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
