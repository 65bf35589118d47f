// Stand-in for the Android support library's SearchView.OnCloseListener (obfuscated as u in this
// app): a_() = onClose.
package android.support.v7.widget;

public interface u {
    boolean a_();
}
