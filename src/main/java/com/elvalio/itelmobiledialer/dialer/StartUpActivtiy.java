/*
 * Runs the start-up runtime permission requests as a chain. onCreate calls requestPermissions,
 * which starts at the step that fits the API level: notifications on 33 and above, phone state
 * from 26 to 32, and contacts below 26. The static continueAfter methods link the steps so that
 * notifications lead to phone state, phone state leads to contacts and contacts lead to one Dexter
 * batch check. That batch reports its results to the listener built in requestPermissions. A
 * result with request code 1037 restarts the chain from the beginning.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

public class StartUpActivtiy extends AppCompatActivity {

	/**
	 * Built in requestPermissions, so requestAllPermissions must not run before it has been called
	 * or the batch gets a null listener.
	 */
	private MultiplePermissionsListener permissionListener;

	void requestPermissions() {
		int sdk = Build.VERSION.SDK_INT;
		permissionListener = new StartUpPermissionListener(StartUpActivtiy.this);
		// Below API 26 the phone-state step is skipped and the chain starts at contacts.
		if (sdk >= 33) {
			com.iftalab.runtimepermission.NotificationPermission.with(StartUpActivtiy.this).request(this, new StartUpNotificationCallback(StartUpActivtiy.this));
		} else if (sdk >= 26) {
			com.iftalab.runtimepermission.PhoneStatePermission.with(StartUpActivtiy.this).requestWithRationale(this, new StartUpPhoneStateCallback(StartUpActivtiy.this), "We need to collect your phone number from sim and upload it for security and fraud detection.");
		} else {
			com.iftalab.runtimepermission.ContactsPermission.with(StartUpActivtiy.this).requestWithRationale(this, new StartUpContactsCallback(StartUpActivtiy.this), "We need access your phonebook to show contacts " +
					"for calling and showing name and other information in app. We also need some other permissions.");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1037 reruns the whole chain, starting again at the step for the current API
		// level.
		if (requestCode == 1037) {
			requestPermissions();
		}
	}

	static void continueAfterNotificationPermission(StartUpActivtiy activity) {
		requestPhoneNumberPermission(activity);
	}

	static void continueAfterPhonePermission(StartUpActivtiy activity) {
		requestContactsPermission(activity);
	}

	static void continueAfterContactsPermission(StartUpActivtiy activity) {
		requestAllPermissions(activity);
	}

	static void requestPhoneNumberPermission(StartUpActivtiy activity) {
		com.iftalab.runtimepermission.PhoneStatePermission.with(activity).requestWithRationale(activity, new StartUpPhoneStateCallback(activity), "We need to collect your phone number from sim and upload it for security and fraud detection.");
	}

	static void requestContactsPermission(StartUpActivtiy activity) {
		com.iftalab.runtimepermission.ContactsPermission.with(activity).requestWithRationale(activity, new StartUpContactsCallback(activity), "We need access your phonebook to show contacts " +
				"for calling and showing name and other information in app. We also need some other permissions.");
	}

	/**
	 * Asks for ten permissions in one Dexter check; granted and denied results go to the shared
	 * permissionListener.
	 */
	static void requestAllPermissions(StartUpActivtiy activity) {
		Dexter.withActivity(activity)
				.withPermissions(
						Manifest.permission.GET_ACCOUNTS,
						Manifest.permission.RECEIVE_BOOT_COMPLETED,
						Manifest.permission.ACCESS_WIFI_STATE,
						Manifest.permission.ACCESS_NETWORK_STATE,
						Manifest.permission.READ_PHONE_STATE,
						Manifest.permission.CALL_PHONE,
						Manifest.permission.RECORD_AUDIO,
						Manifest.permission.READ_CONTACTS,
						Manifest.permission.WRITE_CONTACTS,
						Manifest.permission.PROCESS_OUTGOING_CALLS
				).withListener(activity.permissionListener)
				.check();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup_activity);
		requestPermissions();
	}
}
