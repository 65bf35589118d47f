// Stand-in for the Android support library's LocalBroadcastManager: only the members this app
// calls. Broadcasts stay inside the process: each one goes, on the main thread, to the receivers
// whose filter matches it and that are still registered at delivery time.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Pair<BroadcastReceiver, IntentFilter>> registrations = new ArrayList<Pair<BroadcastReceiver, IntentFilter>>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // One manager per application; a new application (as in each Robolectric test) gets its own.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            // The library creates its instance once and keeps it for the whole process; this stub
            // swaps in a new one, with no receivers, when the application context changes.
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Pair<BroadcastReceiver, IntentFilter>(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                if (registrations.get(i).first == receiver) {
                    registrations.remove(i);
                }
            }
        }
    }

    public boolean sendBroadcast(final Intent intent) {
        final List<Pair<BroadcastReceiver, IntentFilter>> matching = new ArrayList<Pair<BroadcastReceiver, IntentFilter>>();
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        synchronized (registrations) {
            for (Pair<BroadcastReceiver, IntentFilter> registration : registrations) {
                if (registration.second.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matching.add(registration);
                }
            }
        }
        if (matching.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Pair<BroadcastReceiver, IntentFilter> registration : matching) {
                    boolean registered;
                    synchronized (registrations) {
                        registered = registrations.contains(registration);
                    }
                    if (registered) {
                        registration.first.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
