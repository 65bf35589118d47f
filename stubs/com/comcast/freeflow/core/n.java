// Stand-in for FreeFlow's IndexPath (obfuscated as core.n): only the members this app calls.
package com.comcast.freeflow.core;

public class n {

    /** Section index. */
    public int a;

    /** Position in the section, -1 for the header. */
    public int b;

    public n(int section, int position) {
        this.a = section;
        this.b = position;
    }
}
