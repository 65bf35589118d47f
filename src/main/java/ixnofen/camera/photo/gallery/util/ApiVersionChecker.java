/*
 * Reports the server's version number for each API feature, cached in static fields and shared
 * preferences and refreshed from the service at most once per interval. getVersion calls
 * refreshVersions, which loads the stored values once per process. When the last check is more
 * than a week old, it queries the jobs endpoint, copies any versions found and writes all values
 * plus the check time back to preferences. Both methods synchronize on the class, so the shared
 * static fields change under one lock.
 */
package ixnofen.camera.photo.gallery.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.Application.API_VERSION_FEATURE;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiVersionChecker {
    /**
     * 60*60*24*7 = 604800 seconds, compared against epoch times in seconds.
     */
    private static final Long CHECK_INTERVAL = (long)(60 * 60 * 24 * 7); // Seconds (one week)

    private static Integer DEFAULT_EDITS_VERSION = 0;
    private static Integer DEFAULT_RANK_VERSION = 0;
    private static Integer DEFAULT_TAGS_VERSION = 1;

    private static Integer editsVersion = null;
    private static Integer rankVersion = null;
    private static Integer tagsVersion = null;

    /**
     * Null only until the first refresh in this process, which is the signal to load stored
     * values; afterwards it holds the last check time in seconds.
     */
    private static Long lastCheckTime = null;

    public synchronized static Integer getVersion(Context context, API_VERSION_FEATURE feature) {
        refreshVersions(context);
        switch (feature) {
            case EDITS: return editsVersion;
            case RANK: return rankVersion;
            case TAGS: return tagsVersion;
            default: throw new IllegalArgumentException("Unknown api feature: "+feature.name());
        }
    }

    /**
     * The request uses execute, so it blocks the calling thread until a response or an
     * IOException.
     */
    private synchronized static void refreshVersions(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("IxnofenPreferences", Context.MODE_PRIVATE);

        // Load cached versions if we don't already
        if(lastCheckTime == null) {
            lastCheckTime = preferences.getLong("ApiVersionLastCheck", 0);
            editsVersion = preferences.getInt("ApiVersionEdits", DEFAULT_EDITS_VERSION);
            rankVersion = preferences.getInt("ApiVersionRank", DEFAULT_RANK_VERSION);
            tagsVersion = preferences.getInt("ApiVersionTags", DEFAULT_TAGS_VERSION);
        }

        Long curTime = (System.currentTimeMillis() / 1000);

        // A stored check time of 0 means no check yet, so this holds on first use; otherwise it
        // holds once more than 604800 seconds have passed.
        if(lastCheckTime < (curTime-CHECK_INTERVAL)){
            // Stamped before the request, so a failed or malformed response still counts as a
            // check, and the previous versions are saved with this time until the next interval.
            lastCheckTime = System.currentTimeMillis() / 1000;

            // Makes the request
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(Application.getServiceUrl(context) + "/api/v1/jobs/?includeTaskInfo=true")
                    .addHeader("Authorization", "Token " + Application.getDeviceToken(context, client))
                    .build();
            try {
                Response response = client.newCall(request).execute();
                // The body is read before the status test so that an error body can be logged too.
                String responseString = response.body().string();

                if (response.isSuccessful()) {
                    try {
                        JSONObject result = new JSONObject(responseString);
                        JSONObject resultInfo = result.getJSONObject("result").getJSONObject("info");

                        // A feature absent from result.info keeps its cached or default value.
                        if(resultInfo.has("edits")) editsVersion = resultInfo.getJSONObject("edits").getInt("version");
                        if(resultInfo.has("rank")) rankVersion = resultInfo.getJSONObject("rank").getInt("version");
                        if(resultInfo.has("tags")) tagsVersion = resultInfo.getJSONObject("tags").getInt("version");
                    } catch (JSONException e) {
                        Log.e("ApiVersionChecker","API Check Unexpected response("+response.code()+"): " + responseString);
                        e.printStackTrace();
                    }
                } else {
                    Log.e("ApiVersionChecker","API Check Invalid response("+response.code()+"): " + responseString);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Stores API versions in shared preferences
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("ApiVersionLastCheck", lastCheckTime);
            editor.putInt("ApiVersionEdits", editsVersion);
            editor.putInt("ApiVersionRank", rankVersion);
            editor.putInt("ApiVersionTags", tagsVersion);
            editor.commit();
        }
    }
}
