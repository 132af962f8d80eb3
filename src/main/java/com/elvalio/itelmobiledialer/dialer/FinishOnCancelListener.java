/*
 * Finishes the held root activity when a dialog is cancelled rather than answered through one of
 * its buttons.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class FinishOnCancelListener implements DialogInterface.OnCancelListener {
	final RootActivity rootActivity;

	FinishOnCancelListener(RootActivity rootActivity) {
		this.rootActivity = rootActivity;
	}

	public void onCancel(DialogInterface dialog) {
		rootActivity.finish();
	}
}
