// Stand-in for the Vessel SDK's PushRegistrar: only the members this app calls. There is no Vessel
// server to tell, so the registered device and the received pushes are kept in memory for tests.
package com.obvimex.client;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushRegistrar {

    private static PushRegistrar instance;

    private String token;
    private String senderId;
    private final List<long[]> receivedPushes = new ArrayList<>();

    private PushRegistrar() {
    }

    public static synchronized PushRegistrar getInstance(Context context) {
        if (instance == null) {
            instance = new PushRegistrar();
        }
        return instance;
    }

    public synchronized void registerDevice(String token, String senderId) {
        this.token = token;
        this.senderId = senderId;
    }

    public synchronized void unregisterDevice() {
        token = null;
        senderId = null;
    }

    public synchronized void trackPushReceived(long campaignId, long variationId) {
        receivedPushes.add(new long[]{campaignId, variationId});
    }

    /** The registered push token, or null when the device is not registered. */
    public synchronized String getRegisteredToken() {
        return token;
    }

    public synchronized String getSenderId() {
        return senderId;
    }

    /** Each received push as {campaignId, variationId}, oldest first. */
    public synchronized List<long[]> getReceivedPushes() {
        return Collections.unmodifiableList(new ArrayList<>(receivedPushes));
    }
}
