// Stand-in for FreeFlow's IndexPath: only the members this app calls.
package com.comcast.freeflow.core;

public class IndexPath {

    /** Section index. */
    public int section;

    /** Position in the section, -1 for the header. */
    public int positionInSection;

    public IndexPath(int section, int position) {
        this.section = section;
        this.positionInSection = position;
    }
}
