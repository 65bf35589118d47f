// Stand-in for FreeFlow's SectionedAdapter (obfuscated as core.q), with the fork's extra methods:
// only the members this app calls or implements.
package com.comcast.freeflow.core;

import android.view.View;
import android.view.ViewGroup;

public interface q {

    /** Item id of (section, position). */
    long a(int section, int position);

    /** View of an item; convertView is a view of the same type to reuse, or null. */
    View a(int section, int position, View convertView, ViewGroup parent);

    /** View of a section header; parent is the container. */
    View a(int section, View convertView, ViewGroup parent);

    /** Number of sections. */
    int a();

    p a(int section);

    /** Every class a(m) can return. */
    Class[] b();

    /** View type of a frame; views are only reused between frames of the same type. */
    Class a(m item);

    /** Whether sections have headers. */
    boolean c();

    /** Fork: whether the section is featured (featured sizes in the grid layout). */
    boolean b(int section);

    /** Fork: no known use in the container. */
    boolean d();
}
