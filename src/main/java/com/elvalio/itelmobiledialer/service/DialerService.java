/*
 * Runs as a sticky background service that owns the SIP provider and connects it to the dialer,
 * chat and signup screens. Screens send requests as local broadcasts, handled by messageReceiver,
 * or as handler messages, run one at a time on a background HandlerThread. SIP events come back
 * through the public handle and broadcast methods, which write the database and send local
 * broadcasts to the screens. Static fields such as instance, contactMap, registrationStatus and
 * the outgoing-call flags are read by other classes and keep state for screens that open later.
 * Outgoing calls pass through dialNumber and routeOutgoingCall, which choose a VoIP call or a
 * call-through dialed by the phone. Turning the screen off arms an alarm that, three minutes
 * later, unregisters and stops the service unless the screen comes back on first.
 */
package com.elvalio.itelmobiledialer.service;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import database.CallInfo;
import database.ChatMessage;
import database.TopUpDatabase;
import network.NetworkHelper;
import networklog.NetworkLogTask;
import app.groupmembers.ProfileImageManager;
import status.StatusListener;
import video.VideoSupport;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SignupActivity;
import com.elvalio.itelmobiledialer.dialer.SignupActivityWithSMS;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.topup.TopUpEngine;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.DialerUtil;
import com.elvalio.itelmobiledialer.util.ImsUnreadTracker;
import com.elvalio.itelmobiledialer.util.IntentHelper;
import com.elvalio.itelmobiledialer.util.MultiValueMap;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;
import com.elvalio.itelmobiledialer.video.IncomingVideoCallAcitivity;
import com.elvalio.itelmobiledialer.video.OutgoingVideoCallerAcitivity;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class DialerService extends Service {

	/**
	 * Carries one message's sender, text and group to notifyMessage on the handler thread;
	 * handleIncomingMessage fills the fields of the single shared instance and then posts it.
	 */
	final class NotificationRunnable implements Runnable {
		String content;

		String groupId;

		String sender;

		@Override
		public void run() {
			DialerService.this.notifyMessage(this.sender, this.content, this.groupId);
		}
	}

	/**
	 * Loads the phone contacts into contactMap and restores the last saved contact list.
	 */
	private final class ContactLoadTask extends AsyncTask<Void, Void, Void> {
		@Override
		@SuppressWarnings("unchecked")
		protected Void doInBackground(final Void... params) {
			final Context context = DialerService.this;
			// The map is filled completely before it is assigned to the static contactMap, so
			// readers never see it half built.
			MultiValueMap<String, String> multiValueMap = new MultiValueMap<>();

			if (context != null && context.getContentResolver() != null) {
				final Cursor phones = context.getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

				if (phones != null) {
					// Column indexes are looked up once; each row then gives a number and the
					// contact's display name.
					final int phoneNumberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
					final int nameIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
					String number;
					while (phones.moveToNext()) {
						// Only digits are kept, so '+1 (555) 010-99' becomes '155501099'. A null
						// number, or one with no digits, gives an empty key and the row is
						// skipped.
						number = (phones.getString(phoneNumberIndex) != null) ? phones.getString(phoneNumberIndex)
								.replaceAll("\\D", "") : "";
						if (number.length() > 0) {
							multiValueMap.put(number, phones.getString(nameIndex));
						}
					}
					phones.close();
				}
			}
			DialerService.contactMap = multiValueMap;
			try {
				// Restores the list saved as LAST_CONTACT.txt in the app's private files. A
				// missing or unreadable file, or any other failure, leaves an empty list instead.
				final ObjectInputStream ois = new ObjectInputStream(
						DialerService.this.openFileInput("LAST_CONTACT.txt"));
				DialerService.lastContacts = (List<String>) ois.readObject();
				ois.close();
			} catch (final IOException e) {
				DialerService.lastContacts = new ArrayList<String>();
			} catch (final Exception e) {
				DialerService.lastContacts = new ArrayList<String>();
			}
			try {
				// Wakes one thread waiting on contactLock once both contactMap and lastContacts
				// are set. notify must be called while holding the lock, and a thread that only
				// starts waiting after this point is not woken.
				synchronized (DialerService.contactLock) {
					DialerService.contactLock.notify();
				}
			} catch (final Exception e) {
			}
			return null;
		}

		/**
		 * onPreExecute and onPostExecute only call super; all the work is done in doInBackground,
		 * off the main thread.
		 */
		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	public enum Dialer {
		EXPRESS, LITE, PLUS, SILVER
	}

	public static enum DialerType {
		EXPRESS_GOLD,
		EXPRESS_PLATINUM,
		LITE_GOLD,
		LITE_PLATINUM,
		PLUS_GOLD,
		PLUS_PLATINUM,
		SILVER_GOLD,
		TEST,
		AIRTEL
	}

	/**
	 * Tracks the phone's own telephony calls: callActive is true while a call rings or is
	 * off-hook. Only while the SIP call state is _200_OK does going off-hook set the provider's
	 * callInProgress, and going idle clear it; ringing leaves it unchanged.
	 */
	private final class CallStateListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(final int state, final String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			callActive = state != TelephonyManager.CALL_STATE_IDLE;
			if (state == TelephonyManager.CALL_STATE_OFFHOOK && DialerService.this.sipProvider != null
					&& SIPProvider.callState == CallState._200_OK) {
				DialerService.this.sipProvider.callInProgress = true;
			} else if (state == TelephonyManager.CALL_STATE_IDLE && DialerService.this.sipProvider != null
					&& SIPProvider.callState == CallState._200_OK) {
				DialerService.this.sipProvider.callInProgress = false;
			}
		}
	}

	/**
	 * Runs queued requests on the service's background thread, chosen by msg.what. 1 and 15 dial
	 * with callType 0 or 1, 13 places a VoIP call and 14 a call-through directly, 2 and 3 open the
	 * SMS and chat screens, 10 rejects a call, 11 registers and 7 stops the service. 12 is
	 * accepted and ignored. The service is reached through the static instance.
	 */
	private static final class ServiceHandler extends Handler {

		public ServiceHandler(final Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(final android.os.Message msg) {
			switch (msg.what) {
				case 1:
					dialNumber(DialerService.instance, (String) msg.obj, 0);
					break;
				case 10:
					startCallRejection(DialerService.instance);
					break;
				case 11:
					startRegistration(DialerService.instance);
					break;
				case 12:
					break;
				case 13:
					DialerService.instance.placeVoipCall((String) msg.obj);
					break;
				case 14:
					DialerService.instance.placeCallThrough((String) msg.obj);
					break;
				case 15:
					dialNumber(DialerService.instance, (String) msg.obj, 1);
					break;
				case 2:
					startSms(DialerService.instance, (String) msg.obj);
					break;
				case 3:
					startImChat(DialerService.instance, (String) msg.obj);
					break;
				case 7:
					if (DialerService.instance != null) {
						DialerService.instance.stopSelf();
						Log.i("MobileDialer", "service stopped");
					}
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}

	/**
	 * Returned from onBind, so a client in the same process can call the running service directly.
	 */
	public final class LocalBinder extends Binder {
		DialerService getService() {
			return DialerService.this;
		}
	}

	/**
	 * Creates the SIP provider on first use and reuses it afterwards, calling initialize on every
	 * run; restartSipProvider runs it on a new thread each time.
	 */
	public final class SipInitRunnable implements Runnable {
		@Override
		public void run() {
			if (DialerService.this.sipProvider == null) {
				DialerService.this.sipProvider = new SIPProvider(DialerService.this);
			}
			DialerService.this.sipProvider.initialize();
		}
	}

	/**
	 * Process-wide defaults; nothing in this class changes them.
	 */
	public static DialerType dialerType = DialerType.EXPRESS_PLATINUM;
	public static Dialer dialer = Dialer.EXPRESS;
	/**
	 * Read by restartSipProvider to decide whether to check the network first, and cleared in
	 * onDestroy.
	 */
	public static volatile boolean serviceRunning;
	/**
	 * Set once handleStunProcessed has handled a missing login, so the signup screen opens at most
	 * once per service creation; onCreate clears it.
	 */
	public static boolean signupLaunched = false;
	/**
	 * True while a phone call rings or is off-hook, as kept by CallStateListener.
	 */
	public static boolean callActive = false;
	/**
	 * The live service, set in onCreate and cleared in onDestroy; ServiceHandler and the posted
	 * runnables reach the service through it.
	 */
	static DialerService instance;
	/**
	 * Checked by checkStatusAndLog and written outside this class.
	 */
	public static volatile int statusCode;
	/** The last registration status text sent to the screens, for a dialpad that opens later. */
	public static volatile String registrationStatus = "";
	/** For an in-call screen that opens after they were sent: the call's last status, and whether it has ended. */
	public static volatile String callStatus = "";
	public static volatile boolean callFinished;
	public static String appVersion;
	/**
	 * Maps digits-only phone numbers to contact names. ContactLoadTask publishes it whole; after
	 * that, contactObserver's sync edits it in place.
	 */
	public static volatile MultiValueMap<String, String> contactMap;
	/**
	 * Set by OutgoingCallReceiver when the app's outgoingcall broadcast arrives, so
	 * newCallReceiver lets the next system outgoing call pass and then clears it.
	 */
	static boolean skipOutgoingCall = false;
	/**
	 * Monitor that ContactLoadTask notifies once contacts and last contacts are loaded.
	 */
	public static Object contactLock = new Object();
	/**
	 * Numbers kept in step with contactMap by the contact sync, which adds and removes entries; it
	 * is loaded from LAST_CONTACT.txt at start.
	 */
	public volatile static List<String> lastContacts = new ArrayList<String>();
	/**
	 * Cleared by placeCallThrough before it dials; newCallReceiver sets it back to true after
	 * letting that call through.
	 */
	public static boolean allowOutgoingCall = true;

	/**
	 * Acquired in onCreate and released in onDestroy, so the CPU and Wi-Fi stay on while the
	 * service runs.
	 */
	private PowerManager.WakeLock cpuWakeLock;
	private WifiManager.WifiLock wifiLock;
	private String operatorName;

	/**
	 * Created in onCreate on a background HandlerThread; every runnable posted here runs one at a
	 * time on that thread.
	 */
	private ServiceHandler handler = null;

	private final LocalBinder binder = new LocalBinder();

	private CallStateListener phoneStateListener = new CallStateListener();

	private SipInitRunnable sipInitRunnable = new SipInitRunnable();

	private TopUpDatabase database;

	private NetworkHelper networkHelper;

	public volatile boolean started = false;

	/**
	 * The pause alarm and its PendingIntent, which restarts this service with the
	 * stop_registration_and_unpublish extra. The same PendingIntent is used both to set and to
	 * cancel the alarm.
	 */
	private AlarmManager alarmManager = null;
	private PendingIntent pauseIntent = null;

	/**
	 * Wall-clock time in ms of the last SIP start, used by restartSipProvider's 500 ms throttle.
	 */
	long lastRestartTime = 0;

	BroadcastReceiver outgoingCallReceiver = new OutgoingCallReceiver();

	/**
	 * On each connectivity change, tells an existing SIP provider on a background AsyncTask, so
	 * that work stays off the main thread where the broadcast arrives.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				if (DialerService.this.sipProvider != null) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(final Void... params) {
							DialerService.this.sipProvider.onNetworkChanged();
							return null;
						}
					}.execute();

				}
			}
		}
	};

	/**
	 * Null until SipInitRunnable first runs; many paths check for null, but several
	 * messageReceiver branches use it directly.
	 */
	SIPProvider sipProvider;

	/**
	 * Posted to the handler by messageReceiver for the signup request; the voicecall and
	 * pinverification runnables below work the same way, each sending one command code. The PIN
	 * runnable adds the TEMP_PIN preference.
	 */
	Runnable signupRunnable = new Runnable() {

		@Override
		public void run() {

			DialerService.this.sipProvider.sendCommand(100, null);
		}
	};

	Runnable pinRunnable = new Runnable() {

		@Override
		public void run() {
			DialerService.this.sipProvider.sendCommand(101,
					DialerService.this.prefs.getString("TEMP_PIN", ""));
		}
	};

	Runnable voiceCallRunnable = new Runnable() {

		@Override
		public void run() {
			DialerService.this.sipProvider.sendCommand(102, null);
		}
	};

	Runnable presenceRunnable = new Runnable() {

		@Override
		public void run() {
			// An empty note is replaced by a label for the choice, so 'busy' with no note sends
			// 'Busy'. An unknown choice with no note sends an empty status.
			String choice = DialerService.this.prefs.getString("presence_status", "available");
			String status = DialerService.this.prefs.getString("presence_note", "");
			if (status.length() == 0) {
				switch (choice) {
					case "available":
						status = "Available";
						break;
					case "busy":
						status = "Busy";
						break;
					case "away":
						status = "Away";
						break;
					default:
						break;
				}
			}
			DialerService.this.sipProvider.setPresence(choice, status);
		}
	};

	private SharedPreferences prefs;
	/**
	 * Feature flags and extensions from the STUN info, read when the service object is built and
	 * refreshed in handleStunProcessed.
	 */
	private StunInfo settings = SIPProvider.getStunInfo();

	/**
	 * Screen on cancels any pending pause alarm. It then resumes a registration that is enabled
	 * and connected, or restarts a provider that is missing or not running; a running provider
	 * that is not both enabled and connected is left alone. Screen off schedules the pause three
	 * minutes ahead. These actions reach only receivers registered in code, as onCreate does.
	 */
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				Log.d("DialerService", "Screen is ON: " + Intent.ACTION_SCREEN_ON);
				if (DialerService.this.alarmManager != null) {
					DialerService.this.alarmManager.cancel(DialerService.this.pauseIntent);
				}
				if (DialerService.this.sipProvider != null && DialerService.this.sipProvider.isRegistrationEnabled()
						&& DialerService.this.sipProvider.isConnected()) {
					Log.i("DialerService", "screenOnOffReceiver resuming registration");
					DialerService.this.sipProvider.resumeRegistration();
				} else if (DialerService.this.sipProvider == null || !DialerService.this.sipProvider.isRunning()) {
					Log.i("DialerService", "screenOnOffReceiver restarting SIPProvider");
					restartSipProvider();
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				Log.d("DialerService", "Screen is OFF: " + Intent.ACTION_SCREEN_OFF);
				schedulePauseRegistration();
			}
		}
	};

	// Handles the requests that the dialer screens send to the service
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Each branch returns, so one intent triggers one request, and the order of the checks
			// decides which. An intent carrying both requesttype and startcall runs only the
			// requesttype branch.
			final Bundle extras = intent.getExtras();
			if (extras == null) {
				return;
			}
			if (extras.containsKey("requesttype")) {
				final String requestType = extras.getString("requesttype");
				if (requestType == null) {
					return;
				}
				// The three known request types run on the handler thread; any other request type
				// is ignored.
				if (requestType.equalsIgnoreCase("signup")) {
					DialerService.this.handler.post(DialerService.this.signupRunnable);
				} else if (requestType.equalsIgnoreCase("voicecall")) {
					DialerService.this.handler.post(DialerService.this.voiceCallRunnable);
				} else if (requestType.equalsIgnoreCase("pinverification")) {
					DialerService.this.handler.post(DialerService.this.pinRunnable);
				}
				return;
			}
			if (extras.containsKey("shownumber")) {
				DialerService.this.broadcastNumberUpdate(extras.getString("shownumber"));
				return;
			}
			// startcall and startvideocall differ only in callType, which placeVoipCall later
			// reads: 0 opens the voice call screen, any other value the video one.
			if (extras.containsKey("startcall")) {
				dialNumber(DialerService.this, extras.getString("startcall"), 0);
				return;
			}
			if (extras.containsKey("startvideocall")) {
				dialNumber(DialerService.this, extras.getString("startvideocall"), 1);
				return;
			}
			if (extras.containsKey("callivr")) {
				// Each service extension is dialed as a voice call, and only when it is non-empty.
				if (DialerService.this.settings.IVR_EXTENSION.length != 0) {
					dialNumber(DialerService.this, DialerService.this.settings.IVR_EXTENSION.toString(), 0);
				}
				return;
			}
			if (extras.containsKey("callvoicemail")) {
				if (DialerService.this.settings.VOICE_MAIL_EXTENSION.length != 0) {
					dialNumber(DialerService.this, DialerService.this.settings.VOICE_MAIL_EXTENSION.toString(), 0);
				}
				return;
			}
			if (extras.containsKey("callsupport")) {
				if (DialerService.this.settings.SUPPORT_EXTENSION.length != 0) {
					dialNumber(DialerService.this, DialerService.this.settings.SUPPORT_EXTENSION.toString(), 0);
				}
				return;
			}
			// An empty number with the provider's current callType answers the ringing call. When
			// it reaches placeVoipCall, the empty ByteArray is sent and no new screen opens.
			if (extras.containsKey("acceptcall")) {
				dialNumber(DialerService.this, "", DialerService.this.sipProvider.callType);
				return;
			}
			if (extras.containsKey("rejectcall")) {
				startCallRejection(DialerService.this);
				return;
			}
			// Each recipient is normalized against the user's own username and sent its own SMS
			// with the same text. When not registered, or with no recipients, nothing is sent and
			// no error is shown.
			if (extras.containsKey("sendsms")) {
				final String[] recipients = extras.getStringArray("to1");
				final String text = extras.getString("compose");
				if (DialerService.this.sipProvider != null && SIPProvider.registered && recipients != null) {
					for (int i = 0; i < recipients.length; i++) {
						DialerService.this.sipProvider.sendSms(
								DialerUtil.normalizeNumber(recipients[i], DialerService.this.getUsername()), text);
					}
				}
				return;
			}
			if (extras.containsKey("startsms")) {
				startSms(DialerService.this, extras.getString("startsms"));
				return;
			}
			if (extras.containsKey("creategroup")) {
				final String[] group = extras.getStringArray("creategroup");
				DialerService.this.sipProvider.createGroup(group[0], group[1]);
				return;
			}
			if (extras.containsKey("startims")) {
				startImChat(DialerService.this, extras.getString("startims"));
				return;
			}
			// The array holds the target and the text. outgoingmessage passes false as the last
			// argument and outgoinggroupmessage passes true; a missing or empty target drops the
			// request.
			if (extras.containsKey("outgoingmessage")) {
				final String[] message = extras.getStringArray("outgoingmessage");
				if (message != null && message[0] != null && message[0].length() != 0) {
					DialerService.this.sipProvider.sendMessage(message[0], message[1], false);
				}
				return;
			}
			// [0] is the target and [1] the file path, and the target must be at least two
			// characters long. A missing, unreadable or empty file, or a read error, shows the
			// invalid-file toast.
			if (extras.containsKey("outgoingfile")) {
				final String[] fileInfo = extras.getStringArray("outgoingfile");
				if (fileInfo != null && fileInfo[0] != null && fileInfo[0].length() > 1) {
					final File file = new File(fileInfo[1]);
					if (file.exists() && file.canRead() && file.length() > 0) {
						// Sent as IM text in parts: "[file]:" size ":" name ":" the Base64 of the bytes.
						try {
							// The path is kept so the sent row stores the file path rather than
							// the Base64 text. For example, a 5-byte a.txt goes out as
							// '[file]:5:a.txt:' followed by 8 Base64 characters.
							outgoingFilePath = file.getAbsolutePath();
							DialerService.this.sipProvider.sendMessage(fileInfo[0], "[file]:" + file.length() + ":" + file.getName() + ":"
									+ Base64.encodeToString(ProfileImageManager.readFileBytes(outgoingFilePath), Base64.NO_WRAP), false);
							return;
						} catch (final IOException e) {
							Log.e("MobileDialer", "outgoingfile: ", e);
						}
					}
					Toast.makeText(DialerService.this, R.string.invalid_file_can_not_send, Toast.LENGTH_LONG).show();
				}
				return;
			}
			if (extras.containsKey("outgoinggroupmessage")) {
				final String[] message = extras.getStringArray("outgoinggroupmessage");
				if (message != null && message[0] != null && message[0].length() != 0) {
					DialerService.this.sipProvider.sendMessage(message[0], message[1], true);
				}
				return;
			}
			if (extras.containsKey("changegroupname")) {
				final String[] group = extras.getStringArray("changegroupname");
				if (group != null && group[0] != null && group[0].length() != 0) {
					DialerService.this.sipProvider.changeGroupName(group[0], group[1]);
				}
				return;
			}
			if (extras.containsKey("addgroupmember")) {
				final String[] group = extras.getStringArray("addgroupmember");
				if (group != null && group[0] != null && group[0].length() != 0) {
					DialerService.this.sipProvider.addGroupMember(group[0], group[1]);
				}
				return;
			}
			if (extras.containsKey("removegroupmember")) {
				final String[] group = extras.getStringArray("removegroupmember");
				if (group != null && group[0] != null && group[0].length() != 0) {
					DialerService.this.sipProvider.removeGroupMember(group[0], group[1]);
				}
				return;
			}
			// Leaving a group means removing the user's own username from it.
			if (extras.containsKey("leavegroup")) {
				final String groupId = extras.getString("leavegroup");
				DialerService.this.sipProvider.removeGroupMember(groupId, DialerService.this.getUsername());
				return;
			}
			// Presence is sent only while registered; the runnable reads the choice and note from
			// preferences when it runs.
			if (extras.containsKey("changestatus")) {
				if (DialerService.this.sipProvider != null && SIPProvider.registered) {
					DialerService.this.handler.post(DialerService.this.presenceRunnable);
				}
				return;
			}
			if (extras.containsKey("get_rate_duration")) {
				final String number = extras.getString("get_rate_duration");
				if (number != null) {
					DialerService.this.requestRateDuration(number);
				}
				return;
			}
			// Call-screen controls. accept and reject act like acceptcall and rejectcall, and the
			// others switch the audio route or mute; an unknown action is ignored.
			if (extras.containsKey("from_call")) {
				final String action = extras.getString("from_call");
				if ("accept".equals(action)) {
					dialNumber(DialerService.this, "", DialerService.this.sipProvider.callType);
				} else if ("reject".equals(action)) {
					startCallRejection(DialerService.this);
				} else if ("start_bluetooth".equals(action)) {
					DialerService.this.sipProvider.audioRouter.startBluetooth();
				} else if ("stop_bluetooth".equals(action)) {
					DialerService.this.sipProvider.audioRouter.stopBluetooth();
				} else if ("start_speaker".equals(action)) {
					DialerService.this.sipProvider.audioRouter.startSpeaker();
				} else if ("stop_speaker".equals(action)) {
					DialerService.this.sipProvider.audioRouter.stopSpeaker();
				} else if ("start_mute".equals(action)) {
					DialerService.this.sipProvider.mediaController.startMute();
				} else if ("stop_mute".equals(action)) {
					DialerService.this.sipProvider.mediaController.stopMute();
				}
				return;
			}
			if (extras.containsKey("send_dtmf")) {
				final String digit = extras.getString("send_dtmf");
				// Only the first character of the extra is sent as the DTMF digit.
				DialerService.this.sipProvider.mediaController.sendDtmf(digit.charAt(0));
				return;
			}
			if (extras.containsKey("restart_sip_provider")) {
				restartSipProvider();
				return;
			}
			if (extras.containsKey("start_registration")) {
				startRegistration(DialerService.this);
				return;
			}
			if (extras.containsKey("send_register")) {
				if (DialerService.this.sipProvider != null) {
					// 0 is the Expires 0 unregister, also used by pauseRegistration and onDestroy;
					// send_register passes 60 instead.
					DialerService.this.sipProvider.sendRegister(60);
				}
				return;
			}
			if (extras.containsKey("send_unregister")) {
				if (DialerService.this.sipProvider != null) {
					DialerService.this.sipProvider.sendRegister(0);
				}
				return;
			}
			// Replays the balance, registration image and status for a screen that opens later,
			// and repeats the STUN-processed step if it has already happened. For example, when
			// registered with balance 12.5 and currency EUR, the dialpad gets the balance label
			// followed by '12.5 EUR'; while unregistered it gets ''.
			if (extras.containsKey("GET_REGISTRATION_STATUS")) {
				DialerService.this.broadcastBalance(SIPProvider.registered
						? DialerService.this.getString(R.string.balance_colon) + SIPProvider.balance + " "
								+ SIPProvider.currency
						: "");
				DialerService.this.broadcastRegistrationImage(SIPProvider.registered);
				DialerService.this.broadcastRegistrationStatus(DialerService.this
						.getString(SIPProvider.registered ? R.string.registered : R.string.registering));
				if (DialerService.this.stunProcessed) {
					DialerService.this.handleStunProcessed();
				}
			}
		}
	};

	/**
	 * Dials through the phone's own call app, and only when call-through is enabled. The single
	 * callInfo record is overwritten and logged with type 3. allowOutgoingCall is cleared and the
	 * app's outgoingcall broadcast is sent before ACTION_CALL starts, 300 ms later on the handler
	 * thread. newCallReceiver therefore lets the resulting outgoing call pass and resets the
	 * flags, instead of opening OutgoingCallDialogue again.
	 */
	private void placeCallThrough(final String calledNumber) {
		if (!this.settings.CALLTHROUGH) {
			return;
		}

		CallInfo call = this.callInfo;
		call.number = calledNumber;
		call.timestamp = System.currentTimeMillis();
		this.callInfo.type = 3;
		this.database.insertCallLog(call);

		DialerService.allowOutgoingCall = false;

		final Intent callIntent = new Intent(Intent.ACTION_CALL);
		final Uri data = Uri.parse("tel:"
				+ CallThrough.dialString(calledNumber, this.prefs));
		sendBroadcast(new Intent("com.elvalio.itelmobiledialer.outgoingcall"));
		callIntent.setData(data);
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				DialerService.this.startActivity(callIntent);
			}
		}, 300);
	}

	/**
	 * Sends the number to the provider on a new thread and, for a non-empty number, opens the
	 * outgoing voice or video screen according to the callType that dialNumber stored. A non-empty
	 * number also resets callFinished and callStatus, so a screen opened now does not show the
	 * previous call's end.
	 */
	private void placeVoipCall(final String calledNumber) {
		Log.i("MobileDialer", calledNumber);
		if (calledNumber.length() != 0) {
			DialerService.callFinished = false;
			DialerService.callStatus = "";
		}
		new Thread() {
			@Override
			public void run() {
				if (DialerService.this.sipProvider != null) {
					DialerService.this.sipProvider.sendRaw(new ByteArray(calledNumber));
				}
			}
		}.start();
		// An empty number answers the incoming call, whose screen is already open.
		if (this.sipProvider != null && calledNumber.length() != 0) {
			int callType = this.sipProvider.callType;
			if (callType == 0) {
				startCallFrame("outgoing", calledNumber);
			} else {
				String callID = "" + SIPProvider.getSipAddress();
				startVideoCall("outgoing", calledNumber, callID);
			}
		}

	}

	/**
	 * One reusable call-log record; placeCallThrough overwrites its fields before each insert.
	 */
	private CallInfo callInfo = new CallInfo();

	/**
	 * Restarts the SIP provider. For status codes 104 and 107, when log sharing is off, it starts
	 * a NetworkLogTask only if the random number mod 10 comes out as 1, 3, 5, 7 or 9.
	 */
	public static void checkStatusAndLog(final DialerService service) {
		service.restartSipProvider();
		if ((DialerService.statusCode == 104 || DialerService.statusCode == 107)
				&& !NetworkLogSharingManager.isEnabled()) {
			final int rand = DialerUtil.randomInt() % 10;
			if (rand == 1 || rand == 3 || rand == 5 || rand == 7 || rand == 9) {
				new Thread(new NetworkLogTask()).start();
			}
		}
		if (SIPProvider.isNetworkLogEnabled() && (DialerService.statusCode == 102
				|| DialerService.statusCode == 103
				|| DialerService.statusCode == 105
				|| DialerService.statusCode == 106)) {
			NetworkLogSharingManager.isEnabled();
		}
	}

	/**
	 * Needs the IM feature (otherwise a not-available toast) and a registration (otherwise a
	 * not-registered toast) before opening the chat screen for the normalized number. Starting an
	 * activity from a service needs FLAG_ACTIVITY_NEW_TASK.
	 */
	static void startImChat(final DialerService service, final String number) {
		if (!service.settings.IM) {
			Toast.makeText(service, R.string.im_not_available, Toast.LENGTH_LONG).show();
			return;
		}
		if (!SIPProvider.registered) {
			Toast.makeText(service, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
		} else {
			final Intent intent = new Intent(service, SendMessageActivity.class);
			intent.putExtra("number", DialerUtil.normalizeNumber(number, service.getUsername()));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.startActivity(intent);
		}
	}

	/**
	 * The dialpad balance is cleared first, so an old balance is not shown while the provider
	 * registers again.
	 */
	static void startRegistration(final DialerService service) {
		service.broadcastBalance("");
		if (service.sipProvider != null) {
			service.sipProvider.register();
		}
	}

	/**
	 * Synchronized, so callers from receivers, the push handler and onCreate pass these checks one
	 * at a time. While serviceRunning is false, having no network sends 'newtork_unavialble' to
	 * the splash screen and stops here.
	 */
	private synchronized void restartSipProvider() {
		if (serviceRunning == false) {
			if (DialerUtil.isNetworkAvailable(this) == false) {
				broadcastSplash("newtork_unavialble");
				return;
			}
		}
		// A call within 500 ms of the last start is dropped and also moves the window on. Example:
		// start at 0 ms, a call at 300 ms is dropped (window now counts from 300), and a call at
		// 900 ms is 600 ms later and runs.
		if (System.currentTimeMillis() - this.lastRestartTime < 500) {
			this.lastRestartTime = System.currentTimeMillis();
			return;
		}

		// With an operator code shorter than two characters, such as '' or '7', the splash screen
		// is asked for one and SIP is not started.
		if (getOpCode().length() < 2) {
			broadcastSplash("get_operator");
		} else {
			// only a real start counts for the throttle: asking for the operator code does not
			this.lastRestartTime = System.currentTimeMillis();
			new Thread(this.sipInitRunnable).start();
		}

	}

	/**
	 * Does nothing without a provider or while SIPProvider.registrationPaused is set. Otherwise it
	 * ends the session, unregisters and closes the transport, then shows the dialpad as
	 * unregistered with no balance. After 500 ms it clears the registered and running flags and
	 * tells the splash and message screens to exit; after 250 ms more it stops the service. The
	 * sleeps block the calling thread, which is the handler thread when called from
	 * onStartCommand.
	 */
	static void pauseRegistration(final DialerService service) {
		if (service.sipProvider == null || SIPProvider.registrationPaused) {
			return;
		}

		Log.d("DialerService", "Pausing registration...");

		service.sipProvider.stopSession();
		service.sipProvider.sendRegister(0); // Unregister

		service.sipProvider.closeTransport();

		service.broadcastRegistrationImage(false);
		service.broadcastRegistrationStatus(service.getStatusText(2));
		service.broadcastBalance("");

		try {
			Thread.sleep(500);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		SIPProvider.registered = false;
		SIPProvider.sipRunning = false;

		Intent intent = IntentHelper.withExtra("splash_intent", "exit", "exit");
		LocalBroadcastManager.getInstance(service).sendBroadcast(intent);

		intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
		intent.putExtra("exit", "exit");
		LocalBroadcastManager.getInstance(service).sendBroadcast(intent);

		try {
			Thread.sleep(250);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		service.stopSelf();
	}

	/**
	 * Keeps contactMap, lastContacts and the presence subscriptions in step with the phone's
	 * contacts, but only while IM is on and the provider is registered. A change arriving less
	 * than contactSyncInterval after the last scan was scheduled is skipped, not deferred.
	 */
	private final ContentObserver contactObserver = new ContentObserver(null) {
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(final boolean selfChange) {
			super.onChange(selfChange);

			if (DialerService.this.settings != null && !DialerService.this.settings.IM) {
				return;
			}

			if (DialerService.this.sipProvider != null && SIPProvider.registered) {

				DialerService.this.lastContactSync = System.currentTimeMillis();

				// Example: the last scan was scheduled at 10,000 ms. A change at 11,500 ms is only
				// 1,500 ms later and is skipped; one at 12,500 ms schedules a scan on the handler
				// thread.
				if (DialerService.this.lastContactSync
						- DialerService.this.lastContactSyncDone > DialerService.this.contactSyncInterval) {

					DialerService.this.handler.post(new Runnable() {

						@Override
						public void run() {
							final Context context = DialerService.instance;
							final List<String> allNames = new ArrayList<String>();

							if (context != null && context.getContentResolver() != null) {
								final Cursor phones = context.getContentResolver()
										.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,
												null);

								if (phones != null) {
									final int phoneNumberIndex = phones
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
									while (phones.moveToNext()) {
										// A row without a number is skipped, as the loader does.
										if (phones.getString(phoneNumberIndex) == null)
											continue;
										final String number = phones.getString(phoneNumberIndex)
												.replaceAll("\\D", "");
										allNames.add(number);
									}
									phones.close();
								}
							}

							// Example: contactMap holds 111 and 222, and the phone now lists 222
							// and 333. 111 is removed from both lists and unsubscribed with
							// sendSubscription(1, ...); 333 is added with its contact name and
							// subscribed with 0; 222 is left alone.
							final List<String> newContacts = new ArrayList<String>(allNames);
							final List<String> oldContacts = new ArrayList<String>(
									DialerService.contactMap.keySet());
							oldContacts.removeAll(newContacts);
							for (int i = 0; i < oldContacts.size(); i++) {
								DialerService.contactMap.remove(oldContacts.get(i));
								DialerService.lastContacts.remove(oldContacts.get(i));
								DialerService.this.sipProvider.sendSubscription(1, oldContacts.get(i));
								// The database subscription entry is removed only when one exists.
								if (DialerService.this.database.isSubscribed(oldContacts.get(i))) {
									DialerService.this.database.unsubscribe(oldContacts.get(i));
									Log.i("morgan", "morgan testing sending unsubsribe" + oldContacts.get(i));
								}
							}
							newContacts.removeAll(DialerService.contactMap.keySet());
							for (int i = 0; i < newContacts.size(); i++) {
								DialerService.contactMap.put(newContacts.get(i),
										ContactUtils.getContactName(DialerService.this, newContacts.get(i)));
								DialerService.lastContacts.add(newContacts.get(i));
								DialerService.this.sipProvider.sendSubscription(0, newContacts.get(i));
								Log.i("morgan", "morgan testing sending subscribe" + newContacts.get(i));
							}
							DialerService.this.database.save();
						}
					});

					DialerService.this.lastContactSyncDone = System.currentTimeMillis();
				}
			}

		}

	};

	/**
	 * lastContactSync is the time of the latest change seen; lastContactSyncDone is the time the
	 * latest scan was scheduled, not when it finished.
	 */
	long lastContactSync = 0;
	long lastContactSyncDone = 0;
	long contactSyncInterval = 2000;

	/**
	 * Stores the caller's new status, tells an open chat with that same caller through
	 * status_changed, and always sends changestatus so the message screens refresh.
	 */
	public void updateStatus(final String caller, final int status, final String reason) {
		this.database.updateStatus(caller, status, reason);

		if (SendMessageActivity.contactNumber.equals(caller)) {
			final Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
			intent.putExtra("status_changed", status);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}

		final Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
		intent.putExtra("changestatus", true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * When native-dialer integration is on (the default), intercepts calls dialed on the phone.
	 * setResultData(null) cancels the call, and OutgoingCallDialogue opens with the number, which
	 * is also shown on the dialpad. A call-through placed by the app has skipOutgoingCall set or
	 * allowOutgoingCall cleared, so it passes and both flags reset for the next call. With
	 * integration off, nothing is intercepted and the flags are not reset.
	 */
	private BroadcastReceiver newCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			if (DialerService.this.prefs.getInt("integratewithdialer",
					R.id.integrate_native_yes) == R.id.integrate_native_yes) {
				if (!DialerService.skipOutgoingCall && DialerService.allowOutgoingCall) {
					final String newNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
					setResultData(null);
					final Intent dialog = new Intent(context, OutgoingCallDialogue.class);
					dialog.putExtra("phonenumber", newNumber);
					DialerService.this.broadcastNumberUpdate(newNumber);
					dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					DialerService.this.startActivity(dialog);
				} else {
					DialerService.skipOutgoingCall = false;
					DialerService.allowOutgoingCall = true;
				}
			}

		}
	};

	/**
	 * On device shutdown, clears unread counts, refreshes the database and publishes presence
	 * false.
	 */
	private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			resetSipState();
		}
	};

	/**
	 * Stores one received chat message and notifies the user. A message for an unknown group first
	 * adds that group with status 0 and subscribes to it. A '[file]:' message goes through
	 * receiveFile before the row is inserted into the one-to-one or group table. The notification
	 * is posted to the handler thread through the shared notificationRunnable.
	 */
	public final void handleIncomingMessage(final Message message, final String callId) {

		if (message.getGroupId().length() != 0 && !this.database.hasGroup(message.getGroupId())) {
			message.getCallID();
			this.database.addGroup(0, message.getGroupId(), message.getGroupName(), message.getGroupMembers());
			this.sipProvider.subscribeGroup(message.getGroupId());
		}

		SendMessageActivity.messageSending = true;

		final ChatMessage chatMessage = new ChatMessage();
		chatMessage.content = message.getMsgContent().toString();
		chatMessage.sender = message.getFromUser().toString();
		chatMessage.status = 200;
		chatMessage.timestamp = message.getTimeStamp();
		chatMessage.direction = 1;
		chatMessage.groupId = message.getGroupId();
		// Marked read by the same test notifyMessage uses to skip notifying. Example: with the
		// chat for '555' open and resumed, a one-to-one message from '555' gets read 1; the same
		// message while another chat is open gets 0.
		chatMessage.read = (SendMessageActivity.resumed
				&& (((chatMessage.groupId.length() == 0)
						&& chatMessage.sender.equalsIgnoreCase(SendMessageActivity.contactNumber))
						|| chatMessage.groupId.equalsIgnoreCase(SendMessageActivity.groupId)))
								? (short) 1 : (short) 0;

		chatMessage.callId = callId;
		if (chatMessage.content.startsWith("[file]:")) {
			chatMessage.status = receiveFile(chatMessage);
		}

		if (message.getGroupId().length() == 0) {
			this.database.insertSingle(chatMessage);
		} else {
			this.database.insertGroup(chatMessage);
		}
		broadcastSplash("show_tab_notification");
		// The one shared runnable's fields are overwritten before each post.
		this.notificationRunnable.sender = chatMessage.sender;
		this.notificationRunnable.content = chatMessage.content;
		this.notificationRunnable.groupId = chatMessage.groupId;
		this.handler.post(this.notificationRunnable);
	}

	NotificationRunnable notificationRunnable = new NotificationRunnable();

	/** The path of the file being sent: its own row shows the file, not the text that carries it. */
	private String outgoingFilePath;

	/**
	 * A received file row: the file is written to the media folder once all its parts are in
	 * (status 200); until then the row shows it is being received (1000).
	 */
	private int receiveFile(final ChatMessage chatMessage) {
		// After the 7-character '[file]:' prefix, the content is split into at most three parts:
		// size, name, and the rest as Base64 data.
		final String[] file = chatMessage.content.substring(7).split(":", 3);
		chatMessage.content = "[file]:";
		// A file counts as complete when the Base64 text is at least as long as the padded length
		// for its size. 10 bytes need (10 + 2) / 3 * 4 = 16 characters, so 12 characters return
		// 1000 and leave the content as '[file]:'.
		if (file.length < 3 || file[2].length() < (Long.parseLong(file[0]) + 2) / 3 * 4) {
			return 1000;
		}
		// Written in the media file's folder under the message's callId plus the name, such as
		// 'abc_photo.jpg'. The content holds this path even when the write fails and 404 is
		// returned.
		final File path = new File(ProfileImageManager.getMediaFile(this, null).getParentFile(), chatMessage.callId + "_" + file[1]);
		chatMessage.content = "[file]:" + path.getAbsolutePath();
		try {
			final FileOutputStream out = new FileOutputStream(path);
			out.write(Base64.decode(file[2], Base64.DEFAULT));
			out.close();
			return 200;
		} catch (final IOException e) {
			Log.e("MobileDialer", "receiveFile: ", e);
			return 404;
		}
	}

	/**
	 * Adds a new group and its notice, after first sending screens a group_created broadcast with
	 * the group id. If the current user created the group, the group-created text is used.
	 * Otherwise the creator is shown by contact name when one is found, both in a notice inside
	 * the group and in a notification that also names the group.
	 */
	public final void handleGroupCreated(String creator, final String callId, final String groupId,
			final String groupName, final String groupMembers, final int status) {

		Intent intent = IntentHelper.withExtra("com.elvalio.itelmobiledialer.messageintent",
				"com.elvalio.itelmobiledialer.message.group_created", groupId);
		LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(intent);

		this.database.addGroup(status, groupId, groupName, groupMembers);

		final String notificationMessage;

		if (creator.equals(getUsername())) {
			this.database.addNotification(callId, groupId, getString(R.string.a_group_has_been_created));

			notificationMessage = getString(R.string.a_group_has_been_created);
		} else {

			final String name = ContactUtils.getContactName(this, creator);
			if (name != null) {
				creator = name;
			}

			final String notification = String.format(getString(R.string.someone_has_added_you_to_this_group),
					creator);
			this.database.addNotification(callId, groupId, notification);

			notificationMessage = String.format(getString(R.string.someone_has_added_you_to_the_group), creator,
					groupName);
		}

		notifyMessage(creator, notificationMessage, groupId);
	}

	/**
	 * Tells screens to refresh the group's info, then stores the new name, members, expiry and
	 * status.
	 */
	public final void handleGroupUpdated(final String groupId, final String groupName, final String groupMembers,
			final int expires, final int status) {
		Intent intent = IntentHelper.withExtra("com.elvalio.itelmobiledialer.messageintent", "update_group_info", groupId);
		LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(intent);

		this.database.updateGroup(groupId, groupName, groupMembers, expires, status);
	}

	/**
	 * Refreshes the inviter's contact entry, skipping an empty sender and the user's own invites.
	 */
	public final void handleGroupInvite(final String from) {
		if (from.length() > 0 && !from.equals(getUsername())) {
			this.database.refreshContact(from);
		}
	}

	/**
	 * Stores a message the user sent as a read, outgoing row with status -1. A file message stores
	 * '[file]:' plus the path kept by the outgoingfile request, instead of its Base64 text.
	 */
	public final void handleOutgoingMessage(final Message message, final String content) {
		final ChatMessage chatMessage = new ChatMessage();
		chatMessage.content = content.startsWith("[file]:") ? "[file]:" + this.outgoingFilePath : content;
		chatMessage.sender = message.getUser();
		chatMessage.timestamp = message.getTimeStamp();
		chatMessage.direction = 0;
		chatMessage.read = 1;
		chatMessage.status = -1;
		chatMessage.callId = message.getCallID();
		chatMessage.groupId = message.getGroupId();
		if (message.getGroupId().length() != 0) {
			this.database.insertGroup(chatMessage);
		} else {
			this.database.insertSingle(chatMessage);
		}
	}

	/**
	 * Makes the PIN kept under TEMP_PIN the password and reports success to the signup screen.
	 * commit writes synchronously, so the password is saved before the broadcast goes out.
	 */
	public final void savePasswordFromTempPin() {

		final String newPassword = this.prefs.getString("TEMP_PIN", "");
		this.prefs.edit().putString("password", newPassword).commit();

		final Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
		intent.putExtra("requesttype", "success");

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Each helper sends one string extra, keyed by the status, on its own local action:
	 * splash_intent here, then the message screens, the dialer and the dialpad below.
	 */
	private void broadcastSplash(final String status) {
		final Intent intent = IntentHelper.withExtra("splash_intent", status, "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastMessage(final String status, final String message) {
		final Intent intent = IntentHelper.withExtra("com.elvalio.itelmobiledialer.messageintent", status, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastToDialer(final String status, final String message) {
		final Intent intent = IntentHelper.withExtra("com.elvalio.dialer.broadcastfromdialer", status, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastDialpad(final String status, final String message) {
		final Intent intent = IntentHelper.withExtra("com.elvalio.dialer.dialpad_intent_filter", status, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Skips the notification when the chat it belongs to is open and resumed: a one-to-one chat
	 * matched by sender, or a group matched by id. Otherwise the unread tracker posts it.
	 */
	public final void notifyMessage(final String title, final String text, final String groupId) {
		if (SendMessageActivity.resumed && (((groupId.length() == 0) && title.equalsIgnoreCase(SendMessageActivity.contactNumber))
				|| groupId.equalsIgnoreCase(SendMessageActivity.groupId))) {
			return;
		}
		ImsUnreadTracker.getInstance(this).notifyIncoming(title, text);
	}

	/**
	 * Sends the operator name to the splash screen; the website extra is always null.
	 */
	public final void broadcastOperatorInfo() {
		final Intent intent = new Intent("splash_intent");
		intent.putExtra("operator_name", this.operatorName);
		intent.putExtra("operator_website", (String) null);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

	}

	@Override
	public IBinder onBind(final Intent intent) {
		return this.binder;
	}

	/**
	 * Handles the pause and push extras, then re-arms the pause alarm if the screen is off. The
	 * system restarts this sticky service with a null intent, hence the null check.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (intent != null && intent.getExtras() != null) {
			// Sent by the pause alarm. The pause runs on the handler thread, and the alarm is
			// cancelled afterwards.
			if (intent.hasExtra("stop_registration_and_unpublish")) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							Log.i("DialerService", "PauseRegistration pausing registration now...");
							DialerService.pauseRegistration(DialerService.this);
							if (DialerService.this.alarmManager != null) {
								DialerService.this.alarmManager.cancel(DialerService.this.pauseIntent);
							}
						} catch (final Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			// completeWakefulIntent below releases the receiver's wake lock right after posting,
			// so only the runnable's own dim wake lock covers its work. The runnable registers
			// when the switch address is valid, then resumes a registration that is enabled and
			// connected, or restarts a provider that is missing or not running.
			if (intent.hasExtra("got_push")) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							final PowerManager pm = (PowerManager) DialerService.this.getSystemService(POWER_SERVICE);
							final PowerManager.WakeLock wakeLock = pm.newWakeLock(
									PowerManager.SCREEN_DIM_WAKE_LOCK, "GCM:");
							wakeLock.acquire();
							if (DialerService.this.sipProvider != null
									&& SIPProvider.getStunInfo().isSwitchIpIntAndPortInvalid() == false) {
								Log.i("DialerService", "GOT_PUSH sending registration");
								DialerService.this.sipProvider.sendRegister(60);
							}
							if (DialerService.this.sipProvider != null
									&& DialerService.this.sipProvider.isRegistrationEnabled()
									&& DialerService.this.sipProvider.isConnected()) {
								Log.i("DialerService", "GOT_PUSH resuming registration");
								DialerService.this.sipProvider.resumeRegistration();
							} else if (DialerService.this.sipProvider == null
									|| !DialerService.this.sipProvider.isRunning()) {
								Log.i("DialerService", "GOT_PUSH restarting SIPProvider");
								restartSipProvider();
							}
							wakeLock.release();
						} catch (final Exception e) {
							e.printStackTrace();
						}
					}
				});
				WakefulBroadcastReceiver.completeWakefulIntent(intent);
			}
		}

		boolean isScreenOn = false;
		// From API 20, the screen counts as on if any display is not off; older versions ask
		// PowerManager. Each start with the screen off cancels and re-arms the three-minute alarm,
		// pushing it later.
		if (Build.VERSION.SDK_INT >= 20) {
			final DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
			for (final Display display : dm.getDisplays()) {
				if (display.getState() != Display.STATE_OFF) {
					isScreenOn = true;
					break;
				}
			}
		} else {
			isScreenOn = ((PowerManager) this.getSystemService(Context.POWER_SERVICE)).isScreenOn();
		}
		if (!isScreenOn) {
			Log.d("DialerService", "Screen is off. scheduling PauseRegistration");
			schedulePauseRegistration();
		}

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	/**
	 * Set by handleStunProcessed, so GET_REGISTRATION_STATUS can replay that step for a screen
	 * that opens later.
	 */
	public boolean stunProcessed = false;

	/**
	 * Checks the login once the STUN info is in, refreshes settings, and then tells the splash and
	 * dialer screens.
	 */
	public final void handleStunProcessed() {
		final String username = getUsername();
		final String password = getPassword();
		this.prefs.getString("access", "");
		this.settings = SIPProvider.getStunInfo();
		boolean signupRunning = false;
		// Example: with an empty password and signupLaunched false, SignupActivityWithSMS opens if
		// signup numbers exist, otherwise SignupActivity, but only when AUTO_PROVISION and VOIP
		// are both on. The flag is set in any case, so this runs once until onCreate clears it.
		if (((username == null || username.length() == 0) || (password == null || password.length() == 0))
				&& !signupLaunched) {
			if (this.settings.AUTO_PROVISION && this.settings.VOIP) {
				final Intent intent;
				if (this.settings.signupNumbers.size() > 0) {
					intent = new Intent(this, SignupActivityWithSMS.class);
				} else {
					intent = new Intent(this, SignupActivity.class);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			signupLaunched = true;
			signupRunning = true;
		}
		// While signup is pending, the SIP session is stopped.
		if (signupRunning) {
			this.sipProvider.stopSession();
		}

		broadcastOperatorInfo();
		broadcastToDialer("broadcast_message_stun_processed", "");
		this.stunProcessed = true;
	}

	/**
	 * Sets up shared state, the background handler, the pause alarm, the receivers and the locks,
	 * then starts SIP. instance is set before the database is fetched through it. The handler
	 * exists before messageReceiver, which posts to it, is registered.
	 */
	@Override
	public void onCreate() {
		this.started = false;
		new Thread(new InitThread(this, new StatusListener(this))).start();
		this.networkHelper = new NetworkHelper(this);
		DialerService.signupLaunched = false;
		DialerService.registrationStatus = "";
		ImsUnreadTracker.getInstance(this).register(this);
		DialerService.instance = this;
		try {
			appVersion = (this.getPackageManager().getPackageInfo(getPackageName(), 0)).versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		this.database = TopUpDatabase.getInstance(DialerService.instance);

		final HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler
		final Looper serviceLooper = thread.getLooper();
		this.handler = new ServiceHandler(serviceLooper);
		this.prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

		new ContactLoadTask().execute();

		this.alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		final Intent pauseRegistrationIntent = new Intent(this, DialerService.class);
		pauseRegistrationIntent.putExtra("stop_registration_and_unpublish", "");
		// One PendingIntent is created here and reused to set and cancel the pause alarm;
		// FLAG_CANCEL_CURRENT replaces any left over from an earlier run.
		this.pauseIntent = PendingIntent.getService(this, 9478, pauseRegistrationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(this.phoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		LocalBroadcastManager.getInstance(this).registerReceiver(this.messageReceiver,
				new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

		// ACTION_NEW_OUTGOING_CALL is an ordered broadcast, which is what lets newCallReceiver
		// cancel the call with setResultData(null).
		registerReceiver(this.newCallReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));

		// An app-private action: from Android 13 on, such a receiver must say it is not exported.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(this.outgoingCallReceiver, new IntentFilter("com.elvalio.itelmobiledialer.outgoingcall"),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(this.outgoingCallReceiver, new IntentFilter("com.elvalio.itelmobiledialer.outgoingcall"));
		}

		registerReceiver(this.shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
		final IntentFilter screenOnOffFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenOnOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(this.screenReceiver, screenOnOffFilter);

		// Watches the contacts URI and everything under it, since notifyForDescendants is true.
		getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
				true, this.contactObserver);

		restartSipProvider();

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(this.connectivityReceiver, intentFilter);

		// Lock failures are logged and the service carries on without the lock; onDestroy releases
		// only locks that are held.
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		try {
			this.cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "service:");
			this.cpuWakeLock.acquire();
		} catch (final Exception e) {
			Log.e("MobileDialer", "CpuLock: ", e);
		}
		try {
			final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			this.wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
			this.wifiLock.acquire();
		} catch (final Exception e) {
			Log.e("MobileDialer", "WifiLock: ", e);
		}

		// The database is opened and synced on its own thread, so onCreate returns without waiting
		// for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				DialerService.this.database.open();
				DialerService.this.database.sync();
			}
		}).start();

		// Sets the VideoSupport flag for the rest of the app; when video is unsupported, the user
		// is told once here.
		if (VideoSupport.isSupported()) {
			VideoSupport.supported = true;
			VideoSupport.init(this.prefs);
		} else {
			VideoSupport.supported = false;
			Toast.makeText(this, R.string.video_calling_is_not_supported, Toast.LENGTH_LONG).show();
		}
	}

	public final void broadcastGroupJoined(final String groupId) {
		broadcastMessage("group_joined", groupId);
	}

	public final void broadcastGroupLeft(final String groupId) {
		broadcastMessage("group_left", groupId);
	}

	public final void broadcastGroupMembers(final String groupId) {
		broadcastMessage("update_group_members", groupId);
	}

	public final void broadcastGroupName(final String groupId) {
		broadcastMessage("update_group_name", groupId);
	}

	public final void broadcastBalance(final String balance) {
		broadcastDialpad("com.elvalio.itelmobiledialer.message.update_balance", balance);
		Log.d("DialerService", "called update blance: " + balance);
	}

	public final void broadcastClearNumber() {
		broadcastDialpad("com.elvalio.itelmobiledialer.message.update_number", "");
	}

	public final void broadcastDisplayDuration(final String duration) {
		broadcastToDialer("display_duration", duration);
	}

	public final void broadcastDisplayStatus(final String text) {
		DialerService.callStatus = text;
		broadcastToDialer("display_status", text);
	}

	/**
	 * Marks the call ended and tells the dialer. If GCMMessageReceiver.stopRequested is set, the
	 * flag is cleared and the service stops.
	 */
	public final void onCallFinished() {
		DialerService.callFinished = true;
		broadcastToDialer("call_finish", "Call End");
		if (GCMMessageReceiver.stopRequested) {
			GCMMessageReceiver.stopRequested = false;
			DialerService.instance.stopSelf();
		}
	}

	public final void broadcastInfoUpdate() {
		broadcastDialpad("com.elvalio.itelmobiledialer.message.update_info", "");
	}

	public final void broadcastNumberUpdate(final String number) {
		broadcastDialpad("com.elvalio.itelmobiledialer.message.update_number", number);
	}

	public final void broadcastOperatorWebsiteUpdate() {
		broadcastDialpad("com.elvalio.itelmobiledialer.message.update_operator_website", "");
	}

	public final void broadcastRateDuration(final String duration) {
		broadcastDialpad("rate_duration", duration);
	}

	/**
	 * Sends a boolean extra rather than a string, unlike the other dialpad helpers.
	 */
	public final void broadcastRegistrationImage(final boolean registered) {
		final Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
		intent.putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", registered);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public final void broadcastRegistrationStatus(final String status) {
		DialerService.registrationStatus = status;
		broadcastDialpad("com.elvalio.itelmobiledialer.message.update_display_status", status);
	}

	public final void broadcastResetText() {
		broadcastDialpad("com.elvalio.itelmobiledialer.message.reset_text", "");
	}

	public final void broadcastStopDialogue() {
		broadcastToDialer("stop_dialogue", "");
	}

	/**
	 * Skips the download when the stored hash already matches. Otherwise it downloads on the
	 * handler thread and saves the new hash only after the download call returns.
	 */
	public final void downloadContactPicture(final String number, final String hash) {
		if (hash.equals(this.database.getPictureHash(number))) {
			return;
		}
		Log.i("MobileDialer", "in downloaing pro pic");
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				new ProfileImageManager(DialerService.instance).downloadProfilePic(
						ProfileImageManager.getMediaFile(DialerService.instance, number),
						SIPProvider.getStunInfo().profilePictureBaseUrl.toString(), DialerService.this.getUsername(),
						DialerService.this.getPassword(), number);
				TopUpDatabase.getInstance(DialerService.instance).savePictureHash(number, hash);
			}
		});
	}

	/**
	 * Unlike the contact version, the new hash is saved at once, before the posted download runs.
	 */
	public final void downloadOwnPicture(final String hash) {
		if (hash.equals(this.prefs.getString("mypichash", ""))) {
			return;
		}
		Log.i("MobileDialer", "in downloaing pro pic");
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				new ProfileImageManager(DialerService.instance).downloadProfilePic(
						ProfileImageManager.getMediaFile(DialerService.instance, null),
						SIPProvider.getStunInfo().profilePictureBaseUrl.toString(), DialerService.this.getUsername(),
						DialerService.this.getPassword(), DialerService.this.getUsername());
			}
		});
		this.prefs.edit().putString("mypichash", hash).commit();
	}

	public final String getGcmRegistrationId() {
		return this.prefs.getString("gcm_registration_id", "");
	}

	public final int getSigSol() {
		return this.prefs.getInt("sig_sol", 0);
	}

	/**
	 * The port is stored as text and parsed on each call; the default '0' gives 0.
	 */
	public final int getSwitchPort() {
		return Integer.parseInt(this.prefs.getString("switch_port", "0"));
	}

	/**
	 * Returns the bytes of the stored string in the platform's default charset.
	 */
	public final byte[] getIvr() {
		return this.prefs.getString("ivr", "").getBytes();
	}

	/**
	 * With sendHandlerMessage, lets other classes queue ServiceHandler codes: set what and obj on
	 * the obtained message, then send it.
	 */
	public final android.os.Message obtainHandlerMessage() {
		return this.handler.obtainMessage();
	}

	/**
	 * Reads the same preference key as getUsername.
	 */
	public final String getLoginUsername() {
		return this.prefs.getString("username", "");
	}

	public final String getOpCode() {
		return this.prefs.getString("op_code", "");
	}

	public final String getPassword() {
		return this.prefs.getString("password", "");
	}

	public final int getVersionCode() {
		return this.prefs.getInt("version_code", 0);
	}

	/**
	 * Maps codes 1 to 27 to display strings, for example 2 to the unregistered text that
	 * pauseRegistration shows; any other code gives ''.
	 */
	public final String getStatusText(final int status) {
		String statusText = "";
		switch (status) {
			case 1:
				statusText = getString(R.string.registering);
				break;
			case 2:
				statusText = getString(R.string.unregistered);
				break;
			case 3:
				statusText = getString(R.string.registered);
				break;
			case 4:
				statusText = getString(R.string.connected);
				break;
			case 5:
				statusText = getString(R.string.invalid_code);
				break;
			case 6:
				statusText = getString(R.string.incoming_call);
				break;
			case 7:
				statusText = getString(R.string.invalid_login);
				break;
			case 8:
				statusText = getString(R.string.call_progressing);
				break;
			case 9:
				statusText = getString(R.string.group_has_been_created);
				break;
			case 10:
				statusText = getString(R.string.someone_has_added_you_to_this_group);
				break;
			case 11:
				statusText = getString(R.string.you_have_left_the_group);
				break;
			case 12:
				statusText = getString(R.string.someone_has_added_someone_to_group);
				break;
			case 13:
				statusText = getString(R.string.you_have_changed_group_name);
				break;
			case 14:
				statusText = getString(R.string.someone_has_changed_group_name);
				break;
			case 15:
				statusText = getString(R.string.you_have_added_someone_to_this_group);
				break;
			case 16:
				statusText = getString(R.string.someone_has_removed_you_from_the_group);
				break;
			case 17:
				statusText = getString(R.string.you_left_the_group);
				break;
			case 18:
				statusText = getString(R.string.someone_left_group);
				break;
			case 19:
				statusText = getString(R.string.you_have_removed_someone_from_group);
				break;
			case 20:
				statusText = getString(R.string.someone_has_removed_someone_from_the_group);
				break;
			case 21:
				statusText = getString(R.string.balance_colon);
				break;
			case 22:
				statusText = getString(R.string.opcode);
				break;
			case 23:
				statusText = getString(R.string.someone_has_added_someone_to_group_notification);
				break;
			case 24:
				statusText = getString(R.string.someone_has_removed_you_from_the_group_notification);
				break;
			case 25:
				statusText = getString(R.string.someone_left_group_notification);
				break;
			case 26:
				statusText = getString(R.string.someone_has_removed_someone_from_the_group_notification);
				break;
			case 27:
				statusText = getString(R.string.initializing);
				break;
		}
		return statusText;
	}

	/**
	 * As a side effect, loads the saved MX flag into SIPProvider.sigDomainDnsMx. Without a saved
	 * domain it falls back to the first STUN signalling domain, or '' when that list is empty; an
	 * exception returns the same fallback.
	 */
	public final String getSigDomain() {
		String defaultDomain = "";
		try {
			SIPProvider.sigDomainDnsMx = this.prefs.getBoolean("sig_domain_dns_type_mx", false);
			return this.prefs.getString("sig_domain", (SIPProvider.getStunInfo().duSignallingDomain.size() > 0)
					? SIPProvider.getStunInfo().duSignallingDomain.get(0) : defaultDomain);
		} catch (final Exception e) {
			e.printStackTrace();
			return (SIPProvider.getStunInfo().duSignallingDomain.size() > 0)
					? SIPProvider.getStunInfo().duSignallingDomain.get(0) : defaultDomain;
		}
	}

	public final String getSwitchIp() {
		return this.prefs.getString("switch_ip", "0.0.0.0");
	}

	public final String getPhone() {
		return this.prefs.getString("phone", "");
	}

	public final String getUsername() {
		return this.prefs.getString("username", "");
	}

	/**
	 * Ignored unless rate lookup is enabled; the request itself runs on the handler thread.
	 */
	public final void requestRateDuration(final String number) {
		if (!SIPProvider.rateEnabled) {
			return;
		}
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				DialerService.this.sipProvider.requestRate(number);
			}
		});
	}

	/**
	 * Only the first token is kept; later ones are ignored while one is stored.
	 */
	public final void saveAccessToken(final String accessToken) {
		if (this.prefs.getString("access_token", "").length() == 0) {
			this.prefs.edit().putString("access_token", accessToken).commit();
		}
	}

	/**
	 * The domain and its MX flag are saved together, as getSigDomain reads both.
	 */
	public final void saveSigDomain(final String domain) {
		this.prefs.edit().putString("sig_domain", domain)
				.putBoolean("sig_domain_dns_type_mx", SIPProvider.sigDomainDnsMx).commit();
	}

	public final void saveSigSol(final int value) {
		this.prefs.edit().putInt("sig_sol", value).commit();
	}

	/**
	 * Stores a fixed value under version_code, which getVersionCode returns.
	 */
	public final void saveVersionCode() {
		this.prefs.edit().putInt("version_code", 4030031).commit();
	}

	/**
	 * Re-arms the pause alarm for 180,000 ms of elapsed time from now, waking the device. Screen
	 * off at 1,000,000 ms fires the alarm at 1,180,000 unless screen on, or a newer schedule,
	 * cancels it first. When it fires, onStartCommand pauses registration and stops the service.
	 */
	public final void schedulePauseRegistration() {
		if (this.alarmManager != null) {
			this.alarmManager.cancel(this.pauseIntent);
			Log.d("AlarmManager", "Registration cancelled");
		}
		if (this.alarmManager != null) {
			// 3 minutes
			this.alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + 60000 * 3, this.pauseIntent);
			Log.d("DialerService", "PauseRegistration scheduled");
		}
	}

	public final void sendHandlerMessage(final android.os.Message msg) {
		this.handler.sendMessage(msg);
	}

	public final void sendSmsAck() {
		Intent intent = IntentHelper.withExtra("com.elvalio.itelmobiledialer.signupintent", "requesttype", "sms_ack");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

	}

	/**
	 * Passes the top-up port, the credentials and the local SIP address to TopUpEngine.
	 */
	public final void sendTopUp() {
		final String username = getUsername();
		final String password = getPassword();
		final String address = SIPProvider.localAddress.getAddress().getHostAddress();

		TopUpEngine.setConnectionParams(this.settings.mobileTopUpServerPort, username, password, address);
	}

	public final void sendVideoAccept(final int type) {
		broadcastToDialer("video_accept", "" + type);
	}

	public final void setNetworkHelperState(final boolean state) {
		this.networkHelper.setEnabled(state);
	}

	public final void setOperatorName(final String operatorName) {
		this.operatorName = operatorName;
	}

	/**
	 * Clears unread counts, refreshes the database and, on a new thread, publishes presence false;
	 * used by shutdown, task removal and onDestroy.
	 */
	private void resetSipState() {
		TopUpDatabase.getInstance(this).resetUnread();
		TopUpDatabase.getInstance(this).refresh();

		new Thread() {
			@Override
			public void run() {
				if (DialerService.this.sipProvider != null) {
					DialerService.this.sipProvider.updatePresence(false);
				}
			}
		}.start();
	}

	/**
	 * Posts the toast to the handler thread, so it can be called from any thread.
	 */
	public final void showToast(final String message) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(DialerService.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	static void startCallRejection(final DialerService service) {
		new CallRejectionThread(service).start();
	}

	/**
	 * When not registered, shows a toast. With a provider and an SMS gateway, port 0 shows the
	 * missing-SMS prompt and any other port opens the SMS screen. Without a gateway, nothing
	 * happens.
	 */
	static void startSms(final DialerService service, final String number) {
		if (!SIPProvider.registered) {
			Toast.makeText(service, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
		} else if (service.sipProvider != null) {
			if (SIPProvider.smsGateway != null) {
				if (SIPProvider.smsGateway.getPort() != 0) {
					final Intent intent = new Intent(service, NewSMSActivity.class);
					intent.putExtra("to1", number);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					service.startActivity(intent);
				} else {
					Toast.makeText(service, service.getText(R.string.sms_missing_prompt), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * homekeyexit is committed as false before the call screen opens.
	 */
	public final void startCallFrame(final String from, final String number) {
		final Intent callFrameIntent = new Intent(this, CallFrameGUIActivity.class);
		callFrameIntent.putExtra("from_dialer", from);
		callFrameIntent.putExtra("number", number);
		callFrameIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		callFrameIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.prefs.edit().putBoolean("homekeyexit", false).commit();
		startActivity(callFrameIntent);
	}

	/**
	 * An incoming call opens IncomingVideoCallAcitivity with callID as the codec_type extra.
	 * Anything else opens the outgoing screen and, like startCallFrame, clears homekeyexit.
	 */
	public final void startVideoCall(final String from, final String number, final String callID) {
		final Intent videoCallIntent;
		if ("incoming".equals(from)) {
			videoCallIntent = new Intent(this, IncomingVideoCallAcitivity.class);
			videoCallIntent.putExtra("from_dialer", from);
			videoCallIntent.putExtra("number", number);
			videoCallIntent.putExtra("codec_type", callID);
			videoCallIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			videoCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(videoCallIntent);
		} else {
			videoCallIntent = new Intent(this, OutgoingVideoCallerAcitivity.class);
			videoCallIntent.putExtra("from_dialer", from);
			videoCallIntent.putExtra("number", number);
			videoCallIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			videoCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.prefs.edit().putBoolean("homekeyexit", false).commit();
			startActivity(videoCallIntent);
		}
	}

	/**
	 * Stores callType on the provider, then acts on the connect status: 0 routes the call now, 1
	 * hands it to a DeferredCallThread, and any other value drops it. Without a provider, the
	 * status stays 0 and the call is routed at once. Exceptions are caught and printed, so a
	 * failed dial shows nothing.
	 */
	static void dialNumber(final DialerService service, final String number, final int callType) {
		int status = 0;
		try {
			if (service.sipProvider != null) {
				status = service.sipProvider.getConnectStatus();

				service.sipProvider.callType = callType;
			}
			switch (status) {
				case 0:
					service.routeOutgoingCall(number);
					break;
				case 1:
					new DeferredCallThread(service, number, callType).start();
					break;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Chooses between VoIP and call-through. VoIP is used directly when the network is up,
	 * call-through is off and VoIP is on. Otherwise nothing happens unless call-through is
	 * enabled. In that case, an unregistered provider or no network dials call-through, and with
	 * both up, the Wi-Fi and mobile preferences decide.
	 */
	private void routeOutgoingCall(final String number) {

		if ((!DialerUtil.isNetworkAvailable(this)) || SIPProvider.getStunInfo().CALLTHROUGH == true
				|| SIPProvider.getStunInfo().VOIP == false) {
			if (SIPProvider.getStunInfo().CALLTHROUGH == false) {
				return;
			}

			if ((this.sipProvider != null && !SIPProvider.registered) || !DialerUtil.isNetworkAvailable(this)) {
				placeCallThrough(number);
				return;
			}

			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

			NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// Example: Wi-Fi connected with wifion set to wifi_on_voip skips this block and places
			// a VoIP call, while Wi-Fi connected with wifi_on_call_through dials call-through.
			if (wifiInfo == null || !wifiInfo.isConnected()
					|| this.prefs.getInt("wifion", R.id.wifi_on_voip) != R.id.wifi_on_voip) {
				cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (wifiInfo != null && wifiInfo.isConnected()
						&& this.prefs.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_call_through) {
					placeCallThrough(number);
					return;
				}
				cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				// On mobile data, the same test uses gon: g_on_voip falls through to VoIP, and
				// g_on_call_through dials call-through. With no connected mobile network, or
				// another setting, it returns without a call.
				if (mobileInfo == null || !mobileInfo.isConnected()
						|| this.prefs.getInt("gon", R.id.g_on_voip) != R.id.g_on_voip) {
					cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					if (mobileInfo != null && mobileInfo.isConnected()
							&& this.prefs.getInt("gon", R.id.g_on_voip) == R.id.g_on_call_through) {
						placeCallThrough(number);
					}
					return;
				}
			}
		}
		placeVoipCall(number);
	}

	public final void resetNetworkHelper() {
		this.networkHelper.stop();
	}

	/**
	 * Undoes onCreate: stops the phone listener, unregisters the six receivers and the contact
	 * observer, releases the held locks and resets state.
	 */
	@Override
	public void onDestroy() {
		RootActivity.showSplash = true;
		DialerService.serviceRunning = false;
		stopForeground(true);
		DialerService.instance = null;
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(this.phoneStateListener,
				PhoneStateListener.LISTEN_NONE);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.messageReceiver);
		unregisterReceiver(this.connectivityReceiver);
		unregisterReceiver(this.newCallReceiver);
		unregisterReceiver(this.shutdownReceiver);
		unregisterReceiver(this.outgoingCallReceiver);
		unregisterReceiver(this.screenReceiver);
		getApplicationContext().getContentResolver().unregisterContentObserver(this.contactObserver);
		if (this.wifiLock != null && this.wifiLock.isHeld()) {
			this.wifiLock.release();
		}
		if (this.cpuWakeLock != null && this.cpuWakeLock.isHeld()) {
			this.cpuWakeLock.release();
		}
		resetSipState();
		// Unregisters (Expires 0) and closes the SIP transport when the service stops.
		final SIPProvider provider = this.sipProvider;
		// The provider is copied to a local, so the thread keeps it after the service is gone; the
		// session stop, unregister and transport close run off the main thread.
		if (provider != null) {
			new Thread() {
				@Override
				public void run() {
					provider.stopSession();
					provider.sendRegister(0);
					provider.closeTransport();
				}
			}.start();
		}
		super.onDestroy();
	}

	/**
	 * When the user removes the app's task, resets state and then stops the service with stopSelf.
	 */
	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		System.out.println("onTaskRemoved called");
		super.onTaskRemoved(rootIntent);
		resetSipState();

		this.stopSelf();
	}

}
