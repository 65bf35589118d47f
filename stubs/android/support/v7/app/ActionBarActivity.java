// Stand-in for the Android support library's ActionBarActivity: only the members this app calls
// (setSupportActionBar, getSupportActionBar). The toolbar becomes the platform action bar of the
// activity, whose theme has no window action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class ActionBarActivity extends FragmentActivity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        // Each call makes a new wrapper, unlike the library.
        return getActionBar() != null ? new ActionBar(getActionBar()) : null;
    }
}
