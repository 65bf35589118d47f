// Stand-in for FreeFlow's AbsLayoutContainer: only the members this app calls.
package com.comcast.freeflow.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public abstract class AbsLayoutContainer extends ViewGroup {

    protected OnItemClickListener onItemClickListener;

    public AbsLayoutContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public interface OnItemClickListener {

        /** A frame was tapped (outside of a choice); item is the frame under the finger. */
        void onItemClick(AbsLayoutContainer parent, FreeFlowItem item);
    }
}
