// Stand-in for FreeFlow's AbsLayoutContainer: only the members this app calls.
package com.comcast.freeflow.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public abstract class AbsLayoutContainer extends ViewGroup {

    protected b onItemClickListener;

    public AbsLayoutContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(b listener) {
        this.onItemClickListener = listener;
    }
}
