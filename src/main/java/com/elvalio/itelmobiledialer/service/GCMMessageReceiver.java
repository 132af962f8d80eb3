package com.elvalio.itelmobiledialer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Push wake-up: hands a push to DialerService as "got_push" (which re-registers), holding a wake
 * lock until the service has taken it. A push carrying "stop" asks the service to stop once the
 * current call ends (DialerService.onCallFinished).
 */
public class GCMMessageReceiver extends WakefulBroadcastReceiver {

	public static boolean stopRequested = false;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent.hasExtra("stop")) {
			stopRequested = true;
			return;
		}
		final Intent service = new Intent(context, DialerService.class);
		service.putExtra("got_push", "");
		startWakefulService(context, service.setComponent(new ComponentName(context, DialerService.class)));
		setResultCode(android.app.Activity.RESULT_OK);
	}
}
