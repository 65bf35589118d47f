package ixnofen.camera.photo.gallery.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import ixnofen.camera.photo.gallery.R;

/**
 * The app's settings: the auto-correct defaults, uploading and syncing over cellular, all kept in
 * the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the same resource Application.onCreate seeds defaults from, so the screen shows
        // those defaults until the user changes them.
        addPreferencesFromResource(R.xml.preferences);
    }
}
