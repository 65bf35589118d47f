// Stand-in for the Android support library's ViewPager.OnPageChangeListener (obfuscated as cq in
// this app): only the callback the ViewPager stand-in makes.
package android.support.v4.view;

public interface cq {
    void onPageSelected(int position);
}
