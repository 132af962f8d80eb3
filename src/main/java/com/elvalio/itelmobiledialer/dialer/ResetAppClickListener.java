/*
 * Resets the app after a dialog click: it clears the operator-code-changed flag, deletes the saved
 * STUN info file, resets the SIP provider and finishes the root activity, then schedules a
 * relaunch.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class ResetAppClickListener implements DialogInterface.OnClickListener {
	final RootActivity rootActivity;

	ResetAppClickListener(RootActivity rootActivity) {
		this.rootActivity = rootActivity;
	}

	public void onClick(DialogInterface dialog, int which) {
		Options.opCodeChanged = false;
		rootActivity.deleteFile("STUN_INFO_");
		SIPProvider.getInstance().reset();
		rootActivity.finish();
		Intent launchIntent = new Intent(rootActivity, RootActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(rootActivity, 123456, launchIntent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager mgr = (AlarmManager) rootActivity.getSystemService(Context.ALARM_SERVICE);
		// A wall-clock alarm one second ahead fires the immutable pending intent, so RootActivity
		// starts again after this one has gone.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
		Options.opCodeChanged = false;
		SIPProvider.getInstance().reset();
	}
}
