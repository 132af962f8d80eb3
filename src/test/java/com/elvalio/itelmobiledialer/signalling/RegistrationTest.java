/*
 * Drives registration against the operator switch through the whole app: a good login, a wrong
 * password, registering again after Settings OK, the screen-off alarm, exit, and a network loss
 * and return. Each test starts a fresh harness and reads the outcome in three places: the switch's
 * per-user record (expires, balance, address) and event log, the static SIPProvider.registered
 * flag, and the texts and icons on the root and dialpad screens. Registration runs off the test
 * thread, so checks poll through waitUntil.
 */
package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;
import static com.elvalio.itelmobiledialer.signalling.SipSteps.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.dialer.Options;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.net.InetSocketAddress;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.OperatorSwitch;

/** Issue 3, jobs 1, 2 and 5: registration, balance and network changes against the stand-in switch. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	private AppHarness h;
	/**
	 * Shortcut to the harness's switch; it is re-read in setUp because each harness brings its
	 * own.
	 */
	private OperatorSwitch sw;

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
		sw = h.operatorSwitch;
	}

	@After
	public void tearDown() {
		h.stop();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void registersAndTheDialpadShowsStatusAndBalance() {
		h.launchRegistered("15550001", "secret1");
		Activity dialpad = h.showTab(2);
		// An expiry of 60 on the switch means the app asked for a 60-second registration.
		assertEquals(60, sw.user("15550001").expires);
		assertEquals("Registered", text(dialpad, R.id.status));
		assertEquals("Balance: 12.50 USD", text(h.root, R.id.info));
		// Resolves the resource the status indicator's background was built from, to prove that
		// the active icon is showing.
		assertEquals(R.drawable.active, shadowOf(h.root.findViewById(R.id.registration_status).getBackground())
				.getCreatedFromResId());

		// a refresh (Expires 60 again) brings the balance the switch holds now, on every tab
		sw.user("15550001").balance = "7.25";
		// Moving off the dialpad shows that the root's balance line updates whichever tab is open.
		h.showTab(0);
		// A send_register extra on the app's GUI broadcast triggers a fresh REGISTER, and the
		// reply carries the balance the switch now holds, 7.25.
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AppHarness.app())
				.sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("send_register", ""));
		waitUntil("new balance", () -> text(h.root, R.id.info).equals("Balance: 7.25 USD"));
		// A refresh keeps the 60-second expiry; it does not drop to 0 as an unregister would.
		assertEquals(60, sw.user("15550001").expires);
	}

	@Test
	public void aWrongPasswordShowsInvalidLogin() {
		// Credentials are stored before launch, so the app registers with them on start without
		// going through launchRegistered.
		AppHarness.prefs().edit().putString("op_code", OperatorSwitch.DEFAULT_OPERATOR_CODE)
				.putString("username", "15550001").putString("password", "wrong").commit();
		h.launch();
		// showTab needs the tab host to exist and to hold tabs, which happens some time after
		// launch.
		waitUntil("main tabs", () -> h.tabs() != null && h.tabs().getTabWidget().getTabCount() > 0);
		Activity dialpad = h.showTab(2);
		waitUntil("invalid login", () -> text(dialpad, R.id.status).equals("Invalid username or password"));
		// The switch logs a forbidden reply, and the balance line stays empty because no balance
		// comes back on failure.
		assertTrue(sw.events.contains("REGISTER 15550001 forbidden"));
		assertFalse(SIPProvider.registered);
		assertEquals("", text(h.root, R.id.info));
	}

	@Test
	public void settingsOkUnregistersAndRegistersAgain() {
		h.launchRegistered("15550001", "secret1");
		Activity more = h.showTab(4);
		SipSteps.clickMoreItem(more, R.string.menu_settings);
		// Settings is built from the intent that the More tap started.
		ActivityController<Options> settings = Robolectric.buildActivity(Options.class, SipSteps.nextStarted(more)).setup();
		// The button is found by the app's OK label, not by id.
		clickButton(settings.get(), settings.get().getString(R.string.ok_button));
		settings.pause().stop().destroy();
		awaitEvent(sw, "UNREGISTER 15550001");
		// A count of exactly 2 means the launch registration plus one more after the unregister.
		waitUntil("registered again", () -> Collections.frequency(sw.events, "REGISTER 15550001") == 2);
		waitUntil("registered flag", () -> SIPProvider.registered);
	}

	@Test
	public void screenOffPausesRegistrationAndClosesTheApp() {
		h.launchRegistered("15550001", "secret1");
		// Screen off does not unregister at once; it schedules an alarm, whose saved intent the
		// test then delivers to the service by hand.
		AppHarness.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppHarness.idle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) AppHarness.app().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm pause = alarms.getNextScheduledAlarm();
		Intent fired = shadowOf(pause.operation).getSavedIntent();
		// Delivers the alarm's intent as a fresh start command with flags 0 and start id 2.
		h.service.withIntent(fired).startCommand(0, 2);
		awaitEvent(sw, "UNREGISTER 15550001");
		waitUntil("root closed", () -> h.root.isFinishing());
		assertFalse(SIPProvider.registered);
	}

	@Test
	public void exitUnregisters() {
		h.launchRegistered("15550001", "secret1");
		h.root.exitApp();
		// exitApp makes the service stop itself; the UNREGISTER is awaited only after the service
		// is then destroyed.
		waitUntil("service stopped", () -> shadowOf(h.service.get()).isStoppedBySelf());
		h.service.destroy();
		awaitEvent(sw, "UNREGISTER 15550001");
		// An expiry of 0 on the switch marks the registration as removed.
		assertEquals(0, sw.user("15550001").expires);
	}

	@Test
	public void aNetworkChangeReopensTheTransportAndRegistersAgain() {
		h.launchRegistered("15550001", "secret1");
		Activity dialpad = h.showTab(2);
		// Kept to show later that the second registration comes from a different socket.
		InetSocketAddress before = sw.user("15550001").address;
		ConnectivityManager cm = (ConnectivityManager) AppHarness.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Clearing both network types and the active network makes the connectivity broadcast
		// report no connection.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		NetworkInfo active = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		AppHarness.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitUntil("not registered", () -> text(dialpad, R.id.status).equals("Not registered"));
		assertFalse(SIPProvider.registered);

		// Puts back the saved network objects, so the next broadcast reports the connection
		// restored.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(active);
		AppHarness.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// A changed address at the switch proves the transport was reopened, not merely reused.
		waitUntil("registered from a new socket", () -> SIPProvider.registered
				&& !before.equals(sw.user("15550001").address));
		waitUntil("registered status", () -> text(dialpad, R.id.status).equals("Registered"));
	}

	/**
	 * Throws AssertionError when no button carries the label; otherwise clicks it and lets the
	 * main looper run.
	 */
	private static void clickButton(Activity activity, String label) {
		android.view.View button = find(activity.getWindow().getDecorView(), label);
		if (button == null) {
			throw new AssertionError("no button " + label);
		}
		button.performClick();
		AppHarness.idle();
	}

	/**
	 * Depth-first search of the view tree that returns the first Button whose text equals the
	 * label, or null.
	 */
	private static android.view.View find(android.view.View view, String label) {
		if (view instanceof android.widget.Button && ((TextView) view).getText().toString().equals(label)) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				android.view.View found = find(group.getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
