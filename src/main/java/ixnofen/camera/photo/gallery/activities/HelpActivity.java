package ixnofen.camera.photo.gallery.activities;

/**
 * What the drawer's and the menu's "Tutorial" open: the tutorial screen.
 */
public class HelpActivity extends TutorialActivity {
}
