package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.StartUpActivtiy;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.karumi.dexter.DexterActivity;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.OperatorSwitch;

/** Runs the app in Robolectric the way the system starts it, against the operator's stand-in switch. */
public final class AppHarness {

	public static final String[] PERMISSIONS = {Manifest.permission.POST_NOTIFICATIONS,
			Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.GET_ACCOUNTS, Manifest.permission.RECEIVE_BOOT_COMPLETED,
			Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.PROCESS_OUTGOING_CALLS};

	public final OperatorSwitch operatorSwitch = new OperatorSwitch();
	public ServiceController<DialerService> service;
	public RootActivity root;

	public AppHarness() throws Exception {
		operatorSwitch.start(0, 0, 0);
		prefs().edit().putString("provisioning_server",
				InetAddress.getLoopbackAddress().getHostAddress() + ":" + operatorSwitch.getProvisioningPort()).commit();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return app().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
	}

	/** Launcher to RootActivity: the permission screen, Dexter's request screen, then the root with its service. */
	public RootActivity launch() {
		shadowOf(app()).grantPermissions(PERMISSIONS);
		StartUpActivtiy startUp = Robolectric.buildActivity(StartUpActivtiy.class).setup().get();
		idle();
		Intent next = shadowOf(startUp).getNextStartedActivity();
		if (next != null && DexterActivity.class.getName().equals(next.getComponent().getClassName())) {
			Robolectric.buildActivity(DexterActivity.class, next).setup();
			idle();
			next = shadowOf(startUp).getNextStartedActivity();
		}
		if (next == null || !RootActivity.class.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("the permission screen did not open RootActivity: " + next);
		}
		return startRoot(next);
	}

	/** Starts RootActivity with the intent given, and the service it starts and binds, as the system would. */
	public RootActivity startRoot(Intent intent) {
		service = Robolectric.buildService(DialerService.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), DialerService.class),
				service.get().onBind(null));
		root = Robolectric.buildActivity(RootActivity.class, intent).setup().get();
		Intent started = shadowOf(app()).getNextStartedService();
		if (started == null || !DialerService.class.getName().equals(started.getComponent().getClassName())) {
			throw new AssertionError("RootActivity did not start DialerService");
		}
		service.create().startCommand(0, 1);
		return root;
	}

	public void stop() {
		if (root != null && !root.isDestroyed()) {
			root.finish();
		}
		if (service != null) {
			try {
				service.destroy();
			} catch (RuntimeException ignored) {
				// already stopped by the app itself
			}
		}
		operatorSwitch.stop();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while the service's threads talk to the stand-ins. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Every text shown under the view, in order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	public static List<String> screenTexts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}
}
