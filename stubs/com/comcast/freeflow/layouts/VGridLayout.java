// Stand-in for the FreeFlow fork's sectioned grid layout, VGridLayout: only the members this app
// calls, plus what FreeFlowContainer needs from it. Each section is its header (when the adapter
// has headers) followed by its items in rows; featured sections use the featured sizes.
package com.comcast.freeflow.layouts;

import android.graphics.Rect;

import com.comcast.freeflow.core.FreeFlowItem;
import com.comcast.freeflow.core.Section;
import com.comcast.freeflow.core.SectionedAdapter;

import java.util.ArrayList;
import java.util.List;

public class VGridLayout implements FreeFlowLayout {

    protected LayoutParams params;

    protected SectionedAdapter adapter;

    private final List<FreeFlowItem> frames = new ArrayList<>();

    private int contentHeight;

    /** Sets the sizes used by the next prepare. */
    public void setLayoutParams(LayoutParams params) {
        this.params = params;
    }

    /** Set by the container that shows this layout. */
    public void setAdapter(SectionedAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Whether the section is laid out with the featured sizes; the fork's adapter tells it. Subclasses
     * may decide otherwise.
     */
    protected boolean isFeatured(int section) {
        return adapter.isFeatured(section);
    }

    @Override
    public void prepareLayout() {
        frames.clear();
        contentHeight = 0;
        if (adapter == null || params == null) {
            return;
        }
        int spacing = params.spacing;
        int top = 0;
        int sectionCount = adapter.getNumberOfSections();
        for (int s = 0; s < sectionCount; s++) {
            Section section = adapter.getSection(s);
            boolean featured = isFeatured(s);
            int itemWidth = featured ? params.featuredItemWidth : params.itemWidth;
            int itemHeight = featured ? params.featuredItemHeight : params.itemHeight;
            int headerWidth = featured ? params.featuredHeaderWidth : params.headerWidth;
            int headerHeight = featured ? params.featuredHeaderHeight : params.headerHeight;

            if (adapter.shouldDisplaySectionHeaders()) {
                frames.add(frame(s, -1, section.getHeaderData(), true, new Rect(0, top, headerWidth, top + headerHeight)));
                top += headerHeight + spacing;
            }

            // The header spans the row; item sizes are rounded up, so the column count is rounded.
            int columns = Math.max(1, Math.round((headerWidth + spacing) / (float) (itemWidth + spacing)));
            int count = section.getDataCount();
            for (int position = 0; position < count; position++) {
                int left = (position % columns) * (itemWidth + spacing);
                int itemTop = top + (position / columns) * (itemHeight + spacing);
                frames.add(frame(s, position, section.getDataAtIndex(position), false,
                        new Rect(left, itemTop, left + itemWidth, itemTop + itemHeight)));
            }
            top += ((count + columns - 1) / columns) * (itemHeight + spacing);
        }
        contentHeight = Math.max(0, top - spacing);
    }

    private static FreeFlowItem frame(int section, int position, Object data, boolean header, Rect rect) {
        FreeFlowItem frame = new FreeFlowItem();
        frame.itemIndex = position;
        frame.itemSection = section;
        frame.data = data;
        frame.isHeader = header;
        frame.frame = rect;
        return frame;
    }

    /** Frames of the last prepare, in section order. */
    public List<FreeFlowItem> getItems() {
        return frames;
    }

    /** Height of everything laid out by the last prepare. */
    public int getContentHeight() {
        return contentHeight;
    }

    /** The fork's grid sizes: only the members this app calls. */
    public static class LayoutParams {

        public final int itemWidth;
        public final int itemHeight;
        public final int headerWidth;
        public final int headerHeight;
        public final int featuredItemWidth;
        public final int featuredItemHeight;
        public final int featuredHeaderWidth;
        public final int featuredHeaderHeight;
        /** Gap between columns, rows and sections. */
        public final int spacing;

        /** Plain sections' item and header sizes, then featured sections' item and header sizes, then the spacing. */
        public LayoutParams(int itemWidth, int itemHeight, int headerWidth, int headerHeight,
                            int featuredItemWidth, int featuredItemHeight, int featuredHeaderWidth, int featuredHeaderHeight,
                            int spacing) {
            this.itemWidth = itemWidth;
            this.itemHeight = itemHeight;
            this.headerWidth = headerWidth;
            this.headerHeight = headerHeight;
            this.featuredItemWidth = featuredItemWidth;
            this.featuredItemHeight = featuredItemHeight;
            this.featuredHeaderWidth = featuredHeaderWidth;
            this.featuredHeaderHeight = featuredHeaderHeight;
            this.spacing = spacing;
        }
    }
}
