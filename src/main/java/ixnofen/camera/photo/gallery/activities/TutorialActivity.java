package ixnofen.camera.photo.gallery.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import ixnofen.camera.photo.gallery.darkroom.TutorialFragment;

/**
 * Shows the tutorial on its own screen; the fragment closes the activity when it ends.
 */
public class TutorialActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start. After a recreation the fragment manager restores the fragment,
        // and adding another would stack a second tutorial.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, TutorialFragment.newInstance(false))
                    .commit();
        }
    }

    /** The outro's finish button (its XML onClick): here the tutorial ends by closing its screen. */
    public void didTapFinishTutorial(View anchor) {
        finish();
    }
}
