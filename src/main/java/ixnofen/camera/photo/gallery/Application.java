/*
 * Holds process-wide state that onCreate builds once, in a fixed order. It records the instance,
 * applies the preference defaults, opens the Couchbase Lite database "ixnofen", opens the photo
 * index, creates a PhotoManager over that database and starts push registration. getAppContext,
 * getFirstViewedHour and recordViewed go through the stored instance. getServiceUrl and
 * getDeviceToken work from whatever Context they are given and keep their values in shared
 * preferences. All analytics pass through track to Mixpanel; the session methods and the
 * trackEvent variants only build the property objects.
 */
package ixnofen.camera.photo.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.couchbase.lite.android.AndroidContext;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.obvimex.VesselSDK;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import ixnofen.camera.photo.gallery.index.PhotoIndex;
import ixnofen.camera.photo.gallery.js.JSBridge;
import ixnofen.camera.photo.gallery.photo.PhotoManager;
import ixnofen.camera.photo.gallery.util.ApiVersionChecker;
import vessel.push.GcmRegistrar;

/**
 * The app's process-wide state: the stores, the search index, the photo manager and analytics.
 */
public class Application extends android.app.Application {

    /** The features of the processing server, each with its own version. */
    public enum API_VERSION_FEATURE { EDITS, RANK, TAGS }

    /**
     * Name of the private preferences file that holds the device token and the first-view hour.
     * getServiceUrl and the settings use the default shared preferences instead.
     */
    private static final String PREFERENCES = "IxnofenPreferences";
    private static final String logTag = "Application";

    /**
     * Set at the start of onCreate. If called before that, getAppContext returns null and the
     * preference helpers throw NullPointerException.
     */
    private static Application instance;
    private static JSBridge jsBridge;

    private Database database;
    private PhotoIndex photoIndex;
    private PhotoManager photoManager;
    private MixpanelAPI mixpanel;
    /**
     * Kept only in memory, so it resets to false each time the process starts.
     */
    private boolean tutorialChecked = false;
    /**
     * Zero means no session is open: resumeSession sets it to the current time and pauseSession
     * clears it.
     */
    private long sessionStart = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the stores are built, so getAppContext is not null for any code that
        // runs while they are constructed.
        instance = this;
        // The settings' defaults (the automatic edits on) hold until the user changes them.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        mixpanel = MixpanelAPI.getInstance(this);
        try {
            // A failure to open the database is rethrown as an unchecked exception, which stops
            // the application from starting.
            database = new Manager(new AndroidContext(this), Manager.DEFAULT_OPTIONS).getDatabase("ixnofen");
        } catch (IOException | CouchbaseLiteException e) {
            throw new IllegalStateException("Could not open the photo database", e);
        }
        photoIndex = new PhotoIndex(this);
        photoIndex.open();
        photoManager = new PhotoManager(this, database);
        // The push SDK is set going in every process, so a push reaching a new one is shown, and
        // the device registers for pushes.
        VesselSDK.getInstance(this);
        if (GcmRegistrar.canRegister(this)) {
            GcmRegistrar.register(this, getString(R.string.push_sender_id));
        }
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * The bridge is created on the first call. The method is synchronized so that concurrent first
     * calls all get a single bridge.
     */
    public static synchronized JSBridge getJsBridge() {
        if (jsBridge == null) {
            jsBridge = new JSBridge();
        }
        return jsBridge;
    }

    public static int getFeatureVersion(Context context, API_VERSION_FEATURE feature) {
        return ApiVersionChecker.getVersion(context, feature);
    }

