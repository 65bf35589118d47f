// Stand-in for FreeFlow's AbsLayoutContainer.OnItemClickListener (obfuscated as core.b): only the
// members this app calls.
package com.comcast.freeflow.core;

public interface b {

    /** A frame was tapped (outside of a choice); item is the frame under the finger. */
    void a(AbsLayoutContainer parent, m item);
}
