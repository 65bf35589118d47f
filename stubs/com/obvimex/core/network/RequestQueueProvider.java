// Stand-in for the Vessel SDK's RequestQueueProvider: only the members this app calls. One request
// queue serves the whole app.
package com.obvimex.core.network;

import android.content.Context;

import external.com.android.volley.RequestQueue;

public class RequestQueueProvider {

    private static RequestQueueProvider instance;

    private final RequestQueue requestQueue = new RequestQueue();

    private RequestQueueProvider() {
    }

    public static synchronized RequestQueueProvider getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueProvider();
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