    /**
     * The base URL of the processing service: the pref_service_url setting, else the real service.
     */
    public static String getServiceUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_service_url), context.getString(R.string.service_url));
    }

    /**
     * The token this device authenticates with; asked once of the service and kept.
     */
    public static synchronized String getDeviceToken(Context context, OkHttpClient client) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString("DeviceToken", null);
        // A stored token is returned without any network call.
        if (token != null) {
            return token;
        }
        try {
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            JSONObject device = new JSONObject().put("device_id", String.valueOf(deviceId));
            // The POST body is {"device_id": ...}, and a successful reply must be JSON carrying a
            // "token" string.
            Request request = new Request.Builder().url(getServiceUrl(context) + "/api/v1/devices/")
                    .post(RequestBody.create(MediaType.parse("application/json"), device.toString()))
                    .build();
            Response response = client.newCall(request).execute();
            // On a non-success status or an exception, nothing is stored and null is returned, so
            // the next call asks the service again. Because the method is synchronized, concurrent
            // callers in this process do not post twice.
            if (response.isSuccessful()) {
                token = new JSONObject(response.body().string()).getString("token");
                preferences.edit().putString("DeviceToken", token).apply();
            }
        } catch (IOException | JSONException e) {
            Log.w(logTag, "Could not get a device token", e);
        }
        return token;
    }

    /** The hour (since the epoch) at which the app was first viewed. */
    public static long getFirstViewedHour() {
        // Integer division by 3600000 ms gives whole hours; for example, 7,250,000 ms is hour 2.
        // Until recordViewed has stored a value, this returns the current hour, so the result
        // moves with the clock.
        return instance.getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .getLong("FirstViewedHour", System.currentTimeMillis() / 3600000L);
    }

    /** Keeps the hour of the first view; later views leave it. */
    public static void recordViewed() {
        SharedPreferences preferences = instance.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // Only the first call writes, so later views never move the stored hour.
        if (!preferences.contains("FirstViewedHour")) {
            preferences.edit().putLong("FirstViewedHour", System.currentTimeMillis() / 3600000L).apply();
        }
    }

    public Database getDatabase() {
        return database;
    }

    public PhotoIndex getSearchIndex() {
        return photoIndex;
    }

    public PhotoManager getPhotoStore() {
        return photoManager;
    }

    public PhotoManager getPhotoManager() {
        return photoManager;
    }

    public MixpanelAPI getMixpanel() {
        return mixpanel;
    }

    /** The intent the activity was started with. */
    public Intent getLaunchInfo(Activity activity) {
        return activity.getIntent();
    }

    /** Tracks how the app was launched: by the launcher, a share, or a notification. */
    public void handleLaunch(Activity activity, Intent launchInfo) {
        try {
            JSONObject properties = new JSONObject();
            // With a null intent the value is null, and put treats a null value as removing the
            // key, so the event carries no "action" property.
            properties.put("action", launchInfo == null ? null : launchInfo.getAction());
            // A launch from a push is recognised by the "vessel.campaignId" extra.
            properties.put("from push", launchInfo != null && launchInfo.hasExtra("vessel.campaignId"));
            properties.put("activity", activity.getClass().getSimpleName());
            track("App Launched", properties);
        } catch (JSONException e) {
            Log.w(logTag, e);
        }
    }

    public boolean isTutorialChecked() {
        return tutorialChecked;
    }

    public void setTutorialChecked(boolean tutorialChecked) {
        this.tutorialChecked = tutorialChecked;
    }

    public void resumeSession() {
        sessionStart = System.currentTimeMillis();
    }

    /** Tracks the session that ends with this pause, with its length in seconds. */
    public void pauseSession() {
        // Nothing is tracked without a preceding resumeSession, and a second pause in a row also
        // tracks nothing.
        if (sessionStart == 0) {
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            // The length is sent in whole seconds, truncated: a session of 125,999 ms is sent as
            // 125.
            properties.put("seconds", (System.currentTimeMillis() - sessionStart) / 1000);
            track("Session", properties);
        } catch (JSONException e) {
            Log.w(logTag, e);
        }
        sessionStart = 0;
    }

    public void track(String eventName, JSONObject properties) {
        mixpanel.track(eventName, properties);
    }

    public void trackEvent(String eventName, JSONObject properties) {
        track(eventName, properties);
    }

    /**
     * The category becomes the Mixpanel event name, and the action and label become its
     * properties.
     */
    public void trackEvent(String category, String action, String label) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("action", action);
            properties.put("label", label);
            track(category, properties);
        } catch (JSONException e) {
            Log.w(logTag, e);
        }
    }

    public void trackActionEvent(String category, String action, String label) {
        trackEvent(category, action, label);
    }
}
