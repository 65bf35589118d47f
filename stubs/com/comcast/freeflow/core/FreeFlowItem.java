// Stand-in for FreeFlow's FreeFlowItem: only the members this app calls.
package com.comcast.freeflow.core;

import android.graphics.Rect;
import android.view.View;

public class FreeFlowItem {

    /** Position of the item in its section, -1 for a header. */
    public int itemIndex;

    /** Section index. */
    public int itemSection;

    /** The data shown: the section's item, or its header data. */
    public Object data;

    /** Whether this is a section header. */
    public boolean isHeader;

    /** Frame in content coordinates (the viewport top is subtracted on screen). */
    public Rect frame;

    /** The view showing the item while it is visible. */
    public View view;
}
