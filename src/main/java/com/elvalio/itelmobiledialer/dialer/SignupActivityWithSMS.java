/*
 * Signs a device up by SMS and then confirms the sign-up by exchanging local broadcasts with the
 * dialer side. onSignUp checks, in order, that the SIM is ready, that signup numbers exist, that
 * the dialer is ready and that the terms box is ticked, then texts the device id to the first
 * signup number. Fifteen seconds later SignupRequestRunnable starts a timer that repeats the
 * "signup" request until an sms_ack arrives. A pin_received broadcast starts
 * PinVerificationRunnable, which repeats "pinverification" until the broadcast reports success or
 * failure. The two runnables share one timer field, the progress dialog and the activating,
 * signupSuccess and resendRequested flags.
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
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CountryList;
import com.elvalio.itelmobiledialer.util.DialerUtil;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import app.media.send.AppState;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class SignupActivityWithSMS extends Activity {

	private ProgressDialog progressDialog;
	private CountDownTimer timer;
	private Button signupButton;
	private Button resendButton;
	private SharedPreferences prefs;
	/**
	 * Set only by the success broadcast; both timers read it to decide whether to report failure.
	 */
	private boolean signupSuccess = false;

	private String phoneNumber;
	/**
	 * Numbers read from the SIM with a leading plus and the local dial code stripped; left empty
	 * if the SIM country is not in CountryList.
	 */
	ArrayList<String> simNumbers;
	/**
	 * True while pin verification should keep polling; the failed broadcast clears it, which makes
	 * the next tick stop the timer.
	 */
	boolean activating;
	Handler handler = null;

	/**
	 * Handles replies from the service: success, sms_ack, pin_received or failed in the
	 * requesttype extra, with case ignored. Intents with another action or without extras are
	 * ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			if ("com.elvalio.itelmobiledialer.signupintent".equals(intent.getAction())) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					String requestType = extras.getString("requesttype");
					if (requestType.equalsIgnoreCase("success")) {
						dismissProgress();
						Toast.makeText(SignupActivityWithSMS.this, R.string.signup_success, Toast.LENGTH_LONG).show();
						signupSuccess = true;
						activating = false;
						synchronized (SignupActivityWithSMS.this) {
							// Asks the dialer side to restart its SIP provider with the newly
							// stored credentials before this screen closes.
							Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
							i.putExtra("restart_sip_provider", "");
							LocalBroadcastManager.getInstance(SignupActivityWithSMS.this).sendBroadcast(i);
						}
						finish();
					} else if (requestType.equalsIgnoreCase("sms_ack")) {
						// Stops the signup timer's ticks from sending more signup requests;
						// onResend clears it again.
						resendRequested = true;
					} else if (requestType.equalsIgnoreCase("pin_received")) {
						// Starts pin verification through the handler, which replaces the signup
						// timer with a verification timer.
						handler.post(new PinVerificationRunnable());
						dismissProgress();
					} else if (requestType.equalsIgnoreCase("failed")) {
						// Clearing activating makes the verification timer's next tick cancel
						// itself and show the failure toast.
						activating = false;
						signupSuccess = false;
					}
				}

			}
		}

	};

	/**
	 * Volatile because it is written by the receiver and read inside timer callbacks.
	 */
	private volatile boolean resendRequested = false;

	/**
	 * Dismisses any dialog already shown first, so only one progress dialog is ever held in
	 * progressDialog.
	 */
	private void showProgress(String text) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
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

	/**
	 * Posted 15 seconds after the sign-up SMS goes out, and also from the OK button of the
	 * password-by-SMS dialog (id 4).
	 */
	private final class SignupRequestRunnable implements Runnable {

		public void run() {

			Log.d("Signup", "Sending signup request to server.. with number: " + phoneNumber);

			// Keeps only digits for both keys; for example, "+1 (555) 010" is stored as "1555010".
			prefs.edit().putString("username", phoneNumber.replaceAll("\\D", "")).putString("phone", phoneNumber.replaceAll("\\D", "")).commit();

			showProgress("Sending Signup request");

			// Ticks about every 3 seconds for 30 seconds, so it sends up to about ten signup
			// requests unless sms_ack arrives first; at the end it always offers the resend
			// button.
			timer = new CountDownTimer(30000, 3000) {

				@Override
				public void onTick(long millisUntilFinished) {

					if (resendRequested == false) {
						sendIntentRequest("signup");
						Log.d("Signup", "Sending intent mesage to Service for signup");
					}

				}

				@Override
				public void onFinish() {
					showResendButton();
					dismissProgress();
				}
			};

			timer.start();

		}

	}

	private final class PinVerificationRunnable implements Runnable {
		public void run() {
			activating = true;
			Log.d("Signup", "OnActivateRunnable");
			showProgress(getString(R.string.singup_in_progress));

			// The signup timer still running would otherwise end this verification.
			if (timer != null)
				timer.cancel();
			// Ticks every 2 seconds for 20 seconds, resending pinverification while activating
			// stays true.
			timer = new CountDownTimer(20000, 2000) {

				@Override
				public void onTick(long millisUntilFinished) {

					if (activating) {
						sendIntentRequest("pinverification");
						Log.d("Signup", "Sending intent mesage to Service for pinverification");
					} else {
						// Reached after the failed broadcast; the failure toast is skipped if
						// success has already been recorded.
						timer.cancel();
						if (signupSuccess == false) {
							Toast.makeText(SignupActivityWithSMS.this, R.string.signup_failed, Toast.LENGTH_LONG).show();
							showResendButton();
							dismissProgress();
							signupSuccess = false;
						}

					}

				}

				@Override
				public void onFinish() {
					// Time ran out without a success broadcast, so the user is offered the resend
					// button.
					if (signupSuccess == false) {
						Toast.makeText(SignupActivityWithSMS.this, R.string.signup_failed, Toast.LENGTH_LONG).show();
						showResendButton();
						dismissProgress();
						signupSuccess = false;
					}
				}
			};
			timer.start();
			// Sends one request immediately as well, without waiting for the timer.
			sendIntentRequest("pinverification");
		}
	}

	/**
	 * Handles two kinds of result: a number picked from contacts, or a country pick identified by
	 * its dial code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null)
			return;

		if (data.hasExtra("Return Action") && data.getStringExtra("Return Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {
			phoneNumber = data.getStringExtra("NumberPicked");
		} else {
			// Linear search over the first 239 dial codes; i is left at the index of the first
			// match.
			String countryCode = data.getStringExtra("CountryCode");
			int i = 0;
			for (i = 0; i < 239; i++) {
				if (countryCode.equals(CountryList.dialCodes[i])) {
					break;
				}
			}
			// Sizes the matching flag drawable to 60 by 40 pixels.
			getResources().getDrawable(CountryList.flagIcons[i]).setBounds(0, 0, 60, 40);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_signup_with_sms);

		handler = new Handler();

		signupButton = (Button) findViewById(R.id.signup);
		resendButton = (Button) findViewById(R.id.resend);

		// Same preference file that SplashScreen fills and that SignupRequestRunnable updates with
		// the phone number.
		prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);

		IntentFilter filt = new IntentFilter("com.elvalio.itelmobiledialer.signupintent");

		// Registering receiver to receive intents by Service
		LocalBroadcastManager.getInstance(SignupActivityWithSMS.this).registerReceiver(receiver, filt);

		// Register the receiver to receive SMSes
		registerReceiver(receiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

		// Collect sim card numbers
		{
			simNumbers = new ArrayList<String>();
			// Get country code of Sim card from its country ISO
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String ccode = telephonyManager.getSimCountryIso();

			// Maps the SIM's ISO country to a dial code; -1 means the country is unknown and the
			// SIM numbers are not read.
			int newCountryCodeIDX = CountryList.indexOfIso(ccode);
			if (newCountryCodeIDX != -1) {
				ccode = CountryList.dialCodes[newCountryCodeIDX];
				simNumbers = TelephonyInfo.getInstance(this).getSimNumbers();

				// Strip leading plus sign and country code from sim numbers
				if (simNumbers != null) {
					for (int i = 0; i < simNumbers.size(); i++) {
						String simNum = simNumbers.get(i);
						// Remove leading plus sign
						if (simNum.startsWith("+"))
							simNum = simNum.substring(1);
						// With a dial code of 44, for example, "+447700900123" becomes
						// "7700900123".
						if (simNum.startsWith(ccode))
							simNum = simNum.substring(ccode.length());
						simNumbers.set(i, simNum);
					}
				}
			}
		}

		Display defaultDisplay = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		defaultDisplay.getSize(point);
		// On screens shorter than 480 pixels the info bar is removed to make room for the buttons.
		if (point.y < 480) {
			findViewById(R.id.infobar).setVisibility(View.GONE);
		}

		signupButton.setVisibility(View.VISIBLE);
		resendButton.setVisibility(View.INVISIBLE);

	}

	/**
	 * Each guard below ends the attempt early; only when every check passes is the SMS sent and
	 * the delayed signup polling scheduled.
	 */
	public void onSignUp(View v) {
		signupButton.setVisibility(View.VISIBLE);
		resendButton.setVisibility(View.INVISIBLE);
		phoneNumber = "";
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Without a ready SIM no SMS can be sent, so a dialog explains this instead of continuing.
		if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
			Dialog d = new Dialog(this);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.dialog_signup);
			TextView okButton = (TextView) d.findViewById(R.id.dialog_positive_textview);
			okButton.setEnabled(true);
			d.findViewById(R.id.terms).setVisibility(View.GONE);
			d.findViewById(R.id.terms_checkbox).setVisibility(View.GONE);
			((TextView) d.findViewById(R.id.dialog_confirm_textview)).setText(R.string.signup_message_sim_card_not_present);
			okButton.setOnClickListener(new SignupDismissClickListener(this, d));
			d.setOnCancelListener(new SignupCancelListener(this));

			d.show();
			return;
		}


		// Signup is switched on here only when the STUN info lists at least one signup number;
		// this line never switches it off.
		if (SIPProvider.getStunInfo().signupNumbers.size() > 0)
		    SIPProvider.signupEnabled = true;


		if (!AppState.isDialerReady()) {
			Toast.makeText(SignupActivityWithSMS.this, R.string.dialer_not_ready, Toast.LENGTH_LONG).show();
			return;
		}
		// Returns without any message when signup is still disabled.
		if (!SIPProvider.signupEnabled) {
			return;
		}

		if (!((CheckBox) findViewById(R.id.terms_checkbox)).isChecked()) {
			Toast.makeText(SignupActivityWithSMS.this, R.string.please_accept_before_signup, Toast.LENGTH_LONG).show();
			return;
		}

		// The SMS body is "IMEI:" followed by the device's unique id.
		String phoneId = "IMEI:" + DialerUtil.getUniqueId(this);
			try {

				// Any exception thrown while sending, such as an invalid destination address, is
				// caught below and shown as a retry toast.
				SmsManager.getDefault().sendTextMessage(SIPProvider.getStunInfo().signupNumbers.get(0), null, phoneId, null, null);

				Log.w("SignupBySMS", "Sending SMS to: " + SIPProvider.getStunInfo().signupNumbers.get(0) + " Text: " + phoneId);
				dismissProgress();
				progressDialog = ProgressDialog.show(this, "", "SMS Sent. Waiting for response from server.", true);
				phoneNumber = "";

				// Waits 15 seconds for the server to process the SMS before polling with signup
				// requests.
				handler.postDelayed(new SignupRequestRunnable(), 15000L);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.sms_failed_try_again, Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}

	}

	/**
	 * Sends a local broadcast on the dialer GUI intent that carries the request type: signup,
	 * pinverification or voicecall.
	 */
	private void sendIntentRequest(String requestString) {

		Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		i.putExtra("requesttype", requestString);
		LocalBroadcastManager.getInstance(SignupActivityWithSMS.this).sendBroadcast(i);

	}

	/**
	 * Lets the signup timer's ticks send requests again and brings back the signup button in place
	 * of resend.
	 */
	public void onResend(View v) {
		resendRequested = false;
		signupButton.setVisibility(View.VISIBLE);
		resendButton.setVisibility(View.INVISIBLE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;

		// Dialog ids: 3 confirms exit, 1 offers the password by voice call, 4 offers the password
		// by SMS.
		switch (id) {
		// exit confirmation
		case 3:
			builder = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setMessage(R.string.exit_confirmation).setTitle(R.string.exit_title).setPositiveButton(R.string.yes_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							exitApp();
						}
					}).setNegativeButton(R.string.no_button, null);
			return builder.create();

		// password by voice call
		case 1:
			builder = new AlertDialog.Builder(this).setIcon(R.drawable.icon);

			// The format string takes the phone number first and the app name second; the SMS
			// variant below takes them the other way round.
			builder.setTitle(R.string.continue_button).setMessage(String.format(getString(R.string.signup_message_send_pass_by_ivr), phoneNumber, getString(R.string.app_name))).setPositiveButton(
					R.string.ok_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							sendIntentRequest("voicecall");
						}
					}).setNegativeButton(R.string.cancel, new NoOpClickListener());
			return builder.create();

		// password by SMS
		case 4:
			builder = new AlertDialog.Builder(this).setIcon(R.drawable.icon);

			builder.setTitle(R.string.continue_button).setMessage(String.format(getString(R.string.signup_message_send_pass_by_sms), getString(R.string.app_name), phoneNumber)).setPositiveButton(
					R.string.ok_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							handler.post(new SignupRequestRunnable());
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dismissDialog(4);
						}
					});
			return builder.create();

		default:
			break;
		}
		return null;
	}

	/**
	 * Cancels the active timer and drops pending runnables, including the 15-second delayed
	 * signup, so none of them run after the activity is gone; both receiver registrations are
	 * undone.
	 */
	protected void onDestroy() {
		if (timer != null)
			timer.cancel();
		handler.removeCallbacksAndMessages(null);
		LocalBroadcastManager.getInstance(SignupActivityWithSMS.this).unregisterReceiver(receiver);
		unregisterReceiver(receiver);
		super.onDestroy();

	}

	public void onVoice(View v) {
		// Removing first forces onCreateDialog to build the dialog again, so its message shows the
		// current phoneNumber rather than a cached one.
		removeDialog(1);
		showDialog(1);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);
		// Back shows the exit confirmation; false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(3);
		}
		return false;
	}

	/**
	 * Static entry point so other classes in the package can trigger the exit path.
	 */
	static void exitApp(SignupActivityWithSMS activity) {
		activity.exitApp();
	}

	private void exitApp() {

		// Broadcasts an exit extra on the splash screen's local channel, then closes this screen.
		Intent i = new Intent("splash_intent");
		i.putExtra("exit", "");
		LocalBroadcastManager.getInstance(SignupActivityWithSMS.this).sendBroadcast(i);
		finish();

	}

}
