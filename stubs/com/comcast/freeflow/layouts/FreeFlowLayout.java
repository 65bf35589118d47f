// Stand-in for FreeFlow's FreeFlowLayout interface: only the members this app calls.
package com.comcast.freeflow.layouts;

public interface FreeFlowLayout {

    /** Prepares the layout: computes every frame from the adapter. */
    void prepareLayout();
}
