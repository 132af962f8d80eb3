/*
 * Robolectric tests that drive voice calls from start to finish against the harness's operator
 * switch stub, with the app already registered as 15550001. Each test places or receives a call,
 * then rebuilds the in-call screen from the Intent the service started and checks the screen, the
 * switch's event log and the stored call log. The switch stub knows only two callees, one that
 * answers and one that keeps ringing; the busy test relies on the switch reporting any other
 * number as busy. The `frame` field holds the in-call controller that helpers open and that
 * tearDown closes.
 */
package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;
import static com.elvalio.itelmobiledialer.signalling.SipSteps.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SipSteps;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToneGenerator;

import database.TopUpDatabase;
import stubs.OperatorSwitch;

/** Issue 4, jobs 1-4 and 7-9: calls from the dialpad and the More page, the in-call screen, incoming calls. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {

	private AppHarness h;
	private OperatorSwitch sw;
	/**
	 * Reassigned by each openCallFrame, so tearDown closes only the latest screen. A test that
	 * destroys a screen itself must then open another one or set this field to null, so the same
	 * screen is not destroyed twice.
	 */
	private ActivityController<CallFrameGUIActivity> frame;

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
		sw = h.operatorSwitch;
		// "answer" callees pick up and "ring" callees stay ringing, which the cancel-before-answer
		// case needs.
		sw.addCallee("15557777", "answer");
		sw.addCallee("15558888", "ring");
		// Every test runs as this user, and the incoming-call test rings this same number.
		h.launchRegistered("15550001", "secret1");
	}

	@After
	public void tearDown() {
		if (frame != null) {
			frame.pause().stop().destroy();
		}
		h.stop();
	}

	/**
	 * Assumes the id names a TextView; any other view type fails with a ClassCastException.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The in-call screen the service opened, started as the system would. */
	private CallFrameGUIActivity openCallFrame(String from, String number) {
		// The test fails here unless the service marked the call's direction and number in the
		// extras. The activity is then built from that exact Intent, so it reads the same extras
		// it would get from a system launch.
		Intent intent = waitForCallFrame();
		assertEquals(from, intent.getStringExtra("from_dialer"));
		assertEquals(number, intent.getStringExtra("number"));
		frame = Robolectric.buildActivity(CallFrameGUIActivity.class, intent).setup();
		return frame.get();
	}

	private Intent waitForCallFrame() {
		// One-element array, because the lambda may only capture effectively final locals.
		Intent[] found = new Intent[1];
		waitUntil("in-call screen", () -> {
			// Drains every activity start queued since the last poll. Starts of other activities
			// are consumed and dropped, so later checks will not see them.
			for (Intent i = SipSteps.nextStarted(h.root); i != null; i = SipSteps.nextStarted(h.root)) {
				if (CallFrameGUIActivity.class.getName().equals(i.getComponent().getClassName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	@Test
	public void aDialpadCallIsAnsweredShowsItsDurationAndEndsInTheCallLog() {
		Activity dialpad = h.showTab(2);
		// Clears earlier tones, so the count below covers only this typing.
		ShadowToneGenerator.reset();
		SipSteps.typeOnDialpad(dialpad, "15557777");
		// Eight digits give eight tones, and index 7 is the last digit, a 7.
		assertEquals(8, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(ToneGenerator.TONE_DTMF_7, ShadowToneGenerator.getPlayedTones().get(7).type());
		dialpad.findViewById(R.id.call).performClick();
		CallFrameGUIActivity call = openCallFrame("outgoing", "15557777");
		awaitEvent(sw, "CALL 15557777 answered");
		// "00:0[1-9]" accepts a duration label from one to nine seconds, so the timer has started
		// but the wait has not run long.
		waitUntil("connected and counting", () -> text(call, R.id.callframe_status).equals("Connected")
				&& text(call, R.id.callframe_duration).matches("00:0[1-9]"));
		// the callee's side echoes the app's RTP audio
		waitUntil("RTP audio", () -> sw.rtpPackets > 20);

		call.findViewById(R.id.callframe_end).performClick();
		awaitEvent(sw, "CALL 15557777 ended");
		waitUntil("screen closed", () -> call.isFinishing());
		// The first row read is expected to be the call that just ended.
		Cursor row = TopUpDatabase.getInstance(AppHarness.app()).getCallLogs(1);
		assertTrue(row.moveToFirst());
		assertEquals("15557777", row.getString(row.getColumnIndex("number")));
		// Type 0 for an answered outgoing call. The incoming test expects 1 for an accepted call
		// and 2 for a rejected one.
		assertEquals(0, row.getInt(row.getColumnIndex("type")));
		// At least 1000, which matches the one second or more the duration label already showed.
		assertTrue(row.getLong(row.getColumnIndex("duration")) >= 1000);
		row.close();

		// call on an empty field brings back the last dialled number
		dialpad.findViewById(R.id.call).performClick();
		// Runs the main looper, so the refill triggered by the click is on screen before the
		// check.
		AppHarness.idle();
		assertEquals("15557777", text(dialpad, R.id.number));
	}

	@Test
	public void aBusyCalleeAndAHangUpBeforeTheAnswerEndTheCall() {
		Activity dialpad = h.showTab(2);
		// Not registered with the switch, so the switch answers busy.
		SipSteps.typeOnDialpad(dialpad, "15559999");
		dialpad.findViewById(R.id.call).performClick();
		CallFrameGUIActivity busy = openCallFrame("outgoing", "15559999");
		// The screen finishes by itself, but it must still show a status text when it does.
		waitUntil("busy", () -> busy.isFinishing() && text(busy, R.id.callframe_status).length() > 0);
		awaitEvent(sw, "CALL 15559999 busy");
		// Closes the busy screen before openCallFrame overwrites `frame` with the next one.
		frame.pause().stop().destroy();

		SipSteps.typeOnDialpad(dialpad, "15558888");
		dialpad.findViewById(R.id.call).performClick();
		CallFrameGUIActivity ringing = openCallFrame("outgoing", "15558888");
		waitUntil("ringing", () -> text(ringing, R.id.callframe_status).equals("Ringing"));
		ringing.findViewById(R.id.callframe_end).performClick();
		awaitEvent(sw, "CALL 15558888 cancelled");
		waitUntil("screen closed", () -> ringing.isFinishing());
	}

	@Test
	public void theInCallControlsReachTheCall() {
		// Starts the call through the service's local bus instead of the dialpad.
		LocalCommands.send("startcall", "15557777");
		CallFrameGUIActivity call = openCallFrame("outgoing", "15557777");
		awaitEvent(sw, "CALL 15557777 answered");
		SIPProvider provider = SIPProvider.getInstance();
		// Waits for the provider's flag, so the controls below act on a live call and not on a
		// call still being set up.
		waitUntil("call up", () -> provider.callInProgress);
		AudioManager audio = (AudioManager) AppHarness.app().getSystemService(Context.AUDIO_SERVICE);

		((CompoundButton) call.findViewById(R.id.callframe_speaker)).setChecked(true);
		((CompoundButton) call.findViewById(R.id.callframe_bluetooth)).setChecked(true);
		waitUntil("speaker and bluetooth", () -> audio.isSpeakerphoneOn() && audio.isBluetoothScoOn());

		// muted, nothing reaches the callee
		((CompoundButton) call.findViewById(R.id.callframe_mute)).setChecked(true);
		waitUntil("muted", () -> provider.mediaController.muted);
		// The 200 ms pause lets packets already in flight arrive. After that, a 300 ms window must
		// add none.
		sleep(200);
		int before = sw.rtpPackets;
		sleep(300);
		assertEquals(before, sw.rtpPackets);
		((CompoundButton) call.findViewById(R.id.callframe_mute)).setChecked(false);
		// More than five new packets show that sending has resumed.
		waitUntil("sending again", () -> sw.rtpPackets > before + 5);

		// the DTMF pad in the drawer sends telephone-events
		call.findViewById(R.id.callframe_dtmfpad_toggle).performClick();
		AppHarness.idle();
		android.view.ViewGroup pad = (android.view.ViewGroup) call.findViewById(R.id.callframe_dtmfpad);
		// Child 1 of row 1 is the middle key of the second row; the next line checks that it is
		// the 5.
		android.view.View five = ((android.view.ViewGroup) pad.getChildAt(1)).getChildAt(1);
		assertEquals("5", ((TextView) five).getText().toString());
		five.performClick();
		awaitEvent(sw, "DTMF 5");

		SeekBar org = (SeekBar) call.findViewById(R.id.callframe_org_gain);
		// Progress 7 gives gain 8, and progress 0 below gives gain 1, so the gain is the progress
		// plus one and never drops below 1.
		org.setProgress(7);
		AppHarness.idle();
		assertEquals(8, provider.orgVoiceGain);
		assertEquals("8", text(call, R.id.callframe_org_gain_value));
		SeekBar ter = (SeekBar) call.findViewById(R.id.callframe_ter_gain);
		ter.setProgress(0);
		AppHarness.idle();
		assertEquals(1, provider.terVoiceGain);

		((CompoundButton) call.findViewById(R.id.callframe_record)).setChecked(true);
		((CompoundButton) call.findViewById(R.id.callframe_record)).setChecked(false);
		call.findViewById(R.id.callframe_end).performClick();
		awaitEvent(sw, "CALL 15557777 ended");
	}

	@Test
	public void anIncomingCallIsAcceptedOrRejectedOnTheInCallScreen() {
		// The returned id names this call for the hangUp below. The number 15557000 is what the
		// in-call screen must show.
		String first = sw.ring("15550001", "15557000", false);
		CallFrameGUIActivity ringing = openCallFrame("incoming", "15557000");
		// 180 Ringing first, then 200 OK once accepted; the second call below is refused with 486
		// Busy Here.
		awaitEvent(sw, "INCOMING 15550001 180");
		assertEquals(android.view.View.VISIBLE, ringing.findViewById(R.id.callframe_accept).getVisibility());
		ringing.findViewById(R.id.callframe_accept).performClick();
		awaitEvent(sw, "INCOMING 15550001 200");
		waitUntil("connected", () -> text(ringing, R.id.callframe_status).equals("Connected"));
		// The far side hangs up, and the screen must close without any local action.
		sw.hangUp(first);
		waitUntil("screen closed", () -> ringing.isFinishing());
		frame.pause().stop().destroy();

		sw.ring("15550001", "15557001", false);
		CallFrameGUIActivity second = openCallFrame("incoming", "15557001");
		second.findViewById(R.id.callframe_end).performClick();
		awaitEvent(sw, "INCOMING 15550001 486");
		waitUntil("screen closed", () -> second.isFinishing());
		// The rejected call must come first, followed by the accepted one.
		Cursor rows = TopUpDatabase.getInstance(AppHarness.app()).getCallLogs(2);
		assertTrue(rows.moveToFirst());
		assertEquals("15557001", rows.getString(rows.getColumnIndex("number")));
		assertEquals(2, rows.getInt(rows.getColumnIndex("type")));
		assertTrue(rows.moveToNext());
		assertEquals(1, rows.getInt(rows.getColumnIndex("type")));
		rows.close();
	}

	@Test
	public void moreCallsTheOperatorsIvrSupportAndVoiceMail() {
		Activity more = h.showTab(4);
		// Parallel arrays: menu item i must dial extension i.
		int[] items = {R.string.menu_ivr, R.string.menu_support, R.string.menu_voice_mail};
		String[] extensions = {"1000", "1001", "1002"};
		for (int i = 0; i < items.length; i++) {
			SipSteps.clickMoreItem(more, items[i]);
			openCallFrame("outgoing", extensions[i]);
			awaitEvent(sw, "CALL " + extensions[i] + " answered");
			waitUntil("call up", () -> SIPProvider.getInstance().callInProgress);
			// An empty "rejectcall" command ends the active call, just as an end button would.
			LocalCommands.send("rejectcall", "");
			awaitEvent(sw, "CALL " + extensions[i] + " ended");
			frame.pause().stop().destroy();
			// Nulled, so tearDown does not destroy the last screen a second time.
			frame = null;
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Turns an interrupt into a test failure, since the helper cannot throw a checked
			// exception.
			throw new AssertionError(e);
		}
	}

	/** Commands to the service on its local bus, as the screens send them. */
	static final class LocalCommands {
		/**
		 * Sends the command as one extra on the service's action. The looper then idles, so the
		 * receivers have run before the method returns.
		 */
		static void send(String key, String value) {
			androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AppHarness.app()).sendBroadcast(
					new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra(key, value));
			AppHarness.idle();
		}
	}
}
