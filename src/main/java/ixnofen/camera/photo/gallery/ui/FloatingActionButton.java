package ixnofen.camera.photo.gallery.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageButton;

/**
 * A round action button that slides below its parent's bottom edge when put away. The grid keeps
 * it put away (hidden = true) and brings it in with hide(false) while an event is being edited.
 */
public class FloatingActionButton extends ImageButton {

    private boolean hidden = false;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        // Stops a slide still running from hide, which would otherwise move the button on after
        // this jump.
        animate().cancel();
        setTranslationY(hidden ? hiddenOffset() : 0);
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Slides the button out (true) or back in (false).
     */
    public void hide(boolean hidden) {
        this.hidden = hidden;
        // Unlike setHidden, this animates over 200 ms from wherever the button is now.
        animate().translationY(hidden ? hiddenOffset() : 0).setDuration(200).start();
    }

    /**
     * The full height plus the bottom margin puts the button wholly below the parent's bottom
     * edge; before layout the height is 0.
     */
    private float hiddenOffset() {
        int margin = 0;
        if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            margin = ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin;
        }
        return getHeight() + margin;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Put away before it was measured, the button moves out of sight once its height is known.
        if (hidden) {
            setTranslationY(hiddenOffset());
        }
    }
}
