/*
 * Runs a SIP user agent over a single UDP socket. initialize() gets or reloads the operator
 * settings, applyStunInfo fixes the switch address and domain, and openTransport starts a receiver
 * thread plus a timer that sends a fresh REGISTER every 50 seconds. Each inbound datagram is
 * parsed and routed by handle(). Responses are matched by Call-ID to the registration, the single
 * current call, the pending table of one-shot requests, or MessageProcessor, and requests are
 * routed by method. A call moves through callPhase from IDLE to OUTGOING/RINGBACK or INCOMING,
 * then UP, and finishCall is the one place that logs it and returns it to IDLE. Much state is
 * static and volatile so screens and other threads can read it, and each new provider resets the
 * registration flags and becomes the static instance.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.newMessaging.MessageProcessor;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.DialerUtil;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import database.CallInfo;
import database.TopUpDatabase;

/**
 * The dialer's SIP user agent. initialize() provisions the operator by its code (a UDP request to
 * the provisioning server, answered with the operator name and the StunInfo fields), then opens
 * the UDP transport to the operator's switch and registers with digest authentication. It
 * places and answers calls (INVITE, CANCEL, BYE), carries instant messages and group operations
 * for MessageProcessor (MESSAGE, SUBSCRIBE, NOTIFY, ACK), presence (PUBLISH, SUBSCRIBE, NOTIFY),
 * rate queries and signup commands, and SMS through the switch's SMS gateway. Everything it
 * learns goes to the screens through the DialerService callbacks.
 */
public class SIPProvider {

	private static final String TAG = "SIPProvider";
	/**
	 * Event header value that marks a SUBSCRIBE or NOTIFY as a group operation rather than
	 * presence; handle() compares it case-insensitively.
	 */
	private static final String GROUP_EVENT = "x-itel-group";

	/**
	 * Set as the last step of the constructor, so the most recently built provider is the one
	 * returned; null until any provider exists.
	 */
	private static SIPProvider instance;
	/**
	 * Replaced by initialize() (fresh from the server or loaded from STUN_INFO_) and by reset();
	 * static, so it outlives any single provider.
	 */
	private static StunInfo stunInfo = new StunInfo();
	private static final SecureRandom random = new SecureRandom();
	/**
	 * Bumped under newToken's class lock, so tokens stay distinct even if two random values happen
	 * to be equal.
	 */
	private static int suffixCounter;
	private static String sipAddress = "";
	/**
	 * Only changed when a provisioning answer carries network_log, and then true only for exactly
	 * "1".
	 */
	private static boolean networkLogEnabled;

	/**
	 * Set only by a 200 OK to a REGISTER with non-zero expiry; cleared by a failure, a 200 to an
	 * unregister, closeTransport, reset and a new provider.
	 */
	public static volatile boolean registered;
	/**
	 * While set, the 50-second timer skips its refresh; register() and resumeRegistration clear
	 * it.
	 */
	public static volatile boolean registrationPaused;
	/**
	 * Set once initialize() has opened the transport; onNetworkChanged only reopens while it is
	 * true, and reset clears it.
	 */
	public static volatile boolean sipRunning;
	/**
	 * Feature switches copied from the provisioned StunInfo by applyStunInfo; presence follows the
	 * IM feature, and of these only presenceEnabled is read in this class (onRegistered).
	 */
	public static volatile boolean signupEnabled;
	public static volatile boolean rateEnabled;
	public static volatile boolean presenceEnabled;
	public static volatile boolean featuresEnabled;
	public static volatile boolean sendWithoutDelay;
	public static volatile boolean sigDomainDnsMx;
	/** The balance the switch reported at registration; "" while none is known. */
	public static volatile String balance = "";
	/**
	 * Kept from the previous 200 OK when a response lacks X-Currency; cleared only by reset.
	 */
	public static volatile String currency = "";
	/**
	 * Coarse call state for other classes: RINGING on an incoming INVITE, _200_OK when the call is
	 * up, READY after finishCall.
	 */
	public static volatile CallState callState = CallState.READY;
	/** The switch: SIP peer, and the host of the top-up server. */
	public static InetSocketAddress localAddress;
	/** The switch's SMS gateway; port 0 when the operator has none. */
	public static InetSocketAddress smsGateway = new InetSocketAddress(0);
	/** Local RTP video socket and the peer's RTP video address from the SDP answer. */
	public static DatagramSocket videoSocket;
	public static InetSocketAddress videoPeer;

	/** 0 voice, 1 video. */
	public int callType;
	/**
	 * True from callUp until finishCall.
	 */
	public volatile boolean callInProgress;
	public int orgVoiceGain = 5;
	public int terVoiceGain = 3;
	public final AudioRouter audioRouter = new AudioRouter();
	public final MediaController mediaController = new MediaController();

	private final DialerService service;
	private final SharedPreferences prefs;
	private final MessageProcessor messageProcessor;

	/**
	 * The one SIP socket; volatile because the receiver, timer and caller threads all read it, and
	 * null after closeTransport. Each reopen gets a new local port, so Via and Contact change with
	 * it.
	 */
	private volatile DatagramSocket socket;

	/**
	 * Created with the first open transport and cancelled by closeTransport; it runs the 50-second
	 * refresh, the 5-second register timeout and the per-second call duration ticks.
	 */
	private Timer timer;
	/**
	 * True for the whole of initialize(), so getConnectStatus answers 1 while provisioning runs.
	 */
	private volatile boolean initializing;
	/**
	 * Whether the timer keeps refreshing: set by register(), cleared by stopSession and by a
	 * status-7 failure (403/404 or a repeated challenge).
	 */
	private volatile boolean registrationEnabled;
	/**
	 * Host part of request URIs and From/To: the first provisioned signalling domain, else the
	 * switch IP.
	 */
	private String domain = "";
	/** The own address on the route to the switch (Via, Contact, SDP). */
	private volatile String hostAddress = "127.0.0.1";
	/**
	 * Cleared before each REGISTER and set by any final response to it; the 5-second timeout task
	 * reads it.
	 */
	private volatile boolean registerAnswered;
	/** From register() until the switch's final answer (or none in time): calls wait meanwhile. */
	private volatile boolean registering;
	/**
	 * One local tag for this provider, added to responses this side creates for out-of-dialog
	 * requests (SUBSCRIBE, NOTIFY, OPTIONS, 501) and handed out through getToTag.
	 */
	private final String toTag;

	// registration dialog
	private final String regCallId;
	/**
	 * Call-ID and From tag of the registration are fixed for the provider's lifetime, so every
	 * refresh and unregister belongs to the same binding; regCseq goes up by one per REGISTER.
	 */
	private final String regFromTag;
	private int regCseq;
	/**
	 * Expiry of the last REGISTER sent, so a challenge is answered with the same kind of REGISTER
	 * (register or unregister).
	 */
	private int regExpires;
	/** The account of the last REGISTER with a non-zero expiry: an unregister removes that one. */
	private String regUser = "", regPassword = "";
	/**
	 * Realm and nonce of the last 401/407 challenge; a null nonce means the next REGISTER goes
	 * without Authorization.
	 */
	private String realm;
	private String nonce;
	/**
	 * Set after answering a challenge; a second challenge with the same nonce and not stale then
	 * counts as refused credentials.
	 */
	private boolean authRetried;
	/**
	 * Shared CSeq counter for every request except REGISTER and queued messages; starts at 1, so
	 * the first value handed out is 2.
	 */
	private int cseq = 1;

	/** Requests other than REGISTER, INVITE and IM, by Call-ID: "rate", "command:100", "sms:<rowid>", "presence". */
	private final Map<String, String> pending = new ConcurrentHashMap<String, String>();
	/**
	 * Call-IDs of own group updates already applied: MessageProcessor reports one both when it
	 * sends it and when the switch's 200 OK comes back before the send is marked done.
	 */
	private final Set<String> groupUpdatesApplied = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	// the current call
	private static final int CALL_IDLE = 0, CALL_OUTGOING = 1, CALL_RINGBACK = 2, CALL_INCOMING = 3, CALL_UP = 4;
	/**
	 * Only one call at a time: any phase other than IDLE makes a new INVITE get 486, and after
	 * construction only finishCall sets IDLE again.
	 */
	private volatile int callPhase = CALL_IDLE;
	/**
	 * Call-ID of the current call, null when idle; handle() compares it with every incoming
	 * Call-ID to route INVITE responses, BYE, CANCEL and ACK.
	 */
	private String callId;
	private String callFromTag;
	/**
	 * From tag of an incoming INVITE, or To tag of the final response to an outgoing one; it goes
	 * into ACK, BYE and INFO.
	 */
	private String callRemoteTag = "";
	private String callRemoteUser;
	/**
	 * Branch of the outgoing INVITE; the ACK for a failure response reuses it, while the ACK for a
	 * 200 gets a new one.
	 */
	private String callBranch;
	private int callCseq;
	/**
	 * Exact text of the sent INVITE, kept so endCall can rewrite it into a CANCEL with the same
	 * Via, Call-ID and CSeq number.
	 */
	private String inviteText;
	private SipMessage incomingInvite;
	private DatagramSocket audioSocket;
	private InetSocketAddress audioPeer;
	private RtpAudio rtpAudio;
	private long callStart;
	private TimerTask durationTask;
	/**
	 * Reused record of the current call: type 0 outgoing, 1 incoming, 2 an incoming call that was
	 * rejected, cancelled or never answered; finishCall writes it to the call log.
	 */
	private final CallInfo callInfo = new CallInfo();

