// Stand-in for the operator's switch: the provisioning ("STUN") server answering by operator
// code, and the SIP registrar / proxy / application server the dialer talks to over UDP
// (REGISTER with digest authentication, balance and currency, rate queries, signup commands,
// INVITE / CANCEL / BYE with a stand-in callee, MESSAGE relay and the group service,
// SUBSCRIBE / PUBLISH / NOTIFY presence, and the SMS gateway). Loopback only, plain JDK.
package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Usage: {@code java stubs.OperatorSwitch [provisioningPort] [sipPort] [smsPort]} (defaults 5070
 * 5060 5062; 0 picks a free port). From a test: {@code OperatorSwitch s = new OperatorSwitch();
 * s.start(0, 0, 0); ... s.stop();} and point the app at
 * {@code "127.0.0.1:" + s.getProvisioningPort()} through the pref "provisioning_server" of the
 * prefs "MobileDialer". The provisioning answer tells the app the SIP and SMS ports.
 */
public class OperatorSwitch {

	public static final String DEFAULT_OPERATOR_CODE = "7788";
	public static final String REALM = "switch.loopback";
	public static final String DOMAIN = "switch.loopback";

	/** A subscriber of the switch. */
	public static class User {
		public final String name;
		public volatile String password;
		public volatile String balance;
		public volatile String currency;
		public volatile InetSocketAddress address;
		/** Expires of the last accepted REGISTER (0 after an unregister). */
		public volatile int expires;
		public volatile String presence = "offline";
		public volatile String note = "";
		public volatile String pictureHash = "";

		User(String name, String password, String balance, String currency) {
			this.name = name;
			this.password = password;
			this.balance = balance;
			this.currency = currency;
		}
	}

	/** A group of the group service. */
	public static class Group {
		public final String id;
		public volatile String name;
		public final String creator;
		public final List<String> members = new CopyOnWriteArrayList<String>();

		Group(String id, String name, String creator) {
			this.id = id;
			this.name = name;
			this.creator = creator;
		}
	}

	/** One line of what the switch saw, for tests: "SMS 15550001 hello", "CALL 1555 answered" ... */
	public final List<String> events = new CopyOnWriteArrayList<String>();
	/** SMS received by the gateway: {from, to, text}. */
	public final List<String[]> smsLog = new CopyOnWriteArrayList<String[]>();

	private final Map<String, Map<String, String>> operators = new ConcurrentHashMap<String, Map<String, String>>();
	private final Map<String, User> users = new ConcurrentHashMap<String, User>();
	private final Map<String, String> rates = new ConcurrentHashMap<String, String>();
	/** Stand-in callees by number: "answer" (180 then 200), "busy" (486), "ring" (180, never answers). */
	private final Map<String, String> callees = new ConcurrentHashMap<String, String>();
	private final Map<String, String> pendingPins = new ConcurrentHashMap<String, String>();
	/** Device id to the phone number whose signup SMS named it. */
	private final Map<String, String> smsDevices = new ConcurrentHashMap<String, String>();
	private final Map<String, Group> groups = new ConcurrentHashMap<String, Group>();
	/** Watchers of each user's presence. */
	private final Map<String, Set<String>> watchers = new ConcurrentHashMap<String, Set<String>>();
	private final Set<String> nonces = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private final Set<String> relayed = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/** Calls between two users: Call-ID to {caller address, callee address}. */
	private final Map<String, InetSocketAddress[]> proxiedCalls = new ConcurrentHashMap<String, InetSocketAddress[]>();
	/** Calls the stand-in callee holds: Call-ID to the INVITE. */
	private final Map<String, Sip> standInCalls = new ConcurrentHashMap<String, Sip>();
	/** Calls the switch places to a user (ring): Call-ID to {INVITE text, To tag of the answer or ""}. */
	private final Map<String, String[]> outgoingCalls = new ConcurrentHashMap<String, String[]>();
	private final SecureRandom random = new SecureRandom();

	private DatagramSocket provisioningSocket;
	private DatagramSocket sipSocket;
	private DatagramSocket smsSocket;
	private DatagramSocket rtpSocket;
	private final List<Thread> threads = new ArrayList<Thread>();
	private volatile boolean running;
	/** Milliseconds the provisioning answer is held back (a slow network), for tests. */
	public volatile int provisioningDelay;
	/** Audio RTP packets (payload type 0) the stand-in callee has received and echoed. */
	public volatile int rtpPackets;
	/** The far party's video in the m=video lines (it gives the video answer); null = the RTP echo port. */
	public volatile VideoPeer videoPeer;
	/** How long the stand-in callee "answer" rings before it answers, in ms. */
	public volatile int answerDelay;

	public OperatorSwitch() {
		Map<String, String> op = new LinkedHashMap<String, String>();
		op.put("operator_name", "Loopback Telecom");
		op.put("features", "VOIP,VIDEO,IM,SMS,TOPUP,RATE,AUTO_PROVISION");
		op.put("did_auth", "0");
		op.put("ivr", "1000");
		op.put("support", "1001");
		op.put("voicemail", "1002");
		op.put("dialer_version", "4.3.31");
		op.put("update_url", "http://localhost/update");
		op.put("billing_url", "http://localhost/billing");
		op.put("picture_url", "http://localhost:8089/picture");
		op.put("websites", "www.loopback-telecom.example");
		op.put("sig_domains", DOMAIN);
		op.put("countries", "");
		op.put("access_numbers", "");
		op.put("languages", "");
		op.put("language_ids", "");
		op.put("signup_numbers", "");
		op.put("topup_port", "5090");
		op.put("money_ip", "");
		op.put("money_port", "0");
		operators.put(DEFAULT_OPERATOR_CODE, op);
		addUser("15550001", "secret1", "12.50", "USD");
		addUser("15550002", "secret2", "3.00", "USD");
		addRate("1", "0.0200");
		addRate("44", "0.0350");
		addRate("880", "0.0450");
		addCallee("1000", "answer");
		addCallee("1001", "answer");
		addCallee("1002", "answer");
		addCallee("15559999", "busy");
	}

