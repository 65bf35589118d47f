/*
 * Forwards every received broadcast to VesselIntentService in this app's own package through
 * startWakefulService, then reports RESULT_OK as the broadcast's result code.
 */
package com.obvimex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import vessel.push.WakefulBroadcastReceiver;

public class VesselBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		intent.setComponent(new ComponentName(context.getPackageName(), VesselIntentService.class.getName()));
		startWakefulService(context, intent);
		setResultCode(Activity.RESULT_OK);
	}
}
