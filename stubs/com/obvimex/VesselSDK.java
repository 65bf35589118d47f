// Stand-in for the Vessel SDK's VesselSDK: only the members this app calls. There is no Vessel
// server to report to, so checkpoints, sessions and opened push campaigns are kept in memory for
// tests. The SDK counts as initialized once an instance exists (getInstance, or onStart of an
// activity).
package com.obvimex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vessel.util.VesselHelper;

public class VesselSDK {

    private static VesselSDK instance;
    private static final List<JSONObject> checkpoints = new ArrayList<>();

    private final List<long[]> openedCampaigns = new ArrayList<>();
    private int startedActivities;
    private int sessions;

    private VesselSDK() {
    }

    public static synchronized VesselSDK getInstance(Context context) {
        if (instance == null) {
            instance = new VesselSDK();
        }
        return instance;
    }

    public static synchronized boolean isSDKInitalized() {
        return instance != null;
    }

    /** Records a named checkpoint with its properties. */
    public static void reportCheckpoint(String name, JSONObject properties) {
        try {
            JSONObject checkpoint = new JSONObject();
            checkpoint.put("name", name);
            checkpoint.put("properties", properties == null ? new JSONObject() : new JSONObject(properties.toString()));
            synchronized (checkpoints) {
                checkpoints.add(checkpoint);
            }
            VesselHelper.logDebug("Checkpoint " + name);
        } catch (JSONException e) {
            VesselHelper.logError("Could not record checkpoint " + name);
        }
    }

    /** A session starts when the first activity starts and ends when the last one stops. */
    public static void onStart(Activity activity) {
        VesselSDK sdk = getInstance(activity);
        synchronized (sdk) {
            if (sdk.startedActivities++ == 0) {
                sdk.sessions++;
            }
        }
    }

    public static void onStop(Activity activity) {
        VesselSDK sdk = getInstance(activity);
        synchronized (sdk) {
            if (sdk.startedActivities > 0) {
                sdk.startedActivities--;
            }
        }
    }

    /**
     * Records the campaign of an intent that a push notification opened (it carries vessel.action
     * with vessel.campaignId and vessel.variationId); other intents are ignored.
     */
    public synchronized void reportAppOpened(Intent intent) {
        if (intent != null && intent.getBooleanExtra("vessel.action", false)) {
            long campaignId = intent.getLongExtra("vessel.campaignId", 0);
            long variationId = intent.getLongExtra("vessel.variationId", 0);
            openedCampaigns.add(new long[]{campaignId, variationId});
            VesselHelper.logInfo("App opened from campaign " + campaignId);
        }
    }

    /** Checkpoints reported so far, each {"name", "properties"}, oldest first. */
    public static List<JSONObject> getCheckpoints() {
        synchronized (checkpoints) {
            return Collections.unmodifiableList(new ArrayList<>(checkpoints));
        }
    }

    /** Campaigns whose notification opened the app, each {campaignId, variationId}, oldest first. */
    public synchronized List<long[]> getOpenedCampaigns() {
        return Collections.unmodifiableList(new ArrayList<>(openedCampaigns));
    }

    public synchronized boolean isSessionActive() {
        return startedActivities > 0;
    }

    public synchronized int getSessionCount() {
        return sessions;
    }
}
