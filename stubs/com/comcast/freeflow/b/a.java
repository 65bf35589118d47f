// Stand-in for FreeFlow's FreeFlowLayout interface (obfuscated as b.a): only the members this app
// calls.
package com.comcast.freeflow.b;

public interface a {

    /** Prepares the layout: computes every frame from the adapter. */
    void a();
}
