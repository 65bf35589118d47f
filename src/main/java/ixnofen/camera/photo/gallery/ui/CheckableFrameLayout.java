package ixnofen.camera.photo.gallery.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * The root of a grid item. The container checks the item through it, and the check is passed on
 * to the checkable children (the item_select mark) and to state_checked in its drawables.
 */
public class CheckableFrameLayout extends FrameLayout implements Checkable {

    /**
     * Shared by all instances; mergeDrawableStates only reads it.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean checked = false;

    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Every checkable child is overwritten on each call, so a child's own check never
        // survives.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checked);
            }
        }
        // Makes onCreateDrawableState run again so drawables pick up the new state.
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // The extra slot makes room for state_checked; without it mergeDrawableStates could run
        // past the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
