/*
 * Signs the user up from a typed phone number in two timed polling phases, talking to the service
 * only through local broadcasts. Requests go out on the "dialerguiintent" action and replies come
 * in on "signupintent". onSignUp checks its inputs and posts SignupRequestRunnable, which keeps
 * sending "signup" until sms_ack sets resendRequested. A pin_received reply posts
 * PinVerificationRunnable, which replaces the shared timer and sends "pinverification" while
 * activating stays true. The success and failed replies clear activating, and onDestroy cancels
 * whichever timer is current.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import app.media.send.AppState;

/**
 * Signup for operators without signup SMS numbers: the same handshake with the service as
 * SignupActivityWithSMS, with the phone number typed instead of an SMS sent first. "signup" is
 * repeated until the server acknowledges it (sms_ack); the PIN the server sends (pin_received) is
 * verified with "pinverification" until "success" (restart of the provider) or "failed".
 */
public class SignupActivity extends Activity {

	/**
	 * At most one dialog is shown, because showProgress dismisses the previous one before opening
	 * another.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Shared by both phases: the PIN phase cancels the signup timer before replacing it, and
	 * onDestroy cancels whichever timer is current.
	 */
	private CountDownTimer timer;
	private Button signupButton;
	private Button resendButton;
	private SharedPreferences prefs;
	/**
	 * Read by the PIN timer's onFinish, which reports failure only while this is false.
	 */
	private boolean signupSuccess = false;
	private String phoneNumber = "";
	/**
	 * True during PIN verification; a success or failed reply clears it, and the PIN timer's next
	 * tick then stops itself.
	 */
	boolean activating;
	Handler handler;
	/**
	 * Set by an sms_ack reply to stop the signup ticks; reset by each new signup or resend.
	 */
	private volatile boolean resendRequested = false;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			// Replies without extras are ignored.
			if (extras == null)
				return;
			String requestType = extras.getString("requesttype");
			if ("success".equalsIgnoreCase(requestType)) {
				dismissProgress();
				Toast.makeText(SignupActivity.this, R.string.signup_success, Toast.LENGTH_LONG).show();
				signupSuccess = true;
				activating = false;
				sendIntentRequest("restart_sip_provider", "");
				finish();
			} else if ("sms_ack".equalsIgnoreCase(requestType)) {
				// Only stops further "signup" sends; the 30-second timer keeps running and still
				// shows the resend button when it ends, unless the PIN phase cancels it first.
				resendRequested = true;
			} else if ("pin_received".equalsIgnoreCase(requestType)) {
				// Posted to the handler created in onCreate, so the PIN phase and its timer start
				// on that thread.
				handler.post(new PinVerificationRunnable());
				dismissProgress();
			} else if ("failed".equalsIgnoreCase(requestType)) {
				// Clearing activating makes the next PIN tick cancel the timer and call onFinish,
				// which shows the failure toast and the resend button.
				activating = false;
				signupSuccess = false;
			}
		}
	};

	private void showProgress(String text) {
		dismissProgress();
		progressDialog = ProgressDialog.show(this, "", text, true);
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void showResendButton() {
		signupButton.setVisibility(View.INVISIBLE);
		resendButton.setVisibility(View.VISIBLE);
	}

	private final class SignupRequestRunnable implements Runnable {
		public void run() {
			// Uses commit, which writes synchronously; the digits are stored as both username and
			// phone before any request goes out.
			prefs.edit().putString("username", phoneNumber).putString("phone", phoneNumber).commit();
			showProgress(getString(R.string.signup_in_progress_request));
			// Runs for 30 s and ticks every 3 s, sending "signup" on each tick until the server
			// acknowledges it.
			timer = new CountDownTimer(30000, 3000) {
				@Override
				public void onTick(long millisUntilFinished) {
					if (!resendRequested) {
						sendIntentRequest("requesttype", "signup");
					}
				}

				@Override
				public void onFinish() {
					// Runs whether or not sms_ack arrived, leaving the user the resend button and
					// no progress dialog.
					showResendButton();
					dismissProgress();
				}
			};
			timer.start();
		}
	}

	private final class PinVerificationRunnable implements Runnable {
		public void run() {
			// Set before the timer starts, so its first tick sends instead of stopping.
			activating = true;
			showProgress(getString(R.string.singup_in_progress));
			// Cancels the signup timer so that its onFinish cannot show the resend button while
			// the PIN is being verified.
			if (timer != null)
				timer.cancel();
			// Runs for 20 s and ticks every 2 s.
			timer = new CountDownTimer(20000, 2000) {
				@Override
				public void onTick(long millisUntilFinished) {
					if (activating) {
						sendIntentRequest("requesttype", "pinverification");
					} else {
						// Cancels the timer and finishes the phase at once, instead of waiting out
						// the 20 s.
						timer.cancel();
						onFinish();
					}
				}

				@Override
				public void onFinish() {
					// After a success reply the activity is already finishing, so only an
					// unsuccessful phase shows the toast and the resend button.
					if (!signupSuccess) {
						Toast.makeText(SignupActivity.this, R.string.signup_failed, Toast.LENGTH_LONG).show();
						showResendButton();
						dismissProgress();
					}
				}
			};
			timer.start();
			// Sends one extra request straight away, in addition to the ones sent on the timer's
			// ticks.
			sendIntentRequest("requesttype", "pinverification");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_signup);
		handler = new Handler();
		signupButton = (Button) findViewById(R.id.signup);
		resendButton = (Button) findViewById(R.id.resend);
		prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		// Replies are received only on the "signupintent" action, and the receiver stays
		// registered until onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
		signupButton.setVisibility(View.VISIBLE);
		resendButton.setVisibility(View.INVISIBLE);
	}

	public void onSignUp(View v) {
		if (!AppState.isDialerReady()) {
			Toast.makeText(this, R.string.dialer_not_ready, Toast.LENGTH_LONG).show();
			return;
		}
		if (!((CheckBox) findViewById(R.id.terms_checkbox)).isChecked()) {
			Toast.makeText(this, R.string.please_accept_before_signup, Toast.LENGTH_LONG).show();
			return;
		}
		// Keeps only the digits, so "+92 (300) 123" becomes "92300123"; if no digits remain, the
		// signup stops with a toast.
		phoneNumber = ((EditText) findViewById(R.id.signup_phone)).getText().toString().replaceAll("\\D", "");
		if (phoneNumber.length() == 0) {
			Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
			return;
		}
		// Reset so that the new timer's ticks send again after an earlier acknowledgement.
		resendRequested = false;
		handler.post(new SignupRequestRunnable());
	}

	public void onResend(View v) {
		// Only resets the flag and swaps the buttons; the user must tap signup again to start a
		// new timer.
		resendRequested = false;
		signupButton.setVisibility(View.VISIBLE);
		resendButton.setVisibility(View.INVISIBLE);
	}

	public void onVoice(View v) {
		// The managed dialog is discarded first, so it is rebuilt and its message shows the
		// current text of the phone field.
		removeDialog(1);
		showDialog(1);
	}

	private void sendIntentRequest(String key, String value) {
		Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		i.putExtra(key, value);
		// LocalBroadcastManager delivers the request only to receivers in this process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// exit confirmation
		case 3:
			return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setMessage(R.string.exit_confirmation)
					.setTitle(R.string.exit_title)
					.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							exitApp();
						}
					}).setNegativeButton(R.string.no_button, null).create();
		// password by voice call
		case 1:
			return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.continue_button)
					.setMessage(String.format(getString(R.string.signup_message_send_pass_by_ivr),
							((EditText) findViewById(R.id.signup_phone)).getText().toString(), getString(R.string.app_name)))
					.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							sendIntentRequest("requesttype", "voicecall");
						}
					}).setNegativeButton(R.string.cancel, new NoOpClickListener()).create();
		}
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the exit confirmation instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(3);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Cancels the timer so that no ticks keep broadcasting once the activity is gone.
		if (timer != null)
			timer.cancel();
		dismissProgress();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void exitApp() {
		// Broadcasts "splash_intent" with an "exit" extra, then finishes this activity.
		Intent i = new Intent("splash_intent");
		i.putExtra("exit", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		finish();
	}
}
