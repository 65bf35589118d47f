package vessel.push;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * A receiver that hands its work to a service while holding a partial wake lock, so the device
 * stays awake until the service has finished: startWakefulService starts the service with the lock
 * held, and the service calls completeWakefulIntent when it is done to release it.
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "vessel.wakelockid";
    // A lock left unreleased (the service died) times out after this long.
    private static final long WAKE_LOCK_TIMEOUT_MS = 60 * 1000;

    private static final SparseArray<PowerManager.WakeLock> activeWakeLocks = new SparseArray<>();
    /**
     * Ids start at 1 because completeWakefulIntent treats 0 as "no id".
     */
    private static int nextId = 1;

    /**
     * Starts the service the intent names and takes a wake lock for it; returns the started
     * service, or null (and no lock is held) when it could not be started.
     */
    public static ComponentName startWakefulService(Context context, Intent intent) {
        // The lock also covers id allocation, so two callers never get the same id.
        synchronized (activeWakeLocks) {
            int id = nextId;
            nextId++;
            // Past Integer.MAX_VALUE the counter wraps back to 1, skipping 0 and negatives.
            if (nextId <= 0) {
                nextId = 1;
            }

            // Added before starting, so the service receives the id to pass back.
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName component = context.startService(intent);
            if (component == null) {
                // The service did not start, so no lock is taken and the id goes unused.
                return null;
            }

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "vessel:wake:" + component.flattenToShortString());
            // Not reference counted, so a single release ends the lock.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
            activeWakeLocks.put(id, wakeLock);
            return component;
        }
    }

    /**
     * Releases the wake lock taken for an intent started by startWakefulService. Returns false if
     * the intent was not started that way.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (activeWakeLocks) {
            PowerManager.WakeLock wakeLock = activeWakeLocks.get(id);
            // An unknown id has nothing to release, but the intent still counts as started here.
            if (wakeLock != null) {
                wakeLock.release();
                activeWakeLocks.remove(id);
            }
            // A lock that already timed out has nothing left to release.
            return true;
        }
    }
}
