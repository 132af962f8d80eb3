/*
 * Finishes the held root activity whenever any dialog button is clicked, whichever button it was.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
	final RootActivity rootActivity;

	FinishOnClickListener(RootActivity rootActivity) {
		this.rootActivity = rootActivity;
	}

	public void onClick(DialogInterface dialog, int which) {
		rootActivity.finish();
	}
}
