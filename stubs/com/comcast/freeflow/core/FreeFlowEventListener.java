// Stand-in for FreeFlow's FreeFlowEventListener: only the members this app calls.
package com.comcast.freeflow.core;

import com.comcast.freeflow.layouts.FreeFlowLayout;

public interface FreeFlowEventListener {

    /** Animations are starting. */
    void animationsStarted();

    /** Changes of a layout pass have been applied to the views. */
    void animationsComplete();

    /** The frames of a layout pass have been computed. */
    void layoutComputed();

    /** The container was laid out; true when its size changed. */
    void layoutComplete(boolean sizeChanged);

    /** The container switches from one layout to another. */
    void onLayoutChanging(FreeFlowLayout oldLayout, FreeFlowLayout newLayout);
}
