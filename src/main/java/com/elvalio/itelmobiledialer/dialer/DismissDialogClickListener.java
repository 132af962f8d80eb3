package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.view.View;

/**
 * This class is click listener. On click it dismisses the dialog.
 * 
 * @see android.view.View.OnClickListener
 * 
 * 
 */
final class DismissDialogClickListener implements View.OnClickListener {

	/**
	 * Each listener instance is tied to one dialog, fixed at construction.
	 */
	final AlertDialog dialog;

	DismissDialogClickListener(AlertDialog alertdialog) {
		dialog = alertdialog;
	}

	/**
	 * Dismisses the dialog on click.
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		dialog.dismiss();
	}
}
