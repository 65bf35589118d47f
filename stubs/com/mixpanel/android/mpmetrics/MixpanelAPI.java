// Stand-in for Mixpanel's MixpanelAPI: only the members this app calls. Nothing is sent anywhere;
// tracked events are kept in memory (with the super properties merged in) for tests to read back.
package com.mixpanel.android.mpmetrics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MixpanelAPI {

    private static final Map<Context, MixpanelAPI> instances = new HashMap<>();

    /**
     * Held only in memory, so lost with the process; Mixpanel keeps super properties stored across
     * launches.
     */
    private final JSONObject superProperties = new JSONObject();
    private final List<JSONObject> events = new ArrayList<>();
    private final People people = new People();

    /** One instance per application context. */
    public static MixpanelAPI getInstance(Context context) {
        synchronized (instances) {
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            MixpanelAPI instance = instances.get(appContext);
            if (instance == null) {
                instance = new MixpanelAPI();
                instances.put(appContext, instance);
            }
            return instance;
        }
    }

    /** Records the event with its properties; super properties fill the keys the event does not set. */
    public synchronized void track(String eventName, JSONObject properties) {
        try {
            JSONObject merged = new JSONObject();
            for (Iterator<String> keys = superProperties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                merged.put(key, superProperties.get(key));
            }
            if (properties != null) {
                for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    merged.put(key, properties.get(key));
                }
            }
            JSONObject event = new JSONObject();
            // Mixpanel would also add its automatic properties, such as time and distinct_id; this
            // stub adds none.
            event.put("event", eventName);
            event.put("properties", merged);
            events.add(event);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not copy event properties", e);
        }
    }

    /** Registers each property only if no super property of that name exists yet. */
    public synchronized void registerSuperPropertiesOnce(JSONObject properties) {
        try {
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!superProperties.has(key)) {
                    superProperties.put(key, properties.get(key));
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not copy super properties", e);
        }
    }

    public People getPeople() {
        return people;
    }

    /** Events tracked so far, each {"event": name, "properties": {...}}, oldest first. */
    public synchronized List<JSONObject> getTrackedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    public synchronized JSONObject getSuperProperties() {
        try {
            return new JSONObject(superProperties.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public class People {
        private Survey offered;
        private final List<Survey> shown = new ArrayList<>();

        /** The survey on offer, or null: none is on offer unless {@link #offerSurvey} put one there. */
        public synchronized Survey getSurveyIfAvailable() {
            return offered;
        }

        /** Puts a survey on offer, as the service would. */
        public synchronized void offerSurvey(Survey survey) {
            offered = survey;
        }

        /** Shows the survey's first question in a dialog; a shown survey is no longer on offer. */
        public void showSurvey(Survey survey, Activity parent) {
            synchronized (this) {
                shown.add(survey);
                if (offered == survey) {
                    offered = null;
                }
            }
            String prompt = survey.getQuestions().isEmpty() ? "" : survey.getQuestions().get(0).getPrompt();
            // Mixpanel opens its own survey activity covering every question instead.
            new AlertDialog.Builder(parent)
                    .setMessage(prompt)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }

        public synchronized List<Survey> getShownSurveys() {
            return Collections.unmodifiableList(new ArrayList<>(shown));
        }
    }
}
