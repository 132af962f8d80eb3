/*
 * Robolectric tests of how the app routes outgoing calls. They cover a call asked for while the
 * provider still connects, the routing dialog choosing VoIP or call-through with access number and
 * PIN, numbers coming from the phone's own dialer, and a chat asked for when the operator offers
 * no IM. The service is driven by local broadcasts through command. The checks look at the
 * operator switch's events and at the activities the app starts. awaitStart consumes every started
 * intent it reads, so later checks see only what came after.
 */
package com.elvalio.itelmobiledialer.service;

import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;
import static com.elvalio.itelmobiledialer.signalling.SipSteps.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SipSteps;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.time.Duration;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import database.TopUpDatabase;
import stubs.OperatorSwitch;

/** Issue 4, jobs 5 and 6: the routing dialog, call-through, calls placed while connecting, the phone's own dialer. */
@RunWith(RobolectricTestRunner.class)
public class CallRoutingTest {

	private AppHarness h;
	private OperatorSwitch sw;

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
		sw = h.operatorSwitch;
		sw.addCallee("15557777", "answer");
		// These DialerService flags are static, so each test sets them again.
		DialerService.skipOutgoingCall = false;
		DialerService.allowOutgoingCall = true;
	}

	@After
	public void tearDown() {
		h.stop();
	}

	private static void command(String key, String value) {
		// The key names the command and the value is its argument; idling lets the receiver run
		// before returning.
		LocalBroadcastManager.getInstance(AppHarness.app()).sendBroadcast(
				new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra(key, value));
		AppHarness.idle();
	}

	/** Waits for an activity start the predicate accepts, skipping others; the clock runs (delayed starts). */
	private Intent awaitStart(String what, Predicate<Intent> accept) {
		// A one-element array lets the lambda hand back the intent it found.
		Intent[] found = new Intent[1];
		waitUntil(what, () -> {
			// Running the clock 50 ms on each poll lets starts posted with a delay take place.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			for (Intent i = SipSteps.nextStarted(h.root); i != null; i = SipSteps.nextStarted(h.root)) {
				// Intents that are not accepted are dropped, not kept for later checks.
				if (accept.test(i)) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	private static Predicate<Intent> component(Class<?> type) {
		// Intents without a component, such as the ACTION_CALL ones, never match.
		return i -> i.getComponent() != null && type.getName().equals(i.getComponent().getClassName());
	}

	private void hangUp(String number) {
		// Waits for the call to reach the 200 OK state, then asks the service to reject it and
		// waits for the switch to log its end.
		waitUntil("call up", () -> SIPProvider.callState == com.elvalio.itelmobiledialer.util.CallState._200_OK);
		command("rejectcall", "");
		awaitEvent(sw, "CALL " + number + " ended");
	}

	@Test
	public void aCallPlacedWhileConnectingWaitsAndIsThenPlaced() {
		// With this delay on the switch, the wait below catches a new provider whose connect
		// status is 1 before the call is asked for.
		sw.provisioningDelay = 1000;
		// The provider from before the launch is kept so the wait can tell the new one apart.
		SIPProvider earlier = SIPProvider.getInstance();
		AppHarness.prefs().edit().putString("op_code", OperatorSwitch.DEFAULT_OPERATOR_CODE)
				.putString("username", "15550001").putString("password", "secret1").commit();
		h.launch();
		waitUntil("provider connecting", () -> SIPProvider.getInstance() != earlier
				&& SIPProvider.getInstance().getConnectStatus() == 1);
		command("startcall", "15557777");
		awaitStart("in-call screen", component(com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity.class));
		awaitEvent(sw, "CALL 15557777 answered");
		// REGISTER must come before the answer, showing that the call waited for the connection.
		assertTrue(sw.events.toString(), sw.events.indexOf("REGISTER 15550001") < sw.events.indexOf("CALL 15557777 answered"));
		hangUp("15557777");
	}

	@Test
	public void theRoutingDialogPlacesVoipOrCallThroughWithAccessNumberAndPin() {
		// CALLTHROUGH among the features, plus an access number, let the routing dialog offer
		// call-through.
		sw.operator(OperatorSwitch.DEFAULT_OPERATOR_CODE).put("features", "VOIP,IM,RATE,CALLTHROUGH");
		sw.operator(OperatorSwitch.DEFAULT_OPERATOR_CODE).put("default_access", "18005550100");
		// Always ask makes every call open the routing dialog; the PIN is dialled after the access
		// number.
		AppHarness.prefs().edit().putInt("alwaysask", R.id.always_ask_yes).putString("PIN", "1234").commit();
		h.launchRegistered("15550001", "secret1");
		Activity dialpad = h.showTab(2);

		SipSteps.typeOnDialpad(dialpad, "15557777");
		dialpad.findViewById(R.id.call).performClick();
		AlertDialog routing = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dialpad.getString(R.string.call_routing_voip),
				routing.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The positive button is VoIP, placed through the switch.
		routing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitEvent(sw, "CALL 15557777 answered");
		hangUp("15557777");

		SipSteps.typeOnDialpad(dialpad, "15557777");
		dialpad.findViewById(R.id.call).performClick();
		// The negative button dials the access number, then the PIN, then the callee, with commas
		// as pauses in the dial string.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent dial = awaitStart("phone call", i -> Intent.ACTION_CALL.equals(i.getAction()));
		assertEquals("tel:18005550100,1234,15557777", dial.getData().toString());
		// the phone's dialer announcing this call does not bring the routing choice
		AppHarness.app().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
				.putExtra(Intent.EXTRA_PHONE_NUMBER, dial.getData().getSchemeSpecificPart()), null);
		AppHarness.idle();
		assertNoRoutingChoice();
		// The call-through call is logged under the callee's number, not under the dial string.
		Cursor row = TopUpDatabase.getInstance(AppHarness.app()).getCallLogs(1);
		assertTrue(row.moveToFirst());
		assertEquals("15557777", row.getString(row.getColumnIndex("number")));
		assertEquals(3, row.getInt(row.getColumnIndex("type")));
		row.close();
	}

	@Test
	public void aNumberFromThePhonesDialerGoesOverVoipOrPassesOnceAsAPhoneCall() {
		h.launchRegistered("15550001", "secret1");
		// With dialer integration on, the service answers the phone's dialer with the routing
		// choice screen.
		AppHarness.prefs().edit().putInt("integratewithdialer", R.id.integrate_native_yes).commit();

		ActivityController<OutgoingCallDialogue> choice = Robolectric.buildActivity(OutgoingCallDialogue.class,
				dialInPhoneDialer("15557777")).setup();
		choice.get().findViewById(R.id.outgoing_call_voip).performClick();
		awaitEvent(sw, "CALL 15557777 answered");
		hangUp("15557777");
		// Destroyed before the next number, so each choice runs in a fresh screen.
		choice.pause().stop().destroy();

		choice = Robolectric.buildActivity(OutgoingCallDialogue.class, dialInPhoneDialer("15556666")).setup();
		// The native choice starts the phone call itself, for the number as dialled.
		choice.get().findViewById(R.id.outgoing_call_native).performClick();
		AppHarness.idle();
		Intent call = awaitStart("phone call", i -> Intent.ACTION_CALL.equals(i.getAction()));
		assertEquals("tel:15556666", call.getData().toString());
		choice.pause().stop().destroy();

		// the phone call it starts is let through once
		AppHarness.app().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
				.putExtra(Intent.EXTRA_PHONE_NUMBER, "15556666"), null);
		AppHarness.idle();
		assertNoRoutingChoice();
		// Dialled again, the same number brings the routing choice back, so it was let through for
		// one call only.
		dialInPhoneDialer("15556666");
	}

	@Test
	public void aChatAskedForWithoutImFromTheOperatorOpensNoChatScreen() {
		sw.operator(OperatorSwitch.DEFAULT_OPERATOR_CODE).put("features", "VOIP,RATE");
		h.launchRegistered("15550001", "secret1");
		// With no IM among the operator's features, the chat request shows a toast instead.
		command("startims", "15550002");
		waitUntil("toast", () -> AppHarness.app().getString(R.string.im_not_available)
				.equals(ShadowToast.getTextOfLatestToast()));
		// Drains every start so far, and none of them may be the chat screen.
		for (Intent i = SipSteps.nextStarted(h.root); i != null; i = SipSteps.nextStarted(h.root)) {
			assertTrue(i.toString(), !component(com.elvalio.itelmobiledialer.ims.SendMessageActivity.class).test(i));
		}
	}

	private void assertNoRoutingChoice() {
		for (Intent i = SipSteps.nextStarted(h.root); i != null; i = SipSteps.nextStarted(h.root)) {
			assertTrue(i.toString(), !component(OutgoingCallDialogue.class).test(i));
		}
	}

	/** The phone's dialer announces a call; the service answers with the routing choice screen. */
	private Intent dialInPhoneDialer(String number) {
		AppHarness.app().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
				.putExtra(Intent.EXTRA_PHONE_NUMBER, number), null);
		Intent intent = awaitStart("routing choice", component(OutgoingCallDialogue.class));
		// The choice screen receives the number in its phonenumber extra.
		assertEquals(number, intent.getStringExtra("phonenumber"));
		return intent;
	}
}
