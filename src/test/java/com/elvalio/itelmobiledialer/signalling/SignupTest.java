/*
 * Tests new-user signup through the switch's signup commands, either by a typed number and PIN or
 * by an SMS the switch receives. setUp stores an operator code with an empty username and
 * password; launching then makes the service open a signup screen, which launchToSignup picks out
 * of the started activities. The app's answers on the signup broadcast are gathered in
 * signupReplies, and commands go out on the GUI broadcast through command. The SMS tests move the
 * main looper's clock forward, and tearDown destroys any open SMS screen before unregistering the
 * receiver and stopping the harness.
 */
package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;
import static com.elvalio.itelmobiledialer.signalling.SipSteps.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.dialer.SignupActivity;
import com.elvalio.itelmobiledialer.dialer.SignupActivityWithSMS;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.OperatorSwitch;

/** Signup for a new user through the switch's signup commands, by a typed number or by SMS. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

	private AppHarness h;
	/**
	 * A thread-safe list, so replies the receiver adds can be read safely while waitUntil polls.
	 */
	private final List<String> signupReplies = new CopyOnWriteArrayList<String>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Records each signup broadcast's requesttype, for example pin_received, success or
			// failed.
			signupReplies.add(intent.getStringExtra("requesttype"));
		}
	};

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
		AppHarness.prefs().edit().putString("op_code", OperatorSwitch.DEFAULT_OPERATOR_CODE).putString("username", "")
				.putString("password", "").commit();
		LocalBroadcastManager.getInstance(AppHarness.app()).registerReceiver(receiver,
				new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
	}

	@After
	public void tearDown() {
		// Null unless pressSmsSignup ran and the test did not already close the screen itself.
		if (smsScreen != null) {
			smsScreen.pause().stop().destroy();
		}
		LocalBroadcastManager.getInstance(AppHarness.app()).unregisterReceiver(receiver);
		h.stop();
	}

	/** Launches as a new user and returns the signup screen the service opened. */
	private Intent launchToSignup(Class<? extends Activity> screen) {
		h.launch();
		waitUntil("signup screen", () -> {
			// Drains the activities started by the app and the root until one matches the wanted
			// class; any non-matching intents are consumed and lost.
			for (Intent i = SipSteps.nextStarted(h.root); i != null; i = SipSteps.nextStarted(h.root)) {
				if (screen.getName().equals(i.getComponent().getClassName())) {
					// Kept in a field because the lambda cannot assign a local variable.
					signupIntent = i;
					return true;
				}
			}
			return false;
		});
		return signupIntent;
	}

	private Intent signupIntent;

	/**
	 * Sends the value as requesttype on the same GUI broadcast action that the app listens on.
	 */
	private static void command(String value) {
		LocalBroadcastManager.getInstance(AppHarness.app()).sendBroadcast(
				new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("requesttype", value));
	}

	@Test
	public void aNewUserSignsUpWithThePinFromTheSwitchAndRegisters() throws InterruptedException {
		ActivityController<SignupActivity> signup = Robolectric.buildActivity(SignupActivity.class,
				launchToSignup(SignupActivity.class)).setup();
		try {
			SignupActivity screen = signup.get();
			((EditText) screen.findViewById(R.id.signup_phone)).setText("1 555 3333");
			((CheckBox) screen.findViewById(R.id.terms_checkbox)).setChecked(true);
			// Asks for the password by voice call; the dialog text is the IVR message formatted
			// with the typed number and the app name.
			screen.onVoice(null);
			assertEquals(screen.getString(R.string.signup_message_send_pass_by_ivr, "1 555 3333", screen.getString(R.string.app_name)),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// A person takes longer than the service's restart throttle (500 ms) to fill in the form; a restart
			// asked for sooner after the provider's start is dropped.
			Thread.sleep(600);
			screen.findViewById(R.id.signup).performClick();
			waitUntil("signup finished", () -> screen.isFinishing());
			// The typed "1 555 3333" reaches the switch as 15553333, with the spaces removed.
			awaitEvent(h.operatorSwitch, "SIGNUP 15553333");
			awaitEvent(h.operatorSwitch, "VERIFIED 15553333");
			assertTrue(signupReplies.toString(), signupReplies.contains("pin_received"));
			assertTrue(signupReplies.contains("success"));
			// TEMP_PIN holds the PIN the switch sent. After verification, both the saved password
			// and the switch's password for the new user must equal it.
			String pin = AppHarness.prefs().getString("TEMP_PIN", "");
			assertEquals(pin, AppHarness.prefs().getString("password", ""));
			assertEquals(pin, h.operatorSwitch.user("15553333").password);
			waitUntil("registered with the new account", () -> SIPProvider.registered);
			awaitEvent(h.operatorSwitch, "REGISTER 15553333");
		} finally {
			signup.pause().stop().destroy();
		}
	}

	/** The SMS signup screen the service opens for an operator with signup numbers: SIM ready, terms ticked, Sign up. */
	private SignupActivityWithSMS pressSmsSignup() {
		// Giving the operator a signup number makes the service open the SMS signup screen instead
		// of the typed-number one.
		h.operatorSwitch.operator(OperatorSwitch.DEFAULT_OPERATOR_CODE).put("signup_numbers", "15550000");
		smsScreen = Robolectric.buildActivity(SignupActivityWithSMS.class, launchToSignup(SignupActivityWithSMS.class)).setup();
		SignupActivityWithSMS screen = smsScreen.get();
		// The SIM is set ready before the click, so the screen can go on to send its SMS.
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_READY);
		((CheckBox) screen.findViewById(R.id.terms_checkbox)).setChecked(true);
		screen.findViewById(R.id.signup).performClick();
		return screen;
	}

	/**
	 * Set only by pressSmsSignup and destroyed in tearDown while still set.
	 */
	private ActivityController<SignupActivityWithSMS> smsScreen;

	/** Like waitUntil, with the main looper's clock going on half a second a step: the SMS signup waits and repeats by it. */
	private static void advanceUntil(String what, BooleanSupplier condition) {
		// Each poll moves the main looper's clock on by 500 ms before checking, so the screen's
		// timers fire while waitUntil polls.
		waitUntil(what, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return condition.getAsBoolean();
		});
	}

	@Test
	public void aNewUserSignsUpBySmsAndRegistersAsTheNumberTheSmsCameFrom() {
		SignupActivityWithSMS screen = pressSmsSignup();
		// The last SMS the app sent, which must have gone to the operator's signup number,
		// 15550000.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("15550000", sms.getDestinationAddress());
		// the phone network hands the switch the SMS with its sender's number
		h.operatorSwitch.receiveSms("+1 555 7777", sms.getText());
		// The sender "+1 555 7777" becomes the new username 15557777, as the next lines check.
		advanceUntil("signup finished", () -> screen.isFinishing());
		awaitEvent(h.operatorSwitch, "VERIFIED 15557777");
		assertEquals("15557777", AppHarness.prefs().getString("username", ""));
		waitUntil("registered with the new account", () -> SIPProvider.registered);
		awaitEvent(h.operatorSwitch, "REGISTER 15557777");
		waitUntil("balance", () -> "Balance: 0.00 USD".equals(((TextView) h.root.findViewById(R.id.info)).getText().toString()));
		// the signup's own timer ended when the PIN came: its end offers no resend afterwards
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// Resend stays invisible even after 30 more seconds of looper time.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.resend).getVisibility());
	}

	@Test
	public void closingTheSmsSignupScreenStopsItsSignupRequests() {
		// A second receiver on the GUI broadcast logs each requesttype; String.valueOf turns a
		// missing extra into the text null.
		List<String> requests = new CopyOnWriteArrayList<String>();
		LocalBroadcastManager.getInstance(AppHarness.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				requests.add(String.valueOf(intent.getStringExtra("requesttype")));
			}
		}, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
		pressSmsSignup();
		smsScreen.pause().stop().destroy();
		// Cleared so tearDown does not tear down the same screen a second time.
		smsScreen = null;
		// 45 seconds of looper time pass after the screen is gone; none of its timers may send
		// signup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
		assertFalse(requests.toString(), requests.contains("signup"));
	}

	@Test
	public void smsSignupOfADeviceTheSwitchHadNoSmsFromFails() {
		SignupActivityWithSMS screen = pressSmsSignup();
		// No SMS reaches the switch, so the screen's wait runs out and it offers resend.
		advanceUntil("resend offered", () -> screen.findViewById(R.id.resend).getVisibility() == View.VISIBLE);
		assertTrue(signupReplies.toString(), signupReplies.contains("failed"));
		assertFalse(signupReplies.contains("pin_received"));
		assertEquals("", AppHarness.prefs().getString("username", ""));
		assertFalse(SIPProvider.registered);
	}

	@Test
	public void aWrongPinFailsAndThePasswordCanComeByVoiceCall() {
		// Used only to get the service into signup; the screen itself is never built.
		launchToSignup(SignupActivity.class);
		// The username is written directly, taking the place of a typed number.
		AppHarness.prefs().edit().putString("username", "15554444").commit();
		command("signup");
		waitUntil("pin", () -> signupReplies.contains("pin_received"));
		// Overwriting TEMP_PIN makes pinverification send a PIN the switch rejects, as the logged
		// PIN REJECTED event shows.
		AppHarness.prefs().edit().putString("TEMP_PIN", "0000").commit();
		command("pinverification");
		waitUntil("failed", () -> signupReplies.contains("failed"));
		awaitEvent(h.operatorSwitch, "PIN REJECTED 15554444");
		assertFalse(signupReplies.contains("success"));
		assertEquals("", AppHarness.prefs().getString("password", ""));

		// The voice-call request needs an existing account with a password for the switch to call
		// out.
		h.operatorSwitch.addUser("15554444", "4321", "0.00", "USD");
		command("voicecall");
		awaitEvent(h.operatorSwitch, "PASSWORD CALL 15554444");
	}
}
