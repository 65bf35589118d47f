/*
 * Reads the auto-crop, auto-rotate and auto-enhance default preferences once, at construction,
 * into plain fields. A preference that was never set reads as false.
 */
package ixnofen.camera.photo.gallery.util;

import android.content.Context;
import android.preference.PreferenceManager;

import ixnofen.camera.photo.gallery.R;

class ShareSettings {

    /**
     * The key comes from a string resource, and each call fetches the default preferences again.
     */
    private boolean getBooleanPref(int prefId) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean(context.getString(prefId), false);
    }

    private boolean isAutoRotateOnByDefault() {
        return getBooleanPref(R.string.pref_auto_rotate_on_by_default);
    }

    private boolean isAutoCropOnByDefault() {
        return getBooleanPref(R.string.pref_auto_crop_on_by_default);
    }

    private boolean isAutoEnhanceOnByDefault() {
        return getBooleanPref(R.string.pref_auto_enhance_on_by_default);
    }

    Context context;
    boolean autoCrop;
    boolean autoRotate;
    boolean autoEnhance;

    /**
     * The context must be assigned before the reads below, because getBooleanPref uses it.
     */
    public ShareSettings(Context context) {
        this.context = context;
        autoCrop = isAutoCropOnByDefault();
        autoRotate = isAutoRotateOnByDefault();
        autoEnhance = isAutoEnhanceOnByDefault();
    }
}
