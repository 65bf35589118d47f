// Stand-in for the Vessel SDK's VesselHelper: only the members this app calls. All four preference
// calls share one SharedPreferences file, so a value put by one is read by the others.
package vessel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public final class VesselHelper {

    public static final String PREFERENCES = "VesselPreferences";
    private static final String TAG = "Vessel";

    private VesselHelper() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void savePreference(Context context, String key, String value) {
        putString(context, key, value);
    }

    /** The stored value, or null when none is stored. */
    public static String getPreference(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    public static void removePreference(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static void log(String message) {
        Log.v(TAG, message);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }
}
