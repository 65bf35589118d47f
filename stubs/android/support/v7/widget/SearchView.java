// Stand-in for the Android support library's SearchView: only its listener interfaces, which this
// app implements.
package android.support.v7.widget;

/**
 * Unlike the library's SearchView, this is not a View.
 */
public class SearchView {

    public interface OnCloseListener {
        boolean onClose();
    }

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }
}
