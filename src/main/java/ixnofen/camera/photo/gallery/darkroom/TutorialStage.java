/*
 * Holds one parsed stage: its two captions, its high- and low-resolution clip names and its
 * hasButtons flag.
 */
package ixnofen.camera.photo.gallery.darkroom;

import android.net.Uri;

class TutorialStage {
    final TutorialFragment fragment;
    
    TutorialText primaryText;
    TutorialText secondaryText;
    Uri hiResUri;
    Uri lowResUri;
    boolean hasButtons;
    
    TutorialStage(TutorialFragment fragment) {
        this.fragment = fragment;
    }
}
