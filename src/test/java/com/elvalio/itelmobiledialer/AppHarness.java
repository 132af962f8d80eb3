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
import android.widget.TabHost;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.StartUpActivtiy;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.karumi.dexter.DexterActivity;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
	private ActivityController<RootActivity> rootController;

	public AppHarness() throws Exception {
		// The provider's state is static and Robolectric keeps statics from one test to the next.
		SIPProvider.registered = false;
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

	/** An existing user: operator code and account saved, launched until the tabs show and the switch registered it. */
	public RootActivity launchRegistered(String user, String password) {
		prefs().edit().putString("op_code", OperatorSwitch.DEFAULT_OPERATOR_CODE).putString("username", user)
				.putString("password", password).commit();
		RootActivity activity = launch();
		waitUntil("main tabs", () -> tabs() != null && tabs().getTabWidget().getTabCount() > 0);
		waitUntil("registration", () -> SIPProvider.registered);
		return activity;
	}

	public TabHost tabs() {
		return root == null ? null : (TabHost) root.findViewById(android.R.id.tabhost);
	}

	/** Selects a main tab and returns the activity it shows. */
	public Activity showTab(int index) {
		tabs().setCurrentTab(index);
		idle();
		return root.getCurrentActivity();
	}

	/** Starts RootActivity with the intent given, and the service it starts and binds, as the system would. */
	public RootActivity startRoot(Intent intent) {
		service = Robolectric.buildService(DialerService.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), DialerService.class),
				service.get().onBind(null));
		rootController = Robolectric.buildActivity(RootActivity.class, intent).setup();
		root = rootController.get();
		Intent started = shadowOf(app()).getNextStartedService();
		if (started == null || !DialerService.class.getName().equals(started.getComponent().getClassName())) {
			throw new AssertionError("RootActivity did not start DialerService");
		}
		service.create().startCommand(0, 1);
		return root;
	}

	/** Closes the root (its tabs and receivers), stops the service (it unregisters from the switch), then the stand-in. */
	public void stop() {
		if (rootController != null && !root.isDestroyed()) {
			rootController.pause().stop().destroy();
		}
		if (service != null) {
			// The destroyed service unregisters on a thread of its own; its provider's flags are static, so that
			// thread must be done before the next test's provider registers.
			SIPProvider provider = SIPProvider.getInstance();
			try {
				service.destroy();
				if (provider != null) {
					waitUntil("the old transport closed", () -> !provider.isConnected());
				}
			} catch (RuntimeException ignored) {
				// already stopped by the app itself
			}
			idle();
		}
		operatorSwitch.stop();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while the service's threads talk to the stand-ins. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 40000;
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
