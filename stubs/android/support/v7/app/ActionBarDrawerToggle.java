// Stand-in for the Android support library's ActionBarDrawerToggle: only the members this app
// calls (obfuscated a() = syncState kept). The home/navigation button opens and closes the start
// drawer, and its description tells which of the two it will do.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final DrawerLayout drawerLayout;
    private final Toolbar toolbar;
    private final int openDrawerContentDescRes;
    private final int closeDrawerContentDescRes;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.drawerLayout = drawerLayout;
        this.toolbar = toolbar;
        this.openDrawerContentDescRes = openDrawerContentDescRes;
        this.closeDrawerContentDescRes = closeDrawerContentDescRes;
    }

    /** syncState */
    public void a() {
        View drawer = drawerLayout.findDrawerWithGravity(Gravity.START);
        if (toolbar != null && drawer != null) {
            toolbar.setNavigationContentDescription(drawerLayout.j(drawer) ? closeDrawerContentDescRes : openDrawerContentDescRes);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        a();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        View drawer = drawerLayout.findDrawerWithGravity(Gravity.START);
        if (item != null && item.getItemId() == android.R.id.home && drawer != null) {
            if (drawerLayout.j(drawer)) {
                drawerLayout.i(drawer);
            } else {
                drawerLayout.openDrawer(drawer);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        a();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        a();
    }
}
