/*
 * Small helpers for timing logs, dp-to-pixel conversion and Realm lookup-or-create.
 */
package ixnofen.camera.photo.gallery.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmObject;

public class IxnofenUtils {
	public static long now() {
		return System.currentTimeMillis();
	}

	public static void logElapsed(long since, String msg) {
		// Divides elapsed milliseconds by 1000: a start 1500 ms ago logs "TimeTaken = 1.5".
		Log.d("IxnofenUtils", msg + ", TimeTaken = " + (((float) (System.currentTimeMillis() - since)) / 1000.0));
	}

	/** Converts device-independent pixels to actual device pixels */
	public static float dpToPx(float dp) {
		// Scales by densityDpi over 160: at 480 dpi the factor is 3, so 10 dp becomes 30 px.
		return dp * (((float)Resources.getSystem().getDisplayMetrics().densityDpi)/DisplayMetrics.DENSITY_DEFAULT);
	}


    /**
     * Common Realm ops
     *
     */
    public static <E extends RealmObject> E findOrCreateRealmObject(Class<E> realmClass, String fieldName, String fieldValue, Realm realm, boolean returnNull) {
        E retVal = realm.where(realmClass).equalTo(fieldName, fieldValue).findFirst();
        if(retVal == null && !returnNull) {
            // The new object does not get fieldValue here, and Realm's createObject needs an open
            // write transaction on realm.
            retVal = realm.createObject(realmClass);
        }

        return retVal;
    }
}
