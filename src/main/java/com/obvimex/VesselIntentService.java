/*
 * Handles the intents that VesselBroadcastReceiver forwards. A GCM registration intent either logs
 * an error, or registers and stores a new push token, or removes the stored token and unregisters
 * the device. A GCM receive intent carrying a vessel.push JSON payload is checked, its message is
 * fetched from target_url when it is not inline, and the notification is then shown and tracked.
 * Both actions, and any other action, end by completing the wakeful intent.
 */
package com.obvimex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.obvimex.client.PushRegistrar;
import com.obvimex.errors.VesselError;

import org.json.JSONObject;

import vessel.util.MessageFetcher;
import vessel.util.VesselHelper;
import vessel.push.PushNotification;

public class VesselIntentService extends IntentService {

	public VesselIntentService() {

		super("VesselIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();

		// The outcomes are checked in order: error first, then a non-empty token, then
		// unregistered. If none of them is set, nothing is done.
		if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
			String token = intent.getStringExtra("registration_id");
			String registrationError = intent.getStringExtra("error");
			String unregistered = intent.getStringExtra("unregistered");

			Context context = getApplicationContext();

			String senderID = VesselHelper.getPreference(context, "vessel.sender_id");

			if (registrationError != null) {
				VesselHelper.logError("Failed to register gcm: " + registrationError);
			} else if (!TextUtils.isEmpty(token)) {
				PushRegistrar.getInstance(context).registerDevice(token, senderID);
				VesselHelper.logInfo("Received a push token from GCM, registering device with Vessel");
				VesselHelper.savePreference(context, "vessel.push_token", token);
			} else if (!TextUtils.isEmpty(unregistered)) {
				VesselHelper.logInfo("Unregistered device from GCM");
				VesselHelper.removePreference(context, "vessel.push_token");
				PushRegistrar.getInstance(context).unregisterDevice();
			}
		} else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
			synchronized (this) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					String vesselMessageStr = bundle.getString("vessel.push");
					if (!TextUtils.isEmpty(vesselMessageStr)) {
						VesselHelper.logInfo("Received a push notification.");

						// Leaving this block early still completes the wakeful intent below
						handlePush:
						try {
							JSONObject vesselMessage = new JSONObject(vesselMessageStr);
							String target = vesselMessage.optString("target_url");
							JSONObject message = vesselMessage.optJSONObject("message");
							// The payload needs either an inline message or a target_url to fetch
							// one from, so a payload of just {"campaign_id":5} stops here.
							if (TextUtils.isEmpty(target) && message == null) {
								VesselHelper.logError("Failed to fetch message from vessel push message");
								break handlePush;
							}

							// optLong gives 0 when campaign_id is absent or not numeric, so those
							// payloads are rejected along with negative IDs.
							long campaignId = vesselMessage.optLong("campaign_id");
							if (campaignId <= 0) {
								VesselHelper.logError("Failed to get campaign id from vessel push message");
								break handlePush;
							}

							// A missing variation_id gives 0 and only a warning, and the push is
							// still shown with variation 0.
							long variationId = vesselMessage.optLong("variation_id");
							if (!vesselMessage.has("variation_id")) {
								VesselHelper.logWarning("No variation is available");
							}

							Context context = getApplicationContext();

							// If the SDK is not initialized, the push is dropped without logging,
							// after the payload checks and before any fetch.
							if (!VesselSDK.isSDKInitalized()) {
								break handlePush;
							}

							// With no inline message, the JSON returned from target_url must hold
							// a msg object.
							if (message == null) {
								VesselHelper.logDebug("unpacking a push notification.");
								JSONObject vesselResponse = MessageFetcher.fetchJson(target, context);
								message = vesselResponse.optJSONObject("msg");
								if (message == null) {
									VesselHelper.logError("Failed to unpack push notification from Vessel server");
									break handlePush;
								}
							}
							PushNotification notification = new PushNotification(message);
							notification.show(context, campaignId, variationId);
							PushRegistrar.getInstance(context).trackPushReceived(campaignId, variationId);
						} catch (VesselError e) {
							// A VesselError is logged with its message, and any other exception,
							// such as invalid JSON in vessel.push, gets the generic log line
							// below.
							VesselHelper.logError("Failed to fetch Vessel push message" + e.getMessage());
						} catch (Exception e) {
							VesselHelper.logError("Failed to unpack Vessel push message.");
						}
					}
				}
			}
		}

		// Reached after the registration and receive branches and after unrecognized actions,
		// pairing the startWakefulService call in VesselBroadcastReceiver.
		VesselBroadcastReceiver.completeWakefulIntent(intent);
	}
}
