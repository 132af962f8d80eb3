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
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.dialer.SignupActivity;
import com.elvalio.itelmobiledialer.dialer.SignupActivityWithSMS;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.OperatorSwitch;

/** Issue 3, job 4: signup for a new user through the switch's signup commands. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

	private AppHarness h;
	private final List<String> signupReplies = new CopyOnWriteArrayList<String>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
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
		LocalBroadcastManager.getInstance(AppHarness.app()).unregisterReceiver(receiver);
		h.stop();
	}

	/** Launches as a new user and returns the signup screen the service opened. */
	private Intent launchToSignup(Class<? extends Activity> screen) {
		h.launch();
		waitUntil("signup screen", () -> {
			for (Intent i = SipSteps.nextStarted(h.root); i != null; i = SipSteps.nextStarted(h.root)) {
				if (screen.getName().equals(i.getComponent().getClassName())) {
					signupIntent = i;
					return true;
				}
			}
			return false;
		});
		return signupIntent;
	}

	private Intent signupIntent;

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
			// A person takes longer than the service's restart throttle (500 ms) to fill in the form; a restart
			// asked for sooner after the provider's start is dropped.
			Thread.sleep(600);
			screen.findViewById(R.id.signup).performClick();
			waitUntil("signup finished", () -> screen.isFinishing());
			awaitEvent(h.operatorSwitch, "SIGNUP 15553333");
			awaitEvent(h.operatorSwitch, "VERIFIED 15553333");
			assertTrue(signupReplies.toString(), signupReplies.contains("pin_received"));
			assertTrue(signupReplies.contains("success"));
			String pin = AppHarness.prefs().getString("TEMP_PIN", "");
			assertEquals(pin, AppHarness.prefs().getString("password", ""));
			assertEquals(pin, h.operatorSwitch.user("15553333").password);
			waitUntil("registered with the new account", () -> SIPProvider.registered);
			awaitEvent(h.operatorSwitch, "REGISTER 15553333");
		} finally {
			signup.pause().stop().destroy();
		}
	}

	@Test
	public void operatorsWithSignupNumbersOpenTheSmsSignup() {
		h.operatorSwitch.operator(OperatorSwitch.DEFAULT_OPERATOR_CODE).put("signup_numbers", "15550000");
		assertEquals(SignupActivityWithSMS.class.getName(),
				launchToSignup(SignupActivityWithSMS.class).getComponent().getClassName());
	}

	@Test
	public void aWrongPinFailsAndThePasswordCanComeByVoiceCall() {
		launchToSignup(SignupActivity.class);
		AppHarness.prefs().edit().putString("username", "15554444").commit();
		command("signup");
		waitUntil("pin", () -> signupReplies.contains("pin_received"));
		AppHarness.prefs().edit().putString("TEMP_PIN", "0000").commit();
		command("pinverification");
		waitUntil("failed", () -> signupReplies.contains("failed"));
		awaitEvent(h.operatorSwitch, "PIN REJECTED 15554444");
		assertFalse(signupReplies.contains("success"));
		assertEquals("", AppHarness.prefs().getString("password", ""));

		h.operatorSwitch.addUser("15554444", "4321", "0.00", "USD");
		command("voicecall");
		awaitEvent(h.operatorSwitch, "PASSWORD CALL 15554444");
	}
}
