// Stand-in for the Android support library's ActionBar: only the members this app calls, under
// their obfuscated names. It passes them to the platform action bar it wraps.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** setDisplayHomeAsUpEnabled */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setHomeButtonEnabled */
    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** setTitle */
    public void a(CharSequence title) {
        bar.setTitle(title);
    }

    /** setSubtitle */
    public void b(CharSequence subtitle) {
        bar.setSubtitle(subtitle);
    }

    /** show */
    public void b() {
        bar.show();
    }
}
