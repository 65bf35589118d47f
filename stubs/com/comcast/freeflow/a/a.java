// Stand-in for FreeFlow's DefaultLayoutAnimator (obfuscated as a.a): only the members this app
// touches. The stand-in container applies layout changes at once, so these flags only record the
// choice.
package com.comcast.freeflow.a;

public class a {

    /** Animate all change sets one after another. */
    public boolean g = true;

    /** Animate the cells of a set one after another. */
    public boolean h = true;
}
