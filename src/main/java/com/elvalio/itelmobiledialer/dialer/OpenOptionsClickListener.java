/*
 * Opens the Options activity from the root activity when a dialog button is clicked, under request
 * code 100010, which is passed back to the result callback.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenOptionsClickListener implements DialogInterface.OnClickListener {
	final RootActivity rootActivity;

	OpenOptionsClickListener(RootActivity rootActivity) {
		this.rootActivity = rootActivity;
	}

	public void onClick(DialogInterface dialog, int which) {
		rootActivity.startActivityForResult(new Intent(rootActivity, Options.class), 100010);
	}
}
