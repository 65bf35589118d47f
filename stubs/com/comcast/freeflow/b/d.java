// Stand-in for the FreeFlow fork's sectioned grid layout (obfuscated as b.d): only the members this
// app calls, plus what FreeFlowContainer needs from it. Each section is its header (when the
// adapter has headers) followed by its items in rows; featured sections use the featured sizes.
package com.comcast.freeflow.b;

import android.graphics.Rect;

import com.comcast.freeflow.core.m;
import com.comcast.freeflow.core.p;
import com.comcast.freeflow.core.q;

import java.util.ArrayList;
import java.util.List;

public class d implements a {

    protected f params;

    protected q adapter;

    private final List<m> frames = new ArrayList<>();

    private int contentHeight;

    /** Sets the sizes used by the next prepare. */
    public void a(f params) {
        this.params = params;
    }

    /** Set by the container that shows this layout. */
    public void setAdapter(q adapter) {
        this.adapter = adapter;
    }

    /**
     * Whether the section is laid out with the featured sizes; the fork's adapter tells it. Subclasses
     * may decide otherwise.
     */
    protected boolean isFeatured(int section) {
        return adapter.b(section);
    }

    @Override
    public void a() {
        frames.clear();
        contentHeight = 0;
        if (adapter == null || params == null) {
            return;
        }
        int spacing = params.spacing;
        int top = 0;
        int sectionCount = adapter.a();
        for (int s = 0; s < sectionCount; s++) {
            p section = adapter.a(s);
            boolean featured = isFeatured(s);
            int itemWidth = featured ? params.featuredItemWidth : params.itemWidth;
            int itemHeight = featured ? params.featuredItemHeight : params.itemHeight;
            int headerWidth = featured ? params.featuredHeaderWidth : params.headerWidth;
            int headerHeight = featured ? params.featuredHeaderHeight : params.headerHeight;

            if (adapter.c()) {
                frames.add(frame(s, -1, section.c(), true, new Rect(0, top, headerWidth, top + headerHeight)));
                top += headerHeight + spacing;
            }

            // The header spans the row; item sizes are rounded up, so the column count is rounded.
            int columns = Math.max(1, Math.round((headerWidth + spacing) / (float) (itemWidth + spacing)));
            int count = section.b();
            for (int position = 0; position < count; position++) {
                int left = (position % columns) * (itemWidth + spacing);
                int itemTop = top + (position / columns) * (itemHeight + spacing);
                frames.add(frame(s, position, section.a(position), false,
                        new Rect(left, itemTop, left + itemWidth, itemTop + itemHeight)));
            }
            top += ((count + columns - 1) / columns) * (itemHeight + spacing);
        }
        contentHeight = Math.max(0, top - spacing);
    }

    private static m frame(int section, int position, Object data, boolean header, Rect rect) {
        m frame = new m();
        frame.a = position;
        frame.b = section;
        frame.c = data;
        frame.d = header;
        frame.e = rect;
        return frame;
    }

    /** Frames of the last prepare, in section order. */
    public List<m> getItems() {
        return frames;
    }

    /** Height of everything laid out by the last prepare. */
    public int getContentHeight() {
        return contentHeight;
    }
}
