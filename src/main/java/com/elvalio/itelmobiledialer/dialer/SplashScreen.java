/*
 * Acts as the launch screen. On creation it writes a fixed operator code, username and password
 * into the shared MobileDialer preferences, starts DialerService and listens on the local
 * splash_intent channel. A splash_stop extra finishes the screen, while get_operator posts a task
 * that shows the numeric operator code dialog with id 100. Separate listener classes handle that
 * dialog's OK button and its cancellation.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;

import app.media.send.AppState;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

public class SplashScreen extends Activity {
	SharedPreferences prefs;


	Handler handler = new Handler();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		// These keys are overwritten on every creation, so whatever was stored under them before
		// is replaced at each launch.
		prefs.edit()
				.putString("op_code", "OPERATOR_CODE_PLACEHOLDER").putString("username", "8801700000000")
				.putString("password", "PASSWORD_PLACEHOLDER").commit();

		startService(new Intent(SplashScreen.this, DialerService.class));

		setContentView(R.layout.splash);


		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("splash_intent"));

		// Created once and reused by every showOperatorDialog call.
		operatorDialogTask = new ShowOperatorDialogRunnable();
	}


	private ShowOperatorDialogRunnable operatorDialogTask;

	private class ShowOperatorDialogRunnable implements Runnable {
		public void run() {
			showDialog(100);
		}
	}

	/**
	 * Undoes the local receiver registration made in onCreate.
	 */
	protected void onDestroy() {

		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	public void showOperatorDialog() {
		// Posting queues showDialog on the main-thread handler instead of calling it straight from
		// the receiver.
		handler.post(operatorDialogTask);

	}

	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Records in the shared AppState that the user moved away from the app, for example with
		// the Home key.
		AppState.userLeftApp = true;
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Extras carrying neither key are ignored.
				if (extras.containsKey("splash_stop")) {
					finish();
				} else if (extras.containsKey("get_operator")) {
					showOperatorDialog();
				}
			}
		}

	};

	protected Dialog onCreateDialog(int id) {
		switch (id) {

		// operator code input
		case 100:
			AlertDialog.Builder inputDialogBuilder = new AlertDialog.Builder(this);
			inputDialogBuilder.setIcon(R.drawable.icon).setTitle(R.string.operator_code);

			// Final so the OK listener can read the entered code when the button is pressed.
			final EditText input = new EditText(this);

			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			input.setHint(R.string.operator_code_hint);

			inputDialogBuilder.setPositiveButton(android.R.string.ok, new SplashRestartDialogListener(this, input));
			inputDialogBuilder.setOnCancelListener(new SplashCancelListener(this));
			AlertDialog inputDialog = inputDialogBuilder.create();
			// Adds 10 pixels of spacing around the input on each side.
			inputDialog.setView(input, 10, 10, 10, 10);
			return inputDialog;

		default:
			break;
		}
		return null;
	}
}
