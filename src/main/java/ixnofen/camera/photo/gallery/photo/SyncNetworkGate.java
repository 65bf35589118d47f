/*
 * Decides whether a network job may run: it runs when the active network is a connected Wi-Fi, or
 * when the user has turned on the cellular-sync preference. Otherwise the job is discarded. Jobs
 * run at once, on the calling thread.
 */
package ixnofen.camera.photo.gallery.photo;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * gate for network requests. checks user's network settings
 * to decide if ok for network requests.
 */
public class SyncNetworkGate {

    private Context context;
    private ConnectivityManager connectivityManager;
    public final String preferencesName = "IxnofenPreferences";
    private Deque<Runnable> pendingTasks = new ArrayDeque<>();

    public SyncNetworkGate(Context context) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, which counts as not on Wi-Fi.
     */
    private boolean isOnWifi() {
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private boolean isCellularSyncEnabled() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // This key is read from the default shared preferences, not from preferencesName. It
        // defaults to false, so cellular sync stays off until the user turns it on.
        return  defaultPrefs.getBoolean("pref_should_sync_over_cellular", false);
    }

    /**
     * if ok for network requests, run the job; otherwise it is dropped.
     */
    public void runWhenAllowed(Runnable job) {

        // Wi-Fi is checked first, so the preference is read only when not on Wi-Fi. A denied job
        // is not queued or retried.
        if (isOnWifi()) {
            job.run();
        }
        else if (isCellularSyncEnabled()) {
            job.run();
        }
    }


}
