// Stand-in for FreeFlow's DefaultLayoutAnimator: only the members this app touches. The stand-in
// container applies layout changes at once, so these flags only record the choice.
package com.comcast.freeflow.animations;

public class DefaultLayoutAnimator {

    /** Animate all change sets one after another. */
    public boolean animateAllSetsSequentially = true;

    /** Animate the cells of a set one after another. */
    public boolean animateIndividualCellsSequentially = true;
}
