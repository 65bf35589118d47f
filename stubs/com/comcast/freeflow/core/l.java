// Stand-in for FreeFlow's FreeFlowEventListener (obfuscated as core.l): only the members this app
// calls.
package com.comcast.freeflow.core;

public interface l {

    /** Animations are starting. */
    void a();

    /** Changes of a layout pass have been applied to the views. */
    void b();

    /** The frames of a layout pass have been computed. */
    void c();

    /** The container was laid out; true when its size changed. */
    void a(boolean sizeChanged);

    /** The container switches from one layout to another. */
    void a(com.comcast.freeflow.b.a oldLayout, com.comcast.freeflow.b.a newLayout);
}
