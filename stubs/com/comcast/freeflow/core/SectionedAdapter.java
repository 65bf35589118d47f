// Stand-in for FreeFlow's SectionedAdapter, with the fork's extra methods: only the members this
// app calls or implements.
package com.comcast.freeflow.core;

import android.view.View;
import android.view.ViewGroup;

public interface SectionedAdapter {

    /** Item id of (section, position). */
    long getItemId(int section, int position);

    /** View of an item; convertView is a view of the same type to reuse, or null. */
    View getItemView(int section, int position, View convertView, ViewGroup parent);

    /** View of a section header; parent is the container. */
    View getHeaderViewForSection(int section, View convertView, ViewGroup parent);

    int getNumberOfSections();

    Section getSection(int index);

    /** Every class getViewType can return. */
    Class[] getViewTypes();

    /** View type of a frame; views are only reused between frames of the same type. */
    Class getViewType(FreeFlowItem item);

    /** Whether sections have headers. */
    boolean shouldDisplaySectionHeaders();

    /** Fork: whether the section is featured (featured sizes in the grid layout). */
    boolean isFeatured(int section);

    /** Fork: no known use in the container. */
    boolean d();
}
