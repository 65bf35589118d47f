// Stand-in for FreeFlow's FreeFlowItem (obfuscated as core.m): only the members this app calls.
package com.comcast.freeflow.core;

import android.graphics.Rect;
import android.view.View;

public class m {

    /** Position of the item in its section, -1 for a header. */
    public int a;

    /** Section index. */
    public int b;

    /** The data shown: the section's item, or its header data. */
    public Object c;

    /** Whether this is a section header. */
    public boolean d;

    /** Frame in content coordinates (the viewport top is subtracted on screen). */
    public Rect e;

    /** The view showing the item while it is visible. */
    public View f;
}
