// Stand-in for the Android support library's SwitchCompat: a CompoundButton, checked and
// unchecked by clicks, which is all this app uses.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * Draws no thumb or track, unlike the library's switch.
 */
public class SwitchCompat extends CompoundButton {
    public SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
