// Stand-in for FreeFlow's FreeFlowContainer.OnScrollListener (obfuscated as core.i): only the
// members this app calls.
package com.comcast.freeflow.core;

public interface i {

    /** The viewport moved or the touch mode (container.y) went back to rest. */
    void a(FreeFlowContainer container);
}
