/*
 * Start-up tests for operator-code entry, denied permissions, starting without a network, exiting
 * from the dialpad and autostart at boot. Most drive RootActivity through AppHarness and wait for
 * its dialogs, toasts or tabs, since their work finishes asynchronously; typeOperatorCode fills
 * and confirms the operator-code dialog. The permission test instead builds StartUpActivtiy and
 * Dexter's request activity directly and feeds them a denial, and the boot test calls AutoStart's
 * onReceive with the preference set each way.
 */
package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.AppHarness.app;
import static com.elvalio.itelmobiledialer.AppHarness.idle;
import static com.elvalio.itelmobiledialer.AppHarness.prefs;
import static com.elvalio.itelmobiledialer.AppHarness.screenTexts;
import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TabHost;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;
import com.karumi.dexter.DexterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.OperatorSwitch;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private AppHarness harness;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	@Test
	public void newUserTypesOperatorCodeAndReachesTheTabs() {
		RootActivity root = harness.launch();
		typeOperatorCode(OperatorSwitch.DEFAULT_OPERATOR_CODE, null);
		waitUntil("main tabs", () -> harness.tabs().getTabWidget().getTabCount() > 0);
		TabHost tabs = harness.tabs();
		// A successful code gives five tabs with the dialpad, index 2, current, shows the
		// operator's name from the switch, and saves the code.
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertEquals(2, tabs.getCurrentTab());
		assertTrue(screenTexts(root).toString(), screenTexts(root).contains("History"));
		assertTrue(screenTexts(root).toString(), screenTexts(root).contains("Loopback Telecom"));
		assertEquals(OperatorSwitch.DEFAULT_OPERATOR_CODE, prefs().getString("op_code", ""));
	}

	@Test
	public void permanentlyDeniedPermissionsOfferTheSettingsScreen() {
		// These permissions are granted up front; whatever Dexter still requests is then denied
		// below, which leads to the go-to-settings dialog.
		shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_NUMBERS,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
		StartUpActivtiy startUp = Robolectric.buildActivity(StartUpActivtiy.class).setup().get();
		idle();
		// The first activity StartUpActivtiy launches is Dexter's permission request.
		Intent dexter = shadowOf(startUp).getNextStartedActivity();
		assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
		DexterActivity request = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
		idle();
		String[] asked = shadowOf(request).getLastRequestedPermission().requestedPermissions;
		// Every requested permission is denied, with a result array of the same length as the
		// request.
		int[] denied = new int[asked.length];
		java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		request.onRequestPermissionsResult(shadowOf(request).getLastRequestedPermission().requestCode, asked, denied);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(startUp.getString(R.string.go_to_settings),
				shadowOf(dialog).getMessage().toString());
		// Drains the intents already launched so the next one read is the one the dialog's button
		// starts.
		while (shadowOf(startUp).getNextStartedActivity() != null) {
			// the permission requests already handled
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(startUp).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
		// The settings screen is opened for this app, with "package:" plus the package name as its
		// data.
		assertEquals("package:" + startUp.getPackageName(), settings.getDataString());
	}

	@Test
	public void unknownOperatorCodeShowsInvalidCodeThenAsksAgain() throws Exception {
		RootActivity root = harness.launch();
		Dialog first = typeOperatorCode("1234", null);
		waitUntil("invalid code status", () -> root.getString(R.string.invalid_code)
				.equals(ShadowToast.getTextOfLatestToast()));
		// An unknown code shows the invalid-code toast, puts the same text into the service's
		// registration status, and saves no operator code.
		assertEquals(root.getString(R.string.invalid_code), DialerService.registrationStatus);
		assertEquals("", prefs().getString("op_code", ""));
		Thread.sleep(600); // a person's pace: the service drops a restart within 500 ms of the last
		// Passing the first dialog makes the helper wait for the new one instead of reusing the
		// old.
		typeOperatorCode(OperatorSwitch.DEFAULT_OPERATOR_CODE, first);
		waitUntil("main tabs", () -> harness.tabs().getTabWidget().getTabCount() > 0);
		assertTrue(screenTexts(root).toString(), screenTexts(root).contains("Loopback Telecom"));
	}

	/** Waits for an operator-code dialog other than the one given, types the code and presses OK. */
	private static Dialog typeOperatorCode(String code, Dialog previous) {
		// Waits for a showing dialog other than previous; a null previous accepts any showing
		// dialog.
		waitUntil("operator code dialog", () -> ShadowDialog.getLatestDialog() != previous
				&& ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.operator_code)).setText(code);
		dialog.findViewById(R.id.button_ok).performClick();
		return dialog;
	}

	@Test
	public void withoutNetworkWorkingOfflineStartsFromTheSavedOperator() throws Exception {
		harness.launchRegistered("15550001", "secret1");
		// The first run leaves the registered operator saved; the harness is then stopped and
		// every network removed before the second start.
		harness.stop();
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		RootActivity root = harness.startRoot(new Intent(app(), RootActivity.class));
		waitUntil("no network dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(root.getString(R.string.network_dialog_content), shadowOf(dialog).getMessage().toString());
		// The negative button works offline, and the tabs are built from the saved operator.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil("main tabs from the saved operator", () -> harness.tabs().getTabWidget().getTabCount() > 0);
		assertTrue(screenTexts(root).toString(), screenTexts(root).contains("Loopback Telecom"));
	}

	@Test
	public void exitFromTheDialpadStopsTheService() {
		harness.launchRegistered("15550001", "secret1");
		Activity dialpad = harness.showTab(2);
		// Back on the dialpad asks for confirmation; the positive button makes the service stop
		// itself and finishes the root activity.
		dialpad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("service stopped", () -> shadowOf(harness.service.get()).isStoppedBySelf());
		assertTrue(harness.root.isFinishing());
	}

	@Test
	public void bootStartsTheAppOnlyWhenAutostartIsOn() {
		AutoStart receiver = new AutoStart();
		// The preference stores the radio button's view id; with no-autostart chosen the broadcast
		// starts nothing.
		prefs().edit().putInt("autostart", R.id.auto_start_no).commit();
		receiver.onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app()).getNextStartedActivity());
		prefs().edit().putInt("autostart", R.id.auto_start_yes).commit();
		receiver.onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(RootActivity.class.getName(), started.getComponent().getClassName());
		// Checks that the app's package declares a receiver for the boot broadcast, without which
		// onReceive would never be called on a device.
		assertTrue(app().getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED)
				.setPackage(app().getPackageName()), 0).size() > 0);
	}
}
