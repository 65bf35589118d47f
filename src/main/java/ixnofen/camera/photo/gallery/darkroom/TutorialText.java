/*
 * One caption: its text, whether it is shown, and its position as fractions of the container size.
 */
package ixnofen.camera.photo.gallery.darkroom;

import android.util.Pair;

class TutorialText {
    final TutorialFragment fragment;

    String text;
    Pair<Float, Float> position;
    boolean visible;
    
    TutorialText(TutorialFragment fragment) {
        this.fragment = fragment;
    }
}