	// ------------------------------------------------------------------ configuration

	/** The provisioning fields of an operator code (key=value as sent; add or change before the app asks). */
	public Map<String, String> operator(String code) {
		Map<String, String> op = operators.get(code);
		if (op == null) {
			op = new LinkedHashMap<String, String>(operators.get(DEFAULT_OPERATOR_CODE));
			operators.put(code, op);
		}
		return op;
	}

	public User addUser(String name, String password, String balance, String currency) {
		User user = new User(name, password, balance, currency);
		users.put(name, user);
		return user;
	}

	public User user(String name) {
		return users.get(name);
	}

	public void addRate(String prefix, String rate) {
		rates.put(prefix, rate);
	}

	public void addCallee(String number, String behaviour) {
		callees.put(number, behaviour);
	}

	public Group group(String id) {
		return groups.get(id);
	}

	public int getProvisioningPort() {
		return provisioningSocket.getLocalPort();
	}

	public int getSipPort() {
		return sipSocket.getLocalPort();
	}

	public int getSmsPort() {
		return smsSocket.getLocalPort();
	}

	// ------------------------------------------------------------------ life cycle

	public void start(int provisioningPort) throws Exception {
		start(provisioningPort, 0, 0);
	}

	public synchronized void start(int provisioningPort, int sipPort, int smsPort) throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		provisioningSocket = new DatagramSocket(new InetSocketAddress(loopback, provisioningPort));
		sipSocket = new DatagramSocket(new InetSocketAddress(loopback, sipPort));
		smsSocket = new DatagramSocket(new InetSocketAddress(loopback, smsPort));
		rtpSocket = new DatagramSocket(new InetSocketAddress(loopback, 0));
		running = true;
		loop("provisioning", provisioningSocket, new Handler() {
			public void handle(byte[] data, int length, InetSocketAddress from) {
				onProvisioning(new String(data, 0, length, StandardCharsets.UTF_8), from);
			}
		});
		loop("sip", sipSocket, new Handler() {
			public void handle(byte[] data, int length, InetSocketAddress from) {
				Sip sip = Sip.parse(data, length);
				if (sip != null) {
					onSip(sip, from, sipSocket);
				}
			}
		});
		loop("sms", smsSocket, new Handler() {
			public void handle(byte[] data, int length, InetSocketAddress from) {
				Sip sip = Sip.parse(data, length);
				if (sip != null) {
					onSms(sip, from);
				}
			}
		});
		// the stand-in callee's media: RTP echoed back to its sender; telephone-events (payload
		// type 101, RFC 4733) are noted in events once per digit (its end packet)
		loop("rtp", rtpSocket, new Handler() {
			private long lastDtmfTimestamp = -1;

			public void handle(byte[] data, int length, InetSocketAddress from) {
				// Only a fixed 12-byte RTP header is read, with the event code at byte 12 and the
				// end bit at byte 13, and CSRCs or a header extension (allowed by RFC 3550) are
				// not skipped. Event codes above 11 (A to D and flash in RFC 4733) all show as
				// '#'.
				if (length >= 16 && (data[1] & 0x7f) == 101 && (data[13] & 0x80) != 0) {
					long ts = ((data[4] & 0xffL) << 24) | ((data[5] & 0xff) << 16) | ((data[6] & 0xff) << 8) | (data[7] & 0xff);
					if (ts != lastDtmfTimestamp) {
						lastDtmfTimestamp = ts;
						events.add("DTMF " + "0123456789*#".charAt(Math.min(data[12] & 0xff, 11)));
					}
				} else if (length >= 12 && (data[1] & 0x7f) == 0) {
					rtpPackets++;
				}
				sendBytes(rtpSocket, Arrays.copyOf(data, length), from);
			}
		});
	}

	public synchronized void stop() {
		running = false;
		for (DatagramSocket s : new DatagramSocket[] { provisioningSocket, sipSocket, smsSocket, rtpSocket }) {
			if (s != null) {
				s.close();
			}
		}
		for (Thread t : threads) {
			try {
				t.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		threads.clear();
	}

	private interface Handler {
		void handle(byte[] data, int length, InetSocketAddress from);
	}

	private void loop(String name, final DatagramSocket socket, final Handler handler) {
		Thread t = new Thread("OperatorSwitch-" + name) {
			@Override
			public void run() {
				byte[] buffer = new byte[65535];
				while (running && !socket.isClosed()) {
					try {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						socket.receive(packet);
						handler.handle(packet.getData(), packet.getLength(), (InetSocketAddress) packet.getSocketAddress());
					} catch (Exception e) {
						if (running && !socket.isClosed()) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		threads.add(t);
	}

	private void sendBytes(DatagramSocket socket, byte[] data, InetSocketAddress to) {
		try {
			socket.send(new DatagramPacket(data, data.length, to));
		} catch (Exception e) {
			if (running) {
				e.printStackTrace();
			}
		}
	}

	private void send(String text, InetSocketAddress to) {
		sendBytes(sipSocket, text.getBytes(StandardCharsets.UTF_8), to);
	}

	// ------------------------------------------------------------------ provisioning

	/** "PROVISION <code> [version]" -> "PROVISION 200 OK" and key=value lines, or "PROVISION 404 ...". */
	private void onProvisioning(String request, InetSocketAddress from) {
		try {
			Thread.sleep(provisioningDelay);
		} catch (InterruptedException e) {
			return;
		}
		String[] words = request.trim().split("\\s+");
		StringBuilder answer = new StringBuilder();
		Map<String, String> op = words.length >= 2 && words[0].equals("PROVISION") ? operators.get(words[1]) : null;
		if (op == null) {
			answer.append("PROVISION 404 Unknown operator code\r\n");
			events.add("PROVISION " + (words.length > 1 ? words[1] : "") + " unknown");
		} else {
			answer.append("PROVISION 200 OK\r\n");
			for (Map.Entry<String, String> e : op.entrySet()) {
				answer.append(e.getKey()).append('=').append(e.getValue()).append("\r\n");
			}
			byte[] ip = sipSocket.getLocalAddress().getAddress();
			long ipInt = ((ip[0] & 0xffL) << 24) | ((ip[1] & 0xff) << 16) | ((ip[2] & 0xff) << 8) | (ip[3] & 0xff);
			answer.append("switch_ip=").append(ipInt).append("\r\n");
			answer.append("switch_port=").append(getSipPort()).append("\r\n");
			answer.append("sms_port=").append(getSmsPort()).append("\r\n");
			events.add("PROVISION " + words[1] + " ok");
		}
		sendBytes(provisioningSocket, answer.toString().getBytes(StandardCharsets.UTF_8), from);
	}

	// ------------------------------------------------------------------ SIP dispatch

	private void onSip(Sip m, InetSocketAddress from, DatagramSocket socket) {
		if (m.isResponse) {
			onResponse(m, from);
			return;
		}
		switch (m.method) {
			case "REGISTER": onRegister(m, from); break;
			case "OPTIONS": onOptions(m, from); break;
			case "INFO": onInfo(m, from); break;
			case "MESSAGE": onMessage(m, from); break;
			case "PUBLISH": onPublish(m, from); break;
			case "SUBSCRIBE":
				if ("x-itel-group".equalsIgnoreCase(m.header("Event", ""))) {
					onGroupRequest(m, from);
				} else {
					onSubscribe(m, from);
				}
				break;
			case "INVITE": onInvite(m, from); break;
			case "ACK": onAck(m, from); break;
			case "CANCEL": onCancel(m, from); break;
			case "BYE": onBye(m, from); break;
			default: send(Sip.response(m, 501, "Not Implemented", null, null), from); break;
		}
	}

	/** A user known by the From header whose request comes from its registered address. */
	private User caller(Sip m, InetSocketAddress from) {
		User user = users.get(m.user("From"));
		return user != null && from.equals(user.address) ? user : null;
	}

	private String newToken() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	// ------------------------------------------------------------------ registrar

	private void onRegister(Sip m, InetSocketAddress from) {
		String auth = m.header("Authorization");
		User user = users.get(m.user("To"));
		if (auth == null || !nonces.contains(Sip.param(auth, "nonce"))) {
			challenge(m, from);
			return;
		}
		String name = Sip.param(auth, "username");
		String expected = user == null ? null : md5(md5(name + ":" + REALM + ":" + user.password) + ":"
				+ Sip.param(auth, "nonce") + ":" + md5("REGISTER:" + Sip.param(auth, "uri")));
		if (user == null || !user.name.equals(name) || !expected.equals(Sip.param(auth, "response"))) {
			events.add("REGISTER " + m.user("To") + " forbidden");
			send(Sip.response(m, 403, "Forbidden", null, null), from);
			return;
		}
		// Only the Expires header sets the registration time, and it defaults to 3600. An expires
		// parameter on the Contact, which RFC 3261 registrars honour, is ignored. No Min-Expires
		// bound is applied.
		int expires = Integer.parseInt(m.header("Expires", "3600").trim());
		user.expires = expires;
		String extra;
		if (expires == 0) {
			user.address = null;
			user.presence = "offline";
			events.add("UNREGISTER " + user.name);
			extra = "Expires: 0\r\n";
		} else {
			boolean fresh = user.address == null;
			user.address = from;
			if (fresh) {
				events.add("REGISTER " + user.name);
			}
			extra = "Expires: " + expires + "\r\nContact: " + m.header("Contact", "") + ";expires=" + expires + "\r\n";
		}
		send(Sip.response(m, 200, "OK", extra + "X-Balance: " + user.balance + "\r\nX-Currency: " + user.currency + "\r\n",
				null), from);
		if (expires == 0) {
			notifyWatchers(user);
		}
	}

	private void challenge(Sip m, InetSocketAddress from) {
		String nonce = newToken();
		nonces.add(nonce);
		send(Sip.response(m, 401, "Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce
				+ "\", algorithm=MD5\r\n", null), from);
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ rates and signup

	/** OPTIONS with X-Rate-Query: the rate of the longest matching prefix, or 404. */
	private void onOptions(Sip m, InetSocketAddress from) {
		String number = m.header("X-Rate-Query");
		if (number == null) {
			send(Sip.response(m, 200, "OK", "Allow: REGISTER, INVITE, ACK, CANCEL, BYE, MESSAGE, SUBSCRIBE, NOTIFY, PUBLISH, INFO, OPTIONS\r\n", null), from);
			return;
		}
		String digits = number.replaceAll("\\D", "");
		String best = null;
		for (String prefix : rates.keySet()) {
			if (digits.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
				best = prefix;
			}
		}
		events.add("RATE " + digits + " " + (best == null ? "undefined" : rates.get(best)));
		if (best == null) {
			send(Sip.response(m, 404, "No Rate", null, null), from);
		} else {
			send(Sip.response(m, 200, "OK", "X-Rate: " + rates.get(best) + "\r\n", null), from);
		}
	}

	/**
	 * Signup commands (INFO to "signup", X-Command): 100 asks for a PIN for the From number (sent
	 * back as X-Pin, the account name as X-Account), or, with no From number, for the number whose
	 * signup SMS named the X-Device (refused for a device with no SMS); 101 verifies it (the PIN
	 * becomes the password), 102 "calls the user with the password".
	 */
	private void onInfo(Sip m, InetSocketAddress from) {
		String command = m.header("X-Command");
		String number = m.user("From");
		if (command == null) {
			if (m.header("Content-Type", "").startsWith("application/dtmf-relay")) {
				events.add("DTMF " + m.bodyText().replaceAll("(?s)^Signal=(.).*$", "$1"));
			}
			send(Sip.response(m, 200, "OK", null, null), from);
			return;
		}
		switch (command) {
			case "100": {
				String account = number.length() > 0 ? number : smsDevices.get(m.header("X-Device", ""));
				if (account == null) {
					events.add("SIGNUP REFUSED " + m.header("X-Device", ""));
					send(Sip.response(m, 403, "Unknown Device", null, null), from);
					break;
				}
				String pin = String.valueOf(1000 + random.nextInt(9000));
				pendingPins.put(account, pin);
				events.add("SIGNUP " + account);
				send(Sip.response(m, 200, "OK", "X-Pin: " + pin + "\r\nX-Account: " + account + "\r\n", null), from);
				break;
			}
			case "101": {
				String pin = pendingPins.get(number);
				// the app repeats the verification until it hears the answer, so the PIN stays valid
				if (pin != null && pin.equals(m.header("X-Pin"))) {
					User user = users.get(number);
					if (user == null) {
						addUser(number, pin, "0.00", "USD");
					} else {
						user.password = pin;
					}
					events.add("VERIFIED " + number);
					send(Sip.response(m, 200, "OK", null, null), from);
				} else {
					events.add("PIN REJECTED " + number);
					send(Sip.response(m, 403, "Wrong PIN", null, null), from);
				}
				break;
			}
			case "102":
				events.add("PASSWORD CALL " + number);
				send(Sip.response(m, users.containsKey(number) ? 200 : 404, users.containsKey(number) ? "OK" : "Not Found",
						null, null), from);
				break;
			default:
				send(Sip.response(m, 400, "Bad Command", null, null), from);
				break;
		}
	}

	// ------------------------------------------------------------------ SMS gateway

	/**
	 * An SMS to the signup number as the phone network hands it over, with the sender's number:
	 * "IMEI:<device id>" ties that device to the number.
	 */
	public void receiveSms(String sender, String text) {
		if (text.startsWith("IMEI:")) {
			smsDevices.put(text.substring(5).trim(), sender.replaceAll("\\D", ""));
		}
	}

	private void onSms(Sip m, InetSocketAddress from) {
		if (!"MESSAGE".equals(m.method)) {
			return;
		}
		String to = m.user("To");
		User sender = users.get(m.user("From"));
		String text = m.bodyText();
		if (sender == null || sender.address == null) {
			sendBytes(smsSocket, Sip.response(m, 403, "Forbidden", null, null).getBytes(StandardCharsets.UTF_8), from);
			return;
		}
		if (!to.matches("\\+?\\d+") || !m.header("To", "").contains("sip:" + to + "@")) {
			sendBytes(smsSocket, Sip.response(m, 484, "Address Incomplete", null, null).getBytes(StandardCharsets.UTF_8), from);
			return;
		}
		smsLog.add(new String[] { sender.name, to, text });
		events.add("SMS " + to + " " + text);
		sendBytes(smsSocket, Sip.response(m, 200, "OK", null, null).getBytes(StandardCharsets.UTF_8), from);
	}

	// ------------------------------------------------------------------ instant messages and groups

	/**
	 * MESSAGE: 100 Trying, then relayed to the registered To user (or every other member of the
	 * X-GroupID group) and answered 200, or 404 for an unknown or absent user. Retransmissions are
	 * answered again but relayed once.
	 */
	private void onMessage(Sip m, InetSocketAddress from) {
		User sender = caller(m, from);
		if (sender == null) {
			send(Sip.response(m, 403, "Forbidden", null, null), from);
			return;
		}
		send(Sip.response(m, 100, "Trying", null, null), from);
		String groupId = m.header("X-GroupID");
		// Retransmissions are recognised by Call-ID alone. A later MESSAGE that reuses a Call-ID
		// with a higher CSeq is answered but not relayed, whereas RFC 3261 matches transactions by
		// Via branch.
		boolean first = relayed.add(m.callId());
		if (groupId != null && groupId.length() > 0) {
			Group group = groups.get(groupId);
			if (group == null) {
				send(Sip.response(m, 404, "Not Found", null, null), from);
				return;
			}
			if (first) {
				events.add("GROUP MESSAGE " + groupId + " " + m.bodyText());
				for (String member : group.members) {
					User target = users.get(member);
					if (!member.equals(sender.name) && target != null && target.address != null) {
						send(new String(m.raw, StandardCharsets.UTF_8), target.address);
					}
				}
			}
			send(Sip.response(m, 200, "OK", "X-GroupID: " + groupId + "\r\n", null), from);
			return;
		}
		User target = users.get(m.user("To"));
		if (target == null || target.address == null) {
			send(Sip.response(m, 404, "Not Found", null, null), from);
			return;
		}
		if (first) {
			events.add("MESSAGE " + sender.name + " " + target.name + " " + m.bodyText());
			send(new String(m.raw, StandardCharsets.UTF_8), target.address);
		}
		send(Sip.response(m, 200, "OK", null, null), from);
	}

	/** A 200 from a user to a MESSAGE, SUBSCRIBE or NOTIFY the switch sent or relayed is acknowledged. */
	private void onResponse(Sip m, InetSocketAddress from) {
		String method = m.cseqMethod();
		InetSocketAddress[] call = proxiedCalls.get(m.callId());
		if (call != null) {
			send(new String(m.raw, StandardCharsets.UTF_8), from.equals(call[0]) ? call[1] : call[0]);
			return;
		}
		String[] placed = outgoingCalls.get(m.callId());
		if (placed != null && method.equals("INVITE")) {
			events.add("INCOMING " + m.user("To") + " " + m.statusCode);
			if (m.statusCode >= 200) {
				placed[1] = m.tag("To");
				// The ACK is made from the stored INVITE and keeps its Via branch for every final
				// answer, and it goes to the source address of the answer. RFC 3261 gives the ACK
				// to a 2xx a new branch and sends it to the Contact of that 2xx.
				send(placed[0].replaceFirst("^INVITE ", "ACK ").replaceFirst("CSeq: 1 INVITE", "CSeq: 1 ACK")
						.replaceFirst("(To: [^\r]*)", "$1;tag=" + placed[1])
						.replaceFirst("Content-Type: [^\r]*\r\n", "")
						.replaceFirst("Content-Length: \\d+\r\n\r\n[\\s\\S]*$", "Content-Length: 0\r\n\r\n"), from);
				if (m.statusCode > 200) {
					outgoingCalls.remove(m.callId());
				}
			}
			return;
		}
		// RFC 3261 acknowledges only final responses to INVITE. This switch also sends an ACK for
		// a 200 to MESSAGE, SUBSCRIBE or NOTIFY, with a fresh Via branch and the CSeq number of
		// that 200.
		if (m.statusCode == 200 && (method.equals("MESSAGE") || method.equals("SUBSCRIBE") || method.equals("NOTIFY"))) {
			StringBuilder ack = new StringBuilder();
			ack.append("ACK sip:").append(m.user("To")).append('@').append(DOMAIN).append(" SIP/2.0\r\n");
			ack.append("Via: SIP/2.0/UDP ").append(sipSocket.getLocalAddress().getHostAddress()).append(':')
					.append(getSipPort()).append(";branch=z9hG4bK").append(newToken()).append("\r\n");
			ack.append("From: ").append(m.header("From", "")).append("\r\n");
			ack.append("To: ").append(m.header("To", "")).append("\r\n");
			ack.append("Call-ID: ").append(m.callId()).append("\r\n");
			ack.append("CSeq: ").append(m.cseq()).append(" ACK\r\n");
			ack.append("Content-Length: 0\r\n\r\n");
			send(ack.toString(), from);
		}
	}

	/** Group operations (SUBSCRIBE, Event: x-itel-group, X-GroupAction). */
	private void onGroupRequest(Sip m, InetSocketAddress from) {
		User actor = caller(m, from);
		if (actor == null) {
			send(Sip.response(m, 403, "Forbidden", null, null), from);
			return;
		}
		String action = m.header("X-GroupAction", "");
		String groupId = m.header("X-GroupID", "");
		List<String> listed = split(m.header("X-Members", ""));
		boolean first = relayed.add(m.callId());
		Group group = groups.get(groupId);
		if (action.equals("create")) {
			if (first) {
				group = new Group("g" + newToken(), m.header("Subject", "Group"), actor.name);
				group.members.add(actor.name);
				for (String member : listed) {
					if (!group.members.contains(member)) {
						group.members.add(member);
					}
				}
				groups.put(group.id, group);
				relayed.add("create:" + m.callId() + ":" + group.id);
				events.add("GROUP CREATE " + group.id + " " + group.name + " " + join(group.members));
				for (String member : group.members) {
					if (!member.equals(actor.name)) {
						push("SUBSCRIBE", "join", group, actor.name, member, join(group.members));
					}
				}
			} else {
				group = findCreated(m.callId());
			}
			send(Sip.response(m, 200, "OK", "X-GroupID: " + (group == null ? "" : group.id) + "\r\n", null), from);
			return;
		}
		if (group == null || !group.members.contains(actor.name)) {
			send(Sip.response(m, 404, "Not Found", null, null), from);
			return;
		}
		switch (action) {
			case "query":
				send(Sip.response(m, 200, "OK", "X-GroupID: " + group.id + "\r\nSubject: " + group.name + "\r\nX-Members: "
						+ join(group.members) + "\r\nX-GroupCreator: " + group.creator + "\r\n", null), from);
				return;
			case "subject":
				if (first) {
					group.name = m.header("Subject", group.name);
					events.add("GROUP SUBJECT " + group.id + " " + group.name);
					for (String member : group.members) {
						if (!member.equals(actor.name)) {
							push("NOTIFY", "subject", group, actor.name, member, "");
						}
					}
				}
				break;
			case "add":
				if (first) {
					List<String> added = new ArrayList<String>();
					for (String member : listed) {
						if (!group.members.contains(member)) {
							group.members.add(member);
							added.add(member);
						}
					}
					events.add("GROUP ADD " + group.id + " " + join(added));
					for (String member : group.members) {
						if (added.contains(member)) {
							push("SUBSCRIBE", "join", group, actor.name, member, join(group.members));
						} else if (!member.equals(actor.name)) {
							push("NOTIFY", "add", group, actor.name, member, join(added));
						}
					}
				}
				break;
			case "remove":
				if (first) {
					boolean leaving = listed.contains(actor.name);
					List<String> before = new ArrayList<String>(group.members);
					group.members.removeAll(listed);
					events.add((leaving ? "GROUP LEAVE " : "GROUP REMOVE ") + group.id + " " + join(listed));
					for (String member : before) {
						if (member.equals(actor.name)) {
							continue;
						}
						if (leaving) {
							push("SUBSCRIBE", "leave", group, actor.name, member, join(group.members));
						} else {
							push("NOTIFY", "remove", group, actor.name, member, join(listed));
						}
					}
				}
				break;
			default:
				send(Sip.response(m, 400, "Bad Group Action", null, null), from);
				return;
		}
		send(Sip.response(m, 200, "OK", "X-GroupID: " + group.id + "\r\n", null), from);
	}

	private Group findCreated(String callId) {
		for (String key : relayed) {
			if (key.startsWith("create:" + callId + ":")) {
				return groups.get(key.substring(key.lastIndexOf(':') + 1));
			}
		}
		return null;
	}

	/** A group request from the switch to one member (method SUBSCRIBE for join / leave, NOTIFY for updates). */
	private void push(String method, String action, Group group, String by, String to, String members) {
		User target = users.get(to);
		if (target == null || target.address == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(method).append(" sip:").append(to).append('@').append(DOMAIN).append(" SIP/2.0\r\n");
		sb.append("Via: SIP/2.0/UDP ").append(sipSocket.getLocalAddress().getHostAddress()).append(':').append(getSipPort())
				.append(";branch=z9hG4bK").append(newToken()).append("\r\n");
		sb.append("From: <sip:").append(by).append('@').append(DOMAIN).append(">;tag=").append(newToken()).append("\r\n");
		sb.append("To: <sip:").append(to).append('@').append(DOMAIN).append(">\r\n");
		sb.append("Call-ID: ").append(newToken()).append("@").append(DOMAIN).append("\r\n");
		sb.append("CSeq: 1 ").append(method).append("\r\n");
		sb.append("Event: x-itel-group\r\n");
		sb.append("X-GroupAction: ").append(action).append("\r\n");
		sb.append("X-GroupID: ").append(group.id).append("\r\n");
		sb.append("Subject: ").append(group.name).append("\r\n");
		sb.append("X-Members: ").append(members).append("\r\n");
		sb.append("X-GroupCreator: ").append(group.creator).append("\r\n");
		sb.append("Content-Length: 0\r\n\r\n");
		send(sb.toString(), target.address);
	}

	private static List<String> split(String members) {
		List<String> result = new ArrayList<String>();
		for (String member : members.split(";")) {
			if (member.trim().length() > 0) {
				result.add(member.trim());
			}
		}
		return result;
	}

	private static String join(List<String> items) {
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(item);
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ presence

	private void onPublish(Sip m, InetSocketAddress from) {
		User user = caller(m, from);
		if (user == null) {
			send(Sip.response(m, 403, "Forbidden", null, null), from);
			return;
		}
		boolean withdraw = "0".equals(m.header("Expires", "3600").trim());
		user.presence = withdraw ? "offline" : m.header("X-Presence", "available");
		user.note = withdraw ? "" : m.bodyText();
		user.pictureHash = m.header("X-PicHash", user.pictureHash);
		events.add("PUBLISH " + user.name + " " + user.presence);
		send(Sip.response(m, 200, "OK", "Expires: " + m.header("Expires", "3600") + "\r\n", null), from);
		notifyWatchers(user);
	}

	private void onSubscribe(Sip m, InetSocketAddress from) {
		User watcher = caller(m, from);
		if (watcher == null) {
			send(Sip.response(m, 403, "Forbidden", null, null), from);
			return;
		}
		String target = m.user("To");
		Set<String> set = watchers.get(target);
		if (set == null) {
			set = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
			watchers.put(target, set);
		}
		boolean unsubscribe = "0".equals(m.header("Expires", "3600").trim());
		if (unsubscribe) {
			set.remove(watcher.name);
		} else {
			set.add(watcher.name);
		}
		send(Sip.response(m, 200, "OK", "Expires: " + m.header("Expires", "3600") + "\r\n", null), from);
		User user = users.get(target);
		if (!unsubscribe && user != null) {
			notifyPresence(user, watcher);
		}
	}

	private void notifyWatchers(User user) {
		Set<String> set = watchers.get(user.name);
		if (set != null) {
			for (String name : set) {
				User watcher = users.get(name);
				if (watcher != null && watcher.address != null) {
					notifyPresence(user, watcher);
				}
			}
		}
	}

	private void notifyPresence(User user, User watcher) {
		String presence = user.address == null ? "offline" : user.presence;
		byte[] note = user.note.getBytes(StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder();
		sb.append("NOTIFY sip:").append(watcher.name).append('@').append(DOMAIN).append(" SIP/2.0\r\n");
		sb.append("Via: SIP/2.0/UDP ").append(sipSocket.getLocalAddress().getHostAddress()).append(':').append(getSipPort())
				.append(";branch=z9hG4bK").append(newToken()).append("\r\n");
		sb.append("From: <sip:").append(user.name).append('@').append(DOMAIN).append(">;tag=").append(newToken()).append("\r\n");
		sb.append("To: <sip:").append(watcher.name).append('@').append(DOMAIN).append(">\r\n");
		sb.append("Call-ID: ").append(newToken()).append('@').append(DOMAIN).append("\r\n");
		sb.append("CSeq: 1 NOTIFY\r\n");
		sb.append("Event: presence\r\n");
		sb.append("Subscription-State: active\r\n");
		sb.append("X-Presence: ").append(presence).append("\r\n");
		if (user.pictureHash.length() > 0) {
			sb.append("X-PicHash: ").append(user.pictureHash).append("\r\n");
		}
		if (note.length > 0) {
			sb.append("Content-Type: text/plain;charset=UTF-8\r\n");
		}
		sb.append("Content-Length: ").append(note.length).append("\r\n\r\n");
		sb.append(user.note);
		send(sb.toString(), watcher.address);
	}

	// ------------------------------------------------------------------ calls

	/**
	 * INVITE: proxied to a registered user, or played by the stand-in callee of that number:
	 * "answer" rings and answers with an SDP whose RTP port echoes, "busy" answers 486, "ring"
	 * only rings. Other numbers get 404.
	 */
	private void onInvite(Sip m, InetSocketAddress from) {
		User caller = caller(m, from);
		if (caller == null) {
			send(Sip.response(m, 403, "Forbidden", null, null), from);
			return;
		}
		String number = m.user("To");
		send(Sip.response(m, 100, "Trying", null, null), from);
		User callee = users.get(number);
		if (callee != null && callee.address != null) {
			proxiedCalls.put(m.callId(), new InetSocketAddress[] { from, callee.address });
			events.add("CALL " + caller.name + " " + number + " proxied");
			send(new String(m.raw, StandardCharsets.UTF_8), callee.address);
			return;
		}
		String behaviour = callees.get(number);
		String tag = newToken();
		if (behaviour == null) {
			events.add("CALL " + number + " not found");
			send(Sip.response(m, 404, "Not Found", null, null).replaceFirst("(To: [^\r]*)", "$1;tag=" + tag), from);
			return;
		}
		if (behaviour.equals("busy")) {
			events.add("CALL " + number + " busy");
			send(Sip.response(m, 486, "Busy Here", null, null).replaceFirst("(To: [^\r]*)", "$1;tag=" + tag), from);
			return;
		}
		standInCalls.put(m.callId(), m);
		send(Sip.response(m, 180, "Ringing", null, null).replaceFirst("(To: [^\r]*)", "$1;tag=" + tag), from);
		if (behaviour.equals("answer")) {
			String ip = rtpSocket.getLocalAddress().getHostAddress();
			String sdp = "v=0\r\no=switch 1 1 IN IP4 " + ip + "\r\ns=call\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\nm=audio "
					+ rtpSocket.getLocalPort() + " RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\n";
			if (m.bodyText().contains("m=video")) {
				sdp = sdp + (videoPeer != null ? videoPeer.answer(m.bodyText()) : VideoPeer.answer(m.bodyText(), rtpSocket.getLocalPort()));
			}
			try {
				Thread.sleep(answerDelay);
			} catch (InterruptedException e) {
				return;
			}
			events.add("CALL " + number + " answered");
			send(Sip.response(m, 200, "OK", "Contact: <sip:" + number + "@" + ip + ":" + getSipPort() + ">\r\n", sdp)
					.replaceFirst("(To: [^\r]*)", "$1;tag=" + tag), from);
		} else {
			events.add("CALL " + number + " ringing");
		}
	}

	private void onAck(Sip m, InetSocketAddress from) {
		InetSocketAddress[] call = proxiedCalls.get(m.callId());
		if (call != null) {
			send(new String(m.raw, StandardCharsets.UTF_8), from.equals(call[0]) ? call[1] : call[0]);
		}
	}

	private void onCancel(Sip m, InetSocketAddress from) {
		// The 200 goes out whether or not a matching INVITE is known. RFC 3261 answers 481 when a
		// CANCEL matches no transaction.
		send(Sip.response(m, 200, "OK", null, null), from);
		InetSocketAddress[] call = proxiedCalls.remove(m.callId());
		if (call != null) {
			send(new String(m.raw, StandardCharsets.UTF_8), call[1]);
			return;
		}
		Sip invite = standInCalls.remove(m.callId());
		if (invite != null) {
			events.add("CALL " + invite.user("To") + " cancelled");
			send(Sip.response(invite, 487, "Request Terminated", null, null).replaceFirst("(To: [^\r]*)",
					"$1;tag=" + newToken()), from);
		}
	}

	private void onBye(Sip m, InetSocketAddress from) {
		InetSocketAddress[] call = proxiedCalls.remove(m.callId());
		if (call != null) {
			send(new String(m.raw, StandardCharsets.UTF_8), from.equals(call[0]) ? call[1] : call[0]);
			send(Sip.response(m, 200, "OK", null, null), from);
			return;
		}
		Sip invite = standInCalls.remove(m.callId());
		if (invite != null) {
			events.add("CALL " + invite.user("To") + " ended");
		}
		if (outgoingCalls.remove(m.callId()) != null) {
			events.add("INCOMING " + m.user("From") + " ended");
		}
		// A BYE whose Call-ID matches no call still gets 200 here. RFC 3261 answers 481
		// Call/Transaction Does Not Exist.
		send(Sip.response(m, 200, "OK", null, null), from);
	}

	/**
	 * Another subscriber (fromNumber, played by the switch) calls the registered user: an INVITE
	 * with an SDP offer whose RTP port echoes. The user's answers are in events as
	 * "INCOMING <user> <code>". Returns the Call-ID, or null when the user is not registered.
	 */
	public String ring(String user, String fromNumber, boolean video) {
		User target = users.get(user);
		if (target == null || target.address == null) {
			return null;
		}
		String ip = rtpSocket.getLocalAddress().getHostAddress();
		String sdp = "v=0\r\no=" + fromNumber + " 1 1 IN IP4 " + ip + "\r\ns=call\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\nm=audio "
				+ rtpSocket.getLocalPort() + " RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\n";
		if (video) {
			sdp = sdp + "m=video " + (videoPeer != null ? videoPeer.getAddress().getPort() : rtpSocket.getLocalPort()) + " RTP/AVP 96\r\na=rtpmap:96 H263-1998/90000\r\n";
		}
		String callId = newToken() + "@" + DOMAIN;
		StringBuilder sb = new StringBuilder();
		sb.append("INVITE sip:").append(user).append('@').append(DOMAIN).append(" SIP/2.0\r\n");
		sb.append("Via: SIP/2.0/UDP ").append(ip).append(':').append(getSipPort()).append(";branch=z9hG4bK")
				.append(newToken()).append("\r\n");
		sb.append("From: <sip:").append(fromNumber).append('@').append(DOMAIN).append(">;tag=").append(newToken())
				.append("\r\n");
		sb.append("To: <sip:").append(user).append('@').append(DOMAIN).append(">\r\n");
		sb.append("Call-ID: ").append(callId).append("\r\n");
		sb.append("CSeq: 1 INVITE\r\n");
		sb.append("Contact: <sip:").append(fromNumber).append('@').append(ip).append(':').append(getSipPort()).append(">\r\n");
		sb.append("Content-Type: application/sdp\r\n");
		sb.append("Content-Length: ").append(sdp.length()).append("\r\n\r\n").append(sdp);
		outgoingCalls.put(callId, new String[] { sb.toString(), "" });
		events.add("RING " + user + " from " + fromNumber);
		send(sb.toString(), target.address);
		return callId;
	}

	/** Ends a call placed by ring: CANCEL before the answer, BYE after it. */
	public void hangUp(String callId) {
		String[] placed = outgoingCalls.remove(callId);
		if (placed == null) {
			return;
		}
		String invite = placed[0];
		String to = Sip.parse(invite.getBytes(StandardCharsets.UTF_8), invite.getBytes(StandardCharsets.UTF_8).length)
				.user("To");
		User target = users.get(to);
		if (target == null || target.address == null) {
			return;
		}
		String method = placed[1].length() == 0 ? "CANCEL" : "BYE";
		// The BYE keeps the INVITE's Via branch, while RFC 3261 starts each new transaction with a
		// new branch. The CANCEL keeping it is what the RFC wants. The BYE also goes to the
		// registered address rather than to the Contact the user answered with.
		String text = invite.replaceFirst("^INVITE ", method + " ").replaceFirst("CSeq: 1 INVITE", method.equals("BYE") ? "CSeq: 2 BYE" : "CSeq: 1 CANCEL")
				.replaceFirst("Content-Type: [^\r]*\r\n", "")
				.replaceFirst("Content-Length: \\d+\r\n\r\n[\\s\\S]*$", "Content-Length: 0\r\n\r\n");
		if (method.equals("BYE")) {
			text = text.replaceFirst("(To: [^\r]*)", "$1;tag=" + placed[1]);
		}
		events.add("INCOMING " + to + " " + method);
		send(text, target.address);
	}

	// ------------------------------------------------------------------ main

	public static void main(String[] args) throws Exception {
		int provisioning = args.length > 0 ? Integer.parseInt(args[0]) : 5070;
		int sip = args.length > 1 ? Integer.parseInt(args[1]) : 5060;
		int sms = args.length > 2 ? Integer.parseInt(args[2]) : 5062;
		final OperatorSwitch s = new OperatorSwitch();
		s.start(provisioning, sip, sms);
		System.out.println("OperatorSwitch: provisioning udp/" + s.getProvisioningPort() + ", SIP udp/" + s.getSipPort()
				+ ", SMS udp/" + s.getSmsPort() + " on loopback; operator code " + DEFAULT_OPERATOR_CODE);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				s.stop();
			}
		});
		Thread.currentThread().join();
	}

	// ------------------------------------------------------------------ SIP parsing

	/** A parsed SIP request or response (start line, headers, body). */
	static final class Sip {
		final byte[] raw;
		final boolean isResponse;
		final int statusCode;
		final String method;
		final List<String[]> headers = new ArrayList<String[]>();
		final byte[] body;

		private Sip(byte[] raw, String startLine, byte[] body) {
			this.raw = raw;
			this.body = body;
			isResponse = startLine.startsWith("SIP/2.0 ");
			statusCode = isResponse ? Integer.parseInt(startLine.split(" ")[1]) : 0;
			method = isResponse ? "" : startLine.split(" ")[0];
		}

		static Sip parse(byte[] data, int length) {
			int end = -1;
			for (int i = 0; i + 3 < length; i++) {
				if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
					end = i;
					break;
				}
			}
			if (end < 0) {
				return null;
			}
			String[] lines = new String(data, 0, end, StandardCharsets.UTF_8).split("\r\n");
			if (!lines[0].startsWith("SIP/2.0 ") && !lines[0].endsWith(" SIP/2.0")) {
				return null;
			}
			int contentLength = length - end - 4;
			List<String[]> headers = new ArrayList<String[]>();
			for (int i = 1; i < lines.length; i++) {
				// Each header must sit on one line under its full name. Folded continuation lines
				// and compact forms such as "i" for Call-ID or "f" for From, both allowed by RFC
				// 3261, are not recognised, so header() does not find them.
				int colon = lines[i].indexOf(':');
				if (colon > 0) {
					String name = lines[i].substring(0, colon).trim();
					String value = lines[i].substring(colon + 1).trim();
					headers.add(new String[] { name, value });
					if (name.equalsIgnoreCase("Content-Length")) {
						// A Content-Length larger than the bytes that arrived is cut down to those
						// bytes. RFC 3261 has a UDP receiver discard such a message instead.
						contentLength = Math.min(contentLength, Integer.parseInt(value));
					}
				}
			}
			Sip sip = new Sip(Arrays.copyOf(data, length), lines[0], Arrays.copyOfRange(data, end + 4, end + 4 + contentLength));
			sip.headers.addAll(headers);
			return sip;
		}

		String header(String name) {
			for (String[] h : headers) {
				if (h[0].equalsIgnoreCase(name)) {
					return h[1];
				}
			}
			return null;
		}

		String header(String name, String fallback) {
			String value = header(name);
			return value == null ? fallback : value;
		}

		String callId() {
			return header("Call-ID", "");
		}

		int cseq() {
			return Integer.parseInt(header("CSeq", "0").split(" ")[0].trim());
		}

		String cseqMethod() {
			String[] parts = header("CSeq", "").split(" ");
			return parts.length > 1 ? parts[1].trim() : "";
		}

		String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}

		String user(String headerName) {
			String value = header(headerName, "");
			int start = value.indexOf("sip:");
			if (start < 0) {
				return "";
			}
			start += 4;
			int end = start;
			while (end < value.length() && "@>;: ".indexOf(value.charAt(end)) < 0) {
				end++;
			}
			return value.substring(start, end);
		}

		String tag(String headerName) {
			return param(header(headerName, ""), "tag");
		}

		static String param(String value, String name) {
			int i = value.indexOf(name + "=");
			while (i > 0 && " ,;".indexOf(value.charAt(i - 1)) < 0) {
				i = value.indexOf(name + "=", i + 1);
			}
			if (i < 0) {
				return "";
			}
			i += name.length() + 1;
			if (i < value.length() && value.charAt(i) == '"') {
				int close = value.indexOf('"', i + 1);
				return value.substring(i + 1, close < 0 ? value.length() : close);
			}
			int end = i;
			while (end < value.length() && ",; ".indexOf(value.charAt(end)) < 0) {
				end++;
			}
			return value.substring(i, end);
		}

		/** A response copying Via, From, To, Call-ID and CSeq; Content-Length last. */
		static String response(Sip request, int code, String reason, String extraHeaders, String body) {
			int length = body == null ? 0 : body.getBytes(StandardCharsets.UTF_8).length;
			StringBuilder sb = new StringBuilder();
			sb.append("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
			for (String[] h : request.headers) {
				if (h[0].equalsIgnoreCase("Via")) {
					sb.append("Via: ").append(h[1]).append("\r\n");
				}
			}
			sb.append("From: ").append(request.header("From", "")).append("\r\n");
			// The To header is copied unchanged, so no tag is added. RFC 3261 requires a To tag in
			// every response except 100. Only the INVITE paths in onInvite and onCancel append one
			// afterwards.
			sb.append("To: ").append(request.header("To", "")).append("\r\n");
			sb.append("Call-ID: ").append(request.callId()).append("\r\n");
			sb.append("CSeq: ").append(request.header("CSeq", "")).append("\r\n");
			if (extraHeaders != null) {
				sb.append(extraHeaders);
			}
			if (length > 0) {
				sb.append("Content-Type: application/sdp\r\n");
			}
			sb.append("Content-Length: ").append(length).append("\r\n\r\n");
			if (body != null) {
				sb.append(body);
			}
			return sb.toString();
		}
	}
}