	public SIPProvider(DialerService service) {
		this.service = service;
		this.prefs = service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		// The registration Call-ID and tags are made once here, so they stay the same across
		// refreshes and re-registrations of this provider.
		this.regCallId = newToken() + "@" + service.getPackageName();
		this.regFromTag = newToken();
		this.toTag = newToken();
		// a new provider has not registered yet, whatever an earlier one of this process did
		registered = false;
		balance = "";
		callState = CallState.READY;
		// The message thread is a daemon, so it does not keep the process alive; instance is
		// assigned last, after everything it needs exists.
		this.messageProcessor = new MessageProcessor(service, this);
		this.messageProcessor.setDaemon(true);
		this.messageProcessor.start();
		instance = this;
	}

	// ------------------------------------------------------------------ static accessors

	public static SIPProvider getInstance() {
		return instance;
	}

	/** The operator's settings; a default StunInfo until provisioning has answered. */
	public static StunInfo getStunInfo() {
		return stunInfo;
	}

	/** The own SIP address "user@domain" of the registration. */
	public static String getSipAddress() {
		return sipAddress;
	}

	public static boolean isNetworkLogEnabled() {
		return networkLogEnabled;
	}

	/** Appends a token unique to this process, so tags, branches and Call-IDs never repeat. */
	public static void appendUniqueSuffix(ByteArray buffer) {
		buffer.append(newToken());
	}

	/**
	 * A positive random int in hex followed by the process-wide counter in hex, e.g. random 1a2b3c
	 * and counter 5 give "1a2b3c5"; synchronized on the class so the counter never hands out a
	 * value twice.
	 */
	private static synchronized String newToken() {
		return Integer.toHexString(random.nextInt() & 0x7fffffff) + Integer.toHexString(++suffixCounter);
	}

	// ------------------------------------------------------------------ provisioning

	/**
	 * Provisions the operator of the saved op code and starts SIP. No answer from the provisioning
	 * server (no network) keeps the saved StunInfo, so the dialer still starts offline; an unknown
	 * code shows the "invalid code" status, is forgotten, and the operator-code dialog is asked for
	 * again.
	 */
	public void initialize() {
		// Set first so getConnectStatus holds calls back; the finally below clears it whichever
		// path returns.
		initializing = true;
		try {
			service.broadcastRegistrationStatus(service.getStatusText(27));
			// Blocks for up to about 4.5 seconds (three waits of 1.5 s each) while the server
			// stays silent.
			String answer = requestProvisioning(service.getOpCode());
			StunInfo info;
			String operatorName;
			// No answer at all: status 104 and the last saved settings; with none saved, status
			// text 2 is shown and SIP does not start.
			if (answer == null) {
				DialerService.statusCode = 104;
				info = loadStunInfo();
				if (info == null) {
					service.broadcastRegistrationStatus(service.getStatusText(2));
					return;
				}
				operatorName = info.operatorName;
			} else if (!answer.startsWith("PROVISION 200")) {
				DialerService.statusCode = 105;
				service.broadcastRegistrationImage(false);
				service.broadcastRegistrationStatus(service.getStatusText(5));
				service.showToast(service.getStatusText(5));
				prefs.edit().remove("op_code").commit();
				LocalBroadcastManager.getInstance(service)
						.sendBroadcast(new Intent("splash_intent").putExtra("get_operator", ""));
				return;
			} else {
				// A fresh answer replaces the saved copy, so the next offline start uses it.
				DialerService.statusCode = 0;
				info = parseProvisioning(answer);
				operatorName = info.operatorName;
				saveStunInfo(info);
			}
			// Order matters: the settings must be applied (switch address, domain) before
			// openTransport probes the route to the switch, and the transport must be open before
			// register sends anything.
			stunInfo = info;
			applyStunInfo(info);
			openTransport();
			service.setOperatorName(operatorName);
			sipRunning = true;
			DialerService.serviceRunning = true;
			service.handleStunProcessed();
			// Registers only with both a username and a password; otherwise the transport stays
			// open for signup commands.
			if (service.getUsername().length() > 0 && service.getPassword().length() > 0) {
				register();
			}
		} finally {
			initializing = false;
		}
	}

