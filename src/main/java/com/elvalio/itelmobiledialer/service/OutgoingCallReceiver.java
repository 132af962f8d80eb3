/*
 * Sets skipOutgoingCall on the app's outgoingcall broadcast, so newCallReceiver lets the next
 * outgoing call through.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class OutgoingCallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		DialerService.skipOutgoingCall = true;
	}
}
