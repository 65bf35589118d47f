// Stand-in for the Android support library's SearchView.OnQueryTextListener (obfuscated as v in
// this app): a = onQueryTextSubmit, b = onQueryTextChange.
package android.support.v7.widget;

public interface v {
    boolean a(String query);

    boolean b(String newText);
}