	/** host:port of the provisioning server: pref "provisioning_server", else R.string.provisioning_server. */
	private InetSocketAddress provisioningServer() {
		String value = prefs.getString("provisioning_server", "");
		if (value.length() == 0) {
			value = service.getString(R.string.provisioning_server);
		}
		// Splits at the last colon, e.g. "name:5070" gives host "name" and port 5070; a value
		// without a colon throws here, which requestProvisioning catches and treats like no
		// answer.
		int colon = value.lastIndexOf(':');
		return new InetSocketAddress(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1).trim()));
	}

	/** "PROVISION <opcode>" over UDP, three tries; null when nothing answers. */
	private String requestProvisioning(String opCode) {
		DatagramSocket s = null;
		try {
			InetSocketAddress server = provisioningServer();
			s = new DatagramSocket();
			s.setSoTimeout(1500);
			// The request line is PROVISION, the op code and the app version, separated by spaces
			// and ended by CRLF.
			byte[] request = ("PROVISION " + opCode + " " + DialerService.appVersion + "\r\n")
					.getBytes(StandardCharsets.UTF_8);
			byte[] buffer = new byte[8192];
			// Each try resends the same request and waits 1.5 s; the first datagram that arrives,
			// from any sender, is taken as the answer.
			for (int i = 0; i < 3; i++) {
				s.send(new DatagramPacket(request, request.length, server));
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					s.receive(packet);
					return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				} catch (SocketTimeoutException e) {
					Log.i(TAG, "provisioning: no answer, retrying");
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "provisioning failed: " + e);
		} finally {
			if (s != null) {
				s.close();
			}
		}
		return null;
	}

	/** The answer's "key=value" lines; lists are separated by '|', features by ','. */
	static StunInfo parseProvisioning(String answer) {
		StunInfo info = new StunInfo();
		// Lines without '=' or starting with it are skipped, unknown keys are ignored, and a key
		// given twice keeps its last value; a non-numeric value for a numeric key throws
		// NumberFormatException to the caller.
		for (String line : answer.split("\r?\n")) {
			int eq = line.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			switch (key) {
				case "operator_name": info.operatorName = value; break;
				case "features":
					// Features are exact, case-sensitive names in a comma list and are not
					// trimmed, so "VOIP, IM" enables VOIP but not IM.
					List<String> f = Arrays.asList(value.split(","));
					info.VOIP = f.contains("VOIP");
					info.VIDEO = f.contains("VIDEO");
					info.IM = f.contains("IM");
					info.SMS = f.contains("SMS");
					info.TOPUP = f.contains("TOPUP");
					info.VAS = f.contains("VAS");
					info.RATE = f.contains("RATE");
					info.CALLTHROUGH = f.contains("CALLTHROUGH");
					info.AUTO_PROVISION = f.contains("AUTO_PROVISION");
					info.FILE_TRANSFER = f.contains("FILE_TRANSFER");
					break;
				case "did_auth": info.DID_AUTHENTICATION_TYPE = Integer.parseInt(value); break;
				case "ivr": info.IVR_EXTENSION = new ByteArray(value); break;
				case "support": info.SUPPORT_EXTENSION = new ByteArray(value); break;
				case "voicemail": info.VOICE_MAIL_EXTENSION = new ByteArray(value); break;
				case "dialer_version": info.dialerVersion = new ByteArray(value); break;
				case "update_url": info.autoUpdateUrl = value; break;
				case "billing_url": info.billingUrl = value; break;
				case "picture_url": info.profilePictureBaseUrl = value; break;
				case "default_access": info.defaultAccessNumber = value; break;
				case "default_language": info.defaultLanguage = value; break;
				case "money_ip": info.moneyTransferIP = value; break;
				case "money_port": info.moneyTransferPort = Integer.parseInt(value); break;
				case "topup_port": info.mobileTopUpServerPort = Integer.parseInt(value); break;
				// The value is parsed as a long and cast to int, so values above Integer.MAX_VALUE
				// wrap into the negative range, e.g. 4294967295 becomes -1.
				case "switch_ip": info.switchIp = (int) Long.parseLong(value); break;
				case "switch_port": info.switchPort = Integer.parseInt(value); break;
				case "sms_port": info.smsGatewayPort = Integer.parseInt(value); break;
				case "countries": info.country = list(value); break;
				case "access_numbers": info.accessNumbers = list(value); break;
				case "languages": info.language = list(value); break;
				case "language_ids": info.languageId = list(value); break;
				case "websites": info.operatorWebsite = list(value); break;
				case "signup_numbers": info.signupNumbers = list(value); break;
				case "sig_domains": info.duSignallingDomain = list(value); break;
				case "network_log": networkLogEnabled = "1".equals(value); break;
				default: break;
			}
		}
		return info;
	}

	/**
	 * Splits on '|' and keeps trimmed, non-blank items, e.g. "a| |b " gives [a, b]; an empty value
	 * gives an empty list.
	 */
	private static ArrayList<String> list(String value) {
		ArrayList<String> result = new ArrayList<String>();
		for (String item : value.split("\\|")) {
			if (item.trim().length() > 0) {
				result.add(item.trim());
			}
		}
		return result;
	}

	/**
	 * Java-serializes the whole StunInfo into the private file STUN_INFO_, overwriting it; a
	 * failure is only logged, so a later offline start finds the older copy or none.
	 */
	private void saveStunInfo(StunInfo info) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(service.openFileOutput("STUN_INFO_", Context.MODE_PRIVATE));
			out.writeObject(info);
			out.close();
		} catch (Exception e) {
			Log.w(TAG, "saving STUN_INFO_ failed: " + e);
		}
	}

	/**
	 * Any failure, whether a missing file or a stored object that cannot be read back as StunInfo,
	 * yields null, which initialize treats as never provisioned.
	 */
	private StunInfo loadStunInfo() {
		try {
			ObjectInputStream in = new ObjectInputStream(service.openFileInput("STUN_INFO_"));
			StunInfo info = (StunInfo) in.readObject();
			in.close();
			return info;
		} catch (Exception e) {
			return null;
		}
	}

	/** The switch address and feature switches from the StunInfo; the switch goes to prefs switch_ip / switch_port. */
	private void applyStunInfo(StunInfo info) {
		signupEnabled = info.AUTO_PROVISION;
		rateEnabled = info.RATE;
		presenceEnabled = info.IM;
		featuresEnabled = true;
		// An invalid switch IP/port leaves the prefs as they are; localAddress is then built from
		// service.getSwitchIp and getSwitchPort, not from info directly.
		if (!info.isSwitchIpIntAndPortInvalid()) {
			prefs.edit().putString("switch_ip", DialerUtil.intToIpAddress(info.switchIp))
					.putString("switch_port", String.valueOf(info.switchPort)).commit();
		}
		// Only the first signalling domain of the list is saved.
		if (info.duSignallingDomain.size() > 0) {
			service.saveSigDomain(info.duSignallingDomain.get(0));
		}
		service.saveVersionCode();
		domain = service.getSigDomain();
		localAddress = new InetSocketAddress(service.getSwitchIp(), service.getSwitchPort());
		// Falls back to the switch IP when no signalling domain is known, so request URIs always
		// have a host part.
		if (domain.length() == 0) {
			domain = service.getSwitchIp();
		}
		// The SMS gateway shares the switch's host; smsGatewayPort 0 leaves SMS off, since sendSms
		// checks for port 0.
		smsGateway = new InetSocketAddress(service.getSwitchIp(), info.smsGatewayPort);
	}

	// ------------------------------------------------------------------ transport

	private synchronized void openTransport() {
		// Returns at once while a socket is open, so register and sendCommand can call it freely;
		// each new socket gets its own receiver thread.
		if (socket != null && !socket.isClosed()) {
			return;
		}
		try {
			socket = new DatagramSocket();
			if (localAddress != null) {
				// Connecting a UDP socket sends nothing but makes the OS pick the local interface
				// on the route to the switch; that address becomes hostAddress for Via, Contact,
				// Call-IDs and SDP.
				DatagramSocket probe = new DatagramSocket();
				probe.connect(localAddress);
				hostAddress = probe.getLocalAddress().getHostAddress();
				probe.close();
			}
			// The video RTP socket is static and is not closed by closeTransport, so it is created
			// once and reused across reconnects.
			if (videoSocket == null || videoSocket.isClosed()) {
				videoSocket = new DatagramSocket();
			}
		} catch (Exception e) {
			Log.w(TAG, "cannot open the SIP socket: " + e);
			return;
		}
		// The receiver holds its own socket reference and exits when that socket closes, so
		// closeTransport ends it without a flag; errors on a still-open socket are logged and the
		// loop goes on.
		final DatagramSocket s = socket;
		Thread receiver = new Thread("SIP receiver") {
			@Override
			public void run() {
				// A 64 KiB buffer, large enough for any UDP datagram, reused for every packet;
				// parse gets the data with the received length.
				byte[] buffer = new byte[65535];
				while (!s.isClosed()) {
					try {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						s.receive(packet);
						SipMessage message = SipMessage.parse(packet.getData(), packet.getLength());
						if (message != null) {
							// handle runs on this receiver thread, so every service callback
							// caused by an incoming message starts here.
							handle(message, (InetSocketAddress) packet.getSocketAddress());
						}
					} catch (Exception e) {
						if (!s.isClosed()) {
							Log.w(TAG, "receive: " + e);
						}
					}
				}
			}
		};
		receiver.setDaemon(true);
		receiver.start();
		// One timer per open transport; refreshing every 50 s stays inside the 60 s Expires, and
		// the first refresh comes 50 s after opening.
		if (timer == null) {
			timer = new Timer("SIP timer", true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (registrationEnabled && !registrationPaused) {
						sendRegister(60);
					}
				}
			}, 50000, 50000);
		}
	}

	/**
	 * Closing the socket ends the receiver thread, and cancelling the timer drops the refresh, any
	 * register timeout and the call duration ticks; both flags go false so screens and
	 * getConnectStatus see the agent as unregistered.
	 */
	public synchronized void closeTransport() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		registered = false;
		registering = false;
	}

	/**
	 * Fire and forget: nothing is retransmitted, a null socket or destination drops the text
	 * silently, and send errors are only logged.
	 */
	private void send(String text, InetSocketAddress to) {
		DatagramSocket s = socket;
		if (s == null || to == null) {
			return;
		}
		try {
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			s.send(new DatagramPacket(data, data.length, to));
		} catch (Exception e) {
			Log.w(TAG, "send: " + e);
		}
	}

	/**
	 * Anything without an explicit destination goes to the switch.
	 */
	private void send(String text) {
		send(text, localAddress);
	}

	/**
	 * Uses the current socket's local port, 0 when it is closed, so the Contact changes whenever
	 * the transport is reopened.
	 */
	private String contact() {
		DatagramSocket s = socket;
		return "<sip:" + getUserName() + "@" + hostAddress + ":" + (s == null ? 0 : s.getLocalPort()) + ">";
	}

	/**
	 * rport asks the switch to reply to the source port it actually saw, which matters behind NAT.
	 */
	private String via(String branch) {
		DatagramSocket s = socket;
		return "Via: SIP/2.0/UDP " + hostAddress + ":" + (s == null ? 0 : s.getLocalPort()) + ";branch=" + branch
				+ ";rport\r\n";
	}

	/**
	 * z9hG4bK is the RFC 3261 magic cookie marking the branch as unique per transaction.
	 */
	private static String newBranch() {
		return "z9hG4bK" + newToken();
	}

	/**
	 * A request; Content-Length is the last header, then the body. to is the user part of the
	 * request URI and To header, toTag may be "".
	 */
	private String request(String method, String to, String callId, int seq, String fromTag, String toTag,
			String branch, String extraHeaders, String contentType, String body) {
		// Content-Length counts UTF-8 bytes, not chars, e.g. a body "é" has length 2.
		int length = body == null ? 0 : body.getBytes(StandardCharsets.UTF_8).length;
		StringBuilder sb = new StringBuilder();
		// The request URI and To use the same user@domain; sendRegister strips the user part from
		// the URI afterwards.
		sb.append(method).append(" sip:").append(to).append('@').append(domain).append(" SIP/2.0\r\n");
		sb.append(via(branch));
		sb.append("Max-Forwards: 70\r\n");
		sb.append("From: <sip:").append(getUserName()).append('@').append(domain).append(">;tag=").append(fromTag)
				.append("\r\n");
		sb.append("To: <sip:").append(to).append('@').append(domain).append('>');
		if (toTag != null && toTag.length() > 0) {
			sb.append(";tag=").append(toTag);
		}
		sb.append("\r\n");
		sb.append("Call-ID: ").append(callId).append("\r\n");
		sb.append("CSeq: ").append(seq).append(' ').append(method).append("\r\n");
		sb.append("Contact: ").append(contact()).append("\r\n");
		sb.append("User-Agent: MobileDialer/").append(DialerService.appVersion).append("\r\n");
		return withBody(sb, extraHeaders, contentType, length, body);
	}

	/** A response to request, copying its Via, From, To (adding toTag when it has none), Call-ID and CSeq. */
	private static String response(SipMessage request, int code, String reason, String toTag, String extraHeaders,
			String contentType, String body) {
		int length = body == null ? 0 : body.getBytes(StandardCharsets.UTF_8).length;
		StringBuilder sb = new StringBuilder();
		sb.append("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
		sb.append("Via: ").append(request.header("Via", "")).append("\r\n");
		sb.append("From: ").append(request.header("From", "")).append("\r\n");
		String to = request.header("To", "");
		// A tag is added only when the request's To has none, so responses inside an existing
		// dialog keep its tag; a null or empty toTag adds nothing.
		if (toTag != null && toTag.length() > 0 && to.indexOf("tag=") < 0) {
			to = to + ";tag=" + toTag;
		}
		sb.append("To: ").append(to).append("\r\n");
		sb.append("Call-ID: ").append(request.callId()).append("\r\n");
		sb.append("CSeq: ").append(request.header("CSeq", "")).append("\r\n");
		return withBody(sb, extraHeaders, contentType, length, body);
	}

	/** Ends a request or response: extra headers, Content-Type when there is a body, Content-Length, the body. */
	private static String withBody(StringBuilder sb, String extraHeaders, String contentType, int length, String body) {
		// Extra headers are appended raw and must each end in CRLF; Content-Type appears only when
		// the body has bytes, so contentType may be null for an empty body.
		if (extraHeaders != null) {
			sb.append(extraHeaders);
		}
		if (length > 0) {
			sb.append("Content-Type: ").append(contentType).append("\r\n");
		}
		sb.append("Content-Length: ").append(length).append("\r\n\r\n");
		if (body != null) {
			sb.append(body);
		}
		return sb.toString();
	}

	/**
	 * Synchronized so concurrent senders never share a CSeq; one counter serves all dialogs, so
	 * numbers within a dialog increase but are not consecutive.
	 */
	private synchronized int nextCseq() {
		return ++cseq;
	}

	// ------------------------------------------------------------------ registration

	public String getUserName() {
		return service.getUsername();
	}

	public String getToTag() {
		return toTag;
	}

	public void register() {
		registrationEnabled = true;
		registrationPaused = false;
		if (socket == null || socket.isClosed()) {
			openTransport();
		}
		service.broadcastRegistrationImage(false);
		service.broadcastRegistrationStatus(service.getStatusText(1));
		// Set before sending, so a call placed now waits (getConnectStatus 1) until the final
		// answer or the 5 s timeout clears it.
		registering = true;
		sendRegister(60);
	}

	/** REGISTER with Expires 60 to register or refresh, 0 to unregister. */
	public void sendRegister(int expires) {
		if (socket == null || localAddress == null) {
			return;
		}
		String authorization;
		// Expiry, CSeq, account and digest are set together under the lock, so a challenge reply
		// and a timer refresh on other threads cannot mix one REGISTER's CSeq with another's
		// values.
		synchronized (this) {
			regExpires = expires;
			regCseq++;
			// An unregister (expiry 0) keeps the account of the last real registration, so it
			// removes that binding even if the username changed since.
			if (expires > 0) {
				regUser = getUserName();
				regPassword = service.getPassword();
			}
			// The digest URI sip:domain matches the request URI left after the rewrite below;
			// before any challenge the header is empty and the REGISTER goes out unauthenticated.
			authorization = authorization("REGISTER", "sip:" + domain);
		}
		String extra = "Expires: " + expires + "\r\n" + authorization;
		if (service.getGcmRegistrationId().length() > 0) {
			extra = extra + "X-Push-Token: " + service.getGcmRegistrationId() + "\r\n";
		}
		final int sentCseq = regCseq;
		registerAnswered = false;
		// Turns "REGISTER sip:user@domain" into "REGISTER sip:domain", since a REGISTER's request
		// URI names the registrar; To and From keep the user.
		send(request("REGISTER", regUser, regCallId, regCseq, regFromTag, "", newBranch(), extra, null, null)
				.replaceFirst("REGISTER sip:[^@ ]*@", "REGISTER sip:"));
		Timer t = timer;
		// Only registrations get a timeout; an unregister that goes unanswered is not reported.
		if (t != null && expires > 0) {
			// no answer from the switch within 5 seconds: shown as not registered
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					// E.g. REGISTER with CSeq 7 gets a 401 and the retry goes out with CSeq 8: the
					// first task sees 7 != 8 and stays quiet, leaving the timeout to the retry's
					// own task.
					if (!registerAnswered && sentCseq == regCseq) {
						registrationFailed(2);
					}
				}
			}, 5000);
		}
	}

	/** The Authorization header for the last challenge (RFC 2617 digest, MD5, no qop), or "" before any. */
	private String authorization(String method, String uri) {
		if (nonce == null) {
			return "";
		}
		String user = regUser;
		String ha1 = md5(user + ":" + realm + ":" + regPassword);
		String ha2 = md5(method + ":" + uri);
		String response = md5(ha1 + ":" + nonce + ":" + ha2);
		return "Authorization: Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce
				+ "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5\r\n";
	}

	static String md5(String text) {
		try {
			// Lower-case hex, two digits per byte, 32 characters in all; MD5 must be present on
			// every Java platform, so the catch only rethrows.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void onRegisterResponse(SipMessage response) {
		int code = response.statusCode;
		// Provisional answers (1xx) neither count as an answer nor stop the 5 s timeout.
		if (code < 200) {
			return;
		}
		registerAnswered = true;
		// Challenge: realm and nonce come from WWW-Authenticate for 401 or Proxy-Authenticate for
		// 407, then the same kind of REGISTER is resent with a digest.
		if (code == 401 || code == 407) {
			String challenge = response.header(code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate", "");
			String newNonce = SipMessage.param(challenge, "nonce");
			boolean stale = "true".equalsIgnoreCase(SipMessage.param(challenge, "stale"));
			synchronized (this) {
				// A challenge right after our digest, with the same nonce and not marked stale,
				// means the credentials were refused: give up with status 7, which also stops the
				// refresh. A new nonce or stale=true is answered again.
				if (authRetried && !stale && newNonce.equals(nonce)) {
					authRetried = false;
					nonce = null;
					registrationFailed(7);
					return;
				}
				realm = SipMessage.param(challenge, "realm");
				nonce = newNonce;
				authRetried = true;
			}
			sendRegister(regExpires);
			return;
		}
		// Any final answer other than a challenge resets the retry marker.
		authRetried = false;
		if (code == 200) {
			// A 200 to an unregister shows unregistered and clears the balance;
			// registrationEnabled is left as it was.
			if (regExpires == 0) {
				registered = false;
				balance = "";
				service.broadcastRegistrationImage(false);
				service.broadcastRegistrationStatus(service.getStatusText(2));
				service.broadcastBalance("");
				return;
			}
			// onRegistered runs only on the change from unregistered to registered, not on each 50
			// s refresh.
			boolean wasRegistered = registered;
			registered = true;
			registering = false;
			sipAddress = getUserName() + "@" + domain;
			// The header defaults keep the previous balance and currency when a 200 carries none.
			balance = response.header("X-Balance", balance);
			currency = response.header("X-Currency", currency);
			service.broadcastRegistrationImage(true);
			service.broadcastRegistrationStatus(service.getStatusText(3));
			service.broadcastBalance(service.getString(R.string.balance_colon) + balance + " " + currency);
			if (!wasRegistered) {
				onRegistered();
			}
		} else if (code == 403 || code == 404) {
			// 403/404: the nonce is dropped so a later register starts unauthenticated, and status
			// 7 stops the refresh.
			nonce = null;
			registrationFailed(7);
		} else {
			// Any other final code, e.g. 500 or 503, is status 2 and keeps the refresh running.
			registrationFailed(2);
		}
	}

	/**
	 * Status 7 (credentials or account refused) disables the periodic refresh until register() is
	 * called again; any other status keeps it on, so the next 50 s tick tries again.
	 */
	private void registrationFailed(int status) {
		registered = false;
		registering = false;
		balance = "";
		registrationEnabled = status != 7;
		service.broadcastRegistrationImage(false);
		service.broadcastRegistrationStatus(service.getStatusText(status));
		service.broadcastBalance("");
	}

	/** After a fresh registration: publish the own presence and follow the phone book's numbers. */
	private void onRegistered() {
		if (!presenceEnabled) {
			return;
		}
		// Runs on its own thread because it sends one SUBSCRIBE per contact; the key set is copied
		// first so the loop does not walk the live map.
		new Thread() {
			@Override
			public void run() {
				updatePresence(true);
				// the own number too, so a picture hash published elsewhere reaches downloadOwnPicture
				sendSubscription(0, getUserName());
				if (DialerService.contactMap != null) {
					for (String number : new ArrayList<String>(DialerService.contactMap.keySet())) {
						sendSubscription(0, number);
					}
				}
			}
		}.start();
	}

	/** Stops refreshing the registration (the transport stays open for signup commands). */
	public void stopSession() {
		registrationEnabled = false;
	}

	public boolean isRegistrationEnabled() {
		return registrationEnabled;
	}

	public boolean isConnected() {
		// Means the transport is open and a switch is known, not that the agent is registered.
		return socket != null && !socket.isClosed() && localAddress != null;
	}

	public boolean isRunning() {
		return sipRunning;
	}

	/**
	 * Unlike register(), it neither sets registering nor reopens a closed socket; with no socket,
	 * sendRegister sends nothing.
	 */
	public void resumeRegistration() {
		registrationPaused = false;
		sendRegister(60);
	}

	/** Connectivity changed: reopen the transport and register again, or show unregistered without a network. */
	public void onNetworkChanged() {
		// Always closes first, so a new socket, and a new local address from the probe, follows
		// the new network.
		closeTransport();
		if (!DialerUtil.isNetworkAvailable(service)) {
			service.broadcastRegistrationImage(false);
			service.broadcastRegistrationStatus(service.getStatusText(2));
			return;
		}
		// Reopening needs sipRunning from a finished initialize(); register follows only if
		// registration was wanted before, since closeTransport leaves registrationEnabled
		// untouched.
		if (sipRunning) {
			openTransport();
			if (registrationEnabled) {
				register();
			}
		}
	}

	/** Forgets the operator: back to a default StunInfo, unregistered and closed. */
	public void reset() {
		// The saved STUN_INFO_ file and the prefs are left as they are, so a later offline
		// initialize can still load them.
		stopSession();
		closeTransport();
		stunInfo = new StunInfo();
		sipRunning = false;
		registered = false;
		nonce = null;
		balance = "";
		currency = "";
	}

	/** 0 = ready to route a call, 1 = still provisioning or registering (the call waits), 2 = a call is already up. */
	public int getConnectStatus() {
		// Provisioning or registering takes precedence over a call in progress; CALL_INCOMING
		// counts as free (0), while OUTGOING, RINGBACK and UP give 2.
		if (initializing || registering) {
			return 1;
		}
		if (callPhase != CALL_IDLE && callPhase != CALL_INCOMING) {
			return 2;
		}
		return 0;
	}

	// ------------------------------------------------------------------ incoming dispatch

	private void handle(SipMessage m, InetSocketAddress source) {
		String id = m.callId();
		// Responses are matched by Call-ID in this order: registration, current call, pending
		// one-shot requests, and only then by CSeq method for MessageProcessor.
		if (m.isResponse) {
			String method = m.cseqMethod();
			if (id.equals(regCallId)) {
				onRegisterResponse(m);
			} else if (id.equals(callId)) {
				onCallResponse(m);
			} else if (pending.containsKey(id)) {
				onPendingResponse(m, pending.get(id));
			} else if (method.equals("MESSAGE") || method.equals("SUBSCRIBE") || method.equals("NOTIFY")) {
				// Remaining MESSAGE/SUBSCRIBE/NOTIFY responses belong to queued messages: 100
				// means trying, 200 received, 300 and above not found; any other code, e.g. 180 or
				// 202, is dropped.
				Message.MessageType type = m.statusCode == 100 ? Message.MessageType.IM_100_TRYING
						: m.statusCode == 200 ? Message.MessageType.IM_200_OK_RECV
								: m.statusCode >= 300 ? Message.MessageType.IM_404_NOT_FOUND : null;
				if (type != null) {
					messageProcessor.handleSipMessage(new ByteArray(new String(m.raw, StandardCharsets.UTF_8)), m.cseq(),
							type, null);
				}
			}
			return;
		}
		switch (m.method) {
			case "INVITE":
				onInvite(m, source);
				break;
			case "ACK":
				// An ACK with the call's Call-ID completes the 200 OK handshake of an answered
				// call and needs nothing; any other ACK belongs to a message transaction.
				if (!id.equals(callId)) {
					messageProcessor.handleSipMessage(packet(m), m.cseq(), Message.MessageType.IM_ACK_RECV, null);
				}
				break;
			case "BYE":
				// BYE gets 200 OK whatever its Call-ID, but only a BYE for the current call ends
				// it.
				send(response(m, 200, "OK", null, null, null, null), source);
				if (id.equals(callId)) {
					finishCall();
				}
				break;
			case "CANCEL":
				send(response(m, 200, "OK", null, null, null, null), source);
				// CANCEL is always accepted, but only a still-ringing incoming call is ended: its
				// INVITE gets 487 and the call is logged as type 2.
				if (id.equals(callId) && callPhase == CALL_INCOMING) {
					send(response(incomingInvite, 487, "Request Terminated", callFromTag, null, null, null), source);
					callInfo.type = 2;
					finishCall();
				}
				break;
			case "MESSAGE":
				messageProcessor.handleSipMessage(packet(m), m.cseq(), Message.MessageType.IM_RECEIVE, null);
				break;
			case "SUBSCRIBE":
				// A group SUBSCRIBE goes to MessageProcessor as leave or create according to
				// X-GroupAction; any other SUBSCRIBE gets a plain 200 with the provider's tag.
				if (GROUP_EVENT.equalsIgnoreCase(m.header("Event", ""))) {
					boolean leave = "leave".equalsIgnoreCase(m.header("X-GroupAction", ""));
					messageProcessor.handleSipMessage(packet(m), m.cseq(), Message.MessageType.IM_GROUP_SUBSCRIBE_RECV,
							leave ? Message.MessageStatus.IM_GROUP_LEAVE : Message.MessageStatus.IM_GROUP_CREATE);
				} else {
					send(response(m, 200, "OK", toTag, null, null, null), source);
				}
				break;
			case "NOTIFY":
				// A group NOTIFY updates the stored group before MessageProcessor sees it; a
				// presence NOTIFY is answered before the contact's state is updated.
				if (GROUP_EVENT.equalsIgnoreCase(m.header("Event", ""))) {
					onGroupNotify(m);
					messageProcessor.handleSipMessage(packet(m), m.cseq(), Message.MessageType.IM_GROUP_UPDATE_RECV, null);
				} else {
					send(response(m, 200, "OK", toTag, null, null, null), source);
					onPresenceNotify(m);
				}
				break;
			case "INFO":
				send(response(m, 200, "OK", null, null, null, null), source);
				break;
			case "OPTIONS":
				send(response(m, 200, "OK", toTag, "Allow: INVITE, ACK, CANCEL, BYE, MESSAGE, SUBSCRIBE, NOTIFY, INFO, OPTIONS\r\n",
						null, null), source);
				break;
			// Methods not listed, e.g. PRACK or REFER, get 501.
			default:
				send(response(m, 501, "Not Implemented", toTag, null, null, null), source);
				break;
		}
	}

	/**
	 * The raw datagram decoded as UTF-8 text, the form in which MessageProcessor receives packets
	 * here.
	 */
	private static ByteArray packet(SipMessage m) {
		return new ByteArray(new String(m.raw, StandardCharsets.UTF_8));
	}

	private void onPendingResponse(SipMessage m, String kind) {
		if (m.statusCode < 200) {
			return;
		}
		// Each pending entry serves one request and is removed on its first final answer.
		pending.remove(m.callId());
		if (kind.equals("rate")) {
			String rate = m.header("X-Rate");
			// A missing X-Rate or any non-200 shows the undefined text.
			service.broadcastRateDuration(m.statusCode == 200 && rate != null ? rate : service.getString(R.string.undefined));
		} else if (kind.startsWith("command:")) {
			// The command number follows "command:", e.g. "command:101" gives 101.
			onCommandResponse(Integer.parseInt(kind.substring(8)), m);
		} else if (kind.startsWith("sms:")) {
			// The row id follows "sms:"; status 0 on 200, 1 otherwise.
			TopUpDatabase.getInstance(service).updateSmsStatus(Long.parseLong(kind.substring(4)),
					m.statusCode == 200 ? 0 : 1);
		}
	}

	// ------------------------------------------------------------------ rates, signup, SMS

	/** Asks the switch for the per-minute rate of number; the answer goes to broadcastRateDuration. */
	public void requestRate(String number) {
		// The rate query is an OPTIONS to the number; its Call-ID alone ties the answer back,
		// since the fresh From tag is not kept.
		String id = newToken() + "@" + hostAddress;
		pending.put(id, "rate");
		send(request("OPTIONS", number, id, nextCseq(), newToken(), "", newBranch(), "Accept: application/x-rate\r\n"
				+ "X-Rate-Query: " + number + "\r\n", null, null));
	}

	/** Signup commands to the switch: 100 signup, 101 verify PIN (arg), 102 password by voice call. */
	public void sendCommand(int command, String argument) {
		// Signup can run before any registration, so the transport is opened here when there is no
		// socket.
		if (socket == null) {
			openTransport();
		}
		String id = newToken() + "@" + hostAddress;
		pending.put(id, "command:" + command);
		// Every command carries the device id; an argument, when given, travels as X-Pin.
		String extra = "X-Command: " + command + "\r\nX-Device: " + DialerUtil.getUniqueId(service) + "\r\n";
		if (argument != null) {
			extra = extra + "X-Pin: " + argument + "\r\n";
		}
		// Sent as INFO to the user "signup" at the domain.
		send(request("INFO", "signup", id, nextCseq(), newToken(), "", newBranch(), extra, null, null));
	}

	private void onCommandResponse(int command, SipMessage m) {
		boolean ok = m.statusCode == 200;
		// 100 accepted: the switch may return the account name (saved as username) and a PIN
		// (saved as TEMP_PIN, then signup gets pin_received); refused tells signup "failed".
		if (command == 100) {
			if (ok) {
				service.sendSmsAck();
				// the account name: for a signup by SMS the switch learnt the phone's number from the SMS
				String account = m.header("X-Account");
				if (account != null) {
					prefs.edit().putString("username", account).commit();
				}
				String pin = m.header("X-Pin");
				if (pin != null) {
					pinReceived(pin);
				}
			} else {
				signupBroadcast("failed");
			}
		} else if (command == 101) {
			// 101 accepted means the PIN was right, and the temporary PIN becomes the password.
			if (ok) {
				service.savePasswordFromTempPin();
			} else {
				signupBroadcast("failed");
			}
		} else if (command == 102 && !ok) {
			signupBroadcast("failed");
		}
	}

	private void pinReceived(String pin) {
		prefs.edit().putString("TEMP_PIN", pin).commit();
		signupBroadcast("pin_received");
	}

	private void signupBroadcast(String type) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
		intent.putExtra("requesttype", type);
		LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
	}

	/** An SMS through the switch's SMS gateway; stored pending, then sent or failed by the answer. */
	public void sendSms(String number, String text) {
		// The row is stored with status 2 before sending, so the SMS is in the database even if it
		// fails; the answer later sets 0 or 1.
		long row = TopUpDatabase.getInstance(service).insertSms(number, text, 2);
		// Without a gateway port the SMS is marked failed (1) at once and nothing is sent.
		if (smsGateway == null || smsGateway.getPort() == 0) {
			TopUpDatabase.getInstance(service).updateSmsStatus(row, 1);
			return;
		}
		String id = newToken() + "@" + hostAddress;
		pending.put(id, "sms:" + row);
		// Sent straight to the SMS gateway rather than the SIP peer, with an X-SMS: 1 header.
		send(request("MESSAGE", number, id, nextCseq(), newToken(), "", newBranch(), "X-SMS: 1\r\n",
				"text/plain;charset=UTF-8", text), smsGateway);
	}

	// ------------------------------------------------------------------ presence

	/** PUBLISH of the own presence: status available / busy / away / offline and a note. */
	public void setPresence(String status, String note) {
		// Expires 3600 s; it is republished on each fresh registration (onRegistered) but not on
		// the 50 s refresh.
		publish(status, note, 3600);
	}

	/** true publishes the saved presence, false withdraws it (Expires 0). */
	public void updatePresence(boolean online) {
		if (online) {
			setPresence(prefs.getString("presence_status", "available"), prefs.getString("presence_note", ""));
		} else {
			publish("offline", "", 0);
		}
	}

	private void publish(String status, String note, int expires) {
		// Presence is only published while registered; calls made before registration or after
		// losing it send nothing.
		if (socket == null || !registered) {
			return;
		}
		String id = newToken() + "@" + hostAddress;
		pending.put(id, "presence");
		// The note is the body; status and the own picture hash (pref mypichash) travel as
		// headers, so contacts learn of a new picture through presence.
		send(request("PUBLISH", getUserName(), id, nextCseq(), newToken(), "", newBranch(), "Event: presence\r\nExpires: "
				+ expires + "\r\nX-Presence: " + status + "\r\nX-PicHash: " + prefs.getString("mypichash", "") + "\r\n",
				"text/plain;charset=UTF-8", note));
	}

	/** type 0 subscribes to number's presence, 1 unsubscribes. */
	public void sendSubscription(int type, String number) {
		if (socket == null || number == null || number.length() == 0) {
			return;
		}
		String id = newToken() + "@" + hostAddress;
		pending.put(id, "presence");
		// Subscribes for an hour; unsubscribing is the same request with Expires 0.
		send(request("SUBSCRIBE", number, id, nextCseq(), newToken(), "", newBranch(), "Event: presence\r\nExpires: "
				+ (type == 0 ? 3600 : 0) + "\r\n", null, null));
	}

	/** NOTIFY of a contact's presence: state 1 online, 2 busy, 3 away, 4 offline; a picture hash starts its download. */
	private void onPresenceNotify(SipMessage m) {
		String number = m.user("From");
		String status = m.header("X-Presence", "offline");
		// Any status other than available, busy or away, a missing header included, counts as 4
		// (offline).
		int state = status.equals("available") ? 1 : status.equals("busy") ? 2 : status.equals("away") ? 3 : 4;
		String note = m.bodyText();
		String hash = m.header("X-PicHash", "");
		// A NOTIFY about the own number only feeds the picture download; it changes no shown
		// state.
		if (number.equals(getUserName())) {
			if (hash.length() > 0) {
				service.downloadOwnPicture(hash);
			}
			return;
		}
		service.updateStatus(number, state, note);
		if (hash.length() > 0) {
			service.downloadContactPicture(number, hash);
		}
	}

	// ------------------------------------------------------------------ instant messages and groups

	public void sendMessage(String to, String text, boolean isGroup) {
		messageProcessor.sendMultiPart(to, text, isGroup);
	}

	/** Writes the SIP packet for one queued message, by its type (see Message.MessageType). */
	public void sendMessage(Message m) {
		// Without a socket or a switch address the message is not sent.
		if (socket == null || localAddress == null) {
			return;
		}
		String group = m.getGroupId();
		StringBuilder extra = new StringBuilder();
		switch (m.msgType) {
			case IM_SEND:
			case IM_100_TRYING: {
				// A group message is addressed to the group id instead of a user, and Timestamp
				// carries the message time.
				String to = group.length() != 0 ? group : m.getUser();
				extra.append("Timestamp: ").append(m.getTimeStamp()).append("\r\n");
				if (group.length() != 0) {
					extra.append("X-GroupID: ").append(group).append("\r\n");
				}
				// Parts of a split message carry their part number.
				if (m.multiPart) {
					extra.append("X-iTelMultiPartIM: ").append(m.multiPartNumber).append("\r\n");
				}
				send(request("MESSAGE", to, m.getCallID(), m.getSequenceNumber(), m.getFromTag(), "", m.getBranch(),
						extra.toString(), "text/plain;charset=UTF-8", m.getMsgContent()));
				break;
			}
			case IM_RECEIVE:
			case IM_GROUP_UPDATE_RECV:
			case IM_GROUP_SUBSCRIBE_RECV: {
				// The three received kinds are answered with a hand-built 200 OK from the stored
				// message, its CSeq method matching the request: MESSAGE, NOTIFY or SUBSCRIBE.
				String method = m.msgType == Message.MessageType.IM_RECEIVE ? "MESSAGE"
						: m.msgType == Message.MessageType.IM_GROUP_UPDATE_RECV ? "NOTIFY" : "SUBSCRIBE";
				StringBuilder sb = new StringBuilder();
				sb.append("SIP/2.0 200 OK\r\n");
				// This Via names the switch's address and port with the stored branch, not this
				// device's address.
				sb.append("Via: SIP/2.0/UDP ").append(localAddress.getAddress().getHostAddress()).append(':')
						.append(localAddress.getPort()).append(";branch=").append(m.getBranch()).append("\r\n");
				sb.append("From: <sip:").append(m.getFromUser()).append('@').append(domain).append(">;tag=")
						.append(m.getFromTag()).append("\r\n");
				sb.append("To: <sip:").append(m.getUser()).append('@').append(domain).append(">;tag=")
						.append(m.getToTag()).append("\r\n");
				sb.append("Call-ID: ").append(m.getCallID()).append("\r\n");
				sb.append("CSeq: ").append(m.getSequenceNumber()).append(' ').append(method).append("\r\n");
				sb.append("Content-Length: 0\r\n\r\n");
				send(sb.toString());
				break;
			}
			// ACK closes an own message transaction and carries the message's To tag.
			case IM_ACK_SEND: {
				String to = group.length() != 0 ? group : m.getUser();
				send(request("ACK", to, m.getCallID(), m.getSequenceNumber(), m.getFromTag(), m.getToTag(), m.getBranch(),
						null, null, null));
				break;
			}
			case IM_GROUP_SEND:
			case IM_GROUP_UPDATE_SEND: {
				String action;
				// Maps the group status to X-GroupAction; any status not listed becomes
				// "subscribe".
				switch (m.getMsgStatus()) {
					case IM_GROUP_CREATE: action = "create"; break;
					case IM_GROUP_QUERY: action = "query"; break;
					case IM_GROUP_UPDATE_SUBJECT_CHANGE: action = "subject"; break;
					case IM_GROUP_UPDATE_ADD: action = "add"; break;
					case IM_GROUP_UPDATE_REMOVE: action = "remove"; break;
					case IM_GROUP_LEAVE: action = "leave"; break;
					default: action = "subscribe"; break;
				}
				extra.append("Event: ").append(GROUP_EVENT).append("\r\n");
				extra.append("X-GroupAction: ").append(action).append("\r\n");
				extra.append("X-GroupID: ").append(group).append("\r\n");
				extra.append("Subject: ").append(m.getGroupName()).append("\r\n");
				extra.append("X-Members: ").append(m.getGroupMembers()).append("\r\n");
				// A group operation without a group id, such as a creation, is addressed to the
				// user "group".
				send(request("SUBSCRIBE", group.length() != 0 ? group : "group", m.getCallID(), m.getSequenceNumber(),
						m.getFromTag(), "", m.getBranch(), extra.toString(), null, null));
				break;
			}
			default:
				break;
		}
	}

	public void onMessageSent(Message message, String text) {
		service.handleOutgoingMessage(message, text);
	}

	public void onMessageReceived(Message message, String callId) {
		service.handleIncomingMessage(message, callId);
	}

	/** A response to an own message: 100 trying, 200 delivered, 404 unknown user. */
	public void onResponse(String callId, short code, boolean isGroup) {
		// Stores the response code as the delivery status of the message with that Call-ID.
		TopUpDatabase.getInstance(service).updateDeliveryStatus(callId, code);
	}

	/**
	 * The group id is empty, so the SUBSCRIBE goes to the user "group" (see sendMessage).
	 */
	public void createGroup(String members, String name) {
		messageProcessor.sendGroupMessage(getUserName(), name, "", members, Message.MessageStatus.IM_GROUP_CREATE,
				Message.MessageType.IM_GROUP_SEND);
	}

	public void changeGroupName(String groupId, String name) {
		messageProcessor.sendGroupMessage(getUserName(), name, groupId, "",
				Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE, Message.MessageType.IM_GROUP_UPDATE_SEND);
	}

	public void addGroupMember(String groupId, String members) {
		messageProcessor.sendGroupMessage(getUserName(), "", groupId, members, Message.MessageStatus.IM_GROUP_UPDATE_ADD,
				Message.MessageType.IM_GROUP_UPDATE_SEND);
	}

	/** Removing the own username is leaving the group. */
	public void removeGroupMember(String groupId, String members) {
		messageProcessor.sendGroupMessage(getUserName(), "", groupId, members,
				Message.MessageStatus.IM_GROUP_UPDATE_REMOVE, Message.MessageType.IM_GROUP_UPDATE_SEND);
	}

	/** Asks the switch for a group's name and members (answered in onGroupQueryResponse). */
	public void subscribeGroup(String groupId) {
		messageProcessor.sendGroupMessage(getUserName(), "", groupId, "", Message.MessageStatus.IM_GROUP_QUERY,
				Message.MessageType.IM_GROUP_SEND);
	}

	/**
	 * status 1: the user created the group, 0: another member added the user; either way the user has joined it.
	 * A group's members are stored without the user, as the groups made in the app list them.
	 */
	public void onGroupCreated(String from, String callId, String groupId, String groupName, String members, int status) {
		// E.g. members "100;200;300" for user 200 become "100;300".
		members = withoutUser(members);
		service.handleGroupCreated(from, callId, groupId, groupName, members, status);
		service.handleGroupUpdated(groupId, groupName, members, 0, 1);
		service.broadcastGroupJoined(groupId);
	}

	public void onGroupSubjectChanged(Message m) {
		// Set.add returns false for a Call-ID already seen, so the second report of the same
		// update is ignored.
		if (!groupUpdatesApplied.add(m.getCallID())) {
			return;
		}
		TopUpDatabase db = TopUpDatabase.getInstance(service);
		// Members are re-read unchanged from the database, since only the name changes.
		String members = join(db.getGroupMembers(m.getGroupId()));
		db.addNotification(m.getCallID(), m.getGroupId(),
				String.format(service.getString(R.string.you_have_changed_group_name), m.getGroupName()));
		service.handleGroupUpdated(m.getGroupId(), m.getGroupName(), members, 0, db.getGroupStatus(m.getGroupId()));
		service.broadcastGroupName(m.getGroupId());
	}

	public void onGroupMembersAdded(Message m) {
		if (!groupUpdatesApplied.add(m.getCallID())) {
			return;
		}
		TopUpDatabase db = TopUpDatabase.getInstance(service);
		List<String> members = new ArrayList<String>(Arrays.asList(db.getGroupMembers(m.getGroupId())));
		// Adds each ';'-separated member once, skipping blanks and those already stored, e.g.
		// stored [a, b] plus "b;c" gives "a;b;c".
		for (String member : m.getGroupMembers().split(";")) {
			if (member.length() > 0 && !members.contains(member)) {
				members.add(member);
			}
		}
		db.addNotification(m.getCallID(), m.getGroupId(),
				String.format(service.getString(R.string.you_have_added_someone_to_this_group), m.getGroupMembers()));
		service.handleGroupUpdated(m.getGroupId(), db.getGroupName(m.getGroupId()), join(members), 0,
				db.getGroupStatus(m.getGroupId()));
		service.broadcastGroupMembers(m.getGroupId());
	}

	public void onGroupMembersRemoved(Message m) {
		if (!groupUpdatesApplied.add(m.getCallID())) {
			return;
		}
		TopUpDatabase db = TopUpDatabase.getInstance(service);
		List<String> members = new ArrayList<String>(Arrays.asList(db.getGroupMembers(m.getGroupId())));
		List<String> removed = Arrays.asList(m.getGroupMembers().split(";"));
		// removeAll drops every stored entry equal to any removed number.
		members.removeAll(removed);
		// Removing the own username means the user left: the notice differs, the two status
		// arguments become 0, and groupLeft is broadcast instead of members.
		boolean left = removed.contains(getUserName());
		db.addNotification(m.getCallID(), m.getGroupId(), left ? service.getString(R.string.you_left_the_group)
				: String.format(service.getString(R.string.you_have_removed_someone_from_group), m.getGroupMembers()));
		service.handleGroupUpdated(m.getGroupId(), db.getGroupName(m.getGroupId()), join(members), left ? 0 : 1,
				left ? 0 : db.getGroupStatus(m.getGroupId()));
		if (left) {
			service.broadcastGroupLeft(m.getGroupId());
		} else {
			service.broadcastGroupMembers(m.getGroupId());
		}
	}

	/** Someone else left a group the user is in (pushed by the switch). */
	public void onGroupLeft(Message m) {
		TopUpDatabase db = TopUpDatabase.getInstance(service);
		List<String> members = new ArrayList<String>(Arrays.asList(db.getGroupMembers(m.getGroupId())));
		// Removes the first stored entry equal to the sender's number.
		members.remove(m.getFromUser());
		db.addNotification(m.getCallID(), m.getGroupId(),
				String.format(service.getString(R.string.someone_left_group), m.getFromUser()));
		service.handleGroupUpdated(m.getGroupId(), db.getGroupName(m.getGroupId()), join(members), 0,
				db.getGroupStatus(m.getGroupId()));
		service.broadcastGroupMembers(m.getGroupId());
	}

	public void onGroupQueryResponse(int isCreator, String groupId, String groupName, String members) {
		// Replaces the stored name and members with the switch's answer, minus the user.
		service.handleGroupUpdated(groupId, groupName, withoutUser(members), 0, 1);
		service.broadcastGroupName(groupId);
	}

	/** A group change made by another member, pushed by the switch as NOTIFY. */
	private void onGroupNotify(SipMessage m) {
		TopUpDatabase db = TopUpDatabase.getInstance(service);
		String groupId = m.header("X-GroupID", "");
		String action = m.header("X-GroupAction", "");
		// The actor is shown by contact name when the phone book has one, else by number.
		String by = ContactUtils.getContactName(service, m.user("From"));
		by = by == null ? m.user("From") : by;
		String name = m.header("Subject", "");
		String changed = m.header("X-Members", "");
		List<String> members = new ArrayList<String>(Arrays.asList(db.getGroupMembers(groupId)));
		String text;
		// Each known action updates the stored group the same way as the own updates above; an
		// unknown action returns before any notice is stored.
		if (action.equals("subject")) {
			text = String.format(service.getString(R.string.someone_has_changed_group_name), by, name);
			service.handleGroupUpdated(groupId, name, join(members), 0, db.getGroupStatus(groupId));
			service.broadcastGroupName(groupId);
		} else if (action.equals("add")) {
			for (String member : changed.split(";")) {
				if (member.length() > 0 && !members.contains(member)) {
					members.add(member);
				}
			}
			text = String.format(service.getString(R.string.someone_has_added_someone_to_group), by,
					DialerUtil.joinNamesForNumbers(service, changed.split(";")));
			service.handleGroupUpdated(groupId, db.getGroupName(groupId), join(members), 0, db.getGroupStatus(groupId));
			service.broadcastGroupMembers(groupId);
		} else if (action.equals("remove")) {
			List<String> removed = Arrays.asList(changed.split(";"));
			members.removeAll(removed);
			boolean me = removed.contains(getUserName());
			text = me ? String.format(service.getString(R.string.someone_has_removed_you_from_the_group), by)
					: String.format(service.getString(R.string.someone_has_removed_someone_from_the_group), by,
							DialerUtil.joinNamesForNumbers(service, changed.split(";")));
			service.handleGroupUpdated(groupId, db.getGroupName(groupId), join(members), me ? 0 : 1,
					me ? 0 : db.getGroupStatus(groupId));
			if (me) {
				service.broadcastGroupLeft(groupId);
			} else {
				service.broadcastGroupMembers(groupId);
			}
		} else {
			return;
		}
		// The notice is keyed by the NOTIFY's Call-ID.
		db.addNotification(m.callId(), groupId, text);
	}

	private String withoutUser(String members) {
		// Removes only the first occurrence of the own username; join then drops empty items.
		List<String> others = new ArrayList<String>(Arrays.asList(members.split(";")));
		others.remove(getUserName());
		return join(others);
	}

	private static String join(String[] items) {
		return join(items == null ? new ArrayList<String>() : Arrays.asList(items));
	}

	/**
	 * Skips null and empty items, so "a;;b" split and rejoined gives "a;b"; an empty list gives
	 * "".
	 */
	private static String join(List<String> items) {
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			if (item == null || item.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(item);
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ calls

	/**
	 * Places a call to number (INVITE with an SDP offer; callType 1 adds video), or with an empty
	 * number answers the ringing incoming call (200 OK with the SDP answer).
	 */
	public void sendRaw(ByteArray number) {
		String called = number.toString();
		// An empty number is the answer button: it answers the ringing call, or does nothing when
		// none is ringing.
		if (called.length() == 0) {
			answerCall();
			return;
		}
		// No socket: the call fails at once with status text 2, the service is told it finished,
		// and callPhase stays idle.
		if (socket == null) {
			service.broadcastDisplayStatus(service.getStatusText(2));
			service.onCallFinished();
			return;
		}
		// All dialog fields and the call record are set before the INVITE leaves, so responses
		// find callId and callPhase already in place.
		synchronized (this) {
			callId = newToken() + "@" + hostAddress;
			callFromTag = newToken();
			callRemoteTag = "";
			callRemoteUser = called;
			callBranch = newBranch();
			callCseq = nextCseq();
			callPhase = CALL_OUTGOING;
			callInfo.number = called;
			callInfo.timestamp = System.currentTimeMillis();
			callInfo.type = 0;
			callInfo.duration = 0;
			// The audio socket must exist before sdp(), which puts its local port in m=audio.
			openAudio();
			inviteText = request("INVITE", called, callId, callCseq, callFromTag, "", callBranch, null, "application/sdp",
					sdp());
		}
		// "calling" before the INVITE, so the switch's answers (ringing, busy) always come after it
		service.broadcastDisplayStatus(service.getStatusText(8));
		send(inviteText);
	}

	/**
	 * Reuses an open socket; on failure audioSocket stays null and the SDP offers port 0.
	 */
	private void openAudio() {
		try {
			if (audioSocket == null || audioSocket.isClosed()) {
				audioSocket = new DatagramSocket();
			}
		} catch (Exception e) {
			Log.w(TAG, "audio socket: " + e);
		}
	}

	private String sdp() {
		String ip = hostAddress;
		// The session id and version are both the current time in seconds.
		long session = System.currentTimeMillis() / 1000;
		StringBuilder sb = new StringBuilder();
		sb.append("v=0\r\n");
		sb.append("o=").append(getUserName()).append(' ').append(session).append(' ').append(session).append(" IN IP4 ")
				.append(ip).append("\r\n");
		sb.append("s=call\r\n");
		sb.append("c=IN IP4 ").append(ip).append("\r\n");
		sb.append("t=0 0\r\n");
		// Audio offers only PCMU (0) plus telephone-event (101) for DTMF.
		sb.append("m=audio ").append(audioSocket == null ? 0 : audioSocket.getLocalPort()).append(" RTP/AVP 0 101\r\n");
		sb.append("a=rtpmap:0 PCMU/8000\r\n");
		sb.append("a=rtpmap:101 telephone-event/8000\r\n");
		// Video is offered only for a video call (callType 1) that has a video socket.
		if (callType == 1 && videoSocket != null) {
			// only what the encoder sends: H.264 under payload type 96 (worker.QueueDrainer)
			sb.append("m=video ").append(videoSocket.getLocalPort()).append(" RTP/AVP 96\r\n");
			sb.append("a=rtpmap:96 H264/90000\r\n");
		}
		return sb.toString();
	}

	/** Reads the peer's audio and video addresses from an SDP body; returns the video codec type or -1. */
	private int readSdp(String body) {
		String host = null;
		int videoCodec = -1;
		boolean inVideo = false;
		for (String line : body.split("\r?\n")) {
			// A c= line sets the host for the m= lines after it; an m= line before any c= line is
			// skipped.
			if (line.startsWith("c=IN IP4 ")) {
				host = line.substring(9).trim();
			} else if (line.startsWith("m=audio ") && host != null) {
				inVideo = false;
				// The port is the second space-separated field, e.g. "m=audio 4000 RTP/AVP 0"
				// gives 4000.
				audioPeer = new InetSocketAddress(host, Integer.parseInt(line.split(" ")[1]));
			} else if (line.startsWith("m=video ") && host != null) {
				inVideo = true;
				videoPeer = new InetSocketAddress(host, Integer.parseInt(line.split(" ")[1]));
			} else if (inVideo && line.startsWith("a=rtpmap:") && videoCodec == -1) {
				String codec = line.substring(line.indexOf(' ') + 1).toUpperCase();
				videoCodec = codec.startsWith("H263-1998") ? 0 : codec.startsWith("H264") ? 1 : codec.startsWith("H263") ? 2 : -1;
			}
		}
		return videoCodec;
	}

	private void onCallResponse(SipMessage m) {
		// Responses to the call's CANCEL, BYE or INFO share its Call-ID and are ignored here.
		if (!m.cseqMethod().equals("INVITE")) {
			return;
		}
		int code = m.statusCode;
		if (code == 100) {
			return;
		}
		// Ringing or session progress shows the switch's reason phrase and moves to RINGBACK.
		if (code == 180 || code == 183) {
			callPhase = CALL_RINGBACK;
			service.broadcastDisplayStatus(m.reason);
			return;
		}
		// Every final answer is ACKed with its own CSeq: a 200 with a new branch (a new
		// transaction), a failure with the INVITE's branch.
		if (code >= 200) {
			callRemoteTag = m.tag("To");
			send(request("ACK", callRemoteUser, callId, m.cseq(), callFromTag, callRemoteTag,
					code == 200 ? newBranch() : callBranch, null, null, null));
		}
		if (code == 200) {
			// A retransmitted 200 is ACKed again above but does not restart the call.
			if (callPhase == CALL_UP) {
				return;
			}
			int videoCodec = readSdp(m.bodyText());
			callUp();
			if (callType == 1) {
				// the codec type the answer chose: 0 H.263+, 1 H.264, 2 H.263
				service.sendVideoAccept(videoCodec >= 0 ? videoCodec : 0);
			}
		} else if (code > 200) {
			service.broadcastDisplayStatus(code + " " + m.reason);
			finishCall();
		}
	}

	private void onInvite(SipMessage m, InetSocketAddress source) {
		// A retransmitted INVITE of the current call is ignored.
		if (m.callId().equals(callId)) {
			return;
		}
		// Busy when this provider has any call or the service reports one active.
		if (callPhase != CALL_IDLE || DialerService.callActive) {
			send(response(m, 486, "Busy Here", newToken(), null, null, null), source);
			return;
		}
		DialerService.callFinished = false;
		synchronized (this) {
			incomingInvite = m;
			callId = m.callId();
			callFromTag = newToken();
			callRemoteTag = m.tag("From");
			callRemoteUser = m.user("From");
			// The phase is set before the 180 goes out, so a quick CANCEL already finds
			// CALL_INCOMING.
			callPhase = CALL_INCOMING;
			callState = CallState.RINGING;
			callInfo.number = callRemoteUser;
			callInfo.timestamp = System.currentTimeMillis();
			callInfo.type = 1;
			callInfo.duration = 0;
		}
		send(response(m, 100, "Trying", null, null, null, null), source);
		// The 180 carries the local tag that the later 200 or rejection also uses.
		send(response(m, 180, "Ringing", callFromTag, null, null, null), source);
		openAudio();
		int videoCodec = readSdp(m.bodyText());
		// The caller's SDP decides: any known video codec makes it a video call.
		callType = videoCodec >= 0 ? 1 : 0;
		service.broadcastDisplayStatus(service.getStatusText(6));
		if (callType == 1) {
			service.startVideoCall("incoming", callRemoteUser, String.valueOf(videoCodec));
		} else {
			service.startCallFrame("incoming", callRemoteUser);
		}
	}

	private void answerCall() {
		SipMessage invite = incomingInvite;
		// Only a ringing incoming call can be answered; the 200 goes to the switch rather than to
		// the INVITE's source address.
		if (callPhase != CALL_INCOMING || invite == null) {
			return;
		}
		send(response(invite, 200, "OK", callFromTag, "Contact: " + contact() + "\r\n", "application/sdp", sdp()));
		callUp();
	}

	private void callUp() {
		callPhase = CALL_UP;
		callState = CallState._200_OK;
		callInProgress = true;
		callStart = System.currentTimeMillis();
		// RTP starts only when both the local socket and the peer's m=audio address are known.
		if (audioSocket != null && audioPeer != null) {
			rtpAudio = new RtpAudio(audioSocket, audioPeer, this);
			rtpAudio.start();
		}
		service.broadcastDisplayStatus(service.getStatusText(4));
		// Ticks every second from 0 on the shared timer, e.g. 125 s shows 02:05; with no timer no
		// duration is shown.
		durationTask = new TimerTask() {
			@Override
			public void run() {
				long seconds = (System.currentTimeMillis() - callStart) / 1000;
				service.broadcastDisplayDuration(String.format("%02d:%02d", seconds / 60, seconds % 60));
			}
		};
		Timer t = timer;
		if (t != null) {
			t.schedule(durationTask, 0, 1000);
		}
	}

	/**
	 * Ends the current call: 486 to a ringing incoming call, CANCEL to an unanswered outgoing one,
	 * BYE to an answered one.
	 */
	public void endCall() {
		String text = null;
		synchronized (this) {
			switch (callPhase) {
				case CALL_INCOMING:
					text = response(incomingInvite, 486, "Busy Here", callFromTag, null, null, null);
					callInfo.type = 2;
					break;
				case CALL_OUTGOING:
				case CALL_RINGBACK:
					// The CANCEL keeps the INVITE's request line, Via branch, From tag, Call-ID
					// and CSeq number, changes the CSeq method to CANCEL, and drops the SDP body
					// and its headers.
					text = inviteText.replaceFirst("^INVITE ", "CANCEL ").replaceFirst("CSeq: (\\d+) INVITE", "CSeq: $1 CANCEL")
							.replaceFirst("Content-Type: [^\r]*\r\n", "").replaceFirst("Content-Length: \\d+\r\n\r\n[\\s\\S]*$",
									"Content-Length: 0\r\n\r\n");
					break;
				case CALL_UP:
					text = request("BYE", callRemoteUser, callId, nextCseq(), callFromTag, callRemoteTag, newBranch(), null,
							null, null);
					break;
				default:
					break;
			}
		}
		// finishCall runs even when nothing was sent; in IDLE it returns at once.
		if (text != null) {
			send(text);
		}
		finishCall();
	}

	private synchronized void finishCall() {
		// Safe to call twice: a BYE arriving after endCall finds IDLE and does nothing.
		if (callPhase == CALL_IDLE) {
			return;
		}
		if (durationTask != null) {
			durationTask.cancel();
			durationTask = null;
		}
		// Duration counts only for an answered call; an incoming call that never came up is logged
		// as type 2.
		if (callPhase == CALL_UP) {
			callInfo.duration = System.currentTimeMillis() - callStart;
		} else if (callInfo.type == 1) {
			callInfo.type = 2;
		}
		// Logged before the state is reset, because callInfo is reused for the next call.
		TopUpDatabase.getInstance(service).insertCallLog(callInfo);
		callPhase = CALL_IDLE;
		callState = CallState.READY;
		callInProgress = false;
		incomingInvite = null;
		// With callId null, any later BYE, CANCEL or response of this dialog no longer matches the
		// call.
		callId = null;
		if (rtpAudio != null) {
			rtpAudio.stop();
			rtpAudio = null;
		}
		if (audioSocket != null) {
			audioSocket.close();
			audioSocket = null;
		}
		audioPeer = null;
		videoPeer = null;
		service.onCallFinished();
	}

	// ------------------------------------------------------------------ media controls

	/** Routes call audio to the speaker or a Bluetooth headset. */
	public final class AudioRouter {
		/**
		 * Looked up from the service each time rather than held.
		 */
		private AudioManager audioManager() {
			return (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		}

		public void startSpeaker() {
			audioManager().setSpeakerphoneOn(true);
		}

		public void stopSpeaker() {
			audioManager().setSpeakerphoneOn(false);
		}

		/**
		 * SCO is started before it is switched on, and stopBluetooth undoes both in reverse order.
		 */
		public void startBluetooth() {
			audioManager().startBluetoothSco();
			audioManager().setBluetoothScoOn(true);
		}

		public void stopBluetooth() {
			audioManager().setBluetoothScoOn(false);
			audioManager().stopBluetoothSco();
		}
	}

	/**
	 * Mute and DTMF of the current call; DTMF digits go to the peer as RTP telephone-events, or as
	 * SIP INFO (application/dtmf-relay) when the call has no RTP audio.
	 */
	public final class MediaController {
		public volatile boolean muted;

		public void startMute() {
			muted = true;
		}

		public void stopMute() {
			muted = false;
		}

		public void sendDtmf(char digit) {
			// DTMF only works during an answered call.
			if (callPhase != CALL_UP) {
				return;
			}
			RtpAudio audio = rtpAudio;
			if (audio != null) {
				audio.sendDtmf(digit);
				return;
			}
			// Without RTP audio the digit goes as a SIP INFO in dtmf-relay Signal/Duration form
			// with a fixed duration of 160.
			send(request("INFO", callRemoteUser, callId, nextCseq(), callFromTag, callRemoteTag, newBranch(), null,
					"application/dtmf-relay", "Signal=" + digit + "\r\nDuration=160\r\n"));
		}
	}
}
